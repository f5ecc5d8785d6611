/*
 * Queries a sensor over a serial line with a fixed request and returns two readings as floats.
 * initSerial opens the port at 9600 baud and starts a thread that appends received chunks to a
 * shared buffer. That thread flags the reply complete once its size matches the count in its third
 * byte. sendData holds a lock while it resets this shared state, writes the request and polls the
 * flag until it is set or the timeout passes. getSensorData decodes two scaled values from the
 * reply.
 */
package com.common.pos.api.util;

import android.util.Log;

import com.telpo.tps550.api.serial.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class F10SensorUtil {
    private static final String TAG = "F10SensorUtil";

    private static final byte[] GET_DATA = {1, 3, 0, 0, 0, 2, (byte) 0xC4, 0xB};

    private Lock serialLock = new ReentrantLock();// 锁
    private InputStream inputStream;
    private OutputStream mOutputStream;
    private ReadThread readThread;
    private Serial serial;

    private byte[] receiveData = null;// 接收到的数据
    /**
     * Set by the read thread and polled by sendData; volatile so the polling loop sees the change.
     */
    private volatile boolean receiveComplete = false;//数据是否接收完毕
    /**
     * Byte count announced by the current reply; it stays -1 until at least three bytes have
     * arrived.
     */
    private int length = -1;// 发送接收数据长度

    private F10SensorUtil() {

    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] received = new byte[64];
                    InputStream in = inputStream;
                    if (in != null && in.available() > 0) {
                        int readLen = in.read(received);
                        if (readLen > 0) {

                            byte[] temp = Arrays.copyOfRange(received, 0, readLen);
                            receiveData = merge(receiveData, temp);
                            Log.d("tagg", "tempString[" + toHexString(receiveData) + "]");
                            if (receiveData.length > 2) {
                                if (length == -1) {
                                    // Latched once per reply from the third byte as an unsigned
                                    // value from 0 to 255; sendData resets it to -1 before each
                                    // request.
                                    length = Integer.valueOf(toHexString(new byte[]{receiveData[2]}), 16);
                                }

                                // A reply is complete when it holds the count plus 5 bytes, e.g. a
                                // count byte of 0x04 completes the reply at 9 bytes.
                                if (receiveData.length - 5 == length) {
                                    receiveComplete = true;
                                }

                            }
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }


    private static class StateHolder {
        private static final F10SensorUtil INSTANCE = new F10SensorUtil();
    }

    public static final F10SensorUtil getInstance() {
        return StateHolder.INSTANCE;
    }


    public float[] getSensorData() {

        try {
            byte[] data = sendData(GET_DATA);

            // Rejects a timeout, a reply whose count was never read, or one too short to reach the
            // decoded bytes; with a count of 4, a 9-byte reply passes because 9 > 7.
            if (data == null || length == -1 || data.length <= 3 + length) {
                return null;
            }

            // Bytes 3-4 and 5-6 are read as big-endian unsigned 16-bit values and scaled by 0.1,
            // e.g. 0x00 0xFD gives 253 and then 25.3.
            return new float[]{parseFloat(Integer.valueOf(toHexString(new byte[]{data[3], data[4]}), 16) * 0.1f), parseFloat(Integer.valueOf(toHexString(new byte[]{data[5], data[6]}), 16) * 0.1f)};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    public void initSerial() {
        try {
            // Each part is created only if missing, so repeated calls reuse the open port, streams
            // and thread.
            if (serial == null) {
                serial = new Serial("/dev/ttyHSL3", 9600, 0);//wendu-shidu chuankou
            }
            if (mOutputStream == null) {
                mOutputStream = serial.getOutputStream();
            }
            if (inputStream == null) {
                inputStream = serial.getInputStream();
            }
            if (readThread == null) {
                readThread = new ReadThread();
                readThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void destroySerial() {
        try {
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (serial != null) {
                serial.close();
                serial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * send data to sensor
     *
     * @param input command bytes
     * @return response bytes, or null on timeout
     */
    private byte[] sendData(byte[] input) {
        return sendData(input, 500);
    }

    /**
     * send data to sensor
     *
     * @param data    command bytes
     * @param timeout millisecond
     * @return response bytes, or null on timeout
     */
    private byte[] sendData(byte[] data, int timeout) {
        // All callers share the reply buffer, count and flag, so the lock lets only one request
        // and its reply be in flight at a time.
        serialLock.lock();
        try {

            PosUtil.setRs485Status(1, 10);//wendusensor shezhi 1

            // Reply state is cleared before writing so the reader counts this reply from its first
            // byte.
            receiveData = null;
            receiveComplete = false;
            length = -1;

            long time = System.currentTimeMillis();
            mOutputStream.write(data);
            PosUtil.setRs485Status(0, 10);//wendusensor clear 0

            // Polls in 1 ms steps; the timeout runs from just before the write, so the default 500
            // ms also covers the write and the status call after it.
            while (!receiveComplete && System.currentTimeMillis() - time < timeout) {
                Thread.sleep(1);//thread sleep time 
            }

            // On timeout a partial reply is dropped, so the caller gets null instead of incomplete
            // bytes.
            if (!receiveComplete) {
                receiveData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serialLock.unlock();
        }
        return receiveData;
    }

    private byte[] toBytes(String str) {
        String hexString = "0123456789ABCDEF";
        str = str.toUpperCase();
        int len = str.length();
        if (len % 2 == 1) {
            str += "0";
            len++;
        }
        int n = len >> 1;
        byte[] hex = new byte[n];
        int i, index;
        for (i = 0, index = 0; i < n; i++) {
            byte data;
            data = (byte) hexString.indexOf(str.charAt(index++));
            data <<= 4;
            data |= hexString.indexOf(str.charAt(index++));
            hex[i] = data;
        }
        return hex;
    }

    private byte[] merge(byte[] array1, byte[] array2) {
        if (array1 == null) {
            // When nothing is buffered yet, the second array itself becomes the buffer, not a
            // copy.
            return array2;
        }
        byte[] array3 = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, array3, 0, array1.length);
        System.arraycopy(array2, 0, array3, array1.length, array2.length);
        return array3;
    }

    private String toHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hex.toUpperCase());
        }
        return stringBuilder.toString();
    }

    private float parseFloat(float f) {
        DecimalFormat df = new DecimalFormat("#.#");
        // DecimalFormat uses the default locale, which may write a comma as the decimal separator;
        // it is swapped for a dot so Float.parseFloat accepts the text, and "#.#" keeps at most
        // one decimal.
        if (df.format(f).contains(",")) {
            return Float.parseFloat(df.format(f).replaceAll(",", "."));
        } else {
            return Float.parseFloat(df.format(f));
        }
    }

    private void setLog(String data){
        Log.d(TAG,data);

    }

}
