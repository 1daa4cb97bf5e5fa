// Stand-in for APICloud's uzWx module: the JS context waiting for a mini program's launch of the app.
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {

    public static UZModuleContext miniToApp;
}
