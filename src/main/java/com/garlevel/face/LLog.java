package com.garlevel.face;

import android.util.Log;

/**
 * 日志工具
 */
public class LLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
