/*
 * Uploads a local file to the fixed "ocmlog" S3 bucket through a TransferUtility obtained from
 * AWSUtil, and reports the result to a caller-supplied AwsS3Interface. beginUploadLog builds the
 * object key and starts the transfer, and a per-upload UploadListener then turns transfer state
 * changes into OnComplete or OnError calls on that upload's own callback.
 */
package floatwindow.xishuang.float_lib.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import floatwindow.xishuang.float_lib.AwsS3Interface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AwsS3 {

    private static final String TAG = "ContentValues";

    private AWSUtil util;
    private TransferUtility transferUtility;
    final String BUCKET_NAME="ocmlog";
    Context mContext;
    AwsS3Interface awsCallBack;
    /**
     * The transfer utility is fetched once here and reused by every upload started through this
     * instance.
     */
    public AwsS3(Context context)
    {
        mContext = context;

        util = new AWSUtil();

        transferUtility = util.getTransferUtility(mContext);

    }


    /**
     * Does nothing when the path is null; vcallBack must be non-null, because the listener calls
     * it without a check.
     */
    public void beginUploadLog (String vFilePath, String vPrefix,AwsS3Interface vcallBack)
    {
        if (vFilePath == null){
            return;
        }
        Log.i(TAG, "beginUpload "+vFilePath);
        File file = new File(vFilePath);

        // The field keeps the callback passed last; each upload's listener keeps its own.
        awsCallBack = vcallBack;

        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = formatter.format(currentTime);


        // The key is the prefix, then the date with slashes, then an underscore and the file name,
        // so prefix "a/" and file "x.log" give "a/", then year/month/day, then "_x.log"; a null
        // prefix adds the text "null".
        String UPLOAD_KEY = vPrefix + dateString+"_"+file.getName();


        if (file.exists()) {
            TransferObserver observer = transferUtility.upload(BUCKET_NAME, UPLOAD_KEY, file);
            observer.setTransferListener(new UploadListener(UPLOAD_KEY, vcallBack));
        }
        else
        {
            // A missing file is only logged, and the callback is never called for it.
            Log.i("beginUpload", "文件不存在" + vFilePath);
        }
    }
    /**
     * An empty prefix makes the key begin with the date.
     */
    public void beginUploadLog (String vFilePath, AwsS3Interface vcallBack)
    {
        beginUploadLog (vFilePath, "",vcallBack);
    }

    private class UploadListener implements TransferListener {
         String key = "";
         AwsS3Interface callBack;
        public UploadListener(String vKey, AwsS3Interface vCallBack) {
            key = vKey;
            callBack = vCallBack;
        }

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
            callBack.OnError(id,e);
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {

            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, total, current));

        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);

            // COMPLETED passes back the key built for this upload, while FAILED reports a generic
            // exception because no cause is given.
            if( newState == TransferState.COMPLETED )
            {
                Log.d(TAG, "完成");
                callBack.OnComplete(key);
            }
            else if( newState == TransferState.FAILED )
            {
                Log.d(TAG, "失败");
                callBack.OnError(id,new Exception("失败"));
            }
        }

    }
}
