package com.lanrania.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the store app's payment screen, reached through the purchase intent: the user
 * cancels, unless a test called {@link StoreService#payNextPurchase()}; then it answers with the
 * signed purchase.
 */
public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String[] paid = StoreService.current.pay(request.getStringExtra("productId"),
                request.getStringExtra("productType"), request.getStringExtra("developerPayload"));
        if (paid == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent answer = new Intent().putExtra("responseCode", 0);
            answer.putStringArrayListExtra("purchaseDetailList", new ArrayList<>(Collections.singletonList(paid[0])));
            answer.putStringArrayListExtra("purchaseSignatureList", new ArrayList<>(Collections.singletonList(paid[1])));
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
