// Stand-in for APICloud uzWx's utilities: the app's WeChat app id, from the app's own string resource wx_app_id.
package com.uzmap.pkg.uzmodules.uzWx.utils;

import android.content.Context;

public class Util {

    public static String getAppId(Context context) {
        int id = context.getResources().getIdentifier("wx_app_id", "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
