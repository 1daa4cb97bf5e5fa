// Stand-in for the APICloud engine's text helper.
package com.uzmap.pkg.lib.util;

public class TextUtils2 {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
