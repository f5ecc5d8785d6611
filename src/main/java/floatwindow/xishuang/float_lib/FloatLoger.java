package floatwindow.xishuang.float_lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import floatwindow.xishuang.float_lib.util.FileUtil;

/**
 * Writes log lines into one file a day, yyyyMMdd_log.txt, in the LocalLoger folder that
 * AWSHelper.uploadLog zips; clearOutLog deletes the days FileUtil.isTimeOut finds expired.
 */
public class FloatLoger {
    /** Whether the floating log window is shown; this build only writes the files. */
    public static boolean ShowFloat = true;
    private static final FloatLoger instance = new FloatLoger();
    private File logDir;

    public static FloatLoger getInstance() {
        return instance;
    }

    public synchronized void startServer(Context context) {
        logDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new File(context.getExternalFilesDir("") + "/LocalLoger/")
                : new File(Environment.getExternalStorageDirectory() + "/LocalLoger/");
        logDir.mkdirs();
    }

    public synchronized void writeLog(String msg) {
        if (logDir == null) return;
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(now);
        try (FileWriter writer = new FileWriter(new File(logDir, day + "_log.txt"), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes the day files older than the given number of days. */
    public synchronized void clearOutLog(int days) {
        File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (FileUtil.isTimeOut(file.getName(), days * 86400L)) file.delete();
        }
    }
}
