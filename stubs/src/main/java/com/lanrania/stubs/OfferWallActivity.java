package com.lanrania.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the store app's offer wall screen: answers from the request it gets, code 0 when
 * app_key, app_hash_key and package_name are there, 1003 with the missing key's name otherwise.
 */
public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        answer.putExtra("responseCode", 0);
        for (String key : new String[] {"app_key", "app_hash_key", "package_name"}) {
            if (TextUtils.isEmpty(getIntent().getStringExtra(key))) {
                answer.putExtra("responseCode", 1003);
                answer.putExtra("responseMessage", "Missing " + key);
                break;
            }
        }
        setResult(RESULT_OK, answer);
        finish();
    }
}
