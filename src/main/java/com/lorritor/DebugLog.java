package com.lorritor;

import android.util.Log;

/**
 * 说明:日志打印工具类
 * <p/>
 */
public class DebugLog {

    public static boolean enabled = false;


    public static void logInfo(String message) {
        if (enabled)
            Log.i("FFF", message);
    }

    public static void logDebug(String message) {
        if (enabled)
            Log.d("FFF", message);
    }

    public static void logWarn(String message) {
        if (enabled)
            Log.w("FFF", message);
    }

    public static void logError(String message) {
        if (enabled)
            Log.e("FFF", message);
    }
}
