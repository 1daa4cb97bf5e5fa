/*
 * Runs vehicle-licence OCR for the front and back sides on background threads and reports to a
 * VehicleCallback on the main thread. Each submit method does the same steps: it uploads one
 * bitmap, reads the returned filename, and sends it in an OCR request with side 0 for the front or
 * side 1 for the back. It then merges the reply into resultJson and fills the matching half of the
 * shared vehicleResponse. A worker stamps lastRequestTime when it starts and delivers callbacks
 * only while that stamp is unchanged, so a newer request or invalidateRequest silences older
 * workers. notifyResult later hands resultJson and the kept bitmaps to the listeners held in
 * AuthBuilder.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRDriveBean;
import com.lorritor.module.OCRDriveResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.ULog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivingLicenseOcr extends ResponseParser {

    private static final String TAG = DrivingLicenseOcr.class.getSimpleName();

    /**
     * Every method except onLoading(true) is called through uiHandler on the main thread;
     * onLoading(true) runs on the caller's thread as each request begins.
     */
    public interface DrivingCallback {
        void onFrontResult(OCRDriveResponse ocrDriveResponse);

        void onBackResult(OCRDriveResponse ocrDriveResponse);

        void onError(BaseResponse response);

        void onLoading(boolean isLoading);
    }

    private DrivingCallback callback;
    private SuperActivity activity;
    /**
     * Shared by both sides: front calls set frontResponse and back calls set backResponse, so
     * after both rounds it holds both halves, while ret_code, ret_msg and partner_order_id reflect
     * whichever call finished last.
     */
    private OCRDriveResponse ocrResult;
    private String token;
    private Handler uiHandler;
    /**
     * Start time in milliseconds of the most recently started worker of either method; a worker
     * compares it with its own stamp before posting, and the -1 set by invalidateRequest matches
     * no worker.
     */
    private long lastRequestTime;
    /**
     * Collects every OCR reply through mergeResultFiltered, passing true for the front call and
     * false for the back call; notifyResult sends it out.
     */
    private JSONObject resultJson;
    /**
     * Set only when a current result is delivered: frontPhoto and portraitPhoto come from
     * uploadDriving's two bitmaps, and backPhoto comes from submitBackSide. Each is cleared when
     * its request starts, so a stale or failed attempt leaves it null.
     */
    private Bitmap frontPhoto, backPhoto, portraitPhoto;
    /**
     * Raised when a current OCR reply fails with any ret_code other than 700002; only
     * backFailCount has a getter.
     */
    private int frontFailCount = 0, backFailCount = 0;
    /**
     * Holds only the uploadDriving thread; submitBackSide threads are not kept, so cancelRequest
     * cannot reach them.
     */
    private Thread worker;

    public DrivingLicenseOcr(DrivingCallback callback, SuperActivity activity, String token) {
        this.callback = callback;
        this.activity = activity;
        this.token = token;
        uiHandler = new Handler(Looper.getMainLooper());
        ocrResult = new OCRDriveResponse();
        resultJson = new JSONObject();
        frontPhoto = backPhoto = portraitPhoto = null;
    }

    /**
     * Starts a new worker after cancelling the previous uploadDriving one. The worker uploads
     * frontBitmap, then backBitmap, and stops at the first failed upload. If both succeed, it
     * sends both filenames in a single side-0 OCR request.
     */
    public void uploadDriving(final Bitmap frontBitmap, final Bitmap backBitmap) {
        callback.onLoading(true);
        frontPhoto = portraitPhoto = null;
        try {
            cancelRequest();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stamp is taken inside the worker, not by the caller, so it marks when
                    // the thread actually runs; any later worker from either method overwrites it.
                    final long lastOne = System.currentTimeMillis();
                    lastRequestTime = lastOne;
                    //上传正面照片
                    final BaseResponse response = uploadImage(frontBitmap);
                    if (!response.isSuccess()) {
                        // Skipped when a newer request or invalidateRequest has replaced the
                        // stamp, leaving the newer request to clear the loading state itself.
                        if (lastOne == lastRequestTime) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(false);
                                    callback.onError(response);
                                }
                            });
                        }
                        return;
                    }
                    // The upload reply is serialized again and parsed as SendFileResponse just to
                    // read the stored filename.
                    String driving_licence_photo = new Gson().fromJson(response.toJson(), SendFileResponse.class).filename;
                    //上传第二张照片

                    final BaseResponse backUploadResponse = uploadImage(backBitmap);
                    if (!backUploadResponse.isSuccess()) {
                        if (lastOne == lastRequestTime) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(false);
                                    callback.onError(backUploadResponse);
                                }
                            });
                        }

                        return;
                    }
                    String driving_photo_get = new Gson().fromJson(backUploadResponse.toJson(), SendFileResponse.class).filename;

                    OCRDriveBean ocrDriveBean = new OCRDriveBean();
                    ocrDriveBean.header.sign_time = AuthBuilder.SIGN_TIME;
                    ocrDriveBean.header.sign = AuthBuilder.SIGN;
                    // Side 0 carries both filenames; submitBackSide sends side 1 with a single
                    // name.
                    ocrDriveBean.body.side = 0;
                    ocrDriveBean.body.driving_licence_photo = driving_licence_photo;
                    ocrDriveBean.body.driving_photo_get = driving_photo_get;
                    String body = new Gson().toJson(ocrDriveBean);

                    final BaseResponse ocrResponse = ApiClient.INSTANCE.ocrDrivingLicense(activity, body);

                    try {
                        JSONObject reJson = new JSONObject(ocrResponse.toJson());
                        // Merged before any status check, so failed replies also end up in
                        // resultJson.
                        mergeResultFiltered(ocrResponse.toJson(), resultJson, true);
                        // The nested result object decides the status: success maps to 000000,
                        // otherwise its errorcode is used. With no result key, ret_code and
                        // ret_msg keep the previous call's values.
                        if (reJson.has("result")) {
                            JSONObject result = reJson.optJSONObject("result");
                            String msg = result.optString("message", "");
                            String code = result.optString("errorcode", "");
                            boolean isSuccess = result.optBoolean("success");
                            ocrResult.ret_code = isSuccess ? "000000" : code;
                            ocrResult.ret_msg = msg;
                        }

                        // Only frontResponse is taken from data, so any backResponse from an
                        // earlier submitBackSide stays in place.
                        if (ocrResult.isSuccess()) {
                            JSONObject data = reJson.optJSONObject("data");
                            if (data != null) {
                                OCRDriveResponse dataResponse = new Gson().fromJson(data.toString(), OCRDriveResponse.class);
                                Log.i(TAG, "run: dataResponse " + dataResponse.toString());
                                ocrResult.frontResponse = dataResponse.frontResponse;
                                ocrResult.partner_order_id = data.optString("partner_order_id", "");
                            }

                        }

                        // The fail count and kept photos change only for the current request; a
                        // stale worker leaves them and the UI untouched.
                        if (lastOne == lastRequestTime) {
                            // Uses the raw ocrResponse status, not the result-object status parsed
                            // above; for example, a failing ret_code of 700002 adds nothing, and
                            // any other failing code adds one.
                            if (!ocrResponse.isSuccess() && !"700002".equals(ocrResponse.ret_code)) {
                                frontFailCount++;
                            }
                            // The second bitmap is kept as portraitPhoto, not backPhoto, which
                            // only submitBackSide fills.
                            frontPhoto = Bitmap.createBitmap(frontBitmap);
                            portraitPhoto = Bitmap.createBitmap(backBitmap);


                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(false);
                                    callback.onFrontResult(ocrResult);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interrupts and stops the tracked worker; the finally block sets worker to null even when
     * stopping throws.
     */
    public void cancelRequest() {
        try {
            if (worker != null) {
                worker.interrupt();
                worker.stop();
                worker = null;
            }
        } catch (Exception ee) {
            return;
        } finally {
            worker = null;
        }
    }

    /**
     * Overwrites the stamp from outside; any running worker whose start time differs will then
     * skip its callbacks.
     */
    public void setLastRequestTime(long time) {
        lastRequestTime = time;
    }


    /**
     * Uploads one bitmap and runs a side-1 OCR request on a new untracked thread; the result
     * reaches onBackResult under the same staleness check as uploadDriving.
     */
    public void submitBackSide(final Bitmap backBitmap) {
        backPhoto = null;
        callback.onLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final long lastOne = System.currentTimeMillis();
                // Shares lastRequestTime with uploadDriving, so starting a back request also
                // silences a pending front request.
                lastRequestTime = lastOne;
                //上传背面照片
                final BaseResponse response = uploadImage(backBitmap);
                if (!response.isSuccess()) {
                    if (lastOne == lastRequestTime) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(false);
                                callback.onError(response);
                            }
                        });
                    }
                    return;
                }
                String driving_licence_photo = new Gson().fromJson(response.toJson(), SendFileResponse.class).filename;
                OCRDriveBean ocrDriveBean = new OCRDriveBean();
                ocrDriveBean.header.sign_time = AuthBuilder.SIGN_TIME;
                ocrDriveBean.header.sign = AuthBuilder.SIGN;
                ocrDriveBean.body.side = 1;
                ocrDriveBean.body.driving_licence_photo = driving_licence_photo;
                String body = new Gson().toJson(ocrDriveBean);

                final BaseResponse ocrResponse = ApiClient.INSTANCE.ocrDrivingLicense(activity, body);

                ULog.i(TAG, "response " + ocrResponse.toJson());
                try {
                    JSONObject reJson = new JSONObject(ocrResponse.toJson());

                    // Passes false so mergeResultFiltered treats this reply as the back side.
                    mergeResultFiltered(ocrResponse.toJson(), resultJson, false);

                    if (reJson.has("result")) {
                        JSONObject result = reJson.optJSONObject("result");
                        String msg = result.optString("message", "");
                        String code = result.optString("errorcode", "");
                        boolean isSuccess = result.optBoolean("success");
                        ocrResult.ret_code = isSuccess ? "000000" : code;
                        ocrResult.ret_msg = msg;
                    }

                    if (ocrResult.isSuccess()) {
                        JSONObject data = reJson.optJSONObject("data");
                        if (data != null) {
                            OCRDriveResponse dataResponse = new Gson().fromJson(data.toString(), OCRDriveResponse.class);
                            // Replaces only backResponse, keeping the front data gathered by
                            // uploadDriving.
                            ocrResult.backResponse = dataResponse.backResponse;
                            ocrResult.partner_order_id = data.optString("partner_order_id", "");
                        }
                    }

                    if (lastOne == lastRequestTime) {
                        // The same 700002 exclusion as the front count applies here; this count is
                        // exposed through getBackFailCount.
                        if (!ocrResponse.isSuccess() && !"700002".equals(ocrResponse.ret_code)) {
                            backFailCount++;
                        }
                        backPhoto = Bitmap.createBitmap(backBitmap);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(false);
                                callback.onBackResult(ocrResult);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Delivers resultJson to whichever AuthBuilder listeners are set and finishes the activity
     * after each one; if both are set, both run and finish is called twice.
     */
    public void notifyResult() {
        try {
            if (AuthBuilder.mResultListener != null) {
                ULog.i(TAG, "OCRDriveResponse " + resultJson.toString(1));
                AuthBuilder.mResultListener.onResult(resultJson.toString());
                activity.finish();
            }
            if (AuthBuilder.mCallListener != null) {
                // The string is taken before the bitmaps are put, so result lacks the photo keys
                // while the resultJson object passed alongside carries them; a null photo removes
                // its key, as JSONObject.put does with null.
                String result = resultJson.toString();
                resultJson.put("sdk_driving_front_photo", frontPhoto);
                resultJson.put("sdk_driving_back_photo", backPhoto);
                resultJson.put("sdk_driving_portrait_photo", portraitPhoto);
                AuthBuilder.mCallListener.onResultCall(result, resultJson);
                activity.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and uploads the bytes with no_order plus device
     * parameters. Any exception, including a null bitmap, returns a built response with ret_code
     * 900002 and a connection-failure message instead of throwing.
     */
    private BaseResponse uploadImage(Bitmap bitmap) {
        BaseResponse s;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            Map<String, String> params = new HashMap<>();
            params.put("no_order", AuthBuilder.OUT_ORDER_ID);
            DeviceUtil.INSTANCE.putParams(params, activity);
            s = ApiClient.INSTANCE.uploadFile(stream.toByteArray(), params);
        } catch (Exception e) {
            e.printStackTrace();
            s = new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"网络异常，连接服务器失败\"}");
        }

        return s;
    }

    public int getBackFailCount() {
        return backFailCount;
    }

    /**
     * Sets the stamp to -1, which no currentTimeMillis stamp equals, so every running worker of
     * either method drops its callbacks.
     */
    public void invalidateRequest() {
        lastRequestTime = -1;
    }
}
