package com.lanrania.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the store app's sign-in screen, reached through getLoginIntent: the user signs in.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreService.current.signedIn = true;
        setResult(RESULT_OK, new Intent().putExtra("responseCode", 0));
        finish();
    }
}
