package com.lanrania.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanrania.sdk.iaa.MobileAds;

/**
 * One screen that uses the SDK as an app would. Each result is printed.
 */
public class ExampleActivity extends Activity {

    static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MobileAds(this).openOfferWall(this, result -> print("offer wall", result.toJsonString()));
    }
}
