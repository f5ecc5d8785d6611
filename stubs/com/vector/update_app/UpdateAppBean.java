// Stand-in for the update-app library (no served package): the update server's answer.
package com.vector.update_app;

import org.json.JSONObject;

public class UpdateAppBean {
    public final boolean update;
    public final String newVersion, apkFileUrl, updateLog, targetSize, newMd5;
    public final boolean constraint;

    /**
     * Parses the answer itself; the library leaves this to UpdateCallback.parseJson.
     */
    UpdateAppBean(JSONObject json) {
        update = "Yes".equalsIgnoreCase(json.optString("update"));
        newVersion = json.optString("new_version");
        apkFileUrl = json.optString("apk_file_url");
        updateLog = json.optString("update_log");
        targetSize = json.optString("target_size");
        newMd5 = json.optString("new_md5");
        constraint = json.optBoolean("constraint");
    }
}
