/*
 * Checks that purchase data was signed with the private half of the app's key. The static
 * verifyPurchase decodes the key first and then runs the signature check, and it keeps the two
 * failures apart: a bad key throws, while a bad signature only gives false.
 */
package com.lanrania.sdk.iap;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key.
 */
final class Security {
    private static final String TAG = "Security";

    private Security() {
    }

    /**
     * @param base64PublicKey the app's RSA public key, X.509 encoded in Base64
     * @return whether the SHA512withRSA signature (Base64) matches the signed data
     * @throws IapException 1002 where the key can't be read
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IapException {
        // This runs before the key is read, so empty data or an empty signature gives false even
        // when the key is unreadable.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.w(TAG, "Purchase verification failed: missing data or signature.");
            return false;
        }
        PublicKey key;
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Logger.w(TAG, "Invalid public key.", e);
            throw new IapException(1002);
        }
        // Bad Base64 in the signature or a malformed signature lands in the catch and ends as
        // false, just like a mismatch.
        try {
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (Exception e) {
            Logger.w(TAG, "Signature check failed.", e);
        }
        Logger.w(TAG, "Signature verification failed.");
        return false;
    }
}
