/*
 * Builds the request bodies the network layer posts. Each public method returns a list of
 * name-value pairs for a form POST, except the marker upload, which returns one JSON string for a
 * multipart POST. Login, registration, device, key and delete calls send flat form fields.
 * Vehicle, crop season, field, farm, client and guidance task records are first built as
 * JSONObjects and then nested by wrapSyncData or wrapGuidanceTask into one sync_data field. Most
 * builders read the account id from the current user profile, so a profile must be loaded before
 * they are called.
 */
package com.welraren.network;

import android.text.TextUtils;

import com.welraren.AppConfig;
import com.welraren.MyApp;
import com.welraren.model.ModelTask;
import com.welraren.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParams {


    /**
     * Wraps one key and value as a BasicNameValuePair; every form builder goes through here so the
     * resulting list can be URL-encoded by the HTTP helper.
     */
    private static void addParam(List params, String k, String v) {
        params.add(new BasicNameValuePair(k, v));
    }

    /**
     * The size is only the starting capacity of the ArrayList; adding more pairs than this still
     * works.
     */
    public static List createList(int size) {
        return new ArrayList(size);
    }

    /**
     * Returns the two form fields for a sync download: the date to sync from and the account id.
     */
    public static List buildSyncParams(boolean allRequest) {
        List params = createList(2);

        String lastSyncDate = MyApp.getUserProfile().getLastSyncDate();
        String storedVersion = MyApp.getSettings().getVersionName();

        // An empty stored date, or a request for everything, replaces the date with the fixed
        // placeholder string.
        if (TextUtils.isEmpty(lastSyncDate) || allRequest)
            lastSyncDate = "0000-00-00 00:00:00";

        // A changed app version also forces the placeholder, and the new version is stored at
        // once, so only the first sync after an upgrade is affected. For example, a stored "1.0"
        // against a current "1.1" sends the placeholder and saves "1.1", and the next call uses
        // the stored date again. The setting is written before any request is made, so a failed
        // sync will not repeat the override.
        if (!TextUtils.equals(storedVersion, AppConfig.version)) {
            lastSyncDate = "0000-00-00 00:00:00";
            MyApp.getSettings().setVersionName(AppConfig.version);
        }

        addParam(params, "last_sync_date", lastSyncDate);
        addParam(params, "account_id", MyApp.getUserProfile().getAccountId());
        return params;
    }

    /**
     * 登录参数
     *
     * @param username 用户名
     * @param password 密码
     * @return 登录参数
     */
    public static List loginParams(String username, String password) {
        List params = createList(5);

        addParam(params, "email", username);
        addParam(params, "password", password);
        addParam(params, "device_type", "1");
        // The token and register ids are sent as keys with empty values rather than left out.
        addParam(params, "token_id", "");
        addParam(params, "register_id", "");
        return params;
    }

    /**
     * 注册参数
     */
    public static List registrationParams(String firstName, String lastName, String email, String password) {
        List params = createList(9);

        addParam(params, "firstname", firstName);
        addParam(params, "lastname", lastName);
        addParam(params, "email", email);
        addParam(params, "password", password);
        addParam(params, "country", "98");
        addParam(params, "company_name", "");
        addParam(params, "device_type", "1");
        addParam(params, "token_id", "");
        addParam(params, "register_id", "");
        return params;
    }

    public static List deviceParams(String name, String email, String deviceId, String serial) {
        List params = createList(4);
        // The bracketed names nest the four values under data in the form encoding.
        addParam(params, "data[name]", name);
        addParam(params, "data[email]", email);
        addParam(params, "data[deviceId]", deviceId);
        addParam(params, "data[serial]", serial);
        return params;
    }

    public static List activationParams(String machineId, String clientEmail, String machineKey, String clientId, String key, String token) {
        List params = createList(6);

        // The argument names differ from the keys they fill: machineId is sent as name,
        // clientEmail as email, machineKey as deviceId and clientId as serial.
        addParam(params, "name", machineId);
        addParam(params, "email", clientEmail);
        addParam(params, "deviceId", machineKey);
        addParam(params, "serial", clientId);
        addParam(params, "key", key);
        addParam(params, "tokenId", token);

        return params;
    }

    public static List keyTypeParams(String key, String keyType) {
        List params = createList(2);

        addParam(params, "key", key);
        addParam(params, "type", keyType);

        return params;
    }


    /**
     * Builds one vehicle record and wraps it for the fp_vehicle table; deleteActived travels as
     * the is_del value.
     */
    public static List vehicleParams(String vehicleId, String name, String vehicleTypeId, String vehicleGroupId, String icon, String unitCost, String width, String deleteActived) {
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the stack trace is printed and the partly filled object is still
        // wrapped and returned, so callers never see the exception.
        try {
            jsonObject.put("vehicle_id", vehicleId);
            jsonObject.put("account_id", MyApp.getUserProfile().getAccountId());
            jsonObject.put("name", name);
            jsonObject.put("vehicle_type_id", vehicleTypeId);
            jsonObject.put("vehicle_group_id", vehicleGroupId);
            jsonObject.put("icon", icon);
            jsonObject.put("unit_cost", unitCost);
            jsonObject.put("width", width);
            jsonObject.put("is_del", deleteActived);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapSyncData("fp_vehicle", jsonObject);
    }


    public static List cropSeasonParams(String uid, String crop_id, String year, String startActivity, String endActivity) {
        JSONObject cropSeasonParams = new JSONObject();
        try {
            cropSeasonParams.put("crop_season_id", uid);
            cropSeasonParams.put("account_id", MyApp.getUserProfile().getAccountId());
            cropSeasonParams.put("crop_id", crop_id);
            cropSeasonParams.put("year", year);
            cropSeasonParams.put("startActivity", startActivity);
            cropSeasonParams.put("endActivity", endActivity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapSyncData("fp_crop_season", cropSeasonParams);
    }


    /**
     * 通过服务器添加field
     */
    public static List fieldParams(String uid, String name, String farm_id, String boundary_area, JSONObject shape_data, JSONArray shape_latlong, String deletedActived) {
        JSONObject jsonObject = new JSONObject();

        // With the platform org.json, putting a null value removes the key, so a null shape_data
        // or shape_latlong is left out of the record instead of being sent as null.
        try {
            jsonObject.put("field_id", uid);
            jsonObject.put("account_id", MyApp.getUserProfile().getAccountId());
            jsonObject.put("name", name);
            jsonObject.put("farm_id", farm_id);
            jsonObject.put("boundary_area", boundary_area);
            jsonObject.put("shape_data", shape_data);
            jsonObject.put("shape_latlong", shape_latlong);
            jsonObject.put("is_del", deletedActived);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapSyncData("fp_field", jsonObject);
    }

    /**
     * Sends flat form fields rather than a sync_data record; only the account id and fieldId are
     * posted.
     */
    public static List fieldDeleteParams(String deleteId, String fieldId) {
        List params = createList(2);

        addParam(params, "account_id", MyApp.getUserProfile().getAccountId());
        addParam(params, "field_id", fieldId);

        return params;
    }

    public static List vehicleDeleteParams(String deleteId, String vehicleId) {
        List params = createList(2);

        addParam(params, "account_id", MyApp.getUserProfile().getAccountId());
        addParam(params, "vehicle_id", vehicleId);

        return params;
    }

    public static List farmParams(String farmId, String farmName, String clientId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("farm_id", farmId);
            jsonObject.put("farm_name", farmName);
            jsonObject.put("account_id", MyApp.getUserProfile().getAccountId());
            jsonObject.put("client_id", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapSyncData("fp_farm", jsonObject);
    }

    public static List clientParams(String clientId, String clientName) {
        JSONObject object = new JSONObject();
        try {
            object.put("client_id", clientId);
            object.put("client_name", clientName);
            object.put("account_id", MyApp.getUserProfile().getAccountId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapSyncData("fp_client", object);
    }


    /**
     * Turns one record into {"sync_data":{tableName:[record]}} and returns it as the single form
     * field sync_data, with the JSON serialized as a string.
     */
    private static List wrapSyncData(String tableName, JSONObject json) {
        List params = createList(1);

        try {
            JSONArray records = new JSONArray();
            // The creation time is added to the caller's own object, so the passed JSONObject is
            // changed as a side effect.
            json.put("creation_datetime", TimeUtils.getCreationDateTime());
            records.put(json);

            JSONObject records_arr_obj = new JSONObject();
            records_arr_obj.put(tableName, records);

            JSONObject sync_obj = new JSONObject();
            sync_obj.put("sync_data", records_arr_obj);
            addParam(params, "sync_data", sync_obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * guidance_task 群组put数据
     */
    public static List guidanceTaskParams(ModelTask task, boolean isInsert) {
        JSONObject object = new JSONObject();
        // One timestamp is read once and used for both track_date and saved_time, so the two
        // always match.
        String creationTime = TimeUtils.getSavedTime();
        try {
            object.put("g_task_id", task.getTaskId());
            object.put("track_name", task.getTrackName());
            object.put("track_date", creationTime);
            object.put("worker_id", MyApp.getUserProfile().getAccountId());
            object.put("account_id", MyApp.getUserProfile().getAccountId());
            object.put("worked_time", task.getWorkedTime());
            object.put("worked_area", task.getWorkedArea());
            object.put("max_speed", task.getMaxSpeed());
            object.put("avg_speed", task.getAvgSpeed());
            object.put("crop_season_id", task.getCropSeasonId());
            object.put("field_id", task.getFieldId());
            object.put("vehicle_id", task.getVehicleId());
            object.put("task_type_id", task.getOperationId());
            object.put("scout_task_id", task.getScoutId());
            // The int cast drops any fractional part of the width before sending.
            object.put("v_width", (int) task.getWidth());

            object.put("route", task.route2JSON());
            // The boolean is sent as 1 or 0.
            object.put("is_straight", task.isStraight() ? 1 : 0);
            object.put("left_count", task.getLeftCount());
            object.put("right_count", task.getRightCount());
            object.put("note", task.getNotes());
            object.put("saved_time", creationTime);
            object.put("account_id", MyApp.getUserProfile().getAccountId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Marks the record as INSERT or UPDATE through wrapGuidanceTask.
        return wrapGuidanceTask("fp_guidance_task", object, isInsert);
    }

    /**
     * 所有自定义标记上传
     */
    public static String customMarkerSyncJson(JSONArray jsonArray, boolean isInsert) {
        // Stays empty if building the JSON fails, so a caller receives an empty string instead of
        // an exception.
        String jsonData = "";
        try {
            JSONObject recordsJson = new JSONObject();
            // The caller's whole array becomes the records list of one action block; unlike the
            // table wrappers, no creation_datetime is added here.
            recordsJson.put("records", jsonArray);
            if (isInsert) {
                recordsJson.put("action", "INSERT");
            } else {
                recordsJson.put("action", "UPDATE");
            }
            JSONArray recordsArray = new JSONArray();
            recordsArray.put(recordsJson);

            JSONObject recordsArrObj = new JSONObject();
            recordsArrObj.put("fp_guidance_task_custom_marker", recordsArray);

            JSONObject syncObj = new JSONObject();
            syncObj.put("sync_data", recordsArrObj);

            // The result is the JSON text itself, not a form pair, because the multipart upload
            // adds it as its own sync_data part.
            jsonData = syncObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }


    /**
     * Produces {"sync_data":{tableName:[{"records":[record],"action":"INSERT" or "UPDATE"}]}} as
     * the single form field sync_data; the action block is what sets it apart from wrapSyncData.
     */
    private static List wrapGuidanceTask(String tableName, JSONObject json, boolean isInsert) {
        List params = createList(1);

        try {
            JSONArray records = new JSONArray();
            json.put("creation_datetime", TimeUtils.getCreationDateTime());
            records.put(json);

            JSONObject recordsJson = new JSONObject();
            recordsJson.put("records", records);
            if (isInsert) {
                recordsJson.put("action", "INSERT");
            } else {
                recordsJson.put("action", "UPDATE");
            }
            JSONArray recordsArray = new JSONArray();
            recordsArray.put(recordsJson);

            JSONObject recordsArrObj = new JSONObject();
            recordsArrObj.put(tableName, recordsArray);

            JSONObject syncObj = new JSONObject();
            syncObj.put("sync_data", recordsArrObj);
            addParam(params, "sync_data", syncObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

}
