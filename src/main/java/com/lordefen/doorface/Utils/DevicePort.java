/*
 * Drives device outputs by writing short numeric codes as text lines to a sysfs control file, and
 * every action goes through ctlLedRelay, which skips the write when that file is missing or not
 * writable. IROpen, IRClose and Close write their codes on the caller's thread. Light, OpenDoor
 * and startTest each submit a timed sequence to a new single-thread executor, so the caller
 * returns at once. startTest and stopTest share the isRunning flag to start and end a repeating
 * loop.
 */
package com.lordefen.doorface.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.Executors;

public class DevicePort {

    private static final String LED_CTL_PATH = "/sys/class/zh_gpio_out/out";
    private static final String[] LED_ON_VAL = {"7"};
    private static final String[] LED_OFF_VAL = {"2", "4", "6", "8", "12"};
    private static final String GPIO_INPUT = "/dev/zh_gpio_input";
    private static final String RELAY_ON = "9";
    private static final String RELAY_OFF = "10";

    /**
     * 控制指示灯和继电器的通用方法
     * @param val 控制的 Gpio 口的值
     */
    private void ctlLedRelay(String val) {
        // The file is reopened for every code, and failures are only logged, so callers cannot
        // tell whether a write took effect.
        File file = new File(LED_CTL_PATH);
        if (!file.exists() || !file.canWrite()) {
            Log.i("device", "LED ctl path is not exists or can not write!!");
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(out);
            writer.println(val);
            writer.flush();
            writer.close();
            out.close();
        } catch (IOException exp) {
            Log.i("device", "write error:" + exp);
        }
    }

    // 开启红外
    public void IROpen() {
        ctlLedRelay(LED_ON_VAL[0]);
    }

    // 关闭红外
    public void IRClose() {
        // Codes go out in array order with 100 ms between them, so this call blocks for about 500
        // ms.
        for (String val : LED_OFF_VAL) {
            ctlLedRelay(val);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 亮灯
    public void Light() {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ctlLedRelay("5");
                    Thread.sleep(200);
                    ctlLedRelay("6");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 开门
    public void OpenDoor() {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ctlLedRelay(RELAY_ON);
                try {
                    // RELAY_ON stays in effect for 1.5 s before RELAY_OFF is written on the same
                    // background thread.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ctlLedRelay(RELAY_OFF);
            }
        });
    }

    // 关闭所有
    public void Close() {
        // Writes the same codes as LED_OFF_VAL plus RELAY_OFF, back to back and with no delays.
        ctlLedRelay("2");
        ctlLedRelay("4");
        ctlLedRelay("6");
        ctlLedRelay("8");
        ctlLedRelay("12");
        ctlLedRelay(RELAY_OFF);
    }
    // 错误提示
    public void Error() {
    }

    /**
     * Volatile so the loop thread sees the write from stopTest; the loop checks it only at the top
     * of each pass, so stopping can take up to a full pass.
     */
    volatile boolean isRunning = true;

    public void stopTest() {
        isRunning = false;
    }

    boolean relayIsOn = false;

    public void startTest() {
        isRunning = true;
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // One pass writes one on code and five off codes, 500 ms apart, then waits another
                // 500 ms, about 3.5 s in all.
                while (isRunning) {
                    try {

                        for (String val : LED_ON_VAL) {
                            ctlLedRelay(val);
                            Thread.sleep(500);
                        }

                        for (String val : LED_OFF_VAL) {
                            ctlLedRelay(val);
                            Thread.sleep(500);
                        }

                        relayIsOn = !relayIsOn;

                        Thread.sleep(500);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        });
    }
}
