/*
 * Runs bank card OCR on a background thread. It compresses the bitmap to JPEG and uploads it, then
 * sends the returned filename with the AuthBuilder sign fields to the recognition call, and posts
 * the outcome to the Listener on the main thread. Each run stores its start time in the shared
 * requestTime field and reports only if that field still holds the same value, so a newer run or
 * resetRequestTime silences older ones. Every recognition reply is also merged into resultJson,
 * which notifyResult later hands to whichever AuthBuilder listeners are set before finishing the
 * activity.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OCRBankResponse;
import com.lorritor.module.OCRDriveBean;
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

public class BankCardOcrTask extends ResponseParser{

    private static final String TAG = BankCardOcrTask.class.getSimpleName();
    /**
     * Counts current runs whose recognition result failed with a ret_code other than "700002".
     */
    private int ocrFailCount=0;
    private Listener callback;
    private Handler mainHandler;
    /**
     * Start time of the only run allowed to deliver. It is -1 after resetRequestTime, which no run
     * stores because runs take their value from System.currentTimeMillis().
     */
    private long requestTime;

    private String orderType;
    private SuperActivity activity;
    private Thread recognitionThread;

    /**
     * Replaced at the start of every run and filled in by the worker thread; this same object is
     * what onRecognized receives.
     */
    private OCRBankResponse ocrResponse;

    /**
     * Created once and never cleared, so keys merged from earlier runs stay unless a later reply
     * overwrites them.
     */
    private JSONObject resultJson;

    /**
     * Image of the last run that delivered a recognition result; a new run clears it until that
     * run delivers.
     */
    private Bitmap lastBitmap;

    public BankCardOcrTask(Listener callback, SuperActivity activity, String orderType) {
        this.callback = callback;
        this.activity = activity;
        this.orderType = orderType;
        mainHandler = new Handler(Looper.getMainLooper());
        ocrResponse = new OCRBankResponse();
        resultJson = new JSONObject();
        lastBitmap = null;


    }


    /**执行OCR识别
     * @param  bitmap 待识别的图片
     */
    public void recognizeBankCard(final Bitmap bitmap) {
        // Loading is switched on here and switched off only inside posted callbacks, so a
        // superseded run leaves the flag to the newer run.
        callback.setLoading(true);
        /**
         * 重置
         */
        ULog.i(TAG, " reset bitmap ");
        lastBitmap = null;
        ocrResponse = new OCRBankResponse();
        try {
            // Stops the previous worker, so at most one recognition thread is referenced by this
            // task.
            cancelRecognition();
            recognitionThread =new Thread(new Runnable() {
                @Override
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    // Claims the delivery slot; any later run overwrites it and makes this run's
                    // checks fail.
                    requestTime =startTime;
                    // A blocking network upload, which is why this runs off the main thread.
                    // Exceptions inside come back as a failure response, not as a throw.
                    final BaseResponse response =uploadBankImage(bitmap);
                    if(!response.isSuccess()) {
                        // A stale run returns without touching the UI.
                        if(startTime== requestTime){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.setLoading(false);
                                    callback.onUploadFailed(response);
                                }
                            });

                        }

                        return;
                    }


                    Gson gson = new Gson();
                    SendFileResponse sendFileResponse = gson.fromJson(response.toJson(), SendFileResponse.class);

                    String bank_card_photo = sendFileResponse.filename;




                    OCRDriveBean bean =new OCRDriveBean();
                    bean.header.sign_time= AuthBuilder.SIGN_TIME;
                    bean.header.sign= AuthBuilder.SIGN;
                    bean.body.bank_card_photo=bank_card_photo;
                    String json = gson.toJson(bean);
                    // The recognition request carries only the uploaded filename and the
                    // AuthBuilder sign fields.
                    final BaseResponse result=ApiClient.INSTANCE.recognizeBankCard(activity,json);

                    try {
                        JSONObject jsonObject = new JSONObject(result.toJson());

                        // This merge happens before the staleness check, so even a superseded run
                        // writes its fields into resultJson.
                        mergeResultData(result.toJson(),resultJson);
                        if (jsonObject.has("result")) {
                            JSONObject json_result=jsonObject.optJSONObject("result");
                            String message = json_result.optString("message");
                            String errorcode = json_result.optString("errorcode");

                            boolean success = json_result.optBoolean("success");
                            // ret_code becomes "000000" when result.success is true and the server
                            // errorcode otherwise. Without a result object it keeps the value of
                            // the fresh OCRBankResponse.
                            ocrResponse.ret_code = success  ? "000000" : errorcode;
                            ocrResponse.ret_msg = message;

                        }


                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        // Card fields are copied only when ocrResponse reports success and the
                        // reply carries a data object.
                        if (ocrResponse.isSuccess() && dataJson != null){

                            String data = dataJson.toString();
                            OCRBankResponse bankData= gson.fromJson(data, OCRBankResponse.class);
                            Log.i(TAG, "run: bankData "+bankData.toString());
                            ocrResponse.bank_card_photo = bankData.bank_card_photo;
                            ocrResponse.bank_card_no = bankData.bank_card_no;
                            ocrResponse.bank_name = bankData.bank_name;
                            ocrResponse.card_type= bankData.card_type;
                            ocrResponse.org_code = bankData.org_code;
                            // partner_order_id is read straight from the data JSON rather than
                            // from the Gson-parsed bean.
                            ocrResponse.partner_order_id = dataJson.optString("partner_order_id");
                        }

                        //只保留最后一次请求的结果
                        if(startTime== requestTime){




                            // For example, a failed result with ret_code "700002" leaves
                            // ocrFailCount unchanged, while any other failed ret_code adds one.
                            if (!result.isSuccess() && !"700002".equals(result.ret_code))
                            {
                                ocrFailCount++;
                            }




                            // Set only for the current run, so notifyResult pairs the merged
                            // result with the image that produced it.
                            lastBitmap = bitmap; // ocr识别时

                            ULog.i(TAG, " 赋值bitmap ");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.setLoading(false);
                                    callback.onRecognized(ocrResponse);
                                }
                            });

                        }
                    }catch (JSONException e){
                        // A reply that is not valid JSON is only logged, and no callback is posted
                        // for this run.
                        e.printStackTrace();
                    }



                }
            });

            recognitionThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 执行识别前需要先调用此方法
     * */
    public void cancelRecognition() {
        // The finally block clears the reference even if interrupt or stop throws.
        try {
            if (recognitionThread != null) {
                recognitionThread.interrupt();
                recognitionThread.stop();
                recognitionThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recognitionThread = null;
        }
    }


    /**
     * Every method here is called on the main thread through mainHandler.
     */
    public interface Listener {
        void onUploadFailed(BaseResponse response);

        void setLoading(boolean loading);

        void onRecognized(OCRBankResponse ocrResponse);


    }


    /**
     * Any value other than a running worker's start time makes that worker drop its result.
     */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }





    /**
     * Sends resultJson as a string to mResultListener, and as a string plus the JSONObject to
     * mCallListener. When both listeners are set, both are called and activity.finish runs once
     * for each.
     */
    public void notifyResult(){


        try {

            if (AuthBuilder.mResultListener !=null){

                // toString(1) indents by one space; this is for the log only.
                ULog.i(TAG,"OCRBankResponse "+resultJson.toString(1));
                AuthBuilder.mResultListener.onResult(resultJson.toString());
                activity.finish();
            }


            if (AuthBuilder.mCallListener != null){
                // The string is taken before the bitmap is added, so it lacks sdk_bank_card_photo
                // while the JSONObject passed alongside it has it.
                String  json = resultJson.toString();
                ULog.i(TAG, "bitmap call ");
                // JSONObject.put with a null lastBitmap removes the key instead of storing null.
                resultJson.put("sdk_bank_card_photo",lastBitmap);
                AuthBuilder.mCallListener.onResultCall(json,resultJson);
                activity.finish();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }


    /**
     * Compresses at JPEG quality 80 and uploads with no_order and the DeviceUtil parameters. Any
     * exception, including one from a null bitmap, yields a failure response with ret_code
     * "900002".
     */
    private BaseResponse uploadBankImage(Bitmap bitmap) {
        final BaseResponse r;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] data = baos.toByteArray();
            Map<String, String> params = new HashMap<>();
            params.put("no_order", AuthBuilder.OUT_ORDER_ID);

            DeviceUtil.INSTANCE.putParams(params, activity);
            r=ApiClient.INSTANCE.uploadFile(data,params);
        } catch (Exception e) {
            e.printStackTrace();
            return new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"网络异常，连接服务器失败\"}");

        }
        return r;
    }


    /**
     * Makes every run still in flight stale, so none of them posts a callback.
     */
    public void resetRequestTime() {
        requestTime=-1;
    }




}
