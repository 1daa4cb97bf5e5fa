package com.lorritor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCRBank;
import com.lorritor.BankCardOcrTask;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRBankResponse;

/**
 * 银行卡识别页面
 */
public class BankCardActivity extends SuperActivity implements BankCardOcrTask.Listener, OCRBank.OcrDetListener {

    private BankCardOcrTask task;
    private OCRBank detector;
    private final DetectionInfo detectionInfo = new DetectionInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipView.setText(R.string.lorritor_tip_bank);
        task = new BankCardOcrTask(this, this, "bank");
        detector = new OCRBank();
        detector.setOcrDetListener(this);
        detector.init(this);
    }

    @Override
    protected boolean isManual() {
        return AuthBuilder.MANUAL_BANK;
    }

    @Override
    protected void onFrame(byte[] nv21, int width, int height, boolean manual) {
        int[] roi = cardRoi(width, height);
        detector.setRoi(roi[0], roi[1], roi[2], roi[3]);
        detector.cardDet(nv21, width, height, detectionInfo, manual ? 0f : DEFAULT_QUALITY);
    }

    @Override
    public boolean detSuccess(Bitmap bankBitmap, float blurry, float brightness, float quality) {
        busy = true;
        task.recognizeBankCard(bankBitmap);
        return true;
    }

    @Override
    public void detSuccessScore(float blurry, float brightness, float quality) {
    }

    @Override
    public void onUploadFailed(BaseResponse response) {
        returnResult(response.toJson());
    }

    @Override
    public void onRecognized(OCRBankResponse response) {
        String text = response.isSuccess() ? response.bank_name + "\n" + response.bank_card_no : response.ret_msg;
        showResult(text, new Runnable() {
            @Override
            public void run() {
                task.notifyResult();
            }
        });
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }
}
