/*
 * Downloads an APK from a URL on a background thread into a fixed external-storage file, then
 * opens it with a VIEW intent. Static helpers can instead install it through pm, either directly
 * or through su, and can restart the app. doInBackground calls asyncGetImage, which opens the URL
 * stream and passes it to downLoadFile; that method reports START and DOWNCOMPLETE to the
 * listener, and the intent is sent only after it returns normally. The listener, context and
 * handler are static, so every instance and the static helpers share whatever was set last.
 * setDownloadLisenter must be called before execute, or the first callback throws and nothing is
 * written.
 */
package com.lordefen.doorface.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class ApkDownloader extends AsyncTask {
    /**
     * Static, though it is set through an instance method, so all instances share it and the last
     * setter wins.
     */
    static DownloadLisenter downloadLisenter;
    /**
     * Context from the most recent constructor call, used both to start the VIEW activity and by
     * RestartApp.
     */
    static Context mActivity;
    String downloadUrl;
    /**
     * Ends with a slash so that dirName + fileName gives the one APK path used by the download and
     * by both install routes.
     */
    private static final String dirName = Environment.getExternalStorageDirectory() + "/DownLoad/";
    private static final String fileName = "coach.apk";
    static Handler mHandler;
    /**
     * Package removed by uninstallSlient.
     */
    private static final String PACKAGE_NAME = "com.lordefen.nativecoach";
    /**
     * Message code the handler maps to an app restart.
     */
    private static final int INSTALL = 10;
    /**
     * Status codes for DownloadLisenter.callback; downLoadFile sends START before writing and
     * DOWNCOMPLETE after both streams are closed.
     */
    public static int START = 0;
    public static int DOWNCOMPLETE = 1;
    public static int ERROR = -1;

    public void setDownloadLisenter(DownloadLisenter downloadLisenter) {
        this.downloadLisenter = downloadLisenter;
    }

    private String httpUrl = "";
    private static final String TAG = "ApkDownloader";

    /**
     * string is the download URL; the context goes into the static field and replaces any earlier
     * one.
     */
    public ApkDownloader(String string, Context activity){
        this.mActivity = activity;
        this.downloadUrl = string;
    }

    static{
        // Created once, when the class loads; the no-argument Handler binds to the Looper of that
        // thread, and only a message whose what equals INSTALL leads to RestartApp.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case INSTALL:
                        RestartApp();//重启
                        break;
                }
            }
        };
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        asyncGetImage();
        Log.i(TAG,"-----9");
        return null;
    }


    //重启app
    private static void RestartApp() {
        Helper.restartAPP(mActivity.getApplicationContext());
    }

    /**
     * Opens the URL, streams the body to disk, then asks the system to open the saved file. The
     * outer catch handles a bad URL or a failed connection. The inner catch handles write errors,
     * which downLoadFile rethrows, so no intent is sent after a partial download.
     */
    private void asyncGetImage(){
        URL url;
        InputStream inputStream = null;
        try {
            url = new URL(downloadUrl);
            inputStream = url.openConnection().getInputStream();

            try {
                downLoadFile(inputStream);
                Log.i(TAG,"-----7");
                inputStream.close();
                Log.i(TAG,"-----8");
                // No FLAG_ACTIVITY_NEW_TASK is set, so mActivity has to be an Activity context for
                // startActivity to succeed; the APK MIME type lets the system pick the installer.
                Intent i = new Intent();
                i.setAction("android.intent.action.VIEW");
                Uri contentUri = Uri.parse("file://"+dirName+fileName);
                i.setDataAndType(contentUri,
                        "application/vnd.android.package-archive");
                mActivity.startActivity(i);
            } catch (OutOfMemoryError e) {

            } catch (Exception e) {
                e.printStackTrace();
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件
     *
     * @param inputStream
     */
    private static void downLoadFile(InputStream inputStream) {
        // The result of mkdirs is not checked, so a failure shows up later as an exception from
        // FileOutputStream.
        File file = new File(dirName);
        if (!file.exists()) {
            // 如果目录不存在，则创建目录
            file.mkdirs();
        }
        File file_name = new File(dirName + fileName);
        // Any earlier APK at the same path is removed before the new one is written.
        if (file_name.exists()) {
            file_name.delete();
            file_name = new File(dirName + fileName);
        }
        Log.i(TAG,"开始下载apk");
        // This call is outside the try, so a null listener throws out of the method before the
        // output file is opened.
        downloadLisenter.callback(START);
        try {
            // 创建写入流
            FileOutputStream outputStream = new FileOutputStream(file_name);
            // 创建缓存数据
            byte[] bytes = new byte[1024];
            // The loop copies in 1 KB chunks and stops on a read of 0 or -1; for example, a
            // 2500-byte body gives reads of 1024, 1024 and 452, then -1.
            int len;
            // 遍历，开始写入
            while (inputStream != null){
                len = inputStream.read(bytes);
                if(len <= 0)break;
                outputStream.write(bytes, 0, len);
                outputStream.flush();
            }
            // 依次关闭流
            outputStream.close();
            inputStream.close();
            // Reached only when every chunk was written and both streams closed without an
            // exception.
            downloadLisenter.callback(DOWNCOMPLETE);
            Log.i(TAG,"下载apk完成");
        } catch (Exception e) {
            e.printStackTrace();
            // The caller then does not start the installer on a partial file.
            throw new RuntimeException(e);
        }
    }

    /**
     * 安装下载的文件
     */
    public static void install() {
        // Runs pm install -r directly, without su, replacing any installed copy; the call blocks
        // until pm closes its output.
        String filename = dirName+fileName;
        ProcessBuilder pb = new ProcessBuilder("pm", "install", "-r", filename);
        String out = "";
        Process proc = null;
        InputStream errIn = null;
        InputStream in = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            proc = pb.start();
            errIn = proc.getErrorStream();
            int read;
            // stderr is read to the end before stdout, so out holds the error text, a newline,
            // then the normal output; out stays empty if the process fails to start.
            while ((read = errIn.read()) != -1) {
                baos.write(read);
            }
            baos.write('\n');
            in = proc.getInputStream();
            while ((read = in.read()) != -1) {
                baos.write(read);
            }
            byte[] data = baos.toByteArray();
            // Decoded with the platform default charset.
            out = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIn != null) {
                    errIn.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                // Ends the process if it is still running once both streams are closed.
                proc.destroy();
            }
        }
        Log.i(TAG,"安装结果："+out);

    }


    /**
     * Sends pm install -r and then exit to a su shell, so it works only where su is granted.
     */
    public static void installSlient() {
        Log.i(TAG, "开始安装apk");
        String command = "pm install -r " + dirName+fileName;
        DataOutputStream dataOutputStream = null;
        Process process = null;
        try {
            Log.i(TAG,"------1");
            process = Runtime.getRuntime().exec("su");
            Log.i(TAG,"------2");
            dataOutputStream = new DataOutputStream(
                    process.getOutputStream());
            Log.i(TAG,"------3");
            dataOutputStream.write(command.getBytes());
            dataOutputStream.writeBytes("\n");
            dataOutputStream.writeBytes("exit\n");
            Log.i(TAG,"------4");
            dataOutputStream.flush();
            Log.i(TAG,"------5");

            // The restart starts here, after the command is flushed and before waitFor, so it
            // begins while pm may still be installing.
            RestartApp();//重启

            // Output is read only after the shell has exited.
            process.waitFor();
            Log.i(TAG,"------6");
            StringBuilder result = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            BufferedReader successResult = null;
            BufferedReader errorResult = null;
            Log.i(TAG,"------7");
            successResult = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            Log.i(TAG,"------8");
            errorResult = new BufferedReader(new InputStreamReader(
                    process.getErrorStream()));
            Log.i(TAG,"------9");
            String s;
            while ((s = successResult.readLine()) != null) {
                result.append(s);//获取结果，没有用
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);// 获取错误的消息，没有用
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            Log.i(TAG,"------finally");
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if(process != null){
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same su pattern as installSlient to run pm uninstall on PACKAGE_NAME; it does not
     * restart the app.
     */
    private void uninstallSlient() {
        Log.i(TAG, "开始卸载");
        DataOutputStream dataOutputStream = null;
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        try {
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            String command = "pm uninstall " +PACKAGE_NAME;
            dataOutputStream.write(command.getBytes());
            dataOutputStream.writeBytes("\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            process.waitFor();
            StringBuilder result = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(
                    process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null)
                result.append(s);
            while ((s = errorResult.readLine()) != null)
                errorMsg.append(s);

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if(process!=null){
                    process.destroy();
                }
                if(successResult != null){
                    successResult.close();
                }
                if(errorResult != null){
                    errorResult.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //定义一个接口
    public interface DownloadLisenter {
        /**
         * Called on the download's background thread, so UI work done here has to be posted to the
         * main thread.
         */
        public void callback(int status);
    }


}
