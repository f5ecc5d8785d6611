/*
 * Judges whether a log file has outlived a timeout in seconds, reading its date as yyyyMMdd from
 * the first eight characters of its name.
 */
package floatwindow.xishuang.float_lib.util;

import android.util.Log;

import java.text.SimpleDateFormat;

public class FileUtil {



    /**
     * 判断文件是否超期
     *
     * @param filename 文件名
     * @param timeOut  超期时间 以秒为单位
     */
    public static boolean isTimeOut(String filename, long timeOut) {
        boolean expired = false;
        try {


            // Names lacking "log", null names and names under eight characters all yield false.
            if (filename.indexOf("log") >= 0) {
                long vUploadDate = FileUtil.date2TimeStamp(filename.substring(0, 8), "yyyyMMdd");
                long vCurrentTime = System.currentTimeMillis() / 1000;

                if ((vCurrentTime - vUploadDate) > timeOut) {
                    Log.i("isTimeOut", "name:" + filename);
                    expired = true;
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return expired;
    }

    static long date2TimeStamp(String date_str, String format) {
        long timeStamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // A parse failure returns 0, which makes isTimeOut treat the file as very old.
            timeStamp = sdf.parse(date_str).getTime() / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return timeStamp;

    }

}
