/*
 * Runs vehicle-licence OCR on background threads, one bitmap per side: submitFrontSide sends its
 * upload as side 0 and submitBackSide sends its upload as side 1. Results go to a VehicleCallback
 * on the main thread. Each reply is merged into resultJson and fills the front or back half of the
 * shared vehicleResponse, which notifyResult later delivers with the kept bitmaps to the
 * AuthBuilder listeners. Both methods write lastRequestTime when their worker starts and post only
 * while it still holds their own stamp. As a result, only the newest request, or none after
 * invalidateRequest, updates the UI.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRDriveBean;
import com.lorritor.module.OCRVehicleResponse;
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

public class VehicleLicenseOcr extends ResponseParser {

    private static final String TAG = VehicleLicenseOcr.class.getSimpleName();

    /**
     * onLoading(true) is called on the caller's thread; every other method is posted to the main
     * thread.
     */
    public interface VehicleCallback {
        void onFrontResult(OCRVehicleResponse ocrVehicleResponse);

        void onBackResult(OCRVehicleResponse ocrVehicleResponse);

        void onError(BaseResponse response);

        void onLoading(boolean isLoading);
    }

    private VehicleCallback callback;
    private SuperActivity activity;
    /**
     * Accumulates across sides: frontResponse comes from the front call and backResponse from the
     * back call, while ret_code, ret_msg and partner_order_id are overwritten by whichever
     * finishes last.
     */
    private OCRVehicleResponse vehicleResponse;
    private String token;
    private Handler uiHandler;
    private JSONObject resultJson;
    /**
     * Each photo is cleared when its request starts and set only when a current result arrives, so
     * it stays null after a failed or stale attempt.
     */
    private Bitmap frontPhoto, backPhoto;
    /**
     * Counts current OCR failures whose ret_code is not 700002; frontFailCount has no getter here.
     */
    private int frontFailCount = 0, backFailCount = 0;
    /**
     * Start time of the newest worker from either method; a worker compares it with its own stamp
     * before posting anything, and -1 matches none.
     */
    private long lastRequestTime;
    /**
     * Tracks only the submitFrontSide thread, so cancelRequest has no effect on back-side threads.
     */
    private Thread worker;

    public VehicleLicenseOcr(VehicleCallback callback, SuperActivity activity, String token) {
        this.callback = callback;
        this.activity = activity;
        this.token = token;
        uiHandler = new Handler(Looper.getMainLooper());
        vehicleResponse = new OCRVehicleResponse();
        resultJson = new JSONObject();
        frontPhoto = backPhoto = null;
    }

    /**
     * Cancels any earlier front worker and starts a new one that uploads the bitmap and then
     * requests side-0 OCR with the returned filename.
     */
    public void submitFrontSide(final Bitmap frontBitmap) {
        callback.onLoading(true);
        frontPhoto = null;
        try {
            cancelRequest();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    final long lastOne = System.currentTimeMillis();
                    // Written inside the worker, so the stamp reflects when this thread starts and
                    // is overwritten by any later request of either side.
                    lastRequestTime = lastOne;
                    final BaseResponse response = uploadImage(frontBitmap);
                    if (!response.isSuccess()) {
                        // A stale worker posts nothing, leaving the newer request to end the
                        // loading state.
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
                    // Parses the upload reply again as SendFileResponse only to pick out the
                    // stored filename.
                    String vehicle_licence_photo = new Gson().fromJson(response.toJson(), SendFileResponse.class).filename;
                    OCRDriveBean ocrDriveBean = new OCRDriveBean();
                    ocrDriveBean.header.sign_time = AuthBuilder.SIGN_TIME;
                    ocrDriveBean.header.sign = AuthBuilder.SIGN;
                    ocrDriveBean.body.side = 0;
                    ocrDriveBean.body.vehicle_licence_photo = vehicle_licence_photo;

                    String body = new Gson().toJson(ocrDriveBean);

                    final BaseResponse ocrResponse = ApiClient.INSTANCE.ocrVehicleLicense(activity, body);

                    try {
                        JSONObject reJson = new JSONObject(ocrResponse.toJson());
                        // Passes true to mark this reply as the front side, and merges it before
                        // the status check, so failures are also recorded.
                        mergeResultFiltered(ocrResponse.toJson(), resultJson, true);
                        // Success in the nested result object becomes 000000, otherwise its
                        // errorcode is used; if the key is absent, the previous call's status
                        // remains.
                        if (reJson.has("result")) {
                            JSONObject result = reJson.optJSONObject("result");
                            String msg = result.optString("message", "");
                            String code = result.optString("errorcode", "");
                            boolean isSuccess = result.optBoolean("success");
                            vehicleResponse.ret_code = isSuccess ? "000000" : code;
                            vehicleResponse.ret_msg = msg;
                        }

                        if (vehicleResponse.isSuccess()) {
                            JSONObject data = reJson.optJSONObject("data");
                            if (data != null) {
                                OCRVehicleResponse dataResponse = new Gson().fromJson(data.toString(), OCRVehicleResponse.class);
                                Log.i(TAG, "run: dataResponse " + dataResponse.toString());
                                // Only the front half is replaced, so a back result gathered
                                // earlier survives.
                                vehicleResponse.frontResponse = dataResponse.frontResponse;
                                vehicleResponse.partner_order_id = data.optString("partner_order_id", "");
                            }

                        }

                        if (lastOne == lastRequestTime) {
                            // Counting uses ocrResponse's own status, not the one parsed from
                            // result; for example, a failing ret_code of 700002 leaves the count
                            // unchanged.
                            if (!ocrResponse.isSuccess() && !"700002".equals(ocrResponse.ret_code)) {
                                frontFailCount++;
                            }
                            frontPhoto = Bitmap.createBitmap(frontBitmap);

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(false);
                                    callback.onFrontResult(vehicleResponse);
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
     * Interrupts and stops the tracked worker; finally clears the field whether or not stopping
     * throws.
     */
    public void cancelRequest() {
        try {
            if (worker != null) {
                worker.interrupt();
                worker.stop();
                worker = null;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return;
        } finally {
            worker = null;
        }
    }

    /**
     * Any running worker whose start time differs from the value set here will skip its callbacks.
     */
    public void setLastRequestTime(long time) {
        lastRequestTime = time;
    }

    /**
     * Starts an untracked thread that uploads the back bitmap and requests side-1 OCR, delivering
     * through onBackResult under the same staleness rule.
     */
    public void submitBackSide(final Bitmap backBitmap) {
        callback.onLoading(true);
        backPhoto = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long lastOne = System.currentTimeMillis();
                // Because the stamp is shared, starting a back request also silences a front
                // request still in flight.
                lastRequestTime = lastOne;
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
                String vehicle_licence_photo = new Gson().fromJson(response.toJson(), SendFileResponse.class).filename;
                OCRDriveBean ocrDriveBean = new OCRDriveBean();
                ocrDriveBean.header.sign_time = AuthBuilder.SIGN_TIME;
                ocrDriveBean.header.sign = AuthBuilder.SIGN;
                ocrDriveBean.body.side = 1;
                ocrDriveBean.body.vehicle_licence_photo = vehicle_licence_photo;

                String body = new Gson().toJson(ocrDriveBean);

                final BaseResponse ocrResponse = ApiClient.INSTANCE.ocrVehicleLicense(activity, body);

                try {
                    JSONObject reJson = new JSONObject(ocrResponse.toJson());

                    // Passing false marks the reply as the back side for mergeResultFiltered.
                    mergeResultFiltered(ocrResponse.toJson(), resultJson, false);

                    if (reJson.has("result")) {
                        JSONObject result = reJson.optJSONObject("result");
                        String msg = result.optString("message", "");
                        String code = result.optString("errorcode", "");
                        boolean isSuccess = result.optBoolean("success");
                        vehicleResponse.ret_code = isSuccess ? "000000" : code;
                        vehicleResponse.ret_msg = msg;
                    }

                    if (vehicleResponse.isSuccess()) {
                        JSONObject data = reJson.optJSONObject("data");
                        if (data != null) {
                            OCRVehicleResponse dataResponse = new Gson().fromJson(data.toString(), OCRVehicleResponse.class);
                            // Only backResponse is taken from data, keeping the earlier front
                            // half.
                            vehicleResponse.backResponse = dataResponse.backResponse;
                            vehicleResponse.partner_order_id = data.optString("partner_order_id", "");
                        }
                    }

                    if (lastOne == lastRequestTime) {
                        if (!ocrResponse.isSuccess() && !"700002".equals(ocrResponse.ret_code)) {
                            // Same 700002 exclusion as the front count; getBackFailCount exposes
                            // this total.
                            backFailCount++;
                        }
                        backPhoto = Bitmap.createBitmap(backBitmap);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoading(false);
                                callback.onBackResult(vehicleResponse);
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
     * Sends resultJson to each AuthBuilder listener that is set and finishes the activity after
     * each; with both set, both run and finish is called twice.
     */
    public void notifyResult() {
        try {
            if (AuthBuilder.mResultListener != null) {
                ULog.i(TAG, "OCRDriveResponse " + resultJson.toString(1));
                AuthBuilder.mResultListener.onResult(resultJson.toString());
                activity.finish();
            }
            if (AuthBuilder.mCallListener != null) {
                ULog.i(TAG, "OCRDriveResponse " + resultJson.toString(1));
                // Captured before the photos are put, so the string omits the photo keys that the
                // JSONObject argument carries; a null photo removes its key, per JSONObject.put.
                String result = resultJson.toString();
                resultJson.put("sdk_vehicle_front_photo", frontPhoto);
                resultJson.put("sdk_vehicle_back_photo", backPhoto);
                AuthBuilder.mCallListener.onResultCall(result, resultJson);
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 and uploads it with no_order and device parameters.
     * Any exception, such as a null bitmap, becomes a built reply with ret_code 900002 and a
     * connection-failure message.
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
     * -1 never equals a currentTimeMillis stamp, so every running worker of either side drops its
     * callbacks.
     */
    public void invalidateRequest() {
        lastRequestTime = -1;
    }
}
