package com.lorritor.util;

import android.content.Context;
import android.os.Build;

import com.lorritor.DeviceSecurityChecker;
import com.lorritor.HashUtil;

import java.util.Map;

/**
 * 请求附带的设备信息
 */
public enum DeviceUtil {
    INSTANCE;

    public void putParams(Map<String, String> params, Context context) {
        DeviceSecurityChecker checker = new DeviceSecurityChecker(context);
        params.put("sdk_version", HashUtil.version);
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("network", Utils.isNetworkAvailable(context) ? "1" : "0");
        params.put("is_emulator", checker.isEmulator() ? "1" : "0");
        params.put("is_root", checker.isRooted() ? "1" : "0");
    }
}
