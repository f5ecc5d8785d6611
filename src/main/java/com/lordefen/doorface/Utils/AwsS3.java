/*
 * Uploads photos, log files and the app database to one S3 bucket through the TransferUtility that
 * AWSUtil returns, and reports results to a single AwsListener. Each begin method checks the local
 * file, starts an upload and attaches a new UploadListener. That listener turns COMPLETED into
 * success, and FAILED or an error into fail, each tagged with the type given at construction.
 * Uploads run asynchronously, so the begin methods return before any result arrives.
 */
package com.lordefen.doorface.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;

import floatwindow.xishuang.float_lib.util.AWSUtil;

public class AwsS3 {
    private AWSUtil util = null;
    Context mContext;
    AwsListener awsListener;
    /**
     * All three upload kinds go to this bucket; only the object key differs.
     */
    final String BUCKET_NAME = "ocmlog";
    private TransferUtility transferUtility;
    /**
     * Passed back unchanged with every listener call, so one AwsListener can tell uploads apart.
     */
    String uploadType = "";

    public AwsS3(Context context, AwsListener aListener, String type){
        uploadType = type;
        awsListener = aListener;
        mContext = context;
        util = new AWSUtil();
        transferUtility = util.getTransferUtility(mContext);
    }

    /**
     * One instance per upload; onError and a FAILED state each call fail, so a single transfer may
     * produce two failure calls.
     */
    private class UploadListener implements TransferListener {
        @Override
        public void onError(int id, Exception e) {
            Log.e("ContentValues", "Error during upload: " + id, e);
            awsListener.fail(uploadType, "onError"+e.toString());
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d("ContentValues",
                    String.format("onProgressChanged: %d, total: %d, current: %d",
                            id, bytesTotal, bytesCurrent));

        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d("ContentValues", "onStateChanged: " + id + ", " + newState);
            // Other states, such as IN_PROGRESS, are only logged.
            if(newState == TransferState.COMPLETED){
                awsListener.success(uploadType);
                Log.d("ContentValues","完成");
            }else if(newState == TransferState.FAILED){
                awsListener.fail(uploadType, "onStateChanged fail");
                Log.d("ContentValues","失败");
            }
        }
    }

    //本地目录对象
    private String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/";
    /**
     * Directory that beginUploadLog reads from.
     */
    private String logpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/LocalLoger/";
    /**
     * beginUploadDB expects DoorFace.db in this directory.
     */
    private String dbpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.lordefen.doorface/files/databases/";

    /**
     * 开始上传图片
     * @param filename 本地路径
     */
    public void beginUploadPic(String filename){
        if(null == filename){
            return;
        }
        try {
            Log.i("ContentValues", "beginUpload " + filename);
            final File file = new File(filename);
            // A substring test, so any path containing .jpg or .jpeg passes, for example
            // /DCIM/a.jpeg; a missing file reports fail instead of uploading.
            if(!file.exists() || (filename.indexOf(".jpg") < 0 && filename.indexOf(".jpeg") < 0 )){
                awsListener.fail(uploadType, "图片不存在");
                Log.i("beginUpload", "图片不存在:"+filename);
                return;
            }
            // The key is only the file name, so two files with the same name are written to the
            // same key.
            TransferObserver observer = transferUtility.upload(BUCKET_NAME, file.getName(), file);
            observer.setTransferListener(new UploadListener());
        } catch (Exception e) {
            e.printStackTrace();
            awsListener.fail(uploadType, e.getMessage());
        }
    }
    /**
     * filename is a base name: the file read is logpath + filename + ".log", uploaded under the
     * ocmlog/DoorFace/crash/ prefix. A null name or a missing file returns without any listener
     * call.
     */
    public void beginUploadLog(String filename){
        if(null == filename){
            return;
        }
        Log.i("ContentValues", "beginUpload " + logpath + filename);
        final File file = new File(logpath+filename+".log");
        String nameStr = Apirequest.shop_id;
        String str = file.getName();
        if(file.exists()){
            TransferObserver observer = transferUtility.upload(BUCKET_NAME, "/ocmlog/DoorFace/crash/"+filename+".log", file);
            observer.setTransferListener(new UploadListener());
        }
    }
    public void beginUploadDB(){
        final File file = new File(dbpath+"DoorFace.db");
        // The key joins shop_id, an underscore, the string from LocalImage.GetDate() and
        // DoorFace.db.
        String dbname = Apirequest.shop_id+"_"+ LocalImage.GetDate()+file.getName();
        if(file.exists()){
            TransferObserver observer = transferUtility.upload(BUCKET_NAME, dbname, file);
            observer.setTransferListener(new UploadListener());
        }else{
            // Unlike beginUploadLog, a missing file here is reported through fail.
            awsListener.fail(uploadType, "数据库文件不存在");
            Log.i("beginUpload", "数据库文件不存在");
        }
    }
}
