// Stand-in for the native libgarlevel_face behind OCRBank: a Robolectric shadow of every native method, doing the
// plain work of CardDetector and calling back detSuccessScore, then detSuccess once the quality reaches the threshold.
package com.garlevel.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(OCRBank.class)
public class ShadowOCRBank {

    @RealObject
    private OCRBank real;

    private final CardDetector detector = new CardDetector();

    @Implementation
    protected void init(String haarModelPath, String lbpModelPath, String tessdataDirPath) {
        detector.init(haarModelPath, lbpModelPath, tessdataDirPath);
    }

    @Implementation
    protected void getFrame(int cameraType, int cameraId, int frameWidth, int frameHeight, int orientation, Rect frameRect) {
        detector.getFrame(frameWidth, frameHeight, frameRect);
    }

    @Implementation
    protected void release() {
        detector.release();
    }

    @Implementation
    protected void setRoi(int x, int y, int width, int height) {
        detector.setRoi(x, y, width, height);
    }

    @Implementation
    protected void releaseRoi() {
        detector.releaseRoi();
    }

    @Implementation
    protected boolean cardDet(byte[] previewData, int previewWidth, int previewHeight,
                              DetectionInfo info, float quality, Bitmap.Config config) {
        Bitmap card = detector.detect(previewData, previewWidth, previewHeight, info, config);
        if (card == null) {
            return false;
        }
        real.detSuccessScore(info.blurry, info.brightness, info.quality);
        return info.quality >= quality && real.detSuccess(card, info.blurry, info.brightness, info.quality);
    }
}
