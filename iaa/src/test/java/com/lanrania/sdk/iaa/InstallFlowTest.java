/*
 * Robolectric tests of the install path taken when the offer wall can't be launched. setUp opens
 * the offer wall with no store service present, so the proxy's launch fails, the host answers it
 * as canceled, and the proxy asks by dialog whether to install. Each test clicks through those
 * dialogs. A downloaded and installed service relaunches the offer wall once, and a failed install
 * answers 1006. A missing downloader opens the web page and a retry alert, and cancelling closes
 * the proxy with no result.
 */
package com.lanrania.sdk.iaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanrania.stubs.AndroidHost;
import com.lanrania.stubs.Downloader;
import com.lanrania.stubs.StoreApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The offer wall request while the store service is absent. */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    /**
     * Every result the listener gets; the tests check its size and the first entry's code.
     */
    private final List<IaaResult> results = new ArrayList<>();
    /**
     * The proxy started for the offer wall; the dialogs and the final finish belong to it.
     */
    private Activity proxy;

    @Before
    public void setUp() {
        AndroidHost.boot();
        Activity activity = Robolectric.setupActivity(Activity.class);
        OfferWallTest.putMetaData(activity, 1234, "hash");
        new MobileAds(activity).openOfferWall(activity, results::add);
        proxy = AndroidHost.startNext(activity);
        // The launch threw for want of the offer wall; the host answers it as canceled.
        AndroidHost.answerCanceled(proxy, 100);
    }

    /**
     * Checks the latest alert's text before clicking, then idles the main looper so the click's
     * posted work has run before the caller asserts.
     */
    private AlertDialog clickOnDialog(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Accepts the install prompt, expects a showing progress dialog, runs the downloader service
     * and idles. By then the dialog is closed, whether the install worked or not.
     */
    private ProgressDialog download() {
        clickOnDialog(IaaHelper.get(102), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The downloader is a started service, so nothing happens until the host runs it.
        AndroidHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        return progress;
    }

    @Test
    public void installThenRelaunchOfferWallOnce() {
        StoreApp.installDownloader();
        ProgressDialog progress = download();
        // Once downloaded, the dialog shows the install as indeterminate.
        assertTrue(progress.isIndeterminate());
        assertEquals(IaaHelper.get(105), shadowOf(progress).getMessage().toString());
        // What the proxy starts after the install is the relaunched offer wall, whose answer is
        // the one result.
        AndroidHost.startNext(proxy);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getCode());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void launchThrowingWithNoAnswerStillOffersInstall() {
        // A fresh activity without meta-data, whose launch gets no answer at all, unlike the
        // canceled answer in setUp.
        Activity activity = Robolectric.setupActivity(Activity.class);
        new MobileAds(activity).openOfferWall(activity, results::add);
        Activity unanswered = AndroidHost.startNext(activity);
        // Idling alone is enough to bring up the install prompt.
        shadowOf(Looper.getMainLooper()).idle();
        clickOnDialog(IaaHelper.get(102), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void failedInstallGives1006() {
        StoreApp.installDownloader();
        // The downloader publishes a package other than the one asked for, so the install counts
        // as failed.
        Downloader.publishOnly("another.package", () -> { });
        download();

        assertEquals(1006, results.get(0).getCode());
        assertEquals("Installation of OneStoreService failed.", results.get(0).getMessage());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void launchFailingAgainAfterInstallGives1006() {
        StoreApp.installDownloader();
        Downloader.publishOnly(StoreApp.SERVICE_PACKAGE, () -> { });
        download();
        // The service is present now, yet the relaunch is canceled again; that second failure
        // answers 1006 instead of offering another install.
        AndroidHost.answerCanceled(proxy, 100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1006, results.get(0).getCode());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void noDownloaderOpensWebPageAndRetryAlert() {
        clickOnDialog(IaaHelper.get(102), DialogInterface.BUTTON_POSITIVE);
        // With no downloader, the install falls back to a browser view of the default store
        // entry's download URL.
        Intent web = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(new ConnectionInfo((String) null).getServiceInfo(0).downloadUrl, web.getDataString());

        // The retry alert follows, and accepting it closes the proxy without sending any result.
        clickOnDialog(IaaHelper.get(106), DialogInterface.BUTTON_POSITIVE);
        assertTrue(proxy.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cancelFinishesAndSendsNothing() {
        // Declining the install prompt closes the proxy, and the listener is never called.
        clickOnDialog(IaaHelper.get(102), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(proxy.isFinishing());
        assertTrue(results.isEmpty());
    }
}
