package com.lorritor.module;

/**
 * 身份证认证请求
 */
public class IDBean {

    public String user_id;
    public String no_order;
    public String oid_authorder;
    public String token;
    public String type_order;
    public String front_card;
    public String back_card;
    public String photo_get;
    /**
     * The failure counters are ints, so an absent count is 0 rather than null.
     */
    public int numsdk_frontfail;
    public int numocr_frontfail;
    public int numocr_backfail;
    public String url_notify;
    public String bankcard_no;
    public String info_ext;
    public String mobile_auth;
    public String info_order;
}
