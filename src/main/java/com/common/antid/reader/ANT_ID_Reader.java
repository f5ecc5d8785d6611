/*
 * Reads framed card numbers from a serial port and reports each one to a single registered
 * callback. initSerial opens the port at 4800 baud once and starts a background thread. The thread
 * polls the input stream, turns every chunk into uppercase hex text and appends it to a shared
 * buffer. After each append, checkReceive searches that buffer for a complete frame, fires the
 * callback and keeps any text after the frame for later. destroySerial stops the thread and closes
 * the stream and port, so a later initSerial can open them again.
 */
package com.common.antid.reader;

import android.util.Log;

import com.telpo.tps550.api.DeviceAlreadyOpenException;
import com.telpo.tps550.api.serial.Serial;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ANT_ID_Reader {
    private static final String TAG = "ANT_ID_Reader";

    private InputStream mInputStream = null;
    private Serial serial = null;
    private ReadThread readThread;
    private StringBuffer dataBuffer;

    private CallBackCardNum callBackCardNum;

    private ANT_ID_Reader() {

    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialisation makes that creation happen once across threads.
     */
    private static class StateHolder {
        private static final ANT_ID_Reader INSTANCE = new ANT_ID_Reader();
    }

    public static final ANT_ID_Reader getInstance() {
        return StateHolder.INSTANCE;
    }

    public interface CallBackCardNum{
        void getCardNum(long cardNum);
    }

    public void initSerial(CallBackCardNum callBackCardNum){
        initSerial("/dev/ttyS3", callBackCardNum);
    }
    public void initSerial(String portName, CallBackCardNum callBackCardNum){
        // The callback is replaced on every call, even when the port is already open; the port,
        // stream and thread are only created while serial is null.
        this.callBackCardNum = callBackCardNum;
        if(serial == null){
            try {
                dataBuffer = new StringBuffer();
                serial = new Serial(portName, 4800, 0);
                mInputStream = serial.getInputStream();
                readThread = new ReadThread();
                readThread.start();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (DeviceAlreadyOpenException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void destroySerial(){
        try {
            if (readThread != null) {
                readThread.interrupt();
                readThread = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch (IOException e) {
            // ignore
        }
        if (serial != null) {
            serial.close();
            serial = null;
        }
    }


    private class ReadThread  extends Thread {
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                try {
                    byte[] received = new byte[64];
                    InputStream in = mInputStream;
                    // The field is copied to a local so the rest of the iteration uses one
                    // reference even if destroySerial clears the field meanwhile.
                    if(in == null)
                        continue;
                    if (in.available() > 0) {
                        int readLen = in.read(received);
                        if (readLen > 0) {
                            byte[] temp = Arrays.copyOfRange(received, 0, readLen);
                            // Each byte becomes two hex characters, so the positions used in
                            // checkReceive count hex digits, not bytes.
                            dataBuffer.append(toHexString(temp));
                            checkReceive(dataBuffer.toString());
                        }
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                    setLog("catch exception");
                }
            }
        }
    }

    private void checkReceive(String indata){
        setLog("content["+indata+"]");
        if(indata == null)
            return;
        /*
         * Frame layout (hex text):
         * D1D1E0 xx <8 hex digits card number> D2D2
         */
        if(indata.contains("D1D1E0")){
            int index = indata.indexOf("D1D1E0");
            setLog("D1D1E0 index:"+index);
            // A whole frame spans 20 hex characters from the marker, so index+19 must lie inside
            // the buffer; shorter text is left as is until more bytes arrive. Characters 6-7 after
            // the marker are skipped, 8-15 hold the number and 16-19 the trailer.
            if((index + 19) < indata.length()){
                String trailer = indata.substring(index+16, index+20);
                if ("D2D2".equals(trailer)) {
                    String cardNum = indata.substring(index+8, index+16);
                    // Example: the digits 0012D687 parse in base 16 to 1234567, which is the value
                    // the callback receives.
                    long card16 = Long.valueOf(cardNum,16);
                    setLog("cardNum:"+cardNum);
                    setLog("card:"+card16);
                    callBackCardNum.getCardNum(card16);
                    // Everything through the end of the matched frame is discarded, including any
                    // text before the marker; the remainder is kept but only checked again after
                    // the next read.
                    dataBuffer.setLength(0);

                    if((index+20) < indata.length()){
                        String otherCard = indata.substring(index+20, indata.length());
                        dataBuffer.append(otherCard);
                    }
                } else {
                    // A frame whose trailer does not match is dropped from its marker on, so
                    // that the next marker can be found.
                    dataBuffer.setLength(0);
                    dataBuffer.append(indata.substring(index + 6));
                    checkReceive(dataBuffer.toString());
                }
            }
        }
    }

    private static String toHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns signed bytes into 0-255, so -1 becomes FF; single digits get
            // a leading zero, so 10 becomes 0A.
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hex.toUpperCase());
        }
        return stringBuilder.toString();
    }


    private void setLog(String data){
        Log.d(TAG,data);

    }
}
