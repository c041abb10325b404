/*
 * Robolectric checks of ads rules that need no screen. They cover how ConnectionInfo reads its
 * store list, how IaaHelper turns an answer intent into a result and picks its text by locale, and
 * which callbacks DownloadBroadcastReceiver fires for a run of downloader and installer
 * broadcasts.
 */
package com.lanrania.sdk.iaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    @Test
    public void connectionInfoParsesDefaultGivenAndMalformedJson() {
        // An empty string falls back to the built-in entry at index 0.
        ConnectionInfo.StoreServiceInfo builtIn = new ConnectionInfo("").getServiceInfo(0);
        assertEquals("com.skt.skaf.OA00018282", builtIn.packageName);
        assertEquals("com.lanrania.iaa.action.OFFER_WALL", builtIn.action);

        ConnectionInfo.StoreServiceInfo given = new ConnectionInfo(
                "[{\"package_name\":\"p\",\"action\":\"a\",\"store_download_url\":\"u\"}]").getServiceInfo(0);
        assertEquals("p a u", given.packageName + " " + given.action + " " + given.downloadUrl);

        // An array element that isn't an object makes construction fail.
        assertThrows(RuntimeException.class, () -> new ConnectionInfo("[1]"));
    }

    @Test
    public void resultKeepsStoreMessageElseLocalText() {
        Intent answer = new Intent().putExtra("responseCode", 1003).putExtra("responseMessage", "from store");
        assertEquals("from store", IaaHelper.getIaaResultFromIntent(answer).getMessage());
        // An empty store message is replaced by the local text for code 1003.
        assertEquals("Parameter is invalid.",
                IaaHelper.getIaaResultFromIntent(answer.putExtra("responseMessage", "")).getMessage());

        // No intent at all gives code 6 with the unknown-error text.
        IaaResult none = IaaHelper.getIaaResultFromIntent(null);
        assertEquals(6, none.getCode());
        assertEquals("An unknown error has occurred.", none.getMessage());
    }

    @Test
    @Config(qualifiers = "ko")
    public void textIsKoreanOnKoreanSystem() {
        // The "ko" qualifier makes IaaHelper answer from its Korean table, for code 1 as for 106.
        assertEquals("취소되었습니다.", IaaHelper.toIaaResult(1, null).getMessage());
        assertEquals(IaaHelper.KO.MSG_NEED_RETRY_CHECK, IaaHelper.get(106));
    }

    @Test
    public void downloadReceiverCallsTerminalEventsOnce() {
        List<String> calls = new ArrayList<>();
        DownloadBroadcastReceiver.DownloadCallback callback = new DownloadBroadcastReceiver.DownloadCallback() {
            public void onProgressDownload(int percent) { calls.add("progress " + percent); }
            public void onStartInstall() { calls.add("install"); }
            public void onSuccess() { calls.add("success"); }
            public void onFailure() { calls.add("failure"); }
        };
        DownloadBroadcastReceiver receiver = new DownloadBroadcastReceiver();
        // Sent before setCallback, so it must produce no call.
        receiver.onReceive(null, new Intent("com.lanrania.installer.action.INSTALL_SUCCESS"));
        receiver.setCallback("", callback);
        receiver.onReceive(null, new Intent("com.lanrania.downloader.action.PROGRESS").putExtra("percent", 30));
        receiver.onReceive(null, new Intent("com.lanrania.downloader.action.COMPLETE"));
        // A second COMPLETE adds a second install call, so COMPLETE doesn't end the run.
        receiver.onReceive(null, new Intent("com.lanrania.downloader.action.COMPLETE"));
        receiver.onReceive(null, new Intent("com.lanrania.downloader.action.SEEDAPP_ERROR").putExtra("errorCode", 2));
        receiver.onReceive(null, new Intent("com.onestore.installer.action.INSTALL_FAILED"));
        // The callback is set again here; the expected list shows one terminal call per
        // setCallback, with later broadcasts dropped.
        receiver.setCallback("", callback);
        receiver.onReceive(null, new Intent("com.lanrania.downloader.action.SEEDAPP_ERROR").putExtra("errorCode", 3));
        receiver.onReceive(null, new Intent("com.lanrania.installer.action.INSTALL_SUCCESS"));

        // Eight broadcasts give five calls: one progress, two installs, and one terminal call for
        // each of the two callbacks set.
        assertEquals(List.of("progress 30", "install", "install", "success", "failure"), calls);
    }
}
