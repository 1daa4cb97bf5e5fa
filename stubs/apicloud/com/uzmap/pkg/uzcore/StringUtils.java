// Stand-in for the APICloud engine's string table: looks strings up among the host's system properties.
package com.uzmap.pkg.uzcore;

public class StringUtils {

    public static String lookupString(String key) {
        return System.getProperty(key);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
