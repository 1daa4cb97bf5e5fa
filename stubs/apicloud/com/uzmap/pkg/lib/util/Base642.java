// Stand-in for the APICloud engine's Base64 helper: hands on to android.util.Base64.
package com.uzmap.pkg.lib.util;

import android.util.Base64;

public class Base642 {

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
