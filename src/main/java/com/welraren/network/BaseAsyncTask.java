/*
 * Runs a request on the AsyncTask background thread through the runRequest hook, which returns
 * null here and is meant to be overridden. It can show a loading dialog from onPreExecute until
 * onPostExecute or onCancelled dismisses it.
 */
package com.welraren.network;

import android.content.Context;
import android.os.AsyncTask;

import com.welraren.R;
import com.welraren.custom.LoadingDialog;

public class BaseAsyncTask<T> extends AsyncTask<String, Void, T> {

    public HttpClientHelper client = new HttpClientHelper();
    protected final Context context;
    protected boolean showProgress = false;
    LoadingDialog progressDialog;

    public BaseAsyncTask(Context context) {
        this.context = context;
    }

    /**
     * Must be called before execute, because onPreExecute reads the flag to create the dialog and
     * the closing callbacks read it again to dismiss it.
     */
    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    @Override
    public T doInBackground(String... params) {
        return runRequest(params);
    }


    public T runRequest(String... params) {
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog = new LoadingDialog(context, R.drawable.ic_icon_progress);
            progressDialog.show();
        }
    }

    @Override
    public void onPostExecute(T result) {
        if (showProgress) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelled() {
        if (showProgress) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

}
