/*
 * Checked exception that carries a response code; its message is "IAP error: " plus the code, for
 * example "IAP error: 6".
 */
package com.lanrania.sdk.iap;

/**
 * A failure carrying the response code to answer with.
 */
public class IapException extends Exception {
    private final int code;

    public IapException(int code) {
        super("IAP error: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
