package com.cslc.android.easypos;

import android.content.Context;
import android.util.DisplayMetrics;

/** Stand-in for the system's run-time dex libeasypos.jar: the display's size in pixels. */
public class SystemTools {
    private final Context context;

    public SystemTools(Context context) {
        this.context = context;
    }

    public String getDisplay() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
