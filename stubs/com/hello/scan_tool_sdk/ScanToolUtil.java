// Stand-in for the hello scan_tool_sdk (no served package; a device): the QR scanner on a CDC or
// serial port. init() reports the scanner ready; scan(code) is the host's hook that hands a code
// read by the scanner to every initialised instance.
package com.hello.scan_tool_sdk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanToolUtil {
    public interface ScanCallBack {
        void onInitScan(boolean success);

        void onScanCallBack(byte[] bytes);
    }

    private static final List<ScanToolUtil> ACTIVE = new CopyOnWriteArrayList<>();
    private final ScanCallBack callBack;
    private final String port;

    private ScanToolUtil(String port, ScanCallBack callBack) {
        this.port = port;
        this.callBack = callBack;
    }

    public static ScanToolUtil getInstance(Context context, ScanCallBack callBack) {
        return new ScanToolUtil(null, callBack);
    }

    public static ScanToolUtil getInstance(Context context, String port, ScanCallBack callBack) {
        return new ScanToolUtil(port, callBack);
    }

    public void init() {
        ACTIVE.add(this);
        callBack.onInitScan(true);
    }

    public void release() {
        ACTIVE.remove(this);
    }

    /** The port the scanner is read from, or null for a CDC scanner. */
    public String getPort() {
        return port;
    }

    public static void scan(String code) {
        for (ScanToolUtil scanner : ACTIVE) scanner.callBack.onScanCallBack(code.getBytes(StandardCharsets.UTF_8));
    }
}
