package floatwindow.xishuang.float_lib.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Builds the S3 transfer client the same way AWSHelper does (Cognito pool and bucket region
 * cn-north-1); callers name the bucket on each upload.
 */
public class AWSUtil {
    private static final String COGNITO_POOL_ID = "cn-north-1:<COGNITO_IDENTITY_POOL_ID>";
    private static final String REGION = "cn-north-1";

    public TransferUtility getTransferUtility(Context context) {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(), COGNITO_POOL_ID, Regions.fromName(REGION));
        AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setRegion(Region.getRegion(Regions.fromName(REGION)));
        return TransferUtility.builder().context(context.getApplicationContext()).s3Client(s3Client).build();
    }
}
