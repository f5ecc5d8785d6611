package com.lordefen.doorface.TestModel;

/**
 * 更新预览图返回
 */


public class PreviewDataModel {

    /**
     * image_url : adfadfsd3242432dafs3422.jpg
     * record_id : 查找刷卡记录id 前端根据记录id 查找显示图片
     */

    public String image_url;
    public String record_id;
}
