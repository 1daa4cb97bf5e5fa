// Stand-in for the APICloud engine's app state: whether the app is enabled and which crypto it uses.
package com.uzmap.pkg.uzcore;

public class AppState {

    public static boolean useExternalCrypto = false;

    private static final AppState INSTANCE = new AppState();

    public static AppState getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return true;
    }
}
