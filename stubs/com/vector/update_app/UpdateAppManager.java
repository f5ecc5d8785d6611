// Stand-in for the update-app library (no served package): asks the HttpManager for the update
// answer with the given parameters (GET), offers a newer version in a dialog, downloads the APK
// through the HttpManager and opens the installer; otherwise reports noNewApp.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateAppManager {
    private final Builder builder;

    private UpdateAppManager(Builder builder) {
        this.builder = builder;
    }

    public interface ExceptionHandler {
        void onException(Exception e);
    }

    public interface IUpdateDialogFragmentListener {
        void onUpdateNotifyDialogCancel(UpdateAppBean updateApp);
    }

    public static class Builder {
        Activity activity;
        String updateUrl;
        HttpManager httpManager;
        ExceptionHandler exceptionHandler;
        IUpdateDialogFragmentListener dialogListener;
        final Map<String, String> params = new HashMap<>();

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler handler) {
            this.exceptionHandler = handler;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public Builder setParams(Map<String, ?> params) {
            for (Map.Entry<String, ?> e : params.entrySet()) this.params.put(e.getKey(), String.valueOf(e.getValue()));
            return this;
        }

        public UpdateAppManager build() {
            if (activity == null || httpManager == null || updateUrl == null)
                throw new NullPointerException("activity, httpManager and updateUrl are required");
            return new UpdateAppManager(this);
        }
    }

    /**
     * Always sends a GET, where the library's builder can switch the check to POST.
     */
    public void checkNewApp(UpdateCallback callback) {
        builder.httpManager.asyncGet(builder.updateUrl, builder.params, new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                UpdateAppBean bean;
                try {
                    bean = new UpdateAppBean(new JSONObject(result));
                } catch (Exception e) {
                    if (builder.exceptionHandler != null) builder.exceptionHandler.onException(e);
                    builder.activity.runOnUiThread(() -> callback.noNewApp(e.getMessage()));
                    return;
                }
                builder.activity.runOnUiThread(() -> {
                    if (bean.update) showDialog(bean);
                    else callback.noNewApp("没有新版本");
                });
            }

            @Override
            public void onError(String error) {
                builder.activity.runOnUiThread(() -> callback.noNewApp(error));
            }
        });
    }

    /**
     * A plain AlertDialog stands in for the library's own update dialog fragment.
     */
    private void showDialog(UpdateAppBean bean) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.activity)
                .setTitle("是否升级到" + bean.newVersion + "版本？")
                .setMessage(bean.updateLog)
                .setCancelable(!bean.constraint)
                .setPositiveButton("升级", (d, w) -> download(bean));
        if (!bean.constraint) {
            dialog.setNegativeButton("取消", (d, w) -> {
                if (builder.dialogListener != null) builder.dialogListener.onUpdateNotifyDialogCancel(bean);
            });
        }
        dialog.show();
    }

    private void download(UpdateAppBean bean) {
        File dir = builder.activity.getExternalCacheDir() != null ? builder.activity.getExternalCacheDir() : builder.activity.getCacheDir();
        String fileName = bean.apkFileUrl.substring(bean.apkFileUrl.lastIndexOf('/') + 1);
        builder.httpManager.download(bean.apkFileUrl, dir.getAbsolutePath(), fileName, new HttpManager.FileCallback() {
            @Override
            public void onProgress(float progress, long total) {
            }

            @Override
            public void onError(String error) {
                if (builder.exceptionHandler != null) builder.exceptionHandler.onException(new Exception(error));
            }

            @Override
            public void onResponse(File file) {
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.activity.startActivity(install);
            }

            @Override
            public void onBefore() {
            }
        });
    }
}
