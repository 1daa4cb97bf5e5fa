/*
 * Callback contract for a quality request: loading-state changes, a quality result, a generic
 * result or error response, and cancellation.
 */
package com.lorritor;

import com.lorritor.module.BaseResponse;
import com.lorritor.module.QualityResponse;

public interface QualityListener {
    void onQualityResult(QualityResponse qualityResponse);

    void onLoading(boolean isLoading);

    void onError(BaseResponse response);

    void onResult(BaseResponse response);

    void onCancel();
}
