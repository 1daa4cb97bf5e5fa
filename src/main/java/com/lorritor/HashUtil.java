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
        String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "A", "B", "C", "D", "E", "F" };
        int i = b;
        int d1, d2;
        d1 = (i >> 4) & 0x0f;
        d2 = (i & 0x0f);
        return digits[d1] + digits[d2];
    }
    public static String bytesToHex(final byte[] b) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i < b.length; i++) {
            result.append(byteToHex(b[i]));
        }
        return result.toString();
    }
    public static String md5Bytes(byte[] bytes) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            return HashUtil.bytesToHex(md5.digest());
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
