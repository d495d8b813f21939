/*
 * Reads a server sync reply, as JSONObjects, into values the models can use: change sets, the
 * sync_data object, the last sync date and an access-denied flag. The public constants name
 * tables. Every method catches JSONException, logs it and returns a default instead of throwing.
 */
package com.welraren.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncParser {

    public static String FARM_TABLE = "fp_farm";
    public static String FIELD_TABLE = "fp_field";
    public static String CROP_TABLE = "fp_crop";
    public static String CROP_SEASON_TABLE = "fp_crop_season";
    public static String VEHICLE_TYPE_TABLE = "fp_vehicle_type";
    public static String TASK_TYPE_TABLE = "fp_task_type";
    public static String VEHICLE_GROUP_TABLE = "fp_vehicle_group";
    public static String VEHICLE_TABLE = "fp_vehicle";
    public static String CLIENT_TABLE = "fp_client";

    private static String ACTION_KEY = "action";
    private static String RECORDS_KEY = "records";
    private static String INSERT_ACTION = "INSERT";
    private static String UPDATE_ACTION = "UPDATE";
    private static String DELETE_ACTION = "DELETE";
    private static String SYNC_DATA_KEY = "sync_data";
    private static String LAST_SYNC_DATE_KEY = "last_sync_date";
    private static String MESSAGE_KEY = "msg";

    /**
     * Expects object[key] to be an array of entries, each with an action and a records array. A
     * later entry with the same action replaces an earlier one. Unrecognised actions are ignored.
     * If parsing fails partway, the changes read so far are still returned.
     */
    public static SyncChanges parseChanges(JSONObject object, String key) {
        SyncChanges syncChanges = new SyncChanges();

        try {
            JSONArray array = object.getJSONArray(key);
            for (int i = 0, size = array.length(); i < size; i++) {
                JSONObject changeObject = array.getJSONObject(i);
                String action = changeObject.getString(ACTION_KEY);
                if (action.equals(INSERT_ACTION)) {
                    syncChanges.setInserted(changeObject.getJSONArray(RECORDS_KEY));
                } else if (action.equals(UPDATE_ACTION)) {
                    syncChanges.setUpdated(changeObject.getJSONArray(RECORDS_KEY));
                } else if (action.equals(DELETE_ACTION)) {
                    syncChanges.setDeleted(changeObject.getJSONArray(RECORDS_KEY));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return syncChanges;
    }

    /**
     * Returns null when sync_data is absent or is not an object.
     */
    public static JSONObject getSyncData(JSONObject object) {
        JSONObject syncObject = null;

        try {
            syncObject = object.getJSONObject(SYNC_DATA_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return syncObject;
    }

    /**
     * Returns null when last_sync_date is absent.
     */
    public static String getLastSyncDate(JSONObject object) {
        String lastSyncDate = null;

        try {
            lastSyncDate = object.getString(LAST_SYNC_DATE_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lastSyncDate;
    }

    public static boolean isAccessDenied(JSONObject object) {
        boolean isDenied = false;

        try {
            String message = object.getString(MESSAGE_KEY);
            // The substring "ccess" matches both "Access" and "access", and any msg containing it
            // counts as denied. A reply with no msg gives false.
            if (message.contains("ccess")) {
                isDenied = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isDenied;
    }

}
