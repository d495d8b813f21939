/*
 * Sends HTTP POST requests with the Apache client and parses the response body as a JSON object.
 * postForm URL-encodes name-value pairs, postMultipart sends files plus a sync_data text part, and
 * postFormWithLog logs a readable copy of the parameters before handing off to postForm. The
 * endpoint strings are static and are joined with baseUrl or guideUrl by callers. Every failure,
 * whether in the network, in reading or from a body that is not a JSON object, is printed and
 * turned into a null return.
 */
package com.welraren.network;

import android.os.StrictMode;

import com.welraren.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientHelper {
    private final String tag = "Network";
    public static String baseUrl = "https://my.fieldnav.example";

    public static String loginPath = "/api/user/user/user_login";
    public static String registrationPath = "/api/user/user/user_registration";
    public static String syncDownloadPath = "/api/sync-download/sync_download/download_data";
    public static String uploadPath = "/api/upload/upload_data";
    public static String deleteFieldsPath ="/api/user/user/delete_fields";
    public static String deleteVehiclePath ="/api/user/user/delete_vehicle";

    public static String guideUrl = "http://guide.fieldnav.example/";
    /**
     * Built once when the class loads, from the guideUrl value at that moment, so changing
     * guideUrl later does not change this value.
     */
    public static String checkoutUrl = guideUrl + "checkout/index.html?";
    public static String checkoutPath = "checkout/index.html?";
    public static String checkoutResponsePath = "api/code/responseCheckout.html?";
    public static String checkKeyPath = "api/code/checkKey.html?";
    public static String requestClientPath = "api/code/request_client";
    public static String orderPath = "order/index/{token_id}.html";

    /**
     * These response holders are static, so every instance and every call writes the same fields;
     * each method returns the value it just stored.
     */
    private static InputStream responseStream = null;
    private static JSONObject responseJson = null;
    @SuppressWarnings("unused")
    private static JSONArray responseArray = null;
    private static String responseText = "";

    public HttpClientHelper() {
    }

    public JSONObject postForm(String url, List params) {
        // Lifts the StrictMode thread policy for the calling thread, so a call made on the main
        // thread does not raise a network violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(url);

        try {
            // The pairs are URL-encoded as UTF-8 form fields.
            postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(postMethod);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The 8 is the reader's buffer size in characters. Lines are joined with a newline
            // after each, which the JSON parser treats as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
                LogUtil.info("JSON READ", line);
            }
            responseStream.close();
            responseText = sb.toString();
            try {
                // A body that is not a single JSON object, such as a JSON array or an HTML error
                // page, fails here and yields null.
                responseJson = new JSONObject(responseText);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit from the reading block, including its null returns, and closes
            // the client's connections. The returns from the first block happen before this try
            // and skip it.
            httpClient.getConnectionManager().shutdown();
        }

        return responseJson;
    }

    protected JSONObject postMultipart(String url, String syncData, Map<String, File> files) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(url);
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            // Each map key becomes the form name of its file part. A null map throws here and,
            // caught by the broad catch below, yields null.
            for (Map.Entry<String, File> entry : files.entrySet()) {
                String key = entry.getKey();
                File f = entry.getValue();
                FileBody value = new FileBody(f);
                multipartEntity.addPart(key, value);
            }
            ContentBody syncBody = new StringBody(syncData, Charset.forName("UTF-8"));
            // The JSON text is added after the files, under the fixed name sync_data.
            multipartEntity.addPart("sync_data", syncBody);
            postRequest.setEntity(multipartEntity);

            HttpResponse response = httpClient.execute(postRequest);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
                LogUtil.info("JSON READ", line);
            }
            responseStream.close();
            responseText = sb.toString();
            try {
                responseJson = new JSONObject(responseText);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return responseJson;
    }


    public JSONObject postFormWithLog(String url, List params) {
        LogUtil.info(tag, "connect--------------");
        // The copy is only for the log: the URL followed directly by name=value& for each pair, so
        // email a and account_id 7 give url + "email=a&account_id=7&", with no question mark and a
        // trailing ampersand. The real request still uses the untouched list.
        String urlWithParams = url;
        Iterator it = params.iterator();
        while (it.hasNext()) {
            BasicNameValuePair item = (BasicNameValuePair) it.next();
            // passwords are masked so they never reach the log
            String value = "password".equals(item.getName()) ? "***" : item.getValue();
            urlWithParams += item.getName() + "=" + value + "&";
        }
        LogUtil.info(tag, urlWithParams);
        return postForm(url, params);
    }

}
