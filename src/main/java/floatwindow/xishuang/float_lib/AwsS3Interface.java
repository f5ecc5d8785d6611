package floatwindow.xishuang.float_lib;

/**
 * Result of a log upload: the object key on success, the transfer id and cause on failure.
 */
public interface AwsS3Interface {
    void OnComplete(String key);

    void OnError(int id, Exception e);
}
