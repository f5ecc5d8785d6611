package com.lordefen.doorface.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalImage {
    /** Today as yyyyMMdd, the date part of uploaded file names. */
    public static String GetDate() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }
}
