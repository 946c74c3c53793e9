/*
 * Checks three round trips in EncryptionUtility: data sealed under an AES key, a message key
 * wrapped with an RSA public key, and a private key stored under a password. Each opens only with
 * the matching key or password, and a failure comes back as an empty array or empty string rather
 * than an exception. One RSA pair, generated once for the class, serves the last two tests.
 */
package cz.zenrarex.justtalk.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.SecretKey;

/** The crypto rules one-to-one messages and stored accounts rest on. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilityTest {

    private static final KeyPair PAIR = EncryptionUtility.generateKeys();

    @Test
    public void aesGcmDataRoundTripsOnlyWithItsKey() {
        byte[] audio = "voice message bytes".getBytes();
        SecretKey key = EncryptionUtility.generateSecretKey();
        byte[] sealed = EncryptionUtility.encryptData(key, audio);

        // The sealed bytes start with a big-endian int equal to 12; overwriting it with 16 below
        // makes even the right key give an empty result.
        assertEquals(12, ByteBuffer.wrap(sealed).getInt());
        SecretKey sameKey = EncryptionUtility.parseStringToSecretKey(EncryptionUtility.parseSecretKeyToString(key));
        assertArrayEquals(audio, EncryptionUtility.decryptData(sameKey, sealed));
        assertEquals(0, EncryptionUtility.decryptData(EncryptionUtility.generateSecretKey(), sealed).length);
        ByteBuffer.wrap(sealed).putInt(16);
        assertEquals(0, EncryptionUtility.decryptData(key, sealed).length);
    }

    @Test
    public void messageKeyWrappedWithAPublicKeyOpensOnlyWithItsPrivateKey() {
        String key = EncryptionUtility.parseSecretKeyToString(EncryptionUtility.generateSecretKey());
        String publicKey = EncryptionUtility.parsePublicKeyToString(null, PAIR.getPublic());
        String wrapped = EncryptionUtility.encryptPassword(EncryptionUtility.parseStringToPublicKey(publicKey), key);

        String opened = EncryptionUtility.decryptPassword(PAIR.getPrivate(), wrapped);
        // Decoded bytes are compared, so only the key bytes, not the Base64 text, must match.
        assertArrayEquals(android.util.Base64.decode(key, 0), android.util.Base64.decode(opened, 0));
        assertEquals("", EncryptionUtility.decryptPassword(EncryptionUtility.generateKeys().getPrivate(), wrapped));
    }

    @Test
    public void privateKeyStoredUnderAPasswordOpensOnlyWithThatPassword() {
        String stored = EncryptionUtility.getEncodedPrivateKey("secret1", PAIR.getPrivate());

        RSAPrivateKey key = (RSAPrivateKey) PAIR.getPrivate();
        // The opened private key comes back as the decimal modulus and private exponent joined by
        // a colon.
        assertEquals(key.getModulus() + ":" + key.getPrivateExponent(), EncryptionUtility.parseEncodedPrivateKey("secret1", stored));
        assertEquals("", EncryptionUtility.parseEncodedPrivateKey("secret2", stored));
    }
}
