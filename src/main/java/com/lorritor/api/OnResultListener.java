package com.lorritor.api;

/**
 * 认证/识别结果回调，参数为结果 json
 */
public interface OnResultListener {
    void onResult(String json);
}
