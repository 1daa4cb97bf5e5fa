/*
 * Exposes identity checks and document OCR to scripts running in a UZWebView. Each public
 * jsmethod_ method reads its parameters from the UZModuleContext using the key constants below. If
 * authKey or outOrderId is empty, it answers with a fixed error object. Otherwise it builds an
 * AuthBuilder, applies options and launches one capture flow against the inherited mContext. The
 * flow's result comes back later as a JSON string through an OnResultListener and is returned to
 * the script with success. Some options go through static AuthBuilder setters rather than the
 * builder instance, so each method sets them just before its own launch.
 */
package com.landato.moduleapi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorritor.api.AuthBuilder;
import com.lorritor.api.OnResultListener;
import com.lorritor.api.VideoParameter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("StringBufferReplaceableByString")
public class ApiDemo extends UZModule {

    /**
     * The web view is handed to UZModule, and the mContext that every flow below is launched with
     * comes from that superclass, not from this class.
     */
    public ApiDemo(UZWebView webView) {
        super(webView);
    }

    /**
     * Keys for the optional name and ID number, which only faceAuthSimple passes to a flow.
     */
    private static final String ID_NAME = "idName";
    private static final String ID_NUMBER = "idNo";

    /**
     * Keys in the script's parameter object. partnerOrderId and imageBase64String reach a flow
     * only in faceCompare. sign and signTime reach a flow only in the three methods that use the
     * six-argument AuthBuilder constructor. safeMode and clearnessType matter only where a static
     * setter consumes them.
     */
    private static final String PARTNER_ORDER_ID = "partnerOrderId";
    private static final String CLEARNESS_TYPE = "clearnessType";
    private static final String OUT_ORDER_ID = "outOrderId";
    private static final String NOTIFY_URL = "notifyUrl";
    private static final String AUTH_KEY = "authKey";
    private static final String SIGN = "sign";
    private static final String SIGN_TIME = "signTime";
    private static final String BASE64_DATA = "imageBase64String";
    private static final String SAFE_MODE = "safeMode";
    private static final String IS_MANUAL = "isManual";
    private static final String IS_SINGLE_FRONT = "isSingleFront";

    /**
     * Tag for the result lines logged after each successful parse; it evaluates to the simple
     * class name, ApiDemo.
     */
    private static final String TAG = ApiDemo.class.getSimpleName();

    void log(UZModuleContext moduleContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("authKey: ").append(moduleContext.optString(AUTH_KEY));
        sb.append("\noutOrderId: ").append(moduleContext.optString(OUT_ORDER_ID));
        sb.append("\nnotifyUrl: ").append(moduleContext.optString(NOTIFY_URL));
        sb.append("\nsign: ").append(moduleContext.optString(SIGN));
        sb.append("\nsignTime: ").append(moduleContext.optString(SIGN_TIME));
        sb.append("\npartnerOrderId: ").append(moduleContext.optString(PARTNER_ORDER_ID));
        sb.append("\nimageBase64String: ").append(moduleContext.optString(BASE64_DATA));
    }

