/*
 * Static helpers for HMAC-SHA256 signing, for turning an 8- or 16-byte nonce into a 16-byte
 * IvParameterSpec, and for Base64 text. encodePair Base64-encodes a key and an IV and joins them
 * with '$'. Base64 output never contains '$', so splitting on it and passing each half to
 * base64Decode recovers the two byte arrays.
 */
package com.lorritor;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    static String encodedKey = "YOUR_PRIVATE_KEY";

    protected static byte[] hmacSha256(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // A new Mac is created on every call, so calls share no Mac state.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * 8 字节的 nonce 在末尾补 8 个 0 字节扩展为 16 字节的 iv，16 字节的 nonce 直接使用。
     */
    protected static IvParameterSpec buildIvSpec(byte[] nonce) {
        byte[] padding = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

        if (nonce.length == 8) {
            byte[] actualIv = new byte[nonce.length + padding.length];
            System.arraycopy(nonce, 0, actualIv, 0, nonce.length);
            System.arraycopy(padding, 0, actualIv, nonce.length, padding.length);
            return new IvParameterSpec(actualIv);
        } else if (nonce.length == 16) {
            return new IvParameterSpec(nonce);
        }

        // Any other nonce length, including zero, ends here with an unchecked exception, so
        // callers need no throws clause.
        throw new RuntimeException("nonce length must be 8 or 16");
    }

    protected static String encodePair(byte[] key, byte[] iv) {
        return base64Encode(key) + "$" + base64Encode(iv);
    }

    protected static String base64Encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the result stays on one line and can be joined with
        // '$'.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    protected static byte[] base64Decode(String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }
}
