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
 * Modal class for scout tasks
 *
 * @see SugarRecord
 */
public class ModelScout extends SugarRecord {

    /**
     * Id of the scout task
     */
    private String uid = "";
    /**
     * Name of the scout task
     */
    private String name = "";
    /**
     * Field the scout task belongs to
     */
    private String fieldId = "";
    /**
     * Account the scout task belongs to
     */
    private String accountId = "";

    /**
     * Modal class default constructor
     */
    public ModelScout() {
        super();
    }

    /**
     * Constructor to make modal object for an account
     *
     * @param accountId Account the scout task belongs to
     */
    public ModelScout(String accountId) {
        super();
        this.accountId = accountId;
    }

    /**
     * Constructor to make modal object with account, id, name and field
     *
     * @param accountId Account the scout task belongs to
     * @param uid       Id of the scout task
     * @param name      Name of the scout task
     * @param fieldId   Field the scout task belongs to
     */
    public ModelScout(String accountId, String uid, String name, String fieldId) {
        super();
        this.accountId = accountId;
        this.uid = uid;
        this.name = name;
        this.fieldId = fieldId;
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

    /**
     * Get scout object from database for specified scout id
     *
     * @param uid Id of the scout task
     * @return Scout object from database
     */
    public static ModelScout getObject(String uid) {

        ModelScout scout = null;

        if (!TextUtils.isEmpty(uid)) {

            List<ModelScout> list = ModelScout.find(ModelScout.class,
                    "account_id=? and uid=?", MyApp.getUserProfile().getAccountId(), uid);

            if (list.size() > 0) {
                scout = list.get(0);
            }
        }
        return scout;
    }

    /**
     * Get scout object from database for specified scout name
     *
     * @param name Name of the scout task
     * @return Scout object from database
     */
    public static ModelScout getObjectByName(String name) {

        ModelScout scout = null;

        if (!TextUtils.isEmpty(name)) {

            // When several scouts share a name, the first match is returned.
            List<ModelScout> list = ModelScout.find(ModelScout.class,
                    "name=? and account_id=?", name, MyApp.getUserProfile().getAccountId());

            if (list.size() > 0) {
                scout = list.get(0);
            }
        }
        return scout;
    }

    public static List<ModelScout> getAll() {
        return find(ModelScout.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    public static List<ModelScout> getAllByField(String fieldId) {
        // Both the current account and the field must match.
        return find(ModelScout.class, "account_id=? and field_id=?", MyApp.getUserProfile().getAccountId(), fieldId);
    }

    public static List<String> getNameList() {

        List<String> nameList = new ArrayList<>();

        for (ModelScout scout : find(ModelScout.class, "account_id=?", MyApp.getUserProfile().getAccountId())) {
            nameList.add(scout.getName());
        }

        return nameList;
    }

    public static List<String> getNameList(String fieldId) {

        List<String> nameList = new ArrayList<>();

        for (ModelScout scout : find(ModelScout.class, "account_id=? and field_id=?",
                MyApp.getUserProfile().getAccountId(), fieldId)) {

            nameList.add(scout.getName());
        }

        return nameList;
    }

    private static ModelScout parseObject(JSONObject jsonObject) {

        ModelScout scout = null;

        try {

            // All three keys are required; a missing one makes this return null and the entry is
            // skipped.
            String uid = jsonObject.getString("scout_task_id");
            String name = jsonObject.getString("task_name");
            String fieldId = jsonObject.getString("field_id");
            scout = new ModelScout(MyApp.getUserProfile().getAccountId(), uid, name, fieldId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scout;
    }

    /**
     * Make model object and insert, update or delete it in database for scout object,
     * only when the scout already has details stored
     *
     * @param jsonObject Scout object from server to parse field
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {

        ModelScout scout = parseObject(jsonObject);

        if (scout != null) {

            // Every action is applied only when details for this scout uid are already stored for
            // the current account. Scout details must therefore be synced before scouts or these
            // changes are dropped, and a scout without stored details is never deleted here.
            List<ModelScoutDetail> details = ModelScoutDetail.getAllByScout(scout.getUid());

            if (!ObjectUtils.isEmpty(details)) {

                // Looked up in the current account only, so a scout with the same uid under
                // another account is left untouched.
                ModelScout scoutLocal = getObject(scout.getUid());

                // INSERT keeps an existing row unchanged. UPDATE deletes the stored row and saves
                // the parsed copy. UPDATE or DELETE without a local row does nothing.
                if (scoutLocal == null && syncAction == SyncAction.INSERT) {

                    scout.save();

                } else if (scoutLocal != null && syncAction == SyncAction.INSERT) {

                    //do nothing

                } else if (scoutLocal != null && syncAction == SyncAction.UPDATE) {

                    scoutLocal.delete();
                    scout.save();

                } else if (scoutLocal != null && syncAction == SyncAction.DELETE) {

                    scoutLocal.delete();
                }
            }
        }
    }

    /**
     * Parse scout changes from server to get field and make object to save in database
     *
     * @param changesJsonObject Inserted, updated and deleted scouts from server
     */
    public static void sync(SyncChanges changesJsonObject) {
        try {

            // The inserted, updated and deleted lists are applied in that order, so a scout listed
            // in both inserted and deleted ends up removed. A JSONException from an element that
            // is not an object ends the whole sync, including the later lists, and keeps the
            // changes already made.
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
