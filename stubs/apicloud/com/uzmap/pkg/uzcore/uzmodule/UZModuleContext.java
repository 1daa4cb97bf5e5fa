// Stand-in for the APICloud engine's JS call context: the call's JSON argument and the JS callback it answers.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** The JS side of the call: gets (ret, err, delete) as the engine hands them to the JS callback. */
    public interface JsCallback {
        void call(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject param;
    private final JsCallback callback;

    public UZModuleContext(JSONObject param, JsCallback callback) {
        this.param = param;
        this.callback = callback;
    }

    public String optString(String name) {
        return param.optString(name);
    }

    public int optInt(String name, int defaultValue) {
        return param.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return param.optBoolean(name, defaultValue);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.call(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.call(ret, err, delete);
    }
}
