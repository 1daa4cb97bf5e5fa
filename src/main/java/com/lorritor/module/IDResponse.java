package com.lorritor.module;

/**
 * 身份证识别结果
 */
public class IDResponse extends BaseResponse {

    public String token;
    public String oid_authorder;
    public String id_name;
    public String id_no;
    public String addr;
    public String gender;
    public String nation;
    public String birthday;
    public String branch_issued;
    public String start_card;
    public String url_backcard;
    public String mode;
}
