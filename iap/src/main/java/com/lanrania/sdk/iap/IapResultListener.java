package com.lanrania.sdk.iap;

/**
 * Receives the code of a flow: install or update, sign-in.
 */
public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
