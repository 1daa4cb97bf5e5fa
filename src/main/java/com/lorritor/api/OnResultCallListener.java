package com.lorritor.api;

import org.json.JSONObject;

/**
 * 识别结果回调，带识别所用的图片
 */
public interface OnResultCallListener {
    void onResultCall(String json, JSONObject result);
}
