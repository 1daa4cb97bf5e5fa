package com.lorritor.module;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端响应的基础字段，保留原始 json
 */
public class BaseResponse {

    public String ret_code;
    public String ret_msg;

    private transient String json;

    public BaseResponse() {
    }

    public BaseResponse(String json) {
        this.json = json;
        try {
            JSONObject object = new JSONObject(json);
            ret_code = object.optString("ret_code");
            ret_msg = object.optString("ret_msg");
        } catch (JSONException e) {
            ret_code = "900002";
            ret_msg = "响应数据异常";
        }
    }

    public boolean isSuccess() {
        return "000000".equals(ret_code);
    }

    public String getRet_msg() {
        return ret_msg;
    }

    public String toJson() {
        return json != null ? json : new Gson().toJson(this);
    }
}
