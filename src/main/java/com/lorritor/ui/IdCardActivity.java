package com.lorritor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCRDrive;
import com.lorritor.IdCardUploadTask;
import com.lorritor.QualityListener;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.module.QualityResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证页面：人像面(含头像)经质量检测后上传，再拍国徽面，之后按 authType 进入下一步
 */
public class IdCardActivity extends SuperActivity implements IdCardUploadTask.Callback, QualityListener, OCRDrive.OcrDetListener {

    public static final String AUTH_TYPE = "authType";

    private IdCardUploadTask task;
    private IdCardUploadTask qualityTask;
    private OCRDrive detector;
    private final DetectionInfo detectionInfo = new DetectionInfo();
    private boolean front = true;
    private boolean manualShot;
    /** 设备配置：是否自动拍照 */
    private boolean autoCapture = true;
    /** OCR 等级对应的清晰度阈值 */
    private float quality = DEFAULT_QUALITY;
    private Bitmap pendingCard;
    private Bitmap pendingFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView.setText(R.string.lorritor_tip_id_front);
        task = new IdCardUploadTask(this, this, getIntent().getStringExtra(AUTH_TYPE));
        qualityTask = new IdCardUploadTask(this, this);
        detector = new OCRDrive();
        detector.setOcrDetListener(this);
        detector.init(this);
        detector.setType(0);
        task.fetchDeviceConfig();
        task.fetchOcrLevelConfig();
    }

    @Override
    protected boolean isManual() {
        return AuthBuilder.MANUAL_OCR;
    }

    @Override
    protected void onFrame(byte[] nv21, int width, int height, boolean manual) {
        if (!manual && !autoCapture) {
            return;
        }
        manualShot = manual;
        int[] roi = cardRoi(width, height);
        detector.setRoi(roi[0], roi[1], roi[2], roi[3]);
        detector.cardDet(nv21, width, height, detectionInfo, manual ? 0f : quality);
    }

    @Override
    public boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float blurry, float brightness, float quality) {
        busy = true;
        if (!front) {
            task.uploadBackImage(cardBitmap);
        } else if (manualShot) {
            qualityTask.cancelQualityCheck();
            task.uploadIdCardImages(cardBitmap, faceBitmap);
        } else {
            pendingCard = cardBitmap;
            pendingFace = faceBitmap;
            qualityTask.checkImageQuality(cardBitmap);
        }
        return true;
    }

    @Override
    public void detSuccessScore(float blurry, float brightness, float quality) {
    }

    @Override
    public void onQualityResult(QualityResponse qualityResponse) {
        if (qualityResponse.is_clear) {
            task.uploadIdCardImages(pendingCard, pendingFace);
        } else {
            retry();
        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        setLoading(isLoading);
    }

    @Override
    public void onError(BaseResponse response) {
        retry();
    }

    @Override
    public void onResult(BaseResponse response) {
        retry();
    }

    @Override
    public void onCancel() {
    }

    private void retry() {
        setLoading(false);
        tipView.setText(R.string.lorritor_unclear);
        busy = false;
    }

    @Override
    public void onUploadFailed(BaseResponse response) {
        returnResult(response.toJson());
    }

    @Override
    public void onFrontResult(BaseResponse response) {
        if (!response.isSuccess()) {
            returnResult(response.toJson());
            return;
        }
        front = false;
        detector.setType(1);
        tipView.setText(R.string.lorritor_tip_id_back);
        busy = false;
    }

    @Override
    public void onBackResult(BaseResponse response) {
        if (response.isSuccess()) {
            task.proceedToNextStep();
        } else {
            returnResult(response.toJson());
        }
    }

    @Override
    public void onSimpleAuthResult(BaseResponse response) {
        returnResult(response.toJson());
    }

    @Override
    public void onConfigResult(BaseResponse response) {
        if (response.isSuccess()) {
            autoCapture = json(response).optBoolean("auto_capture", true);
        }
    }

    @Override
    public void onLevelResult(BaseResponse response) {
        if (response.isSuccess()) {
            quality = (float) json(response).optDouble("quality", DEFAULT_QUALITY);
        }
    }

    private static JSONObject json(BaseResponse response) {
        try {
            return new JSONObject(response.toJson());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public void showConfirm(final IDResponse response) {
        showResult(getString(R.string.lorritor_id_confirm, response.id_name, response.id_no), new Runnable() {
            @Override
            public void run() {
                startAuth(response.mode != null ? response.mode : "auth");
            }
        });
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }
}
