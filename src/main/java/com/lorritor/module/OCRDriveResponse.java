package com.lorritor.module;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * 驾驶证识别结果：正页 front，副页 back
 */
public class OCRDriveResponse extends BaseResponse {

    /**
     * Kept as raw JSON. A page missing from the reply stays null.
     */
    @SerializedName("front")
    public JsonObject frontResponse;
    @SerializedName("back")
    public JsonObject backResponse;
    public String partner_order_id;
}
