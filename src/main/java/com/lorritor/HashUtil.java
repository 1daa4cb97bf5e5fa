package com.lorritor;

import java.security.MessageDigest;

public class HashUtil {
    public static String cachedValue= "";

    public static String cachedToken= "";

    public static String cachedKey= "";

    /**
     * 版本标识
     */
    public static String version = "1";
    public static boolean initialized = false;
    public static String byteToHex(final byte b) {
        String[] Digit = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "A", "B", "C", "D", "E", "F" };
        int i = b;
        int d1, d2;
        d1 = (i >> 4) & 0x0f;
        d2 = (i & 0x0f);
        String resultDigit = Digit[d1] + Digit[d2];
        return resultDigit;
    }
    public static String bytesToHex(final byte[] b) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < b.length; i++) {
            result.append(byteToHex(b[i]));
        }
        return result.toString();
    }
    public static String md5Bytes(byte[] result) {
        try {
            MessageDigest md5;
            md5 = java.security.MessageDigest.getInstance("MD5");
            md5.update(result);
            result = md5.digest();
            String out = HashUtil.bytesToHex(result);
            return out;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    public static String md5(String value) {
        if(value!=null && !value.isEmpty())
            return md5Bytes(value.getBytes());
        else
            return null;
    }

    /**
     * 不声明受检异常而直接抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
