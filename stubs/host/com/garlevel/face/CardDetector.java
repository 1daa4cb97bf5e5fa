// Stand-in for the native card detector libgarlevel_face (its model data can't be had): the plain work behind the
// Robolectric shadows of OCRBank, OCRDrive and OCRVehicle. It crops the ROI of an NV21 preview frame into a bitmap
// (and a portrait crop where the card has one) and scores the crop from its luma: brightness is the mean luma
// (0..255), blurry is 1 - (mean luma gradient / 16, at most 1), quality = (1 - blurry) * (1 - |brightness - 128| / 128).
package com.garlevel.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;

class CardDetector {

    private boolean ready;
    private Rect roi;
    private Rect frameRect;
    int type;

    void init(String haarModelPath, String lbpModelPath, String tessdataDirPath) {
        ready = new File(haarModelPath).isFile() && new File(lbpModelPath).isFile()
                && new File(tessdataDirPath, "lab.traineddata").isFile();
    }

    void getFrame(int frameWidth, int frameHeight, Rect rect) {
        frameRect = rect == null ? new Rect(0, 0, frameWidth, frameHeight) : new Rect(rect);
    }

    void release() {
        ready = false;
        roi = null;
        frameRect = null;
    }

    void setRoi(int x, int y, int width, int height) {
        roi = new Rect(x, y, x + width, y + height);
    }

    void releaseRoi() {
        roi = null;
    }

    /** Scores the frame into info; returns the card crop, or null when the detector is not ready. */
    Bitmap detect(byte[] nv21, int width, int height, DetectionInfo info, Bitmap.Config config) {
        if (!ready || nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        Rect r = new Rect(roi != null ? roi : frameRect != null ? frameRect : new Rect(0, 0, width, height));
        if (!r.intersect(0, 0, width, height)) {
            return null;
        }
        long sum = 0, gradient = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                sum += luma;
                if (x + 1 < r.right) gradient += Math.abs(luma - (nv21[y * width + x + 1] & 0xff));
                if (y + 1 < r.bottom) gradient += Math.abs(luma - (nv21[(y + 1) * width + x] & 0xff));
            }
        }
        int pixels = r.width() * r.height();
        info.brightness = (float) sum / pixels;
        info.blurry = 1f - Math.min(1f, gradient / (2f * pixels) / 16f);
        info.quality = (1f - info.blurry) * (1f - Math.abs(info.brightness - 128f) / 128f);
        return crop(nv21, width, height, r, config);
    }

    /** The portrait area of a card crop: the right third, from 30% to 90% of its height. */
    static Bitmap portrait(Bitmap card) {
        int w = card.getWidth(), h = card.getHeight();
        return Bitmap.createBitmap(card, w * 2 / 3, h * 3 / 10, w / 3, h * 6 / 10);
    }

    private static Bitmap crop(byte[] nv21, int width, int height, Rect r, Bitmap.Config config) {
        int[] argb = new int[r.width() * r.height()];
        int i = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int luma = nv21[y * width + x] & 0xff;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int red = clamp(luma + (int) (1.402f * v));
                int green = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int blue = clamp(luma + (int) (1.772f * u));
                argb[i++] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(argb, r.width(), r.height(), config == null ? Bitmap.Config.ARGB_8888 : config);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }
}
