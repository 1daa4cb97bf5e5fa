package com.lorritor.module;

/**
 * 身份证单面识别请求
 */
public class IDSingleBean {

    public String user_id;
    public String no_order;
    public String oid_authorder;
    public String side_card;
    public String photo_card;
    public String photo_get;
}
