package com.lorritor.module;

/**
 * 银行卡识别结果
 */
public class OCRBankResponse extends BaseResponse {

    public String bank_card_photo;
    public String bank_card_no;
    public String bank_name;
    public String card_type;
    public String org_code;
    public String partner_order_id;
}
