package com.lanrania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrania.sdk.iaa.MobileAds;
import com.lanrania.sdk.iaa.UnityPlugin;
import com.lanrania.stubs.AndroidHost;
import com.lanrania.stubs.ShadowAdsNativeCallback;
import com.lanrania.stubs.StoreApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the example app on Robolectric, with the stand-ins in stubs/ as the store app, Unity and
 * the native engine.
 */
public final class Main {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device: the app's activity, and what the store app, Unity and the native engine do. */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {

        /** Runs the activities that {@code from} starts, and their answers, as a device would. */
        private static void runStarted(Activity from) {
            Activity proxy = AndroidHost.startNext(from);
            AndroidHost.startNext(proxy);
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Test
        @Config(shadows = ShadowAdsNativeCallback.class)
        public void run() {
            AndroidHost.boot();
            StoreApp.installOfferWall();
            Activity activity = Robolectric.setupActivity(ExampleActivity.class);
            runStarted(activity);

            UnityPlayer.currentActivity = activity;
            UnityPlugin.initialize("ExampleGameObject").openOfferWall();
            runStarted(activity);

            ReflectionHelpers.callInstanceMethod(new MobileAds(activity), "openOfferWall",
                    ClassParameter.from(Activity.class, activity), ClassParameter.from(long.class, 7L));
            runStarted(activity);
        }
    }
}
