package com.lorritor.util;

import com.lorritor.DebugLog;

/**
 * 日志，经 DebugLog 输出
 */
public class ULog {

    public static void i(String tag, String msg) {
        DebugLog.logInfo(tag + ": " + msg);
    }

    public static void i(String msg) {
        DebugLog.logInfo(msg);
    }
}
