/*
 * Signs a small JSON with a freshly generated RSA key pair and checks verifyPurchase three ways:
 * the matching data passes, altered data fails, and an unreadable key throws IapException 1002.
 */
package com.lanrania.sdk.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesGoodRejectsTamperedAndThrowsOnBadKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // NO_WRAP keeps the Base64 on one line; verifyPurchase decodes with DEFAULT, which reads
        // it as well.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"gem\"}";
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, json, signature));
        // Changing gem to gold alters the signed bytes while the signature stays the one made for
        // gem, so the check must return false rather than throw.
        assertFalse(Security.verifyPurchase(key, json.replace("gem", "gold"), signature));
        try {
            Security.verifyPurchase("not a key", json, signature);
            fail();
        } catch (IapException e) {
            assertEquals(1002, e.getCode());
        }
    }
}
