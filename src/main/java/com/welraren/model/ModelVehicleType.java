/*
 * Stores vehicle types as SugarRecord rows, each keyed by uid and tagged with the current user
 * profile's account id. sync applies a SyncChanges set as inserts first, then updates, then
 * deletes. Each JSON record is parsed into an unsaved type and matched by uid and account against
 * the stored row. It is then saved, swapped in or removed. getObject and getAll query the stored
 * rows.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelVehicleType extends SugarRecord {

    private String uid = "";
    private String name = "";
    private String accountId = "";

    public ModelVehicleType() {
        super();
    }

    public ModelVehicleType(String accountId) {
        super();
        this.accountId = accountId;
    }

    public ModelVehicleType(String accountId, String uid, String name) {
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
     * The lookup ignores account id, so the first row with this uid under any account is returned.
     * Returns null if the id is null or empty or nothing matches.
     */
    public static ModelVehicleType getObject(String id) {
        ModelVehicleType object = null;

        if (!TextUtils.isEmpty(id)) {
            List<ModelVehicleType> list = find(ModelVehicleType.class, "uid=?", id);
            if (list.size() > 0) {
                object = list.get(0);
            }
        }

        return object;
    }

    /**
     * Filters by the account id in MyApp's user profile, which has to be set before this is
     * called.
     */
    public static List<ModelVehicleType> getAll() {
        return find(ModelVehicleType.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    /**
     * Reads vehicle_type_id and vehicle_type_name. A missing key yields null, so syncObject
     * ignores that record.
     */
    private static ModelVehicleType parseObject(JSONObject object) {
        ModelVehicleType data = null;
        try {
            String id = object.getString("vehicle_type_id");
            String name = object.getString("vehicle_type_name");
            data = new ModelVehicleType(MyApp.getUserProfile().getAccountId(), id, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void syncObject(JSONObject object, SyncAction action) {
        ModelVehicleType vehicleType = parseObject(object);

        if (vehicleType != null) {
            List<ModelVehicleType> list = find(ModelVehicleType.class, "uid=? and account_id=?", vehicleType.getUid(), MyApp.getUserProfile().getAccountId());
            ModelVehicleType vehicleTypeObject = list.isEmpty() ? null : list.get(0);

            // Insert saves only when no row has this uid and account, so a repeated insert changes
            // nothing. Update deletes the stored row and saves the parsed one, which gives it a
            // new SugarRecord id. Delete removes the match. Updates and deletes with no stored
            // match are ignored.
            if (vehicleTypeObject == null && action == SyncAction.INSERT) {
                vehicleType.save();
            } else if (vehicleTypeObject != null && action == SyncAction.INSERT) {

            } else if (vehicleTypeObject != null && action == SyncAction.UPDATE) {
                vehicleTypeObject.delete();
                vehicleType.save();
            } else if (vehicleTypeObject != null && action == SyncAction.DELETE) {
                vehicleTypeObject.delete();
            }
        }
    }

    /**
     * A null array is skipped. The first JSONException from any element stops all remaining work,
     * including the arrays that follow.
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
