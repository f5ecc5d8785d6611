// Stand-in for ArcSoft's imageutil (not served): its result codes.
package com.arcsoft.imageutil;

public class ArcSoftImageUtilError {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_INVALID_PARAM = 1;
}
