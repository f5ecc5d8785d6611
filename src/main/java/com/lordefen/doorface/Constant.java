package com.lordefen.doorface;

import com.lordefen.doorface.model.AppConfig;

/**
 * Run-time settings shared by the app: loaded from the preferences at start (InitHelper), filled
 * by Register and GetAppConfig, changed by push commands.
 */
public class Constant {
    public static boolean isIn = true;
    public static boolean isInner = false;
    public static boolean livenessDetect = true;
    public static boolean openLog = false;
    public static boolean syncComplete = false;
    public static boolean syncMarkComplete = false;
    public static int liveBaseLine = 1;
    public static int matchBaseLine = 1;
    public static int syncMarkPage = 1;
    public static int syncPage = 1;
    public static int SEARCHORIGIN = 1;
    public static int MATCHMODEL = 1;
    public static String shopId = "4";
    public static String Group = "smartgym_";
    public static String gymname = "";
    public static String brakemachine_no = "";
    public static AppConfig appConfig;

    public static boolean isOpenLog() {
        return openLog;
    }

    public static void setOpenLog(boolean openLog) {
        Constant.openLog = openLog;
    }
}