    /**
     * Full face authentication. Options the script leaves out fall back to clearnessType 0,
     * safeMode 0 and isManual true. For example, {authKey:"k", outOrderId:"o"} launches with
     * clarity level 0, safe mode 0 and manual OCR on, and notifyUrl is whatever optString yields
     * for a missing key.
     */
    public void jsmethod_faceAuth(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        int clearnessType = moduleContext.optInt(CLEARNESS_TYPE, 0);
        int safeMode = moduleContext.optInt(SAFE_MODE, 0);
        boolean isManual = moduleContext.optBoolean(IS_MANUAL, true);

        // Both error replies are built before validation, even when the call will go on to launch,
        // so each branch below only has to choose one. ret_code 900008 carries the message that
        // authKey must not be empty, and 900009 the same for outOrderId.
        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // authKey is tested before outOrderId, so a call missing both gets only 900008.
        // TextUtils.isEmpty treats null and "" alike, so an absent key and an empty string are
        // rejected the same way.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else {//真正调用
            // The listener is the only route by which the flow's outcome reaches the script. The
            // JSON string is parsed into a JSONObject and passed to success, and only then logged
            // with one-space indentation. If parsing throws, the exception is printed and success
            // is not reached.
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // setLiveSafeMode and setOCRClarityLevel are called on the AuthBuilder class, not on
            // this builder, and isManualOCR on the instance. All three run before faceAuth so the
            // launched flow starts with them in place.
            AuthBuilder.setLiveSafeMode(safeMode);
            AuthBuilder.setOCRClarityLevel(clearnessType);
            builder.isManualOCR(isManual);
            builder.faceAuth(mContext);
        }
    }

    /**
     * Simplified face authentication. It uses the same validation, listener and static safe-mode
     * and clarity setters as faceAuth, but never reads isManual. It additionally accepts idName
     * and idNo.
     */
    public void jsmethod_faceAuthSimple(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        String idNo = moduleContext.optString(ID_NUMBER);
        String idName = moduleContext.optString(ID_NAME);

        int clearnessType = moduleContext.optInt(CLEARNESS_TYPE, 0);
        int safeMode = moduleContext.optInt(SAFE_MODE, 0);

        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else {//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The ID card is passed only when both fields are non-empty. Given idName "A" and idNo
            // "", setIDCard is not called and the flow runs without either value.
            if(!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(idNo)) {
                builder.setIDCard(idName, idNo);
            }
            // Static options are applied after the builder is fully configured and immediately
            // before faceAuthSimple launches the flow.
            AuthBuilder.setLiveSafeMode(safeMode);
            AuthBuilder.setOCRClarityLevel(clearnessType);
            builder.faceAuthSimple(mContext);
        }
    }

    /**
     * Bank card OCR. Unlike the face flows, it reads sign and signTime and passes them to the
     * six-argument AuthBuilder constructor, and it reads neither clearnessType nor safeMode.
     */
    public void jsmethod_bankCardOCR(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        String sign = moduleContext.optString(SIGN);
        String signTime = moduleContext.optString(SIGN_TIME);

        boolean isManual = moduleContext.optBoolean(IS_MANUAL, true);

        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Validation matches the face methods: an empty authKey wins over an empty outOrderId.
        // sign and signTime are not checked, so empty values go to the constructor as given.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else{//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, sign, signTime, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The manual-entry switch for bank cards is a static AuthBuilder setter fed by
            // isManual, which defaults to true. It is set before bankCardOCR starts the capture.
            AuthBuilder.isSupportManualBank(isManual);
            builder.bankCardOCR(mContext);
        }
    }

    /**
     * Driving licence OCR. It has the same signed constructor as bankCardOCR and adds
     * isSingleFront, which defaults to false, and isManual, which defaults to true.
     */
    public void jsmethod_driveLicenseOCR(final UZModuleContext moduleContext){
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        String sign = moduleContext.optString(SIGN);
        String signTime = moduleContext.optString(SIGN_TIME);

        boolean isSingleFront = moduleContext.optBoolean(IS_SINGLE_FRONT, false);
        boolean isManual = moduleContext.optBoolean(IS_MANUAL, true);

        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty authKey or outOrderId ends the call here with the matching error object, and no
        // builder is created.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else{//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, sign, signTime, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The manual switch is static on AuthBuilder, while the front-only choice is set on
            // this builder instance. Both precede driveLicenceOCR, which receives only mContext.
            AuthBuilder.isSupportManualDrive(isManual);
            builder.setSingleDriveFront(isSingleFront);
            builder.driveLicenceOCR(mContext);
        }
    }

    /**
     * Vehicle licence OCR. It mirrors driveLicenseOCR step for step, with the same signed
     * constructor and the same defaults: isSingleFront false and isManual true.
     */
    public void jsmethod_vehicleLicenseOCR(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        String sign = moduleContext.optString(SIGN);
        String signTime = moduleContext.optString(SIGN_TIME);

        boolean isSingleFront = moduleContext.optBoolean(IS_SINGLE_FRONT, false);
        boolean isManual = moduleContext.optBoolean(IS_MANUAL, true);

        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same two-stage check as the other methods: 900008 for an empty authKey is returned
        // first, then 900009 for an empty outOrderId.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else{//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, sign, signTime, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // This flow has its own static manual setter and its own front-only setter on the
            // instance, so values given for the driving licence call do not pass through this
            // path.
            AuthBuilder.isSupportManualVehicle(isManual);
            builder.setSingleVehicleFront(isSingleFront);
            builder.vehicleLicenceOCR(mContext);
        }
    }

    /**
     * ID card recognition without signing. clearnessType is read into ocrClarityLevel, which
     * defaults to 0, and isManual defaults to true. safeMode is not read.
     */
    public void jsmethod_idCardOCR(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);

        int ocrClarityLevel = moduleContext.optInt(CLEARNESS_TYPE, 0);

        boolean isManual = moduleContext.optBoolean(IS_MANUAL, true);

        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The checks and error objects are identical to the other methods, so the script sees the
        // same ret_code values whichever method it called.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else{//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The clarity level is applied statically and manual OCR on the instance, both before
            // idSingleRecognize launches the single-side recognition flow.
            AuthBuilder.setOCRClarityLevel(ocrClarityLevel);
            builder.isManualOCR(isManual);
            builder.idSingleRecognize(mContext);
        }
    }

    /**
     * Face comparison. Besides the common keys, it reads partnerOrderId into linkorderid and the
     * base64 image string, both optional. clearnessType and safeMode both default to 0.
     */
    public void jsmethod_faceCompare(final UZModuleContext moduleContext) {
        log(moduleContext);
        String authKey = moduleContext.optString(AUTH_KEY);
        String outOrderId = moduleContext.optString(OUT_ORDER_ID);
        String notifyUrl = moduleContext.optString(NOTIFY_URL);
        String linkorderid = moduleContext.optString(PARTNER_ORDER_ID);
        String bitmap64 = moduleContext.optString(BASE64_DATA);

        int clearnessType = moduleContext.optInt(CLEARNESS_TYPE, 0);
        int safeMode = moduleContext.optInt(SAFE_MODE, 0);
        JSONObject errKey = new JSONObject();
        JSONObject errId = new JSONObject();
        try {
            errKey.put("ret_code", "900008");
            errKey.put("ret_msg", "authKey不能为空");

            errId.put("ret_code", "900009");
            errId.put("ret_msg", "outOrderId不能为空");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rejection happens before any VideoParameter is touched, so a failed check leaves that
        // object unchanged by this call.
        if(TextUtils.isEmpty(authKey)) {
            moduleContext.error(errKey, errKey, true);
        }else if(TextUtils.isEmpty(outOrderId)) {
            moduleContext.error(errId, errId, true);
        }else{//真正调用
            AuthBuilder builder = new AuthBuilder(outOrderId, authKey, notifyUrl, new OnResultListener() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject result = new JSONObject(json);
                        moduleContext.success(result, true);
                        Log.i(TAG, "result " + result.toString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The parameter object comes from getInstance rather than a constructor. Each setter
            // runs only for a non-empty value, so an omitted order id or image simply leaves that
            // setter uncalled.
            VideoParameter parameter = VideoParameter.getInstance();
            if(!TextUtils.isEmpty(linkorderid)) {
                parameter.setLinkOrderid(linkorderid);
            }
            if(!TextUtils.isEmpty(bitmap64)) {
                parameter.setCustomerBitmap64(bitmap64);
            }
            // Clarity and safe mode are set statically here, and the parameter object then goes to
            // faceIdentify together with mContext, so the comparison flow gets both the options
            // and the optional reference data.
            AuthBuilder.setOCRClarityLevel(clearnessType);
            AuthBuilder.setLiveSafeMode(safeMode);
            builder.faceIdentify(mContext, parameter);
        }
    }

    //如果targetSdkVersion >= 23，android6.0以上对SDK必要权限做了动态申请
    private boolean checkSDKPermissions() {
        boolean check = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int hasCamera = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            check = hasCamera == PackageManager.PERMISSION_GRANTED;
            if(!check) {
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
        return check;
    }
}
