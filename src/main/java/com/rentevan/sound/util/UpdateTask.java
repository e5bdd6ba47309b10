/*
 * Checks a server for a newer app version and offers to download it. update() runs this AsyncTask
 * with the fixed URL: doInBackground fetches the reply body on a worker thread, then onPostExecute
 * parses it on the main thread and compares the server's version code with the installed one. When
 * the server is newer it shows a download dialog, and the dialog's download choice depends on the
 * network type. The chosen download is handed to UpdateService. mUpDataInfoData links the two
 * stages: toUpData stores it and download() reads it later.
 */
package com.rentevan.sound.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.rentevan.sound.R;
import com.rentevan.sound.bean.UpDataInfo;
import com.rentevan.sound.constant.NetConstant;
import com.rentevan.sound.dialog.DownloadDialog;
import com.rentevan.sound.dialog.NotificationDialog;
import com.rentevan.sound.service.UpdateService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新
 *
 */
public class UpdateTask extends AsyncTask<String, String, String> {

    private static final String TAG = "UpdateTask";
    /**
     * Passed by update() as the only argument, so doInBackground sees it as uri[0].
     */
    public static final String updateUrl = "http://api.example/index.php?m=home&c=index&a=sound_version";
    /**
     * Filled in doInBackground before the request and compared in onPostExecute.
     */
    private int mVersionCode;//当前版本
    /**
     * Set only in toUpData. The dialog that leads to download() is shown only when this is
     * non-null.
     */
    private UpDataInfo.DataBean mUpDataInfoData;
    /**
     * Used for the version lookup, string resources, dialogs, toasts and starting the service.
     */
    private Context context;

    public UpdateTask(Context context) {
        this.context = context;
    }

    /**
     * Returns the reply body, or null on any failure. A null result makes onPostExecute report
     * "请求失败".
     */
    @Override
    protected String doInBackground(String... uri) {
        mVersionCode = Utils.getVersionCode(context);
        HttpClient httpclient = new DefaultHttpClient();
        //尝试连接超时
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        //Socket连接超时
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        String responseString;
        try {
            // Only the first URI is used.
            HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                // Buffers the whole entity and decodes it with the platform default charset.
                responseString = out.toString();
                out.close();
            } else {
                //Closes the connection.
                response.getEntity().getContent().close();
                // Throwing here sends a non-200 status through the same catch as a timeout or a
                // connection error.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            responseString = null;
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!TextUtils.isEmpty(result)) {
            super.onPostExecute(result);
            try {
                JSONObject object = new JSONObject(result);
                // If "status" is missing or not a boolean, this throws and the catch below handles
                // it.
                boolean apptatus = object.getBoolean("status");
                if (apptatus) {
                    Gson gson = new Gson();
                    // The same text is parsed a second time, into the typed bean.
                    UpDataInfo upDataInfo = gson.fromJson(result, UpDataInfo.class);
                    if (upDataInfo.getData() != null) {
                        String version = upDataInfo.getData().getVersionCode();
                        // For example, if the server sends "12" and the installed code is 12, the
                        // app is reported up to date; if the installed code is 11, the dialog is
                        // shown.
                        int netVerstionCode = Integer.parseInt(version);
                        //服务版本低于(小于)当前版本号 停止检查更新
                        if (mVersionCode >= netVerstionCode) {
                            if (mOnUpdataListener != null) {
                                mOnUpdataListener.onSuccesd("已是最新版本");
                            }
                            // Returns early so the listener does not also receive the null success
                            // below.
                            return;
                        }
                        toUpData(upDataInfo);

                    }
                    // Reached after the dialog is shown, or when data is null; the message is null
                    // in both cases.
                    if (mOnUpdataListener != null) {
                        mOnUpdataListener.onSuccesd(null);
                    }
                } else {
                    if (mOnUpdataListener != null) {
                        mOnUpdataListener.onError("请求错误");
                    }
                }
            } catch (JSONException e) {
                // The stack trace is printed and the listener gets no callback.
                e.printStackTrace();
            }
        } else if (mOnUpdataListener != null) {
            //请求失败(连接出错、超时或返回码不是200)，在主线程回调
            mOnUpdataListener.onError("请求失败");
        }
    }

    private void toUpData(UpDataInfo upDataInfo) {
        mUpDataInfoData = upDataInfo.getData();
        if (mUpDataInfoData != null) {
            DownloadDialog downloadDialog = new DownloadDialog(context,
                    "有新版本更新",
                    "版本号:" + mUpDataInfoData.getVersion(),
                    mUpDataInfoData.getUpdateLog());
            downloadDialog.show();
            downloadDialog.setOnDownloadClickListener(onDownloadAPPListener);
        }
    }

    private DownloadDialog.OnDownloadClickListener onDownloadAPPListener = new DownloadDialog.OnDownloadClickListener() {
        @Override
        public void onDownload() {
            // Any other network type does nothing.
            switch (Utils.getNetworkType(context)) {
                case NetConstant.NETWORK_STATE_NO_CONNECTION://无连接
                    Utils.showToast(context, "下载已取消，无可用网络连接");
                    break;
                case NetConstant.NETWORK_STATE_WIFI://wifi
                    download();
                    break;
                case NetConstant.NETWORK_STATE_3G://移动网络
                    showNtoDialoag();
                    break;
            }
        }

        @Override
        public void onCanel() {

        }
    };


    /**
     * Asks the user to confirm before downloading over a mobile connection.
     */
    private void showNtoDialoag() {
        NotificationDialog mNoticeDialog = new NotificationDialog(context,
                context.getResources().getString(R.string.dialog_tv_title),
                context.getResources().getString(R.string.dialog_tv_message),
                context.getResources().getString(R.string.dialog_tv_canle),
                context.getResources().getString(R.string.dialog_tv_submite));
        mNoticeDialog.show();
        mNoticeDialog.setOnNotifDialogClickListener(new NotificationDialog.OnNotifDialogClickListener() {
            @Override
            public void onSubmit() {
                download();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void download() {
        Log.d(TAG, "download:  mUpDataInfoData.getDownload()=" + mUpDataInfoData.getDownload());
        Intent intent = new Intent();
        intent.setClass(context, UpdateService.class);
        intent.putExtra("url", mUpDataInfoData.getDownload());
        // The version code is parsed again here, so the service receives it as an int.
        intent.putExtra("code", Integer.parseInt(mUpDataInfoData.getVersionCode()));
        context.startService(intent);
    }


    /**
     * An AsyncTask instance can execute only once, so calling this twice on the same object throws
     * IllegalStateException.
     */
    public void update() {
        super.execute(updateUrl);
    }

    /**
     * onError receives "请求失败" when no body arrives and "请求错误" when status is false. onSuccesd
     * receives "已是最新版本" or null.
     */
    public interface OnUpdataListener {
        void onError(String msg);

        void onSuccesd(String msg);
    }

    /**
     * Null by default, and every call site checks it.
     */
    private OnUpdataListener mOnUpdataListener;

    public void setOnUpdataListener(OnUpdataListener onUpdataListener) {
        mOnUpdataListener = onUpdataListener;
    }
}
