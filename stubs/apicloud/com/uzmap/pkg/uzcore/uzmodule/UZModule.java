// Stand-in for the APICloud engine's module base class: a module lives in the Activity of its web view.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Activity mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }
}
