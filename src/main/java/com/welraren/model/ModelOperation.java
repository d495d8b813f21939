package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;
import com.welraren.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modal class for operations (task types)
 *
 * @see SugarRecord
 */
public class ModelOperation extends SugarRecord {

    /**
     * Id of the operation
     */
    private String uid = "";
    /**
     * Name of the operation
     */
    private String name = "";
    /**
     * Account the operation belongs to
     */
    private String accountId = "";

    /**
     * Modal class default constructor
     */
    public ModelOperation() {
        super();
    }

    /**
     * Constructor to make modal object for an account
     *
     * @param accountId Account the operation belongs to
     */
    public ModelOperation(String accountId) {
        super();
        this.accountId = accountId;
    }

    /**
     * Constructor to make modal object with account, id and name
     *
     * @param accountId Account the operation belongs to
     * @param uid       Id of the operation
     * @param name      Name of the operation
     */
    public ModelOperation(String accountId, String uid, String name) {
        super();
        this.accountId = accountId;
        this.uid = uid;
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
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

    public static boolean isContain(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            // Counts matches in every account, while getObject looks only in the current one.
            return count(ModelOperation.class, "uid=?", new String[]{uid}) > 0L;
        }
        return false;
    }

    public static ModelOperation getFirst() {

        // Returns null when the current account has no operations, otherwise the first one getAll
        // returns.
        return ObjectUtils.isEmpty(getAll()) ? null : getAll().get(0);
    }

    /**
     * Get operation object from database for specified operation id
     *
     * @param uid Id of the operation
     * @return Operation object from database
     */
    public static ModelOperation getObject(String uid) {

        ModelOperation operation = null;

        if (!TextUtils.isEmpty(uid)) {

            // Scoped to the current account, so an operation with the same uid under another
            // account is neither found here nor changed by syncObject.
            List<ModelOperation> list = ModelOperation.find(ModelOperation.class,
                    "account_id=? and uid=?", MyApp.getUserProfile().getAccountId(), uid);

            if (list.size() > 0) {
                operation = list.get(0);
            }
        }
        return operation;
    }

    /**
     * Get operation object from database for specified operation name
     *
     * @param name Name of the operation
     * @return Operation object from database
     */
    public static ModelOperation getObjectByName(String name) {

        ModelOperation operation = null;

        if (!TextUtils.isEmpty(name)) {

            // When several operations share a name, the first match is returned.
            List<ModelOperation> list = ModelOperation.find(ModelOperation.class,
                    "name=? and account_id=?", name, MyApp.getUserProfile().getAccountId());

            if (list.size() > 0) {
                operation = list.get(0);
            }
        }
        return operation;
    }

    public static List<ModelOperation> getAll() {
        return find(ModelOperation.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    public static List<String> getNameList() {

        List<String> nameList = new ArrayList<>();

        for (ModelOperation operation : find(ModelOperation.class, "account_id=?", MyApp.getUserProfile().getAccountId())) {
            nameList.add(operation.getName());
        }

        return nameList;
    }

    private static ModelOperation parseObject(JSONObject jsonObject) {

        ModelOperation operation = null;

        try {

            // Both keys must be present; if either is missing this returns null and syncObject
            // skips the entry.
            String uid = jsonObject.getString("task_type_id");
            String name = jsonObject.getString("task_type");
            operation = new ModelOperation(MyApp.getUserProfile().getAccountId(), uid, name);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return operation;
    }

    /**
     * Make model object and insert, update or delete it in database for operation object
     *
     * @param jsonObject Operation object from server to parse field
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {

        ModelOperation operation = parseObject(jsonObject);

        if (operation != null) {

            ModelOperation operationLocal = getObject(operation.getUid());

            // INSERT never overwrites a stored row. UPDATE replaces the stored row by deleting it
            // and saving the parsed copy. UPDATE or DELETE for a uid not stored locally does
            // nothing.
            if (operationLocal == null && syncAction == SyncAction.INSERT) {

                operation.save();

            } else if (operationLocal != null && syncAction == SyncAction.INSERT) {

                //do nothing

            } else if (operationLocal != null && syncAction == SyncAction.UPDATE) {

                operationLocal.delete();
                operation.save();

            } else if (operationLocal != null && syncAction == SyncAction.DELETE) {

                operationLocal.delete();
            }
        }
    }

    /**
     * Parse operation changes from server to get field and make object to save in database
     *
     * @param changesJsonObject Inserted, updated and deleted operations from server
     */
    public static void sync(SyncChanges changesJsonObject) {
        try {

            // The lists are applied in the order inserted, updated, deleted, so an operation
            // listed in both inserted and deleted ends up removed. A JSONException from an element
            // that is not an object stops the rest of this sync, including the later lists;
            // changes already applied stay.
            JSONArray insertedArray = changesJsonObject.getInserted();
            if (insertedArray != null) {

                int insertedLength = insertedArray.length();

                for (int i = 0; i < insertedLength; i++) {

                    syncObject(insertedArray.getJSONObject(i), SyncAction.INSERT);
                }
            }

            JSONArray updatedArray = changesJsonObject.getUpdated();
            if (updatedArray != null) {

                int updatedLength = updatedArray.length();

                for (int i = 0; i < updatedLength; i++) {

                    syncObject(updatedArray.getJSONObject(i), SyncAction.UPDATE);
                }
            }

            JSONArray deletedArray = changesJsonObject.getDeleted();
            if (deletedArray != null) {

                int deletedLength = deletedArray.length();

                for (int i = 0; i < deletedLength; i++) {

                    syncObject(deletedArray.getJSONObject(i), SyncAction.DELETE);
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
