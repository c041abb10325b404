/*
 * Static helpers that all act on the current Robolectric application, so they work only inside a
 * running Robolectric test. handledSenders keeps its entries for the whole process.
 */
package com.lanrania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Stand-in for the device's part between apps, over Robolectric's shadows: installing a package,
 * starting another app's activity and handing its result back, starting and binding services.
 * Robolectric records such calls without carrying them out; these methods carry them out.
 */
public final class AndroidHost {
    private static final Set<Object> handledSenders = Collections.newSetFromMap(new IdentityHashMap<>());

    private AndroidHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager pm() {
        return shadowOf(app().getPackageManager());
    }

    /**
     * As on a device, starting an activity that nothing resolves throws, and a browser opens web
     * pages.
     */
    public static void boot() {
        shadowOf(app()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataScheme("http");
        pm().addActivityIfNotPresent(new ComponentName("com.android.browser", "com.android.browser.Browser"));
        pm().addIntentFilterForActivity(new ComponentName("com.android.browser", "com.android.browser.Browser"), web);
    }

    /** Installs or updates a package with the given version code. */
    public static void installPackage(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm().installPackage(info);
    }

    /** Declares an activity of an installed package that answers the given action, where one is given. */
    public static void addActivity(ComponentName component, String action) {
        pm().addActivityIfNotPresent(component);
        if (action != null) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm().addIntentFilterForActivity(component, filter);
        }
    }

    /** Declares a service that answers the given action; a binder, where given, is what binding returns. */
    public static void addService(ComponentName component, String action, IBinder binder) {
        pm().addServiceIfNotPresent(component);
        pm().addIntentFilterForService(component, new IntentFilter(action));
        if (binder != null) {
            shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        }
    }

    /**
     * Starts the next activity that {@code from} asked for (by intent or intent sender) and, where
     * it was asked for a result and has finished, hands that result back to {@code from}.
     *
     * @return the started activity, or null where {@code from} asked for none
     */
    public static Activity startNext(Activity from) {
        ShadowActivity caller = shadowOf(from);
        // Robolectric logs an intent sender's launch with the started activities too.
        Intent intent = caller.getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        int requestCode = -1;
        ShadowActivity.IntentForResult forResult = caller.peekNextStartedActivityForResult();
        ShadowActivity.IntentSenderRequest sent = caller.getLastIntentSenderRequest();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            requestCode = caller.getNextStartedActivityForResult().requestCode;
        } else if (sent != null && handledSenders.add(sent)) {
            requestCode = sent.requestCode;
        }
        Activity started = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // A result goes back only if the started activity already finished during setup(); on a
        // device it is delivered whenever that activity finishes, even later.
        if (requestCode >= 0 && started.isFinishing()) {
            caller.callOnActivityResult(requestCode, shadowOf(started).getResultCode(),
                    shadowOf(started).getResultIntent());
        }
        return started;
    }

    /**
     * A launch that threw for want of a target is answered with RESULT_CANCELED, as on a device.
     */
    public static void answerCanceled(Activity from, int requestCode) {
        shadowOf(from).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }

    /** Runs the services started since the last call, each through onStartCommand. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Every start gets startId 1 and flags 0, and each intent builds a new service that
            // runs onCreate. On a device, startId rises with each start request, and a service
            // that is already running is reused without another onCreate.
            Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ActivityInfo info = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
            component = new ComponentName(info.packageName, info.name);
        }
        return load(component.getClassName(), Activity.class);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        return load(intent.getComponent().getClassName(), Service.class);
    }

    private static <T> Class<? extends T> load(String className, Class<T> type) {
        try {
            return Class.forName(className).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No stand-in for " + className, e);
        }
    }
}
