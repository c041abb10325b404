/*
 * Keeps one instance that resolves, by reflection, the static currentActivity field and the static
 * UnitySendMessage method of the UnityPlayer class. openOfferWall takes the current activity from
 * that field, opens the offer wall through MobileAds and sends each result as JSON to the
 * IaaResultListener method of the stored game object. initialize must run before getInstance.
 */
package com.lanrania.sdk.iaa;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge to Unity, reached through reflection on the UnityPlayer class.
 */
public class UnityPlugin {

    private static final String TAG = "UnityPlugin";

    private static String gameObject = null;

    private static UnityPlugin instance = null;

    /**
     * The first call wins; later calls return that instance and keep the first game object name.
     */
    public static UnityPlugin initialize(String gameObject) {
        if (instance == null) {
            instance = new UnityPlugin(gameObject);
        }
        return instance;
    }

    public static UnityPlugin getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "UnityPlugin is not initialized, call initialize(..) method first.");
        }
        return instance;
    }

    private final Class<?> unityPlayerClass;
    private final Field unityPlayerActivity;
    private final Method unitySendMessage;

    private UnityPlugin(String gameObject) {
        if (instance != null) {
            throw new IllegalStateException("Already initialized");
        }

        UnityPlugin.gameObject = gameObject;

        // Each reflection failure becomes an IllegalStateException, so initialize throws and
        // instance stays null when the UnityPlayer class is not present.
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            unityPlayerActivity = unityPlayerClass.getField("currentActivity");
            unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity getActivity() {
        if (unityPlayerActivity != null) {
            try {
                // The field is static, so Field.get ignores the object argument.
                return (Activity) unityPlayerActivity.get(unityPlayerClass);
            } catch (Exception e) {
                Logger.w(TAG, "getActivity()", e);
            }
        }
        return null;
    }

    public void openOfferWall() {
        Activity activity = getActivity();
        MobileAds mobileAds = new MobileAds(activity.getApplicationContext());
        mobileAds.openOfferWall(activity, new IaaResultListener() {
            @Override
            public void onResponse(IaaResult iaaResult) {
                // MobileAds calls this directly when the manifest keys are missing, or later
                // through its ResultReceiver.
                unitySendMessage(gameObject, "IaaResultListener", iaaResult.toJsonString());
            }
        });
    }

    public void unitySendMessage(String gameObjectName, String method, String message) {
        // A null message is sent as an empty string.
        if (message == null) {
            message = "";
        }

        if (unitySendMessage != null) {
            try {
                // A null target works because UnitySendMessage is static; failures are only
                // logged, so the caller never sees them.
                unitySendMessage.invoke(null, gameObjectName, method, message);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                Logger.w(TAG, "UnitySendMessage.invoke: [" + method + "] -> " + message, e);
            }
        } else {
            Logger.w(TAG, "UnitySendMessage is null: [" + method + "] -> " + message);
        }
    }
}
