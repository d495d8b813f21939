/*
 * Posts a form parameter list to one URL in the background and hands the parsed JSON reply, or
 * null on any failure, to a JsonCallback on the main thread. The URL and list are fixed at
 * construction, and the progress dialog is governed by the base class flag.
 */
package com.welraren.network;

import android.content.Context;

import com.welraren.R;
import com.welraren.views.ToastUtils;

import java.util.List;

import org.json.JSONObject;

public class JsonRequestTask extends BaseAsyncTask {

    private JsonCallback callback = null;
    final String url;
    final List params;

    @Override
    public Object runRequest(String... params) {
        return fetchJson(params);
    }

    /**
     * This override calls fetchJson directly, so the arguments passed to execute are ignored and
     * the constructor's list is sent.
     */
    @Override
    public Object doInBackground(Object[] params) {
        return fetchJson();
    }

    @Override
    public void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    /**
     * 参数初始化
     */
    public JsonRequestTask(Context context, String url, List params, boolean showProgress, JsonCallback cb) {
        super(context);
        this.url = url;
        this.params = params;
        this.callback = cb;

        setShowProgress(showProgress);
    }


    /**
     * 操作网络
     */
    public JSONObject fetchJson(String... params) {
        return client.postFormWithLog(url, this.params);
    }

    /**
     * 处理结果
     */
    public void handleResult(JSONObject json) {
        // The base call dismisses the dialog first. The failure toast appears only when progress
        // was shown, and the callback is still called with null.
        super.onPostExecute(json);
        if (json == null) {
            if (showProgress)
                ToastUtils.show(context, context.getResources().getString(R.string.msg_failed_request_for_net), true);
        }
        if (callback != null) {
            callback.onResult(json);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    /**
     * 回调接口
     */
    public interface JsonCallback {
        public void onResult(JSONObject json);
    }

}
