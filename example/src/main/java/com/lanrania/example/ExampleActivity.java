/*
 * Drives the SDK end to end from one activity, and each step starts in the callback of the step
 * before it. The offer wall's answer connects the purchase client. A successful setup queries
 * product details and launches a purchase of "gem". The purchase listener then queries owned
 * purchases and the store info, and ends the connection. Every answer goes through print, which
 * logs it and appends the job name to answered, the list a driver polls to see how far the chain
 * has got.
 */
package com.lanrania.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanrania.sdk.iaa.MobileAds;
import com.lanrania.sdk.iap.IapResult;
import com.lanrania.sdk.iap.ProductDetailsParams;
import com.lanrania.sdk.iap.PurchaseClient;
import com.lanrania.sdk.iap.PurchaseClientStateListener;
import com.lanrania.sdk.iap.PurchaseFlowParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One screen that uses the SDK as an app would: the offer wall, then a purchase client that asks
 * product details, tries a purchase, queries the owned purchases and gets the store info. Each
 * result is printed.
 */
public class ExampleActivity extends Activity {
    /** The jobs that have answered, in order. */
    static final List<String> answered = new ArrayList<>();
    /**
     * Set in connectPurchaseClient; the later steps run only from its own callbacks, so it is
     * assigned by the time they use it.
     */
    private PurchaseClient purchaseClient;

    /**
     * The job name is appended after printing, so a job counts as answered only once its result
     * has been logged.
     */
    static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
        answered.add(job);
    }

    /**
     * Formats a result as code then message, for example "0 Success.".
     */
    private static String code(IapResult result) {
        return result.getCode() + " " + result.getMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The purchase client connects only after the offer wall answers, whatever code that
        // answer carries.
        new MobileAds(this).openOfferWall(this, result -> {
            print("offer wall", result.toJsonString());
            connectPurchaseClient();
        });
    }

    private void connectPurchaseClient() {
        purchaseClient = PurchaseClient.newBuilder(this)
                .setBase64PublicKey(getIntent().getStringExtra("public_key"))
                .setListener((result, purchases) -> {
                    print("purchase", code(result) + " " + purchases);
                    // This listener is what carries the chain on, so a purchase that never answers
                    // leaves owned purchases and store info unasked.
                    queryPurchasesAndStoreInfo();
                })
                .build();
        purchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(IapResult result) {
                print("connect", code(result));
                // Only code 0 goes on; any other setup code ends the chain after printing.
                if (result.getCode() == 0) {
                    askProductDetailsAndBuy();
                }
            }

            @Override
            public void onServiceDisconnected() {
                print("disconnected", "");
            }
        });
    }

    private void askProductDetailsAndBuy() {
        ProductDetailsParams params = ProductDetailsParams.newBuilder()
                .setProductType("inapp").setProductIdList(Arrays.asList("gem", "coin")).build();
        purchaseClient.queryProductDetailsAsync(params, (result, details) -> {
            print("product details", code(result) + " " + details);
            // The purchase is launched whatever the details query returned, so it is tried even
            // when "gem" is missing from the answer.
            purchaseClient.launchPurchaseFlow(this, PurchaseFlowParams.newBuilder()
                    .setProductId("gem").setProductType("inapp").setDeveloperPayload("example").build());
        });
    }

    private void queryPurchasesAndStoreInfo() {
        purchaseClient.queryPurchasesAsync("inapp", (result, purchases) -> {
            print("owned purchases", code(result) + " " + purchases);
            purchaseClient.getStoreInfoAsync((info, storeCode) -> {
                print("store info", code(info) + " " + storeCode);
                // Ending the connection is the last step; nothing runs after the store info.
                purchaseClient.endConnection();
            });
        });
    }
}
