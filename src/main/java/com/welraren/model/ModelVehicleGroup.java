/*
 * Stores vehicle groups as SugarRecord rows, each keyed by uid and tagged with the account id of
 * the current user profile. sync walks a SyncChanges set in the order inserts, updates, deletes.
 * Each JSON record becomes an unsaved group, is matched against the stored row with the same uid
 * and account, and is then saved, replaced or deleted. getObject and getAll read the stored rows
 * back.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelVehicleGroup extends SugarRecord {

    private String uid = "";
    private String name = "";
    private String accountId = "";

    public ModelVehicleGroup() {
        super();
    }

    public ModelVehicleGroup(String accountId) {
        super();
        this.accountId = accountId;
    }

    public ModelVehicleGroup(String accountId, String uid, String name) {
        super();
        this.accountId = accountId;
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matches on uid alone, without the account filter, and returns the first row found. Returns
     * null for a null or empty id or when no row matches.
     */
    public static ModelVehicleGroup getObject(String id) {
        ModelVehicleGroup object = null;

        if (!TextUtils.isEmpty(id)) {
            List<ModelVehicleGroup> list = find(ModelVehicleGroup.class, "uid=?", id);
            if (list.size() > 0) {
                object = list.get(0);
            }
        }

        return object;
    }

    public static List<ModelVehicleGroup> getAll() {
        // Reads the account id from MyApp's user profile on each call, so the profile must be
        // loaded first.
        return find(ModelVehicleGroup.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    /**
     * Needs both group_id and group_name in the record. If either is missing the exception is
     * caught and null is returned, and syncObject then skips the record.
     */
    private static ModelVehicleGroup parseObject(JSONObject object) {
        ModelVehicleGroup data = null;
        try {
            String id = object.getString("group_id");
            String name = object.getString("group_name");
            data = new ModelVehicleGroup(MyApp.getUserProfile().getAccountId(), id, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void syncObject(JSONObject object, SyncAction action) {
        ModelVehicleGroup vehicleGroup = parseObject(object);

        if (vehicleGroup != null) {
            List<ModelVehicleGroup> list = find(ModelVehicleGroup.class, "uid=? and account_id=?", vehicleGroup.getUid(), MyApp.getUserProfile().getAccountId());
            ModelVehicleGroup vehicleGroupObject = list.isEmpty() ? null : list.get(0);

            // An insert with no stored match saves the new row, and an insert of an existing uid
            // does nothing. An update replaces the stored row by deleting it and saving a new one,
            // so the row gets a fresh SugarRecord id. A delete removes the match. An update or
            // delete with no match is dropped.
            if (vehicleGroupObject == null && action == SyncAction.INSERT) {
                vehicleGroup.save();
            } else if (vehicleGroupObject != null && action == SyncAction.INSERT) {

            } else if (vehicleGroupObject != null && action == SyncAction.UPDATE) {
                vehicleGroupObject.delete();
                vehicleGroup.save();
            } else if (vehicleGroupObject != null && action == SyncAction.DELETE) {
                vehicleGroupObject.delete();
            }
        }
    }

    /**
     * Arrays left null by the parser are skipped. A JSONException on any element ends the whole
     * sync, so later elements and later arrays are not applied.
     */
    public static void sync(SyncChanges changes) {
        try {
            JSONArray insertArray = changes.getInserted();
            if (insertArray != null) {
                for (int i = 0, size = insertArray.length(); i < size; i++) {
                    syncObject(insertArray.getJSONObject(i), SyncAction.INSERT);
                }
            }

            JSONArray updateArray = changes.getUpdated();
            if (updateArray != null) {
                for (int i = 0, size = updateArray.length(); i < size; i++) {
                    syncObject(updateArray.getJSONObject(i), SyncAction.UPDATE);
                }
            }

            JSONArray deleteArray = changes.getDeleted();
            if (deleteArray != null) {
                for (int i = 0, size = deleteArray.length(); i < size; i++) {
                    syncObject(deleteArray.getJSONObject(i), SyncAction.DELETE);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
