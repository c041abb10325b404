/*
 * Forwards each IaaResult to the native method as its code and message, together with the long
 * handle given at construction.
 */
package com.lanrania.sdk.iaa;

/**
 * This class acts as a proxy for IaaResultListener.
 */
public final class AdsNativeCallback implements IaaResultListener {

    private final long futureHandle;

    public AdsNativeCallback(long futureHandle) {
        this.futureHandle = futureHandle;
    }

    @Override
    public void onResponse(IaaResult iaaResult) {
        nativeOnIaaResultResponse(iaaResult.getCode(), iaaResult.getMessage(), futureHandle);
    }

    public static native void nativeOnIaaResultResponse(int code, String message, long futureHandle);
}
