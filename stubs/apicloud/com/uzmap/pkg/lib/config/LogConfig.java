// Stand-in for the APICloud engine's runtime config: the Android API level it runs on.
package com.uzmap.pkg.lib.config;

import android.os.Build;

public class LogConfig {

    public static int apiLevel = Build.VERSION.SDK_INT;
}
