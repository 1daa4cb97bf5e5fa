package com.lorritor.module;

/**
 * 上传文件的响应
 */
public class SendFileResponse extends BaseResponse {

    public String filename;
}
