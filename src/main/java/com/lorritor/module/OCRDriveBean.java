package com.lorritor.module;

/**
 * 卡证识别请求：签名头和图片
 */
public class OCRDriveBean {

    public Header header = new Header();
    public Body body = new Body();

    public static class Header {
        public String sign;
        public String sign_time;
    }

    public static class Body {
        public int side;
        public String bank_card_photo;
        public String driving_licence_photo;
        public String driving_photo_get;
        public String vehicle_licence_photo;
    }
}
