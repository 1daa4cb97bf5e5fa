/*
 * Drives ID card upload and recognition on background threads. Each image is compressed to JPEG
 * and uploaded, and the returned filename is sent to a recognition, quality or auth call whose
 * reply is posted to Callback or QualityListener on the main thread. The back step needs a prior
 * successful front result, because it copies fields into the idResponse that the front step
 * creates. Front, back and quality runs all write the one lastRequestTime field, so only the run
 * that started last may deliver. Results also land in shared state, namely activity bitmaps and
 * token and AuthBuilder static fields, which proceedToNextStep uses to pick the next screen or to
 * return JSON.
 */
package com.lorritor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDBean;
import com.lorritor.module.IDResponse;
import com.lorritor.module.IDSingleBean;
import com.lorritor.module.QualityRequestBean;
import com.lorritor.module.QualityResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.ULog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IdCardUploadTask {
    private Callback callback;
    private Handler mainHandler;
    /**
     * Start time of the only run allowed to post results. Starting any front, back or quality run
     * overwrites it and silences the others.
     */
    private long lastRequestTime;
    private Gson gson;
    private Context  context;
    private Thread uploadThread;
    /**
     * Failed front recognitions other than "700002", sent as numocr_frontfail with the next full
     * front request.
     */
    private int frontFailCount=0;
    /**
     * Failed back recognitions other than "700002", sent as numocr_backfail and exposed by
     * getBackFailCount.
     */
    private int backFailCount=0;
    private String authType;
    private SuperActivity activity;
    /**
     * Parsed from the first successful current front result, extended by the back result, and read
     * by proceedToNextStep.
     */
    private IDResponse idResponse;
    private Thread qualityThread;
    private QualityListener qualityListener;
/**
 * Quality-check constructor. callback, activity and authType stay null, so methods that use them
 * need the other constructor.
 */
public  IdCardUploadTask(Context context,QualityListener qualityListener){
    this.qualityListener = qualityListener;
    this.context = context;
    mainHandler = new Handler(Looper.getMainLooper());
    gson = new Gson();
}
    /**
     * Clears all three activity bitmaps so that no image from an earlier task carries over.
     */
    public IdCardUploadTask(Callback callback, SuperActivity activity, String authType) {
        this.callback = callback;
        this.activity = activity;
        this.authType = authType;
        mainHandler = new Handler(Looper.getMainLooper());
        this.context=activity;
        gson = new Gson();
        /**
         * 重置 Bitmap 变量
         * */
        activity.frontBitmap = null;
        activity.backBitmap = null;
        activity.photoBitmap = null;
    }


    /**
     * 用于上传身份证正面图片及随附图片
     *
     * @param front 身份证正面Bitmap
     * @param back 随正面一起上传的图片(photo_get)
     */
    public void uploadIdCardImages(final Bitmap front, final Bitmap back) {
        callback.setLoading(true);
        /**
         * 重置 bitmap
         * */
       activity.photoBitmap = null;
       activity.frontBitmap = null;
       // Nulled so that the next successful current front result is parsed into a new object.
       idResponse = null;
        try {
            // Stops only the previous front worker. Back uploads are not kept in uploadThread and
            // are not stopped here.
            cancelUpload();
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    lastRequestTime=startTime;
                    /**上传第一张图*/
                    final BaseResponse frontResponse = uploadJpegFrame(front);
                    if(!frontResponse.isSuccess()) {
                        if(startTime==lastRequestTime){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.setLoading(false);
                                    callback.onUploadFailed(frontResponse);
                                }
                            });

                        }

                        return;
                    }


                    SendFileResponse sendFileResponse = gson.fromJson(frontResponse.toJson(), SendFileResponse.class);
                    String front_filename = sendFileResponse.filename;



                    final BaseResponse backResponse = uploadJpegFrame(back);
                    if(!backResponse.isSuccess()) {
                        if(startTime==lastRequestTime){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.setLoading(false);
                                    callback.onUploadFailed(backResponse);
                                }
                            });

                        }
                        return;
                    }
                    SendFileResponse backFileResponse = gson.fromJson(backResponse.toJson(), SendFileResponse.class);
                    String back_filename = backFileResponse.filename;
                    final BaseResponse result;

                    // idcardsingleocr sends a single-side request marked front. Every other
                    // authType sends the full front request, with a type_order code chosen from
                    // authType; no code is assigned here for types not listed.
                    if ("idcardsingleocr".equals(authType)){
                        IDSingleBean bean=new IDSingleBean();
                        bean.photo_get=back_filename;
                        bean.photo_card=front_filename;
                        bean.side_card="front";
                        bean.no_order=AuthBuilder.OUT_ORDER_ID;
                        bean.oid_authorder=AuthBuilder.OID_AUTHORDER;
                        String json = gson.toJson(bean);
                        result=ApiClient.INSTANCE.recognizeSingleSide(activity,json);


                    }else {

                        IDBean bean=new IDBean();
                        bean.user_id= AuthBuilder.USER_ID;
                        bean.front_card=front_filename;
                        bean.photo_get=back_filename;
                        bean.numsdk_frontfail=0;//sdk识别
                        bean.numocr_frontfail=frontFailCount;
                        bean.url_notify=AuthBuilder.URL_NOTIFY;
                        bean.token=activity.token;
                        bean.bankcard_no=AuthBuilder.BANKCARD_NO;
                        bean.info_ext = AuthBuilder.INFO_EXT;
                        bean.mobile_auth = AuthBuilder.MOBILE_AUTH;
                        bean.info_order = AuthBuilder.INFO_ORDER;
                        bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                        bean.no_order=AuthBuilder.OUT_ORDER_ID;
                        if ("auth".equals(authType)) {
                            bean.type_order= "1008";
                        }else if ("single_auth".equals(authType)) {
                            bean.type_order= "1007";
                        } else if ("auth_simple".equals(authType)) {
                            bean.type_order= "1012";
                        } else if ("recognize".equals(authType)) {
                            bean.type_order= "1022";
                        }
                        String json = gson.toJson(bean);
                        // type_order is passed both inside the JSON and as a separate argument.
                        result=ApiClient.INSTANCE.recognizeFront(activity, json, bean.type_order);

                    }



                    //只保留最后一次请求
                    if(startTime==lastRequestTime){
                        if (result.isSuccess()) {
                            // idResponse was nulled when this run started, so it is parsed here at
                            // most once per run.
                            if(idResponse==null){
                                idResponse = gson.fromJson(result.toJson(), IDResponse.class);
                                activity.token = idResponse.token;

                                // auth_simple keeps the existing OID_AUTHORDER; other types take
                                // the one returned by the server.
                                if(!"auth_simple".equals(authType)){
                                    AuthBuilder.OID_AUTHORDER = idResponse.oid_authorder;
                                }
                                AuthBuilder.ID_NO = idResponse.id_no;//身份证识别号
                                AuthBuilder.ID_NAME = idResponse.id_name;
                            }


                        }

                        // Counted for failure whether or not a result was parsed, e.g. two
                        // failures with ret_code "500" make frontFailCount 2, while "700002"
                        // failures add nothing.
                        if (!result.isSuccess() && !"700002".equals(result.ret_code))
                        {
                            frontFailCount++;
                        }




                        // The bitmaps reach the activity only for the current run, together with
                        // the callback that reports it.
                        activity.frontBitmap = Bitmap.createBitmap(front);
                        activity.photoBitmap = Bitmap.createBitmap(back);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.setLoading(false);
                                callback.onFrontResult(result);
                            }
                        });
                    }

                }
            });
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消请求的识别结果
     */
    public void cancelUpload() {
        // The finally block clears the reference even if interrupt or stop throws.
        try {
            if (uploadThread != null) {
                uploadThread.interrupt();
                uploadThread.stop();
                uploadThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            uploadThread = null;
        }
    }


    /**
     * Any value other than a running worker's start time makes that worker drop its result.
     */
    public void setRequestTime(long requestTime) {
        this.lastRequestTime = requestTime;
    }

    /**
     * 上传OCR图片
     *
     * @param bitmap 需要上传的Bitmap
     */
    public void uploadBackImage(final Bitmap bitmap) {
        // The back thread is not kept in a field; only the lastRequestTime check discards a
        // superseded back run.
        callback.setLoading(true);

        activity.backBitmap = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                lastRequestTime=startTime;
                final BaseResponse response = uploadJpegFrame(bitmap);
                if(!response.isSuccess()) {
                    if(startTime==lastRequestTime){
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
                SendFileResponse sendFileResponse = gson.fromJson(response.toJson(), SendFileResponse.class);
                String back_filename = sendFileResponse.filename;
                final BaseResponse r;

                // The single-side back request sets photo_card, side_card "back", oid_authorder
                // and user_id, and leaves no_order unset, unlike the front request.
                if("idcardsingleocr".equals(authType))
                {
                    /*身份证单面识别接口*/

                    IDSingleBean bean=new IDSingleBean();
                    bean.photo_card=back_filename;
                    bean.side_card="back";
                    bean.oid_authorder=AuthBuilder.OID_AUTHORDER;
                    bean.user_id = AuthBuilder.USER_ID;
                    String json = gson.toJson(bean);
                    r=ApiClient.INSTANCE.recognizeSingleSide(activity,json);

                }else {
                    IDBean bean=new IDBean();
                    bean.user_id= AuthBuilder.USER_ID;
                    bean.back_card=back_filename;//身份证背面照
                    // Reports how many earlier back recognitions failed.
                    bean.numocr_backfail=backFailCount; //ocr识别;
                    bean.token = activity.token;
                    bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                    if ("auth".equals(authType)) {
                        bean.type_order= "1008";
                    }else if ("single_auth".equals(authType)) {
                        bean.type_order= "1007";
                    } else if ("auth_simple".equals(authType)) {
                        bean.type_order= "1012";
                    } else if ("recognize".equals(authType)) {
                        bean.type_order= "1022";
                    }
                    String json = gson.toJson(bean);
                    r=ApiClient.INSTANCE.recognizeBack(activity,json, bean.type_order);
                }



                if(startTime==lastRequestTime){
                    if(r.isSuccess()) {

                        handleBackResult(r.toJson());

                        // Only branch_issued, start_card and url_backcard are copied, into the
                        // idResponse left by a successful front result.
                        IDResponse backResult = gson.fromJson(r.toJson(), IDResponse.class);

                        idResponse.branch_issued=backResult.branch_issued;
                        idResponse.start_card=backResult.start_card;
                        idResponse.url_backcard=backResult.url_backcard;
                    }else{
                        // A failure with ret_code "700002" is not counted; any other failure adds
                        // one to backFailCount.
                        if (!"700002".equals(r.ret_code)){
                            backFailCount++;
                        }

                    }

                    // Stored only for the current run, before onBackResult is posted.
                    activity.backBitmap = Bitmap.createBitmap(bitmap); // 身份证的背面图片
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.setLoading(false);
                            callback.onBackResult(r);
                        }
                    });
                }


            }
        }).start();
    }

    // 背面识别结果的处理，目前为空实现
    private void handleBackResult(String json) {
    }

    /**
     * 设备配置接口
     */
    public void fetchDeviceConfig() {



        // Sends the device model as config_key, with AUTH_KEY and device parameters. The reply
        // always reaches onConfigResult, with no staleness check and no loading change.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> map = new HashMap<>();
                map.put("config_key", Build.MODEL);
                map.put("auth_key", AuthBuilder.AUTH_KEY);
                DeviceUtil.INSTANCE.putParams(map, activity);
                String json = gson.toJson(map);
                final BaseResponse response=ApiClient.INSTANCE.fetchConfig(activity,json);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfigResult(response);
                    }
                });
            }
        }).start();
    }
    /**
     * OCR图片质量请求级别
     */
    public void fetchOcrLevelConfig() {
        // Same pattern as fetchDeviceConfig, but keyed by model and carrying AuthBuilder.OCR_LEVEL
        // as level; the reply goes to onLevelResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> map = new HashMap<>();
                map.put("model", Build.MODEL);
                map.put("auth_key", AuthBuilder.AUTH_KEY);
                /**OCR 图片上传质量 等级*/
                map.put("level", String.valueOf(AuthBuilder.OCR_LEVEL));
                DeviceUtil.INSTANCE.putParams(map, activity);
                String json = gson.toJson(map);
                final BaseResponse response=ApiClient.INSTANCE.fetchOcrLevel(activity,json);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLevelResult(response);
                    }
                });
            }
        }).start();
    }



    /**
     * 质量检测：上传图片后请求质量接口，
     * 子线程请求质量存在不确定性，需要根据各个接口请求时间做调整，避免接口相互影响
     * @param bitmap
     */
    public void checkImageQuality(final Bitmap bitmap) {

        // Any earlier quality thread is stopped before loading is shown and the new one starts.
        cancelQualityCheck();

        if(qualityListener!=null)
        qualityListener.onLoading(true);

        qualityThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                // Writes the same field that front and back runs use, so a quality check started
                // later silences a pending upload, and the reverse.
                lastRequestTime=startTime;
                final BaseResponse response;
                // Uploads at JPEG quality 100, not the 80 used for recognition uploads.
                response=compressAndUpload(bitmap,100);

                if(!response.isSuccess()) {
                    if(lastRequestTime==startTime){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(qualityListener!=null){
                                    qualityListener.onResult(response);
                                    qualityListener.onLoading(false);
                                }

                            }
                        });
                    }
                    return;
                }else{
                    // After a successful upload, onCancel is posted whether or not this run is
                    // still current, before the quality request is sent.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(qualityListener!=null){
                                qualityListener.onCancel();
                            }
                        }
                    });


                }
                // Only the uploaded filename goes into the quality request.
                SendFileResponse fileResponse = gson.fromJson(response.toJson(), SendFileResponse.class);
                QualityRequestBean b=new QualityRequestBean();
                b.idcard_photo=fileResponse.filename;

                String json = gson.toJson(b);
                final BaseResponse qualityResponse=ApiClient.INSTANCE.checkQuality(context,json);
                ULog.i(qualityResponse.toJson());
                // If a newer run has started meanwhile, the quality reply is dropped.
                if(lastRequestTime==startTime){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(qualityResponse.isSuccess()){
                                // Parsing happens on the main thread inside the posted runnable.
                                QualityResponse qualityResult = gson.fromJson(qualityResponse.toJson(), QualityResponse.class);
                                if(qualityListener!=null)
                                    qualityListener.onQualityResult(qualityResult);
                            }else{
                                if(qualityListener!=null)
                                    qualityListener.onError(qualityResponse);
                            }
                        }
                    });

                }


            }
        });
        qualityThread.start();
    }

    /**
     * 在调用质量接口时，用户触发拍照，会停止线程
     */
    public void cancelQualityCheck() {
        // qualityThread is cleared only when interrupt and stop complete without throwing.
        try {
            if (qualityThread != null) {
                qualityThread.interrupt();//停止线程，
                qualityThread.stop();//强制终止线程
                qualityThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each authType picks what happens after recognition; an authType not listed below does
     * nothing.
     */
    public void proceedToNextStep() {
        if ("auth".equals(authType)) {
            if (AuthBuilder.SHOW_CONFIRM) {
                activity.showConfirm(idResponse);
            } else {
                activity.startAuth("auth");
            }
        } else if ("single_auth".equals(authType)) {
            // For single_auth, an empty ID_NO or SHOW_CONFIRM set to true shows the confirmation
            // screen with mode "single_auth"; otherwise auth starts directly.
            if (TextUtils.isEmpty(AuthBuilder.ID_NO)||AuthBuilder.SHOW_CONFIRM) {
                idResponse.mode = "single_auth";
                activity.showConfirm(idResponse);
            }else{
                activity.startAuth("single_auth");
            }

        } else if ("auth_simple".equals(authType)) {
            submitSimpleAuth();
        } else if ("recognize".equals(authType)||"idcardsingleocr".equals(authType)){

                    /**
                     * null 值不解析
                     * */
                    Gson builderGson = new GsonBuilder().disableHtmlEscaping().create();

                    // disableHtmlEscaping keeps characters such as < and & literal in the returned
                    // JSON.
                    String json = builderGson.toJson(idResponse);
                    activity.returnResult(json);

        }
    }

    /**
     * 提交简版认证
     */
    public void submitSimpleAuth() {
        // A successful submit passes the raw reply JSON to activity.returnResult; only a failure
        // reaches onSimpleAuthResult.
        callback.setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                IDBean bean=new IDBean();
                bean.user_id= AuthBuilder.USER_ID;
                bean.url_notify=AuthBuilder.URL_NOTIFY;
                bean.token=activity.token;
                bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                bean.mobile_auth = AuthBuilder.MOBILE_AUTH;//手机号码鉴权
                bean.bankcard_no=AuthBuilder.BANKCARD_NO;
                bean.info_ext = AuthBuilder.INFO_EXT;
                String json = gson.toJson(bean);


                final BaseResponse response=ApiClient.INSTANCE.submitSimpleAuth(activity,json);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setLoading(false);
                        if (response.isSuccess()) {
                            activity.returnResult(response.toJson());
                        } else {
                            callback.onSimpleAuthResult(response);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Every method is called on the main thread through mainHandler.
     */
    public interface Callback {
        /**
         * 图片上传失败
         * */
        void onUploadFailed(BaseResponse response);
        void setLoading(boolean loading);

        void onFrontResult(BaseResponse response);

        void onBackResult(BaseResponse response);

        void onSimpleAuthResult(BaseResponse response);

        void onConfigResult(BaseResponse response);

        void onLevelResult(BaseResponse response);
    }

    private BaseResponse uploadJpegFrame(Bitmap bitmap) {
        // Recognition uploads use JPEG quality 80.
        return compressAndUpload(bitmap, 80);
    }

    /**
     * Compresses to JPEG at the given quality, adds no_order and device parameters, and uploads.
     * Any exception becomes a failure response with ret_code "900002", so callers only need to
     * check isSuccess.
     */
    private BaseResponse compressAndUpload(Bitmap bitmap, int quality) {
        final BaseResponse r;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] data = baos.toByteArray();
            Map<String, String> params = new HashMap<>();
            params.put("no_order", AuthBuilder.OUT_ORDER_ID);

            DeviceUtil.INSTANCE.putParams(params, context);
            r=ApiClient.INSTANCE.uploadFile(data,params);
        } catch (Exception e) {
            e.printStackTrace();
            return new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"网络异常，连接服务器失败\"}");

        }
        return r;
    }

    public int getBackFailCount() {
        return backFailCount;
    }

    /**
     * Makes every in-flight front, back or quality run stale, so none of them posts its result.
     */
    public void invalidateRequest() {
        lastRequestTime=-1;
    }


}
