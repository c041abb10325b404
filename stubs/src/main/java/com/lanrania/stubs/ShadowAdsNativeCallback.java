package com.lanrania.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine: receives AdsNativeCallback's native call and keeps what it gets
 * as {code, message, futureHandle}. Given to a test with {@code @Config(shadows = ...)}.
 */
@Implements(className = "com.lanrania.sdk.iaa.AdsNativeCallback", isInAndroidSdk = false)
public class ShadowAdsNativeCallback {
    public static final List<Object[]> responses = new ArrayList<>();

    @Implementation
    protected static void nativeOnIaaResultResponse(int code, String message, long futureHandle) {
        System.out.println("nativeOnIaaResultResponse(" + code + ", " + message + ", " + futureHandle + ")");
        responses.add(new Object[] {code, message, futureHandle});
    }
}
