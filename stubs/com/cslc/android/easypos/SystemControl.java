package com.cslc.android.easypos;

import android.content.Context;
import android.os.Environment;

/** Stand-in for the system's run-time dex libeasypos.jar: the external storage state. */
public class SystemControl {
    public SystemControl(Context context) {
    }

    public String getSDCardState() {
        return Environment.getExternalStorageState();
    }
}
