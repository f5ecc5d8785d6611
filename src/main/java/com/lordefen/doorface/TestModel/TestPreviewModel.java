/*
 * Response wrapper whose data field holds the preview image URL and the record id.
 */
package com.lordefen.doorface.TestModel;

import com.lordefen.doorface.model.BaseModel;

public class TestPreviewModel extends BaseModel {
    public PreviewDataModel data;
}
