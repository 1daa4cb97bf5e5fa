// Stand-in for the APICloud engine's app runtime: the app key the engine was started with.
package com.uzmap.pkg.uzapp;

public class AppRuntime {

    private static String appKey;

    public static void start(String key) {
        appKey = key;
    }

    public static boolean isAvailable() {
        return appKey != null;
    }

    public static String getAppKey() {
        return appKey;
    }
}
