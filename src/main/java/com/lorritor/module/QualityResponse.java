package com.lorritor.module;

/**
 * 图片质量检测结果
 */
public class QualityResponse extends BaseResponse {

    public boolean is_clear;
}
