package com.lorritor;

import android.content.Context;
import android.util.Base64;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.ULog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 服务端接口，经 HttpRequest 以 json 请求；连接失败时返回 900002
 */
public enum ApiClient {
    INSTANCE;

    static final String NETWORK_ERROR = "{\"ret_code\":\"900002\",\"ret_msg\":\"网络异常，连接服务器失败\"}";

    /** 服务地址，可配置 */
    private String baseUrl = "https://api.lorritor.com/";

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public BaseResponse uploadFile(byte[] data, Map<String, String> params) {
        try {
            JSONObject body = new JSONObject(params);
            body.put("file", Base64.encodeToString(data, Base64.NO_WRAP));
            return post("upload", body);
        } catch (Exception e) {
            return new BaseResponse(NETWORK_ERROR);
        }
    }

    public BaseResponse recognizeBankCard(Context context, String json) {
        return post("ocr/bankcard", json);
    }

    public BaseResponse ocrDrivingLicense(Context context, String json) {
        return post("ocr/driving", json);
    }

    public BaseResponse ocrVehicleLicense(Context context, String json) {
        return post("ocr/vehicle", json);
    }

    public BaseResponse recognizeSingleSide(Context context, String json) {
        return post("idcard/single", json);
    }

    public BaseResponse recognizeFront(Context context, String json, String typeOrder) {
        return post("idcard/front?type_order=" + typeOrder, json);
    }

    public BaseResponse recognizeBack(Context context, String json, String typeOrder) {
        return post("idcard/back?type_order=" + typeOrder, json);
    }

    public BaseResponse fetchConfig(Context context, String json) {
        return post("config", json);
    }

    public BaseResponse fetchOcrLevel(Context context, String json) {
        return post("ocrlevel", json);
    }

    public BaseResponse checkQuality(Context context, String json) {
        return post("quality", json);
    }

    public BaseResponse submitSimpleAuth(Context context, String json) {
        return post("auth/simple", json);
    }

    public BaseResponse faceAuth(Context context, String json) {
        return post("auth/face", json);
    }

    private BaseResponse post(String path, String json) {
        try {
            return post(path, new JSONObject(json));
        } catch (Exception e) {
            return new BaseResponse(NETWORK_ERROR);
        }
    }

    private BaseResponse post(String path, JSONObject body) {
        try {
            HttpRequest request = new HttpRequest(baseUrl + path);
            request.requestHeaders.put("auth_key", String.valueOf(AuthBuilder.AUTH_KEY));
            ULog.i("ApiClient", path);
            return new BaseResponse(request.postJson(body).toString());
        } catch (Throwable t) {
            DebugLog.logError("ApiClient " + path + ": " + t);
            return new BaseResponse(NETWORK_ERROR);
        }
    }
}
