/*
 * Runs the example on Robolectric through JUnit: main runs the Device test, prints each failure's
 * trace and exits with 0 on success or 1 otherwise. Device.run boots the host, installs the offer
 * wall and a store service selling "gem" and "coin", then starts ExampleActivity with the
 * service's public key. It steps the device with runStarted, which plays the screens an activity
 * launched, and with waitFor, which idles the main looper until ExampleActivity reports a job. The
 * same run then opens the offer wall through the Unity bridge and through the native entry point
 * with handle 7.
 */
package com.lanrania.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanrania.sdk.iaa.MobileAds;
import com.lanrania.sdk.iaa.UnityPlugin;
import com.lanrania.stubs.AndroidHost;
import com.lanrania.stubs.ShadowAdsNativeCallback;
import com.lanrania.stubs.StoreApp;
import com.lanrania.stubs.StoreService;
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

import java.util.Arrays;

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
            // The activity that from started is the proxy; starting what the proxy started then
            // plays the screen it opened and its answer.
            Activity proxy = AndroidHost.startNext(from);
            AndroidHost.startNext(proxy);
            // Idling delivers the answers posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Runs the main looper until the job has answered; the purchase client works on its own threads. */
        private static void waitFor(String job) throws InterruptedException {
            // At most 2000 rounds of 5 ms, about ten seconds, before giving up.
            for (int i = 0; i < 2000 && !ExampleActivity.answered.contains(job); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Sleeping gives the client's own threads time to post results before the next
                // idle.
                Thread.sleep(5);
            }
            if (!ExampleActivity.answered.contains(job)) {
                throw new AssertionError("No answer for " + job);
            }
        }

        @Test
        @Config(shadows = ShadowAdsNativeCallback.class)
        public void run() throws InterruptedException {
            AndroidHost.boot();
            StoreApp.installOfferWall();
            StoreService.install().setCatalogue(Arrays.asList("gem", "coin"));
            // ExampleActivity reads this extra as the purchase client's public key.
            Intent start = new Intent().putExtra("public_key", StoreService.publicKey());
            // setup() runs onCreate, which opens the offer wall and starts the chain.
            Activity activity = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
            runStarted(activity);
            // The purchase is launched in the product-details callback, so the payment screen
            // exists only after this wait.
            waitFor("product details");
            // The payment screen answers unpaid: the user cancelled.
            runStarted(activity);
            // The purchase answer drives owned purchases and then store info, and store info is
            // the last job in the chain.
            waitFor("store info");

            // The Unity bridge starts its flow from this activity.
            UnityPlayer.currentActivity = activity;
            UnityPlugin.initialize("ExampleGameObject").openOfferWall();
            runStarted(activity);

            // The native entry point takes a long handle, here 7, that comes back to the engine
            // with the result; it is reached by reflection.
            ReflectionHelpers.callInstanceMethod(new MobileAds(activity), "openOfferWall",
                    ClassParameter.from(Activity.class, activity), ClassParameter.from(long.class, 7L));
            runStarted(activity);
        }
    }
}
