package com.lanrania.stubs;

import android.content.ComponentName;

/**
 * Stand-in for the store app on this device: its offer wall (in the store service package that
 * the ads SDK's built-in connection info names) and its downloader.
 */
public final class StoreApp {
    public static final String SERVICE_PACKAGE = "com.skt.skaf.OA00018282";
    public static final String OFFER_WALL_ACTION = "com.lanrania.iaa.action.OFFER_WALL";
    public static final String STORE_PACKAGE = "com.lanrania.store";

    private StoreApp() {
    }

    /** Installs the store service with its offer wall. */
    public static void installOfferWall() {
        AndroidHost.installPackage(SERVICE_PACKAGE, 1);
        AndroidHost.addActivity(new ComponentName(SERVICE_PACKAGE, OfferWallActivity.class.getName()),
                OFFER_WALL_ACTION);
    }

    /** Installs the store app's downloader, which can install the offer wall. */
    public static void installDownloader() {
        AndroidHost.installPackage(STORE_PACKAGE, 1);
        AndroidHost.addService(new ComponentName(STORE_PACKAGE, Downloader.class.getName()),
                Downloader.ACTION_DOWNLOAD, null);
        Downloader.publishOnly(SERVICE_PACKAGE, StoreApp::installOfferWall);
    }
}
