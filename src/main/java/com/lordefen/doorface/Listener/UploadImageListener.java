/*
 * Callbacks for an image upload, giving the resulting image path on success or an error message on
 * failure.
 */
package com.lordefen.doorface.Listener;

/**
 * 上传监听
 */

public interface UploadImageListener {
    void OnComplete(String imagePath);
    void OnError(String msg);
}
