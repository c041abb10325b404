/*
 * Drives PurchaseClient end to end on Robolectric. Each test sets up the store through
 * StoreService helpers, builds a client as an app would, and checks result codes. Every answer
 * goes into one queue, got: from the state listener, from the PurchasesUpdatedListener and from
 * each call's listener. Each entry is an array whose first element is the code. next() idles the
 * main looper until an entry appears, so tests read answers strictly in the order they were
 * queued.
 */
package com.lanrania.sdk.iap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.util.Base64;

import com.lanrania.stubs.AndroidHost;
import com.lanrania.stubs.Downloader;
import com.lanrania.stubs.StoreApp;
import com.lanrania.stubs.StoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The purchase calls, through PurchaseClient as an app creates it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseClientTest {
    /**
     * Entries are {code, extras...}: add() builds them for listener answers, and the client's
     * PurchasesUpdatedListener stores {code, purchases}.
     */
    private final ArrayDeque<Object[]> got = new ArrayDeque<>();
    private Activity activity;
    private StoreService store;
    /**
     * Shared by every connect; only setup results are queued, and a disconnect is ignored.
     */
    private final PurchaseClientStateListener state = new PurchaseClientStateListener() {
        public void onSetupFinished(IapResult r) {
            add(r);
        }

        public void onServiceDisconnected() {
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is ready to launch
        // the flows' activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PurchaseClient client(String key) {
        // The listener stores the code and the raw purchases list, which is why tests cast
        // answer[1] to List<PurchaseData>.
        return PurchaseClient.newBuilder(activity).setBase64PublicKey(key)
                .setListener((r, p) -> got.add(new Object[] {r.getCode(), p})).build();
    }

    private void add(IapResult r, Object... more) {
        // copyOf pads with nulls to the full length, then arraycopy fills slot 1 onward with the
        // extras. For example, add(r, p, "cancel") with code 0 gives {0, p, "cancel"}.
        Object[] entry = Arrays.copyOf(new Object[] {r.getCode()}, 1 + more.length);
        System.arraycopy(more, 0, entry, 1, more.length);
        got.add(entry);
    }

    /** The next answer, idling the main looper while the executor's threads work. */
    private Object[] next() throws InterruptedException {
        // Waits up to 1000 rounds of idling plus a 5 ms sleep, about five seconds, before failing.
        // The sleep gives the other threads time to queue their answer.
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (got.isEmpty()) fail("no answer");
        return got.poll();
    }

    private int connect(PurchaseClient client) throws InterruptedException {
        client.startConnection(state);
        // Takes whatever answer is next as the setup result, so any answer still queued from
        // earlier would be read in its place.
        return (int) next()[0];
    }

    private PurchaseClient connected(String key) throws InterruptedException {
        // The store is set up once per test and reused by later connected() calls, so state set on
        // it carries over. JUnit makes a new test instance per test, which resets it to null.
        if (store == null) store = StoreService.install();
        PurchaseClient client = client(key);
        assertEquals(0, connect(client));
        return client;
    }

    private PurchaseData owned(String productId) throws Exception {
        // store.own returns what store.purchase looks up by, the same value getPurchaseToken()
        // gives elsewhere, so this wraps the JSON the store now holds for the new purchase.
        return new PurchaseData(store.purchase(store.own(productId, "inapp", null)).toString(), "", "");
    }

    private Object[] buy(PurchaseClient client, PurchaseFlowParams params) throws InterruptedException {
        // launchPurchaseFlow answers 0 at once; the real outcome arrives later through the
        // PurchasesUpdatedListener.
        assertEquals(0, client.launchPurchaseFlow(activity, params).getCode());
        // Two hops: the first startNext runs the activity the client launched, and the second runs
        // the activity that one started, whose result is then handed back.
        AndroidHost.startNext(AndroidHost.startNext(activity));
        return next();
    }

    private static PurchaseFlowParams gem(String payload) {
        return PurchaseFlowParams.newBuilder().setProductId("gem").setProductType("inapp")
                .setDeveloperPayload(payload).build();
    }

    @Test
    public void connectFailsWithoutCurrentBindableServiceAndCallsBeforeAnswer1007() throws Exception {
        // No store is set up yet, so connecting answers 11.
        PurchaseClient client = client(null);
        assertEquals(11, connect(client));
        // After the failed connect the client is still unconnected, so this call answers 1007.
        client.getStoreInfoAsync((r, code) -> add(r));
        assertEquals(1007, next()[0]);
        // A version one below StoreService.VERSION also answers 11, because the minimum version is
        // inclusive.
        StoreService.install(StoreService.VERSION - 1);
        assertEquals(11, connect(client(null)));
        StoreService.install();
        // With a current package whose service cannot be bound, connecting answers 3 instead of
        // 11.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(StoreService.PACKAGE, StoreService.class.getName()));
        assertEquals(3, connect(client(null)));
    }

    @Test
    public void connectAnswers5WhileConnectingAndEndConnectionUnbinds() throws Exception {
        store = StoreService.install();
        PurchaseClient client = client(null);
        // A second startConnection made while the first is still connecting answers 5 at once,
        // ahead of the first call's 0.
        client.startConnection(state);
        assertEquals(5, connect(client));
        assertEquals(0, next()[0]);
        client.endConnection();
        // endConnection unbinds exactly one connection, and afterwards calls answer 1007 again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        client.getStoreInfoAsync((r, code) -> add(r));
        assertEquals(1007, next()[0]);
    }

    @Test
    public void updateOrInstallRunsTheDownloader() throws Exception {
        PurchaseClient client = client(null);
        int[] codes = new int[3];
        // Three rounds over the same client: no downloader gives 2, a downloader with nothing
        // published gives 1006, and one that publishes the store's package gives 0. After that,
        // connecting works.
        for (int i = 0; i < 3; i++) {
            if (i == 1) StoreApp.installDownloader();
            if (i == 2) Downloader.publish(StoreService.PACKAGE, StoreService::install);
            client.launchUpdateOrInstallFlow(activity, r -> add(r));
            // Runs the activity the flow launched, then any service started in the meantime, which
            // covers the downloader that startDownload starts.
            AndroidHost.startNext(activity);
            AndroidHost.runStartedServices();
            codes[i] = (int) next()[0];
        }
        assertEquals("[2, 1006, 0]", Arrays.toString(codes));
        assertEquals(0, connect(client));
    }

    @Test
    public void loginShowsTheSignInScreen() throws Exception {
        PurchaseClient client = connected(null);
        client.launchLoginFlowAsync(activity, r -> add(r));
        // As in buy(), two hops of startNext, the last one returning the sign-in result;
        // store.signedIn shows the sign-in reached the store.
        AndroidHost.startNext(AndroidHost.startNext(activity));
        assertEquals(0, next()[0]);
        assertTrue(store.signedIn);
    }

    @Test
    public void productDetailsAreAsked20AtATime() throws Exception {
        PurchaseClient client = connected(null);
        List<String> ids = new ArrayList<>();
        // With 45 ids and at most 20 per request, the store sees 20, 20 and 5. The answer joins
        // them back into one list of 45 in order, so index 44 is p44.
        for (int i = 0; i < 45; i++) ids.add("p" + i);
        store.setCatalogue(ids);
        ProductDetailsParams.Builder params = ProductDetailsParams.newBuilder().setProductIdList(ids);
        client.queryProductDetailsAsync(params.build(), (r, list) -> add(r, list));
        // Without a product type the query answers 1003.
        assertEquals(1003, next()[0]);
        client.queryProductDetailsAsync(params.setProductType("inapp").build(), (r, list) -> add(r, list));
        Object[] answer = next();
        assertEquals(0, answer[0]);
        assertEquals("p44", ((List<ProductDetail>) answer[1]).get(44).getProductId());
        assertEquals(Arrays.asList(20, 20, 5), store.detailRequests);
    }

    @Test
    public void purchaseIsCancelledUnlessPaidAndChecksParams() throws Exception {
        PurchaseClient client = connected(StoreService.publicKey());
        store.setCatalogue(Arrays.asList("gem"));
        // Unless payNextPurchase is called first, the purchase answers 1; a paid one answers 0
        // with the purchase list.
        assertEquals(1, buy(client, gem(null))[0]);
        store.payNextPurchase();
        Object[] paid = buy(client, gem("order-1"));
        assertEquals(0, paid[0]);
        assertEquals("gem", ((List<PurchaseData>) paid[1]).get(0).getProductId());
        PurchaseFlowParams noId = PurchaseFlowParams.newBuilder().setProductType("inapp").build();
        // Bad params answer 1003 twice, as the return value and again through the
        // PurchasesUpdatedListener, which is why next() is read after each.
        assertEquals(1003, client.launchPurchaseFlow(activity, noId).getCode());
        assertEquals(1003, next()[0]);
        // 201 characters, one over the payload limit.
        char[] big = new char[201];
        Arrays.fill(big, 'x');
        assertEquals(1003, client.launchPurchaseFlow(activity, gem(new String(big))).getCode());
        assertEquals(1003, next()[0]);
    }

    @Test
    public void storeBroadcastReachesTheListener() throws Exception {
        connected(StoreService.publicKey());
        store.own("gem", "inapp", null);
        // No client call precedes the broadcast; the purchases reach the builder's listener on
        // their own.
        store.broadcastPurchasesUpdated();
        Object[] update = next();
        assertEquals(0, update[0]);
        assertEquals("gem", ((List<PurchaseData>) update[1]).get(0).getProductId());
    }

    @Test
    public void ownedPurchasesFollowPagesAndRejectBadJson() throws Exception {
        PurchaseClient client = connected(StoreService.publicKey());
        // With pages of 2, five purchases take three pages (2, 2, 1), and the query must fetch all
        // of them to return 5.
        store.pageSize = 2;
        for (int i = 0; i < 5; i++) store.own("p" + i, "inapp", null);
        client.queryPurchasesAsync("inapp", (r, list) -> add(r, list));
        Object[] answer = next();
        assertEquals(0, answer[0]);
        assertEquals(5, ((List<?>) answer[1]).size());
        assertEquals(3, store.purchasePages);
        // One purchase whose JSON does not parse fails the whole query with 1001.
        store.ownJson("bad", "inapp", "not json");
        client.queryPurchasesAsync("inapp", (r, list) -> add(r, list));
        assertEquals(1001, next()[0]);
    }

    @Test
    public void consumeRemovesThePurchase() throws Exception {
        PurchaseClient client = connected(null);
        PurchaseData purchase = owned("gem");
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseData(purchase).build(), (r, p) -> add(r, p));
        // The listener gets back the same PurchaseData it was given, and the store no longer holds
        // that token.
        assertEquals(purchase, next()[1]);
        assertNull(store.purchase(purchase.getPurchaseToken()));
        // A purchase built from an empty JSON object is refused with 1003.
        PurchaseData none = new PurchaseData("{}", "", "");
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseData(none).build(), (r, p) -> add(r, p));
        assertEquals(1003, next()[0]);
    }

    @Test
    public void acknowledgeChangesTheState() throws Exception {
        PurchaseClient client = connected(null);
        PurchaseData purchase = owned("gem");
        client.acknowledgeAsync(AcknowledgeParams.newBuilder().setPurchaseData(purchase).build(), (r, p) -> add(r, p));
        assertEquals(0, next()[0]);
        assertEquals(1, store.purchase(purchase.getPurchaseToken()).getInt("acknowledgeState"));
        // A purchase holding only a purchaseId is refused with 1003.
        PurchaseData idOnly = new PurchaseData("{\"purchaseId\":\"p\"}", "", "");
        client.acknowledgeAsync(AcknowledgeParams.newBuilder().setPurchaseData(idOnly).build(), (r, p) -> add(r, p));
        assertEquals(1003, next()[0]);
    }

    @Test
    public void recurringActionChangesTheState() throws Exception {
        PurchaseClient client = connected(null);
        PurchaseData purchase = owned("monthly");
        client.manageRecurringProductAsync(RecurringProductParams.newBuilder().setPurchaseData(purchase)
                .setRecurringAction("cancel").build(), (r, p, action) -> add(r, p, action));
        // The answer echoes the purchase and the action, and the store records the cancel as
        // recurringState 1.
        assertEquals(Arrays.asList(0, purchase, "cancel"), Arrays.asList(next()));
        assertEquals(1, store.purchase(purchase.getPurchaseToken()).getInt("recurringState"));
    }

    @Test
    public void storeInfoAnswersTheStoreCode() throws Exception {
        PurchaseClient client = connected(null);
        store.storeCode = "XY";
        client.getStoreInfoAsync((r, code) -> add(r, code));
        assertEquals(Arrays.asList(0, "XY"), Arrays.asList(next()));
    }

    @Test
    public void failingSignaturesAnswer1005InPurchaseAnd1002InQueryAndBroadcast() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The public half of a fresh pair that signed nothing, so every signature check made with
        // it fails.
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        PurchaseClient client = connected(otherKey);
        store.setCatalogue(Arrays.asList("gem"));
        store.payNextPurchase();
        // The same failure gives 1005 with no purchases in the purchase flow, but 1002 in a query
        // and in a broadcast.
        assertEquals(Arrays.asList(1005, null), Arrays.asList(buy(client, gem(null))));
        client.queryPurchasesAsync("inapp", (r, list) -> add(r, list));
        assertEquals(1002, next()[0]);
        store.broadcastPurchasesUpdated();
        assertEquals(1002, next()[0]);
    }

    @Test
    public void connectionInfoParsesGivenOrBuiltInJson() {
        // An empty string selects the built-in entry, which must match StoreService's package,
        // action and version.
        ConnectionInfo.StoreServiceInfo info = new ConnectionInfo("").getStore(0).serviceInfo;
        assertEquals(StoreService.PACKAGE + " " + StoreService.ACTION + " " + StoreService.VERSION,
                info.packageName + " " + info.action + " " + info.version);
        info = new ConnectionInfo("[{\"service_info\":{\"package_name\":\"a\",\"action\":\"b\",\"version\":7}}]")
                .getStore(0).serviceInfo;
        assertEquals("a b 7", info.packageName + " " + info.action + " " + info.version);
        try {
            // "{" is not a JSON array, so construction must throw a RuntimeException.
            new ConnectionInfo("{");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
