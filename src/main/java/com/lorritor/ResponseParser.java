/*
 * Folds an OCR server reply into a JSONObject owned by the caller. When result.success is true,
 * keys from the data object are copied in and ret_code becomes "000000"; otherwise ret_code takes
 * the server errorcode. ret_msg is written in both cases.
 */
package com.lorritor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseParser {

    /**
     * 合并身份证识别后响应数据方法
     */
    void mergeResultFiltered(String response, JSONObject json, boolean isFront) {

        try {
            // Text that is not valid JSON throws here, before any put, so json is left unchanged.
            JSONObject originalJson = new JSONObject(response);
            boolean success = false;
            String errorcode = "";
            String message = "";
            // A reply without a result object counts as a failure with an empty errorcode and
            // message.
            JSONObject rtnJson= originalJson.optJSONObject("result");
            if(rtnJson != null){
                success  = rtnJson.optBoolean("success");
                errorcode = rtnJson.optString("errorcode");
                message = rtnJson.optString("message");

            }
            if(success) {
                originalJson= originalJson.optJSONObject("data");
                // A successful reply without data still writes ret_code and ret_msg.
                if (originalJson == null) {//无 data 对象
                    originalJson = new JSONObject();
                }
                Iterator<String> keys = originalJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = originalJson.opt(key);
                    // For example, data {"name", "back"} with isFront true copies only name; with
                    // isFront false, a "front" key is skipped instead.
                    if (isFront) {//正面
                        if (!"back".equals(key)) {
                            // Existing keys are overwritten, and keys missing from this reply keep
                            // their earlier values.
                            json.put(key, value);
                        }
                    } else {//反面
                        if (!"front".equals(key)) {
                                json.put(key, value);
                        }
                    }

                }


                json.put("ret_code", "000000");
            }else {
                json.put("ret_code", errorcode);
            }
            json.put("ret_msg", message);
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 合并响应数据方法
     */
    void mergeResultData(String response, JSONObject json) {

        try {
            JSONObject originalJson = new JSONObject(response);
            boolean success = false;
            String errorcode = "";
            String message = "";
            JSONObject rtnJson= originalJson.optJSONObject("result");
            if(rtnJson != null){
                success  = rtnJson.optBoolean("success");
                errorcode = rtnJson.optString("errorcode");
                message = rtnJson.optString("message");

            }
            if(success) {
                originalJson= originalJson.optJSONObject("data");
                if (originalJson == null) {//无 data 对象
                    originalJson = new JSONObject();
                }
                Iterator<String> keys = originalJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = originalJson.opt(key);
                        // Unlike mergeResultFiltered, every key in data is copied.
                        json.put(key, value);


                }


                json.put("ret_code", "000000");
            }else {
                json.put("ret_code", errorcode);
            }
            json.put("ret_msg", message);
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }
}
