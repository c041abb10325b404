package com.lanrania.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.lanrania.extern.iap.IGlobalInAppService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store app's purchase service (IGlobalInAppService), bound through AndroidHost
 * in the package and for the action that the purchase SDK's built-in connection info names. Its
 * state is in memory; it signs purchases with a key pair made at run time (SHA512withRSA). Its
 * payment screen answers unpaid unless {@link #payNextPurchase()} was called.
 */
public class StoreService extends IGlobalInAppService.Stub {
    public static final String PACKAGE = "com.lanrania.store.iap";
    public static final String ACTION = "com.lanrania.extern.iap.BIND";
    public static final long VERSION = 60000;
    /**
     * A new key pair is made for each run, so purchase signatures verify only against publicKey()
     * from that same run, unlike a real store, which signs with one fixed key whose public half
     * the app is given ahead of time.
     */
    private static final KeyPair KEYS = newKeyPair();
    static StoreService current;

    /** Settings: the store code answered, and how many owned purchases go in one page. */
    public String storeCode = "GLOBAL";
    public int pageSize = 10;
    /** What was asked: the size of each product details request, and the owned purchase pages. */
    public final List<Integer> detailRequests = new ArrayList<>();
    public int purchasePages;
    public boolean signedIn;

    private final Set<String> catalogue = new LinkedHashSet<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNext;
    private int nextId;

    /** Installs the service package with the version that the SDK requires, or the one given. */
    public static StoreService install() {
        return install(VERSION);
    }

    public static StoreService install(long versionCode) {
        current = new StoreService();
        AndroidHost.installPackage(PACKAGE, versionCode);
        AndroidHost.addService(new ComponentName(PACKAGE, StoreService.class.getName()), ACTION, current);
        AndroidHost.addActivity(new ComponentName(PACKAGE, PaymentActivity.class.getName()), null);
        AndroidHost.addActivity(new ComponentName(PACKAGE, LoginActivity.class.getName()), null);
        return current;
    }

    /** The public key of the purchases' signatures: X.509 in Base64, as the app is given it. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void setCatalogue(List<String> productIds) {
        catalogue.clear();
        catalogue.addAll(productIds);
    }

    /** The next payment screen pays instead of answering that the user cancelled. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** Records a purchase as owned; returns its token. */
    public synchronized String own(String productId, String productType, String payload) {
        String token = "token-" + (++nextId);
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseId", "purchase-" + nextId).put("productId", productId)
                    .put("productType", productType).put("purchaseToken", token)
                    .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("acknowledgeState", 0).put("recurringState", 0).put("developerPayload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ownJson(productId, productType, json.toString());
        return token;
    }

    /** Records an owned purchase with the given JSON, whatever it is. */
    public synchronized void ownJson(String productId, String productType, String json) {
        owned.put("key-" + (++nextId), new String[] {productId, productType, json});
    }

    /** The owned purchase with the given token, or null. */
    public synchronized JSONObject purchase(String token) {
        String key = find(token);
        try {
            return key == null ? null : new JSONObject(owned.get(key)[2]);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Sends the store's PURCHASES_UPDATED broadcast with all that is owned. */
    public synchronized void broadcastPurchasesUpdated() {
        Intent intent = new Intent("com.lanrania.extern.iap.PURCHASES_UPDATED");
        intent.putExtras(page(null, 0, owned.size()));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The payment screen's answer: the purchase JSON and signature, or null (unpaid). */
    synchronized String[] pay(String productId, String productType, String payload) {
        if (!payNext) {
            return null;
        }
        payNext = false;
        String json = purchase(own(productId, productType, payload)).toString();
        return new String[] {json, sign(json)};
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String productType, Bundle extraParams) {
        return 0;
    }

    @Override
    public synchronized Bundle getProductDetailsExtraParams(int apiVersion, String packageName, String productType,
                                                            Bundle productsBundle, Bundle extraParams) {
        ArrayList<String> ids = productsBundle.getStringArrayList("productDetailList");
        detailRequests.add(ids.size());
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            if (catalogue.contains(id)) {
                details.add("{\"productId\":\"" + id + "\",\"type\":\"" + productType
                        + "\",\"title\":\"" + id + "\",\"price\":\"1000\"}");
            }
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("productDetailList", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchaseIntentExtraParams(int apiVersion, String packageName, String productId,
                                                            String productName, String productType,
                                                            String developerPayload, Bundle extraParams) {
        if (!catalogue.contains(productId)) {
            return answer(4);
        }
        Intent intent = new Intent().setClassName(PACKAGE, PaymentActivity.class.getName());
        intent.putExtra("productId", productId).putExtra("productType", productType)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = answer(0);
        bundle.putParcelable("purchaseIntent", intent);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchasesExtraParams(int apiVersion, String packageName, String productType,
                                                       String continuationKey, Bundle extraParams) {
        purchasePages++;
        int from = continuationKey == null ? 0 : Integer.parseInt(continuationKey);
        return page(productType, from, pageSize);
    }

    private Bundle page(String productType, int from, int size) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        List<String[]> ofType = new ArrayList<>();
        for (String[] p : owned.values()) {
            if (productType == null || productType.equals(p[1])) {
                ofType.add(p);
            }
        }
        int to = Math.min(from + size, ofType.size());
        for (String[] p : ofType.subList(from, to)) {
            ids.add(p[0]);
            details.add(p[2]);
            signatures.add(sign(p[2]));
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("productIdList", ids);
        bundle.putStringArrayList("purchaseDetailList", details);
        bundle.putStringArrayList("purchaseSignatureList", signatures);
        bundle.putString("continuationKey", to < ofType.size() ? String.valueOf(to) : null);
        return bundle;
    }

    @Override
    public synchronized Bundle consumePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken,
                                                          Bundle extraParams) {
        String key = find(purchaseToken);
        if (key == null) {
            return answer(8);
        }
        owned.remove(key);
        return answer(0);
    }

    @Override
    public synchronized Bundle acknowledgePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken,
                                                              Bundle extraParams) {
        return change(purchaseToken, "acknowledgeState", 1);
    }

    @Override
    public synchronized Bundle manageRecurringProduct(int apiVersion, String packageName, String action,
                                                      String purchaseToken) {
        return change(purchaseToken, "recurringState", "cancel".equals(action) ? 1 : 0);
    }

    @Override
    public synchronized Bundle getStoreInfoExtraParams(int apiVersion, String packageName, Bundle extraParams) {
        Bundle bundle = answer(0);
        bundle.putString("storeCode", storeCode);
        return bundle;
    }

    @Override
    public Bundle getLoginIntent(int apiVersion, String packageName) {
        Bundle bundle = answer(0);
        bundle.putParcelable("loginIntent", new Intent().setClassName(PACKAGE, LoginActivity.class.getName()));
        return bundle;
    }

    /** The key of the owned purchase with this token or purchase id. */
    private String find(String tokenOrId) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            String json = e.getValue()[2];
            if (json.contains("\"" + tokenOrId + "\"")) {
                return e.getKey();
            }
        }
        return null;
    }

    private Bundle change(String token, String field, int value) {
        String key = find(token);
        if (key == null) {
            return answer(8);
        }
        try {
            String[] p = owned.get(key);
            p[2] = new JSONObject(p[2]).put(field, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(0);
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        return bundle;
    }

    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
