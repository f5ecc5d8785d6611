// Stand-in for the JPush push service (no served package; a cloud service): records the app's
// init and alias, and push(alias, message, extras) — the push server's side — delivers a custom
// message to the app registered under that alias as the ACTION_MESSAGE_RECEIVED broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static Context appContext;
    private static String alias;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setAlias(Context context, int sequence, String alias) {
        if (appContext == null) throw new IllegalStateException("JPushInterface.init was not called");
        JPushInterface.alias = alias;
    }

    public static synchronized String getAlias() {
        return alias;
    }

    /** Sends a custom message; false when no app is registered under the alias. */
    public static synchronized boolean push(String toAlias, String message, String extras) {
        if (appContext == null || alias == null || !alias.equals(toAlias)) return false;
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED)
                .setPackage(appContext.getPackageName())
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_EXTRA, extras);
        appContext.sendBroadcast(intent);
        return true;
    }
}
