package com.lorritor.api;

import android.content.Context;
import android.content.Intent;

import com.lorritor.ui.BankCardActivity;
import com.lorritor.ui.DrivingLicenseActivity;
import com.lorritor.ui.FaceActivity;
import com.lorritor.ui.IdCardActivity;
import com.lorritor.ui.VehicleLicenseActivity;

/**
 * SDK 入口：保存订单参数，打开对应的识别/认证页面
 */
public class AuthBuilder {

    public static String OUT_ORDER_ID;
    public static String AUTH_KEY;
    public static String URL_NOTIFY;
    public static String SIGN;
    public static String SIGN_TIME;
    public static String OID_AUTHORDER;
    public static String USER_ID;
    public static String BANKCARD_NO;
    public static String INFO_EXT;
    public static String MOBILE_AUTH;
    public static String INFO_ORDER;
    public static String ID_NAME;
    public static String ID_NO;

    /** OCR 图片清晰度等级 */
    public static int OCR_LEVEL = 0;
    /** 活体安全模式 */
    public static int LIVE_SAFE_MODE = 0;
    /** 人脸认证前是否显示身份信息确认 */
    public static boolean SHOW_CONFIRM = true;

    public static boolean MANUAL_OCR = true;
    public static boolean MANUAL_BANK = true;
    public static boolean MANUAL_DRIVE = true;
    public static boolean MANUAL_VEHICLE = true;
    public static boolean SINGLE_DRIVE_FRONT = false;
    public static boolean SINGLE_VEHICLE_FRONT = false;

    public static OnResultListener mResultListener;
    public static OnResultCallListener mCallListener;

    public AuthBuilder(String outOrderId, String authKey, String notifyUrl, OnResultListener listener) {
        this(outOrderId, authKey, null, null, notifyUrl, listener);
    }

    public AuthBuilder(String outOrderId, String authKey, String sign, String signTime, String notifyUrl,
                       OnResultListener listener) {
        OUT_ORDER_ID = outOrderId;
        AUTH_KEY = authKey;
        SIGN = sign;
        SIGN_TIME = signTime;
        URL_NOTIFY = notifyUrl;
        mResultListener = listener;
        OID_AUTHORDER = null;
        ID_NAME = null;
        ID_NO = null;
        VideoParameter.getInstance().setLinkOrderid(null);
        VideoParameter.getInstance().setCustomerBitmap64(null);
    }

    public static void setLiveSafeMode(int safeMode) {
        LIVE_SAFE_MODE = safeMode;
    }

    public static void setOCRClarityLevel(int level) {
        OCR_LEVEL = level;
    }

    public static void isSupportManualBank(boolean manual) {
        MANUAL_BANK = manual;
    }

    public static void isSupportManualDrive(boolean manual) {
        MANUAL_DRIVE = manual;
    }

    public static void isSupportManualVehicle(boolean manual) {
        MANUAL_VEHICLE = manual;
    }

    public void isManualOCR(boolean manual) {
        MANUAL_OCR = manual;
    }

    public void setIDCard(String idName, String idNo) {
        ID_NAME = idName;
        ID_NO = idNo;
    }

    public void setSingleDriveFront(boolean singleFront) {
        SINGLE_DRIVE_FRONT = singleFront;
    }

    public void setSingleVehicleFront(boolean singleFront) {
        SINGLE_VEHICLE_FRONT = singleFront;
    }

    /** 身份证正反面 + 人脸认证 */
    public void faceAuth(Context context) {
        startIdCard(context, "auth");
    }

    /** 身份证正反面 + 简版认证 */
    public void faceAuthSimple(Context context) {
        startIdCard(context, "auth_simple");
    }

    /** 身份证识别 */
    public void idSingleRecognize(Context context) {
        startIdCard(context, "idcardsingleocr");
    }

    public void bankCardOCR(Context context) {
        context.startActivity(new Intent(context, BankCardActivity.class));
    }

    public void driveLicenceOCR(Context context) {
        context.startActivity(new Intent(context, DrivingLicenseActivity.class));
    }

    public void vehicleLicenceOCR(Context context) {
        context.startActivity(new Intent(context, VehicleLicenseActivity.class));
    }

    /** 人脸比对：与关联订单或客户照片比对 */
    public void faceIdentify(Context context, VideoParameter parameter) {
        context.startActivity(new Intent(context, FaceActivity.class).putExtra(FaceActivity.AUTH_TYPE, "compare"));
    }

    private void startIdCard(Context context, String authType) {
        context.startActivity(new Intent(context, IdCardActivity.class).putExtra(IdCardActivity.AUTH_TYPE, authType));
    }
}
