package com.lorritor.module;

/**
 * 图片质量检测请求
 */
public class QualityRequestBean {

    public String idcard_photo;
}
