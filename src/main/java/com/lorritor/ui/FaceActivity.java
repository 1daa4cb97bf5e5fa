package com.lorritor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.lorritor.ApiClient;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.Utils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 人脸页面：前置摄像头取一帧人脸照片，上传后认证(auth/single_auth)或与客户照片、关联订单比对(compare)
 */
public class FaceActivity extends SuperActivity {

    public static final String AUTH_TYPE = "authType";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView.setText(R.string.lorritor_tip_face);
    }

    @Override
    protected boolean useFrontCamera() {
        return true;
    }

    @Override
    protected void onFrame(byte[] nv21, int width, int height, boolean manual) {
        busy = true;
        setLoading(true);
        final byte[] photo = Utils.bitmap2Bytes(Utils.nv21ToBitmap(nv21, width, height));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BaseResponse response = authenticate(photo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        returnResult(response.toJson());
                    }
                });
            }
        }).start();
    }

    private BaseResponse authenticate(byte[] photo) {
        BaseResponse upload = upload(photo);
        if (!upload.isSuccess()) {
            return upload;
        }
        Map<String, String> body = new HashMap<>();
        body.put("type", getIntent().getStringExtra(AUTH_TYPE));
        body.put("token", token);
        body.put("no_order", AuthBuilder.OUT_ORDER_ID);
        body.put("oid_authorder", AuthBuilder.OID_AUTHORDER);
        body.put("url_notify", AuthBuilder.URL_NOTIFY);
        body.put("safe_mode", String.valueOf(AuthBuilder.LIVE_SAFE_MODE));
        body.put("photo_living", ((SendFileResponse) upload).filename);
        if ("compare".equals(getIntent().getStringExtra(AUTH_TYPE))) {
            VideoParameter parameter = VideoParameter.getInstance();
            body.put("partner_order_id", parameter.getLinkOrderid());
            if (!TextUtils.isEmpty(parameter.getCustomerBitmap64())) {
                BaseResponse customer = upload(Base64.decode(parameter.getCustomerBitmap64(), Base64.DEFAULT));
                if (!customer.isSuccess()) {
                    return customer;
                }
                body.put("photo_customer", ((SendFileResponse) customer).filename);
            }
        }
        return ApiClient.INSTANCE.faceAuth(this, new Gson().toJson(body));
    }

    private BaseResponse upload(byte[] photo) {
        Map<String, String> params = new HashMap<>();
        params.put("no_order", AuthBuilder.OUT_ORDER_ID);
        DeviceUtil.INSTANCE.putParams(params, this);
        BaseResponse response = ApiClient.INSTANCE.uploadFile(photo, params);
        return response.isSuccess() ? new Gson().fromJson(response.toJson(), SendFileResponse.class) : response;
    }
}
