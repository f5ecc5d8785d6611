/*
 * Upload result callbacks; uploadType echoes the type given to AwsS3.
 */
package com.lordefen.doorface.Utils;

public interface AwsListener {
    public void fail(String uploadType, String message);
    public void success(String uploadType);
}
