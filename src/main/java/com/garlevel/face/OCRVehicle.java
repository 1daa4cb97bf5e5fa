/*
 * Wraps a native vehicle-document detection library with the same flow as the other card wrappers.
 * init resolves model files into the app-private ll_model directory and hands their paths to
 * native code. setType and setRoi choose the document type and region, and getFrame and cardDet
 * work on preview frames until release and releaseRoi free native state. Package-private
 * detSuccess and detSuccessScore pass the type, card and face bitmaps, and blur, brightness and
 * quality scores on to one optional OcrDetListener. With none set, detSuccess answers true and
 * score updates are ignored.
 */
package com.garlevel.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

/**
 * 车辆证件OCR相关接口
 */

public class OCRVehicle {

    static {
        // Executed once at class initialization; every native method here depends on it.
        System.loadLibrary("garlevel_face");
    }

    /**
     * Held singly and may be null; setOcrDetListener overwrites any earlier listener.
     */
    private OcrDetListener ocrDetListener;

    public void init(Context context){
        // getIdentifier resolves resource names at runtime and returns 0 for a missing one. This
        // step precedes the native init, whose haar and lbp paths point at XML files in ll_model
        // and whose tessdata path is that directory plus a slash.
        FileUtil.getRawFilePath(context, context.getResources().getIdentifier("lbpcascade_frontalface", "raw", context.getPackageName()), context.getResources().getIdentifier("haarcascade_frontalface_alt2","raw",context.getPackageName()),context.getResources().getIdentifier("lab","raw",context.getPackageName()));
        File modelDir = context.getDir("ll_model", Context.MODE_PRIVATE);
        init(modelDir.getPath() + "/haarcascade_frontalface_alt2.xml",modelDir.getPath() + "/lbpcascade_frontalface.xml", modelDir.getPath() + "/");
    }

    private native void init(String haarModelPath, String lbpModelPath, String tessdataDirPath);

    /**
     * 实时获取预览帧
     *
     */
    public native void getFrame(int cameraType, int cameraId, int frameWidth, int frameHeight, int orientation, Rect frameRect);

    /**
     * 释放算法框架资源
     *
     */
    public native void release();

    /**
     * 设置卡片的识别区域
     *
     * @param x      卡片识别区域左上角横坐标
     * @param y      卡片识别区域左上角纵坐标
     * @param width  卡片识别区域宽
     * @param height 卡片识别区域高
     */
    public native void setRoi(int x, int y, int width, int height);

    /**
     * 释放卡片的识别区域roi资源
     */
    public native void releaseRoi();

    /**
     * 卡片检测
     *
     * @param previewData         卡片帧数组
     * @param previewWidth        卡片帧宽度
     * @param previewHeight       卡片帧高
     * @param vehicleDetectionInfo       保存卡片识别结果
     * @param quality             设定识别阀值
     * @param cardConfig          在卡片区域中截取的图片样式
     * @return                    图片是否识别成功
     */
    public native boolean cardDet(byte[] previewData, int previewWidth, int previewHeight,
                                  DetectionInfo vehicleDetectionInfo, float quality, Bitmap.Config cardConfig
    );

    public boolean cardDet(byte[] previewData, int previewWidth, int previewHeight,
                           DetectionInfo vehicleDetectionInfo, float quality){
        // Fixes the crop bitmap config at ARGB_8888.
        return cardDet(previewData,previewWidth,previewHeight,vehicleDetectionInfo,quality,Bitmap.Config.ARGB_8888);
    }

    /**
     * 设置卡片的证件类型
     *
     * @param type      卡片识别的类型
     */
    public native void setType(int type);

    boolean detSuccess(int type, Bitmap cardBitmap,Bitmap faceBitmap, float blurry, float brightness,float quality){
        // A null bitmap logs as 0*0, so logging never dereferences it.
        LLog.i("OCR", "detSuccess  cardBitmap size="+(cardBitmap==null?0:cardBitmap.getWidth())+"*"+(cardBitmap==null?0:cardBitmap.getHeight())+
                "   faceBitmap size="+(faceBitmap==null?0:faceBitmap.getWidth())+"*"+(faceBitmap==null?0:faceBitmap.getHeight()));
        if (ocrDetListener != null) {
            return ocrDetListener.detSuccess(type, cardBitmap,faceBitmap,blurry,brightness,quality);
        }else{
            return true;
        }

    }

    void detSuccessScore(float blurry, float brightness,float quality){
        if (ocrDetListener != null) {
            ocrDetListener.detSuccessScore(blurry,brightness,quality);
        }

    }

    public interface OcrDetListener {
        boolean detSuccess(int type, Bitmap cardBitmap,Bitmap faceBitmap, float blurry, float brightness,float quality);

        void detSuccessScore(float blurry, float brightness,float quality);
    }

    public void setOcrDetListener(OcrDetListener ocrDetListener) {
        this.ocrDetListener = ocrDetListener;
    }

}
