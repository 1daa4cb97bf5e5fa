package com.lorritor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCRDrive;
import com.lorritor.DrivingLicenseOcr;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRDriveResponse;

/**
 * 驾驶证识别页面：正页，非单面时再拍副页
 */
public class DrivingLicenseActivity extends SuperActivity implements DrivingLicenseOcr.DrivingCallback, OCRDrive.OcrDetListener {

    private DrivingLicenseOcr task;
    private OCRDrive detector;
    private final DetectionInfo detectionInfo = new DetectionInfo();
    private boolean front = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView.setText(R.string.lorritor_tip_drive_front);
        // token is read in SuperActivity.onCreate, so this must come after super.onCreate.
        task = new DrivingLicenseOcr(this, this, token);
        detector = new OCRDrive();
        detector.setOcrDetListener(this);
        detector.init(this);
        // Type 0 is the front page. onFrontResult switches to 1 for the back.
        detector.setType(0);
    }

    @Override
    protected boolean isManual() {
        return AuthBuilder.MANUAL_DRIVE;
    }

    @Override
    protected void onFrame(byte[] nv21, int width, int height, boolean manual) {
        // The ROI is recomputed from the preview size on every frame.
        int[] roi = cardRoi(width, height);
        detector.setRoi(roi[0], roi[1], roi[2], roi[3]);
        // A shutter press sets the threshold to 0, so that frame is accepted whatever its quality.
        detector.cardDet(nv21, width, height, detectionInfo, manual ? 0f : DEFAULT_QUALITY);
    }

    @Override
    public boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float blurry, float brightness, float quality) {
        // Stops further frames until onFrontResult clears it for the back page. When a result is
        // shown instead, busy stays set.
        busy = true;
        if (front) {
            // Only the front upload carries the portrait. The back sends the card alone.
            task.uploadDriving(cardBitmap, faceBitmap);
        } else {
            task.submitBackSide(cardBitmap);
        }
        return true;
    }

    @Override
    public void detSuccessScore(float blurry, float brightness, float quality) {
    }

    @Override
    public void onFrontResult(OCRDriveResponse response) {
        // A successful front moves on to the back unless only the front is wanted. A failure, or a
        // single front, shows the result.
        if (response.isSuccess() && !AuthBuilder.SINGLE_DRIVE_FRONT) {
            front = false;
            detector.setType(1);
            tipView.setText(R.string.lorritor_tip_drive_back);
            busy = false;
        } else {
            showResult(response.isSuccess() ? String.valueOf(response.frontResponse) : response.ret_msg);
        }
    }

    @Override
    public void onBackResult(OCRDriveResponse response) {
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
        // An error ends the screen with the response's JSON.
        returnResult(response.toJson());
    }

    @Override
    public void onLoading(boolean isLoading) {
        setLoading(isLoading);
    }

    @Override
    protected void onDestroy() {
        // The detector is released here, and super.onDestroy then releases the camera.
        detector.release();
        super.onDestroy();
    }
}
