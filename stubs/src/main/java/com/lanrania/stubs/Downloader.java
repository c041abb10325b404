package com.lanrania.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store app's downloader: on a request for a package it knows, it broadcasts
 * progress and completion, installs the package and broadcasts install success; a package it does
 * not know gets an error broadcast.
 */
public class Downloader extends Service {
    public static final String ACTION_DOWNLOAD = "com.lanrania.downloader.action.DOWNLOAD";
    private static final Map<String, Runnable> published = new HashMap<>();

    /** What installing the package does on this device; forgets all that was published before. */
    public static void publishOnly(String packageName, Runnable install) {
        published.clear();
        published.put(packageName, install);
    }

    /** Adds a package to what the downloader can install. */
    public static void publish(String packageName, Runnable install) {
        published.put(packageName, install);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Runnable install = published.get(intent.getStringExtra("packageName"));
        if (install == null) {
            send(new Intent("com.lanrania.downloader.action.ERROR"));
        } else {
            for (int percent = 50; percent <= 100; percent += 50) {
                send(new Intent("com.lanrania.downloader.action.PROGRESS").putExtra("percent", percent));
            }
            send(new Intent("com.lanrania.downloader.action.COMPLETE"));
            install.run();
            send(new Intent("com.lanrania.installer.action.INSTALL_SUCCESS"));
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    private void send(Intent intent) {
        System.out.println("Downloader: " + intent.getAction());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
