package com.lorritor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCRVehicle;
import com.lorritor.VehicleLicenseOcr;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRVehicleResponse;

/**
 * 行驶证识别页面：正页，非单面时再拍副页
 */
public class VehicleLicenseActivity extends SuperActivity implements VehicleLicenseOcr.VehicleCallback, OCRVehicle.OcrDetListener {

    private VehicleLicenseOcr task;
    private OCRVehicle detector;
    private final DetectionInfo detectionInfo = new DetectionInfo();
    private boolean front = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView.setText(R.string.lorritor_tip_vehicle_front);
        task = new VehicleLicenseOcr(this, this, token);
        detector = new OCRVehicle();
        detector.setOcrDetListener(this);
        detector.init(this);
        detector.setType(0);
    }

    @Override
    protected boolean isManual() {
        return AuthBuilder.MANUAL_VEHICLE;
    }

    @Override
    protected void onFrame(byte[] nv21, int width, int height, boolean manual) {
        int[] roi = cardRoi(width, height);
        detector.setRoi(roi[0], roi[1], roi[2], roi[3]);
        detector.cardDet(nv21, width, height, detectionInfo, manual ? 0f : DEFAULT_QUALITY);
    }

    @Override
    public boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float blurry, float brightness, float quality) {
        busy = true;
        if (front) {
            task.submitFrontSide(cardBitmap);
        } else {
            task.submitBackSide(cardBitmap);
        }
        return true;
    }

    @Override
    public void detSuccessScore(float blurry, float brightness, float quality) {
    }

    @Override
    public void onFrontResult(OCRVehicleResponse response) {
        if (response.isSuccess() && !AuthBuilder.SINGLE_VEHICLE_FRONT) {
            front = false;
            detector.setType(1);
            tipView.setText(R.string.lorritor_tip_vehicle_back);
            busy = false;
        } else {
            showResult(response.isSuccess() ? String.valueOf(response.frontResponse) : response.ret_msg);
        }
    }

    @Override
    public void onBackResult(OCRVehicleResponse response) {
        showResult(response.isSuccess() ? String.valueOf(response.backResponse) : response.ret_msg);
    }

    private void showResult(String text) {
        showResult(text, new Runnable() {
            @Override
            public void run() {
                task.notifyResult();
            }
        });
    }

    @Override
    public void onError(BaseResponse response) {
        returnResult(response.toJson());
    }

    @Override
    public void onLoading(boolean isLoading) {
        setLoading(isLoading);
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }
}
