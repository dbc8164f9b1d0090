package solronex.com.solronex.security;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import solronex.com.solronex.log.Logger;

/**
 * Hash class provides functions to create different kind of hashes
 */
public class Hashes {

    private static final String TAG = "AcmeLocator";
    protected static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MD5 digest
     * @param input to get a digest from
     * @return digested input
     */
    public static String md5(String input) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes("UTF8"));
        } catch (NoSuchAlgorithmException e) {
            Logger.log(TAG, "error: " + e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            Logger.log(TAG, "error: " + e.getMessage());
        }
        return Hashes.toHex(md5.digest());
    }

    /**
     * MD5 digest for given concatenated inputs. MD5 digest of concatenated input a,b,c are
     * identical to md5(a+b+c) in other languages.
     * @param input1 to get a digest from
     * @param input2 to get a digest from
     * @param input3 to get a digest from
     * @return digested input
     */
    public static String md5Concat(String input1, String input2, String input3) {
        return md5(input1+input2+input3);
    }

    /**
     * HmacSha256 code
     * @param input to code
     * @param key of hmac message
     * @return hmac code
     */
    public static byte[] hmacSha256(String input, byte[] key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // get an hmac_sha256 key from the raw key bytes
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
        // get an hmac_sha256 Mac instance and initialize with the signing key
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return mac.doFinal(input.getBytes("UTF8"));
    }

    /**
     * Uses getDeviceId method of TelephonyManager to read the device id
     * @param context application context
     * @return device id
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * SHA-256 implementation
     * @param input to get a hash of
     * @return hashed input
     */
    public static String sha256(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes("UTF8"));
        } catch (NoSuchAlgorithmException e) {
            Logger.log(TAG, "error: " + e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            Logger.log(TAG, "error: " + e.getMessage());
        }
        return Hashes.toHex(md.digest());
    }

    public static String toHex(final byte[] input) {
        final char[] r = new char[input.length * 2];
        for (int i = 0; i < input.length; ++i) {
            final byte b = input[i];
            final int c = b & 0xff;
            r[i*2] = HEX_CHARS[c >>> 4];
            r[i*2+1] = HEX_CHARS[c & 0xf];
        }
        return new String(r);
    }
}
