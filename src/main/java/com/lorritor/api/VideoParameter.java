package com.lorritor.api;

/**
 * 人脸比对参数：关联订单号或客户照片(base64)
 */
public class VideoParameter {

    private static VideoParameter instance;

    private String linkOrderid;
    private String customerBitmap64;

    private VideoParameter() {
    }

    public static VideoParameter getInstance() {
        if (instance == null) {
            instance = new VideoParameter();
        }
        return instance;
    }

    public String getLinkOrderid() {
        return linkOrderid;
    }

    public void setLinkOrderid(String linkOrderid) {
        this.linkOrderid = linkOrderid;
    }

    public String getCustomerBitmap64() {
        return customerBitmap64;
    }

    public void setCustomerBitmap64(String customerBitmap64) {
        this.customerBitmap64 = customerBitmap64;
    }
}
