/*
 * Holds the app's cryptographic helpers as static methods that keep no state between calls.
 * Payloads are sealed with AES-GCM into a self-describing byte layout, and AES keys are moved to
 * and from Base64 text. RSA key pairs are written as "modulus:exponent" decimal strings, and
 * passwords are encrypted with RSA into Base64. A private key is stored locally by sealing its
 * text form with an AES key built from the user's password. Most failures are printed and turned
 * into an empty array, an empty string or null instead of being thrown.
 */
package cz.zenrarex.justtalk.Utils;

import android.util.Base64;

import cz.zenrarex.justtalk.Activity.Activity;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtility {

    /**
     * AES-GCM encryption
     **/

    public static byte[] encryptData(SecretKey secretKey, byte[] data) {
        // A fresh random 12-byte nonce is drawn on every call, because GCM must never use the same
        // nonce twice with one key.
        SecureRandom secureRandom = new SecureRandom();
        byte[] nonce = new byte[12];
        secureRandom.nextBytes(nonce);

        byte[] encryptedData;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
            encryptedData = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Callers detect failure by a zero-length result, as getEncodedPrivateKey does.
            return new byte[0];
        }

        // The layout is a 4-byte big-endian nonce length, then the nonce, then the ciphertext with
        // its 16-byte tag appended. For example, 5 bytes of data become 4 + 12 + 21 = 37 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + nonce.length + encryptedData.length);
        byteBuffer.putInt(nonce.length);
        byteBuffer.put(nonce);
        byteBuffer.put(encryptedData);

        return byteBuffer.array();
    }

    public static byte[] decryptData(SecretKey secretKey, byte[] data) {
        // Data too short for its nonce size and nonce fails like any other undecryptable data.
        if (data.length < 4) {
            return new byte[0];
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        int nonceSize = byteBuffer.getInt();

        // Only nonce lengths 12 to 15 are accepted, and encryptData always writes 12. The
        // remaining check keeps the nonce read below from running past the end of the buffer.
        if (nonceSize < 12 || nonceSize >= 16 || nonceSize > byteBuffer.remaining()) {
            return new byte[0];
        }

        byte[] nonce = new byte[nonceSize];
        byteBuffer.get(nonce);

        byte[] inputBytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(inputBytes);

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
            // doFinal checks the 128-bit tag. A wrong key or altered bytes throw
            // AEADBadTagException, which is caught below and turned into an empty array.
            return cipher.doFinal(inputBytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static SecretKey generateSecretKey() {
        // Sixteen random bytes give an AES-128 key.
        byte[] keyBytes = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String parseSecretKeyToString(SecretKey key) {
        // With Base64.DEFAULT the output is wrapped and ends in a newline. Decoding with the same
        // flag in parseStringToSecretKey accepts this.
        return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
    }

    public static SecretKey parseStringToSecretKey(String secretKey) {
        byte[] keyBytes = Base64.decode(secretKey, Base64.DEFAULT);
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * RSA encryption
     **/

    public static KeyPair generateKeys() {
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
            // Keys are 2048-bit. On failure null is returned, so callers must check for it.
            keyGen.initialize(2048);
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String parsePublicKeyToString(Activity activity, PublicKey key) {
        try {
            RSAPublicKeySpec spec = KeyFactory.getInstance("RSA").getKeySpec(key, RSAPublicKeySpec.class);
            // Both numbers are written in decimal by BigInteger.toString, and
            // parseStringToPublicKey reads back this exact form.
            return spec.getModulus() + ":" + spec.getPublicExponent();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // activity may be null, in which case the error is only swallowed.
            if (activity != null) {
                activity.errorReport(e);
            }
            return "";
        }
    }

    private static String parsePrivateKeyToString(PrivateKey key) {
        try {
            RSAPrivateKeySpec spec = KeyFactory.getInstance("RSA").getKeySpec(key, RSAPrivateKeySpec.class);
            return spec.getModulus() + ":" + spec.getPrivateExponent();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            return "";
        }
    }

    public static PublicKey parseStringToPublicKey(String key) {
        try {
            // Expects the "modulus:exponent" text made by parsePublicKeyToString. Bad digits raise
            // NumberFormatException, which yields null.
            String[] modulusAndExponent = key.split(":");

            BigInteger modulus = new BigInteger(modulusAndExponent[0]);
            BigInteger exponent = new BigInteger(modulusAndExponent[1]);
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);

            return KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
        } catch (GeneralSecurityException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PrivateKey parseStringToPrivateKey(String key) {
        try {
            String[] modulusAndExponent = key.split(":");

            BigInteger modulus = new BigInteger(modulusAndExponent[0]);
            BigInteger exponent = new BigInteger(modulusAndExponent[1]);
            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);

            return KeyFactory.getInstance("RSA").generatePrivate(rsaPrivateKeySpec);
        } catch (GeneralSecurityException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptPassword(PublicKey key, String password) {
        try {
            // Encryption and decryption use the same "RSA" transformation string, so both sides
            // get the same provider defaults. The password's UTF-8 length is limited by the
            // 2048-bit key size.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedBytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decryptPassword(PrivateKey key, String encryptedPassword) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedPasswordBytes = Base64.decode(encryptedPassword, Base64.DEFAULT);
            return new String(cipher.doFinal(encryptedPasswordBytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Local encryption
     **/

    private static SecretKey createSecretKeyFromPassword(String password) {
        // The key is the password's UTF-8 bytes, cut or zero-padded to 32 bytes, which makes an
        // AES-256 key. For example, a 3-byte password gives those 3 bytes followed by 29 zeros,
        // and a 40-byte password keeps only its first 32 bytes.
        byte[] keyBytes = new byte[32];
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);

        int len = passwordBytes.length;
        for (int i = 0; i < len && i < keyBytes.length; i++) {
            keyBytes[i] = passwordBytes[i];
        }

        for (int i = len; i < keyBytes.length; i++) {
            keyBytes[i] = 0;
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String getEncodedPrivateKey(String password, PrivateKey key) {
        SecretKey secretKey = createSecretKeyFromPassword(password);
        // The text sealed here is the "modulus:privateExponent" form.
        byte[] encodedKey = encryptData(secretKey, parsePrivateKeyToString(key).getBytes());

        if (encodedKey.length == 0) {
            return "";
        }

        return Base64.encodeToString(encodedKey, Base64.DEFAULT);
    }

    /**
     * UserUtility.saveUserToPreferences calls this. A wrong password fails the GCM tag check, and
     * the method then returns an empty string.
     */
    static String parseEncodedPrivateKey(String password, String key) {
        SecretKey secretKey = createSecretKeyFromPassword(password);
        byte[] encodedKey = decryptData(secretKey, Base64.decode(key, Base64.DEFAULT));

        if (encodedKey.length == 0) {
            return "";
        }

        return new String(encodedKey);
    }

    /**
     * SHA-256 hash
     **/

    public static String sha256(String password) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));

        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            // %02x writes a byte as two lowercase hex digits, treating negative bytes as unsigned,
            // so the 32-byte digest becomes 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
