/*
 * Static helpers for an Android app: picking a cache folder, showing and hiding the soft keyboard,
 * converting bitmaps to and from bytes, Base64 and NV21 camera frames, testing whether an image is
 * grey, reading and writing values in one private preferences file, checking connectivity,
 * choosing and opening a camera by facing, and formatting the current time. The methods keep no
 * state of their own. The only chains are that openCamera relies on getCameraID and isBlackWhite
 * relies on getRGBDiff.
 */
package com.lorritor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    // 获取内存中保存图片的地址
    public static String getAppCachePath(Context context) {
        // Stays empty when storage is not mounted and the internal cache directory is also null,
        // so callers may receive an empty path.
        String filepath = "";
        // External cache is used only when storage is mounted and the directory exists. Otherwise
        // it falls back to the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir() != null) {
            filepath = context.getExternalCacheDir().toString();
        } else {
            if (context.getCacheDir() != null) {
                filepath = context.getCacheDir().toString();
            }
        }
        return filepath;
    }

    // 隐藏键盘
    public static void hideInput(Context context, IBinder token) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 弹出键盘
    public static void showInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    // bytes转为bitmap
    public static Bitmap bytes2Bitmap(byte[] bytes, BitmapFactory.Options opts) {
        // A null array gives null. Bytes that BitmapFactory cannot decode also give null.
        return bytes != null && bytes.length >= 0 ?
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts) : null;
    }

    // bitmap转bytes
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 still recompresses and drops any alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    // 判断bitmap是不是黑白图片
    public static boolean isBlackWhite(Bitmap wb) {
        int imageWidth = wb.getWidth();
        int imageHeight = wb.getHeight();
        // Scans row by row and stops at the first coloured pixel. A bitmap with zero width or
        // height counts as black and white.
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                int pix = wb.getPixel(x, y);
                int red = Color.red(pix);
                int blue = Color.blue(pix);
                int green = Color.green(pix);
                int rgbDiff = getRGBDiff(red, blue, green);
                // Example: pixel (120, 100, 90) has pairwise differences 20, 30 and 10, so its
                // spread is 30 and it passes. Pixel (200, 100, 90) has a spread of 110 and makes
                // the method return false.
                if (rgbDiff > 50) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the largest absolute difference between any two channels, with 0 meaning pure grey.
     * The argument order is red, blue, green.
     */
    public static int getRGBDiff(int red, int blue, int green) {
        int max = Math.max(Math.abs(red - green), Math.abs(red - blue));
        return Math.max(max, Math.abs(blue - green));
    }

    public static Bitmap base2Bitmap(String base) throws Exception {
        // An input that is not valid Base64 makes decode throw IllegalArgumentException. Valid
        // Base64 that holds no image makes the method return null.
        byte[] bytes = Base64.decode(base, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * All six preference methods share the private "ud_cache" file. apply writes to disk
     * asynchronously. An int argument picks the long overload, because long is more specific than
     * float.
     */
    public static void saveSharedPref(Context context, String key, String value) {
        SharedPreferences sp = context
                .getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        et.putString(key, value).apply();
    }

    public static void saveSharedPref(Context context, String key, long value) {
        SharedPreferences sp = context
                .getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        et.putLong(key, value).apply();
    }

    public static void saveSharedPref(Context context, String key, float value) {
        SharedPreferences sp = context
                .getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        et.putFloat(key, value).apply();
    }

    public static String getSharedPref(Context context, String key, String defaultStr) {
        SharedPreferences pref = context.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        // Returns the default when the key is absent. A value stored under another type makes the
        // getter throw ClassCastException.
        return pref.getString(key, defaultStr);
    }

    public static long getSharedPref(Context context, String key, long defaultInt) {
        SharedPreferences pref = context.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        return pref.getLong(key, defaultInt);
    }

    public static float getSharedPref(Context context, String key, float defaultInt) {
        SharedPreferences pref = context.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
        return pref.getFloat(key, defaultInt);
    }

    // 判断网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {
            // Any single network in the CONNECTED state is enough to return true.
            NetworkInfo[] info = mgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 打开摄像头
    public static Camera openCamera(boolean front, Camera.CameraInfo cameraInfo) {
        int index = getCameraID(front, cameraInfo);
        Camera camera = null;
        // A negative index means no matching camera, so null is returned.
        if (index >= 0) {
            try {
                // Camera.open throws when the device is busy or unavailable. The catch turns that
                // into a null return.
                camera = Camera.open(index);
            } catch (Exception e) {
                if (null != camera) {
                    try {
                        camera.release();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }
        return camera;
    }

    // 获取摄像头
    public static int getCameraID(boolean front, Camera.CameraInfo cameraInfo) {
        // With a null argument, the camera details go into a local object, and the caller never
        // sees them.
        if (null == cameraInfo) {
            cameraInfo = new Camera.CameraInfo();
        }
        final int numberOfCameras = Camera.getNumberOfCameras();
        // With exactly one camera, index 0 is returned whatever facing was asked for.
        if (numberOfCameras == 1) {
            Camera.getCameraInfo(0, cameraInfo);
            return 0;
        }
        final int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        // Also returned when the device reports zero cameras.
        return -1;
    }

    // NV21 预览帧转为bitmap
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes, then interleaved V,U pairs at half resolution. The
        // input therefore needs width*height*3/2 bytes.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each chroma row serves two luma rows and each V,U pair serves two columns.
                // Example: width 4, height 2, pixel (3,1) gives uv = 8 + 0*4 + 2 = 10, so V is at
                // 10 and U at 11.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int luma = nv21[y * width + x] & 0xff;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Chroma is centred on 128 before the YUV-to-RGB coefficients are applied. Each
                // channel is clamped to 0..255.
                int red = Math.max(0, Math.min(255, luma + (int) (1.402f * v)));
                int green = Math.max(0, Math.min(255, luma - (int) (0.344f * u + 0.714f * v)));
                int blue = Math.max(0, Math.min(255, luma + (int) (1.772f * u)));
                argb[y * width + x] = Color.rgb(red, green, blue);
            }
        }
        // Color.rgb sets alpha to 255, so every pixel in the result is opaque.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static String getCurrentTime(String pattern) {
        // A new formatter is made on each call with the default locale. An invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

}
