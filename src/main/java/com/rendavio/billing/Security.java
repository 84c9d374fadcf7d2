package com.rendavio.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.rendavio.utils.Logs;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies Google Play's purchase signatures: SHA1withRSA over the purchase's original JSON,
 * checked against the app's public key.
 */
public class Security {
    /**
     * The app's Base64-encoded X.509 RSA public key, its licence key from the Play Console. It
     * belongs to the app's owner, who fills it in; while it is empty every purchase is refused.
     */
    static final String BASE64_PUBLIC_KEY = "";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String signedData, String signature) {
        // Checked before any key parsing, so a missing key, data or signature is refused without
        // touching the crypto classes.
        if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logs.E("Purchase verification failed: missing public key, data or signature");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
            // A key that is not valid Base64, or not an X.509 RSA key, throws here and is refused
            // by the catch below.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // These must be the purchase's original JSON bytes exactly as received; re-serialising
            // the JSON would change them and fail the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
            Logs.E("Purchase verification failed: signature does not match");
        } catch (Exception e) {
            Logs.E("Purchase verification failed:", e.toString());
        }
        return false;
    }
}
