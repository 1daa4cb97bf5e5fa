package com.lorritor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.IDResponse;
import com.lorritor.util.ULog;
import com.lorritor.util.Utils;

import java.io.IOException;

/**
 * 识别/认证页面的基类：相机预览、拍照按钮、确认按钮和结果返回
 */
public abstract class SuperActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** 自动识别的清晰度阈值 */
    protected static final float DEFAULT_QUALITY = 0.5f;

    public String token;
    public Bitmap frontBitmap;
    public Bitmap backBitmap;
    public Bitmap photoBitmap;

    protected Camera camera;
    protected TextView tipView;
    protected Button confirmButton;
    /** 已拍到图片，等待处理结果时不再取帧 */
    protected boolean busy;
    private boolean shutterPressed;
    private View loadingView;
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorritor_activity_capture);
        // null when the intent has no token extra.
        token = getIntent().getStringExtra("token");
        tipView = findViewById(R.id.lorritor_tip);
        loadingView = findViewById(R.id.lorritor_loading);
        confirmButton = findViewById(R.id.lorritor_confirm);
        Button shutter = findViewById(R.id.lorritor_shutter);
        // Decided once at creation. The button never appears when isManual is false.
        shutter.setVisibility(isManual() ? View.VISIBLE : View.GONE);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is consumed by the next preview frame.
                shutterPressed = true;
            }
        });
        ((SurfaceView) findViewById(R.id.lorritor_preview)).getHolder().addCallback(this);
    }

    /** 是否显示拍照按钮 */
    protected boolean isManual() {
        return false;
    }

    protected boolean useFrontCamera() {
        return false;
    }

    /** 预览帧；manual 表示用户按了拍照 */
    protected abstract void onFrame(byte[] nv21, int width, int height, boolean manual);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened here. When none opens, only the tip changes and no frames ever
        // arrive.
        camera = Utils.openCamera(useFrontCamera(), null);
        if (camera == null) {
            tipView.setText(R.string.lorritor_no_camera);
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ULog.i("SuperActivity", "preview " + e);
        }
        // Read once. Every frame is assumed to have this size.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A press is cleared on the next frame even when busy, so it is not carried over to later
        // frames.
        boolean manual = shutterPressed;
        shutterPressed = false;
        if (!busy) {
            onFrame(data, previewSize.width, previewSize.height, manual);
        }
    }

    /** 卡片识别区域：居中，宽为画面的 80%，按卡片比例 */
    protected int[] cardRoi(int width, int height) {
        // For example, 640x480 gives w 512, h = min(384, 324) = 324, so the ROI is {64, 78, 512,
        // 324}.
        int w = width * 4 / 5;
        int h = Math.min(height * 4 / 5, (int) (w / 1.58f));
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** 显示结果，用户确认后执行 action */
    protected void showResult(String text, final Runnable action) {
        tipView.setText(text);
        confirmButton.setVisibility(View.VISIBLE);
        // The listener is replaced on each call. Hiding the button before running the action means
        // one click runs it once.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButton.setVisibility(View.GONE);
                action.run();
            }
        });
    }

    public void showConfirm(IDResponse response) {
    }

    public void startAuth(String authType) {
        startActivity(new Intent(this, FaceActivity.class)
                .putExtra(FaceActivity.AUTH_TYPE, authType).putExtra("token", token));
        // The token is passed on to FaceActivity, and this screen finishes.
        finish();
    }

    public void returnResult(String json) {
        // Without a listener the result is dropped, but the screen still finishes.
        if (AuthBuilder.mResultListener != null) {
            AuthBuilder.mResultListener.onResult(json);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame arrives after release. Nulling
            // camera makes the second call, from surfaceDestroyed or onDestroy, do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
