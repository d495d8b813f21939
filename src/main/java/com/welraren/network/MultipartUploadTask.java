/*
 * Sends a sync_data JSON string and a map of named files as one multipart POST in the background,
 * then passes the parsed reply or null to a MultipartCallback on the main thread. showProgress is
 * never set here, so no dialog is shown unless a caller sets it before execute.
 */
package com.welraren.network;

import android.content.Context;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class MultipartUploadTask extends BaseAsyncTask {

    private MultipartCallback callback = null;
    final String url;
    final Map<String, File> files;
    final String syncData;

    @Override
    public Object runRequest(String... params) {
        return fetchMultipart(params);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return fetchMultipart();
    }

    @Override
    public void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    public MultipartUploadTask(Context context, String url, String syncData, Map<String, File> files, MultipartCallback cb) {
        super(context);
        this.url = url;
        this.syncData = syncData;
        this.files = files;
        this.callback = cb;
    }

    public JSONObject fetchMultipart(String... params) {
        return client.postMultipart(url, syncData, files);
    }

    /**
     * The callback is called without a null check, so a non-null one must be given to the
     * constructor.
     */
    public void handleResult(JSONObject json) {
        super.onPostExecute(json);
        callback.onResult(json);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    public interface MultipartCallback {
        public void onResult(JSONObject json);
    }
}
