/*
 * Robolectric tests of the offer wall request through each entry point: the Java listener, the
 * Unity bridge and the native callback. setUp boots the host with the offer wall installed and
 * gives the app its meta-data. runOfferWall plays the proxy and the offer wall screen, then checks
 * that the proxy closes. Results are read from the list the listener fills, from
 * UnityPlayer.messages or from ShadowAdsNativeCallback.responses.
 */
package com.lanrania.sdk.iaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.lanrania.stubs.AndroidHost;
import com.lanrania.stubs.ShadowAdsNativeCallback;
import com.lanrania.stubs.StoreApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private final List<IaaResult> results = new ArrayList<>();
    /**
     * A method reference that appends to results, so every call shows up in order.
     */
    private final IaaResultListener listener = results::add;
    private Activity activity;

    /**
     * Writes the app's meta-data as a manifest would set it; InstallFlowTest reuses it.
     */
    static void putMetaData(Activity activity, Integer appKey, String appHashKey) {
        Bundle metaData = new Bundle();
        // A null appKey leaves the key out entirely, while a null appHashKey is still put, as
        // null.
        if (appKey != null) {
            metaData.putInt("iaa:appKey", appKey);
        }
        metaData.putString("iaa:appHashKey", appHashKey);
        // The shadow's package info is changed in place, so later lookups of the app's meta-data
        // see this bundle.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Before
    public void setUp() {
        AndroidHost.boot();
        StoreApp.installOfferWall();
        activity = Robolectric.setupActivity(Activity.class);
        putMetaData(activity, 1234, "hash");
    }

    /** The offer wall runs through ProxyActivity; its answer reaches the app and the proxy closes. */
    private void runOfferWall() {
        Activity proxy = AndroidHost.startNext(activity);
        // The request must go through the proxy, not straight to the offer wall.
        assertTrue(proxy instanceof ProxyActivity);
        AndroidHost.startNext(proxy);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void offerWallResultReachesListener() {
        new MobileAds(activity).openOfferWall(activity, listener);
        runOfferWall();

        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getCode());
        assertEquals("Success", results.get(0).getMessage());
    }

    @Test
    public void missingMetaDataGivesCode9WithoutProxy() {
        // A null hash key must stop the request with code 9 before any activity is started.
        putMetaData(activity, 1234, null);
        new MobileAds(activity).openOfferWall(activity, listener);

        assertEquals(9, results.get(0).getCode());
        assertEquals("Failed to load meta-data, appHashKey is empty", results.get(0).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unityBridgeSendsResultJsonToGameObject() {
        UnityPlayer.currentActivity = activity;
        // The bridge is set up with the name of the game object that results are sent to.
        UnityPlugin.initialize("AdsManager");
        UnityPlugin.getInstance().openOfferWall();
        runOfferWall();

        // The last message holds the game object, the method name "IaaResultListener" and the
        // result as JSON.
        assertArrayEquals(new String[] {"AdsManager", "IaaResultListener", "{\"code\":0,\"message\":\"Success\"}"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    @Config(shadows = ShadowAdsNativeCallback.class)
    public void nativeBridgeHandsResultAndHandleToEngine() {
        // The long overload is reached by reflection, and its handle, 42, must come back with the
        // result.
        ReflectionHelpers.callInstanceMethod(new MobileAds(activity), "openOfferWall",
                ClassParameter.from(Activity.class, activity), ClassParameter.from(long.class, 42L));
        runOfferWall();

        // The engine receives the code, the message and the handle, in that order.
        assertArrayEquals(new Object[] {0, "Success", 42L}, ShadowAdsNativeCallback.responses.get(0));
    }
}
