/*
 * Persists a vehicle as a Sugar ORM record with its type, group, cost, icon, width and deletion
 * flag, and applies server changes to it. Width is kept as a string and parsed on read, falling
 * back to 10.0. Type and group names are looked up by id through ModelVehicleType and
 * ModelVehicleGroup. sync passes the server's inserted, updated and deleted arrays, in that order,
 * through parseObject and syncObject, which mark each parsed vehicle uploaded and save, replace or
 * remove the row with the same uid.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;
import com.welraren.util.ObjectUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelVehicle extends SugarRecord {
    private String uid = "";
    private String name = "";
    private String typeId = "";
    private String groupId = "";
    private String unitCost = "";
    private String icon = "";
    /**
     * Stored as text; parseObject never sets it, so vehicles built from server data keep "10.0".
     */
    private String width = "10.0";
    private Boolean uploaded = false;
    /**
     * getAll lists only rows whose is_del equals "0", so a vehicle left at the default "" is not
     * listed.
     */
    private String isDel = "";
    /**
     * Unlike the other strings this field has no default, so it stays null when the no-argument
     * constructor is used.
     */
    private String accountId;

    public ModelVehicle() {

    }
    public ModelVehicle(String accountId) {
        this.accountId = accountId;
    }
    public ModelVehicle(String accountId, String uid, String name, String typeId, String groupId, String unitCost, String icon, String isDel) {
        this.accountId = accountId;
        this.uid = uid;
        this.name = name;
        this.typeId = typeId;
        this.groupId = groupId;
        this.unitCost = unitCost;
        this.icon = icon;
        this.isDel = isDel;
    }

    public String getAccountId() {
        return accountId;
    }
    /**
     * Returns the current account's tasks whose vehicle_id equals this vehicle's uid.
     */
    public List<ModelTask> getTasks() {
        return ModelTask.find(ModelTask.class, "account_id=? and vehicle_id=?", MyApp.getUserProfile().getAccountId(), uid);
    }

    public String getIsDel() {
        return isDel;
    }

    public void setIsDel(String isDel) {
        this.isDel = isDel;
    }

    /**
     * Unboxes uploaded, so a null set through setUploaded(Boolean) throws NullPointerException
     * here.
     */
    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Parses width, e.g. "12.5" gives 12.5, while text that is not a number logs the exception and
     * returns 10.0. A null width makes parseDouble throw NullPointerException, which is not caught
     * here.
     */
    public double getWidth() {
        double w = 10.0;
        try {
            w = Double.parseDouble(width);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return w;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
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

    public String getTypeId() {
        return typeId;
    }

    /**
     * Returns "" when no vehicle type has this id.
     */
    public String getTypeName() {
        ModelVehicleType vehicleType = ModelVehicleType.getObject(typeId);
        if (vehicleType == null) {
            return "";
        }
        return vehicleType.getName();
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        ModelVehicleGroup group = ModelVehicleGroup.getObject(groupId);
        if (group == null) {
            return "";
        }
        return group.getName();
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(String unitCost) {
        this.unitCost = unitCost;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns false for a null or empty uid without querying; the count is not limited to the
     * current account.
     */
    public static boolean isContain(String uid) {
        boolean result = false;
        if (!TextUtils.isEmpty(uid)) {
            result = count(ModelVehicle.class, "uid=?", new String[]{uid}) > 0;
        }
        return  result;
    }

    /**
     * Runs getAll's query a second time when the first result is non-empty; returns null when the
     * current account has no vehicle with is_del "0".
     */
    public static ModelVehicle getFirst() {
        return ObjectUtils.isEmpty(getAll()) ? null : getAll().get(0);
    }

    /**
     * Returns the first row with this uid across all accounts, or null for an empty uid or when
     * nothing matches.
     */
    public static ModelVehicle getObject(String uid) {
        ModelVehicle object = null;
        if (!TextUtils.isEmpty(uid)) {
            List<ModelVehicle> objects = find(ModelVehicle.class, "uid=?", uid);
            if (objects.size() > 0) {
                object = objects.get(0);
            }
        }
        return object;
    }

    public static List<ModelVehicle> getAll() {
        return find(ModelVehicle.class, "account_id=? and is_del=?", MyApp.getUserProfile().getAccountId(), "0");
    }

    public static List<ModelVehicle> getAllForUpload() {
        return find(ModelVehicle.class, "account_id=? and uploaded = ?", MyApp.getUserProfile().getAccountId(),"0");
    }

    /**
     * Takes the account id from the current profile rather than from the JSON. A missing key
     * throws JSONException, and null is returned.
     */
    private static ModelVehicle parseObject(JSONObject jsonObject) {
        ModelVehicle object = null;
        try {
            String uid = jsonObject.getString("vehicle_id");
            String name = jsonObject.getString("name");
            String typeId = jsonObject.getString("vehicle_type_id");
            String groupId = jsonObject.getString("vehicle_group_id");
            String unitCost = jsonObject.getString("unit_cost");
            String icon = jsonObject.getString("icon");
            String isDel = jsonObject.getString("is_del");


            object = new ModelVehicle(MyApp.getUserProfile().getAccountId(), uid, name, typeId, groupId, unitCost,icon, isDel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The parsed vehicle is marked uploaded before any save, so synced rows never appear in
     * getAllForUpload. INSERT saves only an unknown uid; UPDATE deletes the stored row and saves
     * the parsed one, which resets its width to "10.0"; DELETE removes the stored row. An UPDATE
     * or DELETE for an unknown uid does nothing, and the lookup is not filtered by account.
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {
        ModelVehicle object = parseObject(jsonObject);
        if (object != null) {
            ModelVehicle vehicle = getObject(object.getUid());
            object.setUploaded(true);
            if (vehicle == null && syncAction == SyncAction.INSERT) {
                object.save();
            } else if (vehicle != null && syncAction == SyncAction.INSERT) {
                // already stored locally, nothing to insert
            } else if (vehicle != null && syncAction == SyncAction.UPDATE) {
                vehicle.delete();
                object.save();
            } else if (vehicle != null && syncAction == SyncAction.DELETE) {
                vehicle.delete();
            }
        }
    }

    /**
     * Applies inserted, then updated, then deleted entries; a JSONException stops the run with the
     * earlier entries already applied.
     */
    public static void sync(SyncChanges syncChanges) {
        try {
            JSONArray jsonArray = syncChanges.getInserted();
            if (jsonArray != null) {
                for (int i = 0, insertedLength = jsonArray.length(); i < insertedLength; i++) {
                    syncObject(jsonArray.getJSONObject(i), SyncAction.INSERT);
                }
            }
            JSONArray jsonArray2 = syncChanges.getUpdated();
            if (jsonArray2 != null) {
                for (int i = 0; i < jsonArray2.length(); i++) {
                    syncObject(jsonArray2.getJSONObject(i), SyncAction.UPDATE);
                }
            }

            // delete logic
            JSONArray jsonDeleted = syncChanges.getDeleted();
            if (jsonDeleted != null) {
                for (int i = 0; i < jsonDeleted.length(); i++) {
                    syncObject(jsonDeleted.getJSONObject(i), SyncAction.DELETE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
