/*
 * Encrypts and decrypts UTF-8 text with AES, where the key and the ciphertext are both Base64
 * strings, and derives a 128-bit key from an input string. deriveKey builds 64 characters of key
 * material from the input with buildKeyMaterial and hashes that material together with the fixed
 * salt and the input through Hashes.sha256. It then runs PBKDF2 on the hash, using the material as
 * the salt, and returns unpadded Base64 in the form that encrypt and decrypt decode as their key.
 * Failures are logged or printed and come back as a null result rather than an exception.
 */
package solronex.com.solronex.security;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import solronex.com.solronex.log.Logger;

/**
 * CryptoUtil class allows secure methods like encrypt/decrypt
 */
public class CryptoUtil {

    private static final String ALPHABET = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    private static final String SALT = "a;sdfhpoqwuehfpiasdk;fj";

    private static final String TAG = "AcmeLocator";

    /**
     * The value n² + (n−1)² − √|n| is computed in double and truncated to int, so input 2 gives 4
     * + 1 − 1.414 = 3.586, which becomes 3. A result above the int range is clamped to
     * Integer.MAX_VALUE by the cast.
     */
    private static int hashIndex(int input) {
        return (int) (Math.pow(input, 2) + Math.pow(input-1, 2) - Math.sqrt(Math.abs(input)));
    }

    /**
     * AES decryption
     * @param encrypted message in base64 format to decrypt
     * @param key of encrypted message in base64 format
     * @return decrypted message
     */
    public static String decrypt(String encrypted, String key) {
        // A null or empty input is returned as given, so callers can get back null or "" without
        // any decryption.
        if (encrypted == null || encrypted.length() == 0) {
            return encrypted;
        }
        String decrypted = null;
        try {
            // Only the algorithm name is given, so the provider's default mode and padding apply.
            // encrypt uses the same string, which keeps the two methods compatible.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(decodeBase64(key), "AES"));
            decrypted = new String(cipher.doFinal(decodeBase64(encrypted)), "UTF-8");
        } catch (Exception e) {
            // Any failure is caught here and null is returned, whether it is bad Base64, a key
            // that is not 16, 24 or 32 bytes, or bad padding from a wrong key.
            Logger.log(TAG, "decrypt error " + e.toString());
        }

        return decrypted;
    }

    private static String encodeBase64(byte[] input) {
       // With these flags the output has no line breaks and no trailing '=' characters.
       // decodeBase64 uses the same flags, so values round-trip between the two.
       return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    private static byte[] decodeBase64(String input) {
        return android.util.Base64.decode(input, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    /**
     * oldKey must be non-null and non-empty, because buildKeyMaterial takes positions modulo its
     * length. The same input always yields the same key.
     */
    public static String deriveKey(String oldKey) {
        String localKey = buildKeyMaterial(oldKey);
        String secret = Hashes.sha256(localKey + SALT + oldKey);

        // The key is 1000 iterations of PBKDF2 with a 128-bit output, giving 16 bytes, which is a
        // valid AES-128 key. The salt is the material's bytes in the platform default charset.
        PBEKeySpec keyspec = new PBEKeySpec(secret.toCharArray(),
                                            localKey.getBytes(),
                                            1000,
                                            128);
        String newKey = null;
        try {
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The 16 bytes encode to 22 Base64 characters once the padding is dropped.
            newKey = encodeBase64(skf.generateSecret(keyspec).getEncoded());
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return newKey;
    }

    /**
     * AES encryption
     * @param decrypted message to encrypt
     * @param key of encrypted message
     * @return encrypted message in base64 format
     */
    public static String encrypt(String decrypted, String key) {
        if (decrypted == null || decrypted.length() == 0) {
            return decrypted;
        }
        String encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(decodeBase64(key), "AES"));
            encrypted = encodeBase64(cipher.doFinal(decrypted.getBytes("UTF-8")));
        } catch (Exception e) {
            // Failures are logged and null is returned, the same way decrypt handles them.
            Logger.log(TAG, "encrypt error " + e.toString());
        }
        return encrypted;
    }

    /**
     * Always produces 64 characters, and the input repeats cyclically to fill them. For input "ab"
     * of length 2, position 3 uses the character at 3 % 2 = 1, which is 'b'.
     */
    private static String buildKeyMaterial(String input) {
        String output = "";

        final int l = 64;
        final int a = ALPHABET.length();
        final int i = input.length();

        for (int n=0; n<l; ++n) {

            final int A = ALPHABET.charAt(hashIndex(i * n) % a);
            final int L = hashIndex(n);
            final int I = input.charAt(n % i);
            // Java's % keeps the sign of the left operand. If the input character is larger than A
            // + L, the remainder is negative and Y falls below 33.
            final int Y = 33 + (A + L - I) % 93;

            output += Character.toString((char)Y);
        }
        return output;
    }
}
