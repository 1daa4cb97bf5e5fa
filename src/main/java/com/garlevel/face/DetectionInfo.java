package com.garlevel.face;

/**
 * 卡片检测结果，由 cardDet 填写
 */
public class DetectionInfo {

    public float blurry;
    public float brightness;
    public float quality;
}
