/*
 * Checks the two jobs of Security. First, verifyPurchase accepts a Base64 SHA1withRSA signature
 * only when it matches both the data and the given Base64 public key. Second, getEncryptData and
 * getDecryptData round-trip purchase data only while the package's signing certificate stays the
 * same. AppHost.prepare installs that certificate before anything is encrypted.
 */
package jp.dorravel.lib.payment.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.dorravel.lib.payment.common.Base64;
import jp.dorravel.novel.jks.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"jp.dorravel.novel.jks.item.credit.1\"}";

    /**
     * Signs the data's bytes, in the platform's default charset, with SHA1withRSA. The result is
     * encoded with the app's own Base64 class, the same form verifyPurchase receives.
     */
    private static String sign(KeyPair pair, String data) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        return Base64.encode(signer.sign());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysSignatureOfTheData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh key pair is made on every run. Its encoded public key, in Base64, serves as the
        // key argument.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        final String key = Base64.encode(pair.getPublic().getEncoded());
        String signature = sign(pair, DATA);

        assertTrue(Security.verifyPurchase(key, DATA, signature));
        // Changing a single order id in the data makes the same signature fail.
        assertFalse(Security.verifyPurchase(key, DATA.replace("GPA.1", "GPA.2"), signature));
        // A valid signature of the same data, made by a different key pair, fails too.
        assertFalse(Security.verifyPurchase(key, DATA, sign(generator.generateKeyPair(), DATA)));
        // Malformed, empty and null signatures, and null data, are all answered with false rather
        // than an exception.
        assertFalse(Security.verifyPurchase(key, DATA, "not base64 !"));
        assertFalse(Security.verifyPurchase(key, DATA, ""));
        assertFalse(Security.verifyPurchase(key, DATA, null));
        assertFalse(Security.verifyPurchase(key, null, signature));
        // The app's key resource is empty: no signature passes with it.
        assertThrows(IllegalArgumentException.class, () -> Security.verifyPurchase("", DATA, "c2lnbmF0dXJl"));
    }

    @Test
    public void encryptedDataDecryptsOnlyWithThePackagesSigningCertificate() {
        Application app = AppHost.prepare();
        String encrypted = Security.getEncryptData(app, Security.DEFAULT_ENCRYPT_IVPARAMTER, DATA);

        assertNotEquals(DATA, encrypted);
        assertEquals(DATA, Security.getDecryptData(app, Security.DEFAULT_ENCRYPT_IVPARAMTER, encrypted));

        // Replaces the package's recorded signatures after encrypting. Decryption then yields
        // something other than the data. The assertion only needs the output to differ, so a null
        // result would also pass.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("another-certificate".getBytes())};
        assertNotEquals(DATA, Security.getDecryptData(app, Security.DEFAULT_ENCRYPT_IVPARAMTER, encrypted));
    }
}
