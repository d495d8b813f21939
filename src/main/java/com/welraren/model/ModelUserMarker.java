/*
 * Persists a point placed on a task, with its position, note and image path, as a Sugar ORM
 * record, and applies server changes to it. A new marker gets a numeric name from a count of the
 * markers already stored for its task, and ModelTask reads rows by upload_status to build its
 * upload payload. sync passes the server's inserted, updated and deleted arrays, in that order,
 * through parseObject and syncObject, which match stored rows by uid within the current account.
 */
package com.welraren.model;

import com.orm.SugarRecord;
import com.google.android.gms.maps.model.LatLng;
import com.welraren.MyApp;
import com.welraren.util.NumberParser;
import com.welraren.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelUserMarker extends SugarRecord implements Serializable {
    String accountId = "";
    String uid = "";
    String note = "";
    String name = "";
    double lat = 0;
    double lng = 0;
    String image = "";
    /**
     * Defaults to "0", which ModelTask.getInsertMarkers selects; getUpdateMarkers selects "1", and
     * markers parsed from the server get "2".
     */
    String uploadStatus = "0";
    String taskId = "";

    public ModelUserMarker() {

    }

    /**
     * The name is the count of markers already stored for this account and task plus one, so with
     * two saved it becomes "3". The count runs at construction, before any save, and parseObject
     * then overwrites the name with the server's value.
     */
    public ModelUserMarker(String accountId, String uid, String taskId) {
        this.accountId = accountId;
        this.uid = uid;
        this.taskId = taskId;
        long count = count(ModelUserMarker.class, "account_id=? and task_id=?", new String[]{accountId, String.valueOf(taskId)}) + 1;
        this.name = String.valueOf(count);
    }

    public String getUid() {
        return uid;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLatLng(LatLng latLng) {
        lat = latLng.latitude;
        lng = latLng.longitude;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public double getLat() {
        return lat;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public double getLng() {
        return lng;
    }

    public String getImage() {
        return image;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Same as getLatLng: builds a new LatLng from lat and lng on each call.
     */
    public LatLng getPoint() {
        return new LatLng(lat, lng);
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public static ModelUserMarker getMarker(ModelTask task, String uid) {
        List<ModelUserMarker> markers = find(ModelUserMarker.class, "account_id=? and task_id=? and uid=?", MyApp.getUserProfile().getAccountId(), String.valueOf(task.getTaskId()), String.valueOf(uid));

        if (ObjectUtils.isEmpty(markers))
            return null;
        else
            return markers.get(0);
    }

    /**
     * Matches uid within the current account but across all tasks; syncObject uses this form.
     */
    public static ModelUserMarker getMarker(String uid) {
        List<ModelUserMarker> markers = find(ModelUserMarker.class, "account_id=? and uid=?", MyApp.getUserProfile().getAccountId(), String.valueOf(uid));

        if (ObjectUtils.isEmpty(markers))
            return null;
        else
            return markers.get(0);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Every key is read before the constructor runs, so a missing key throws JSONException and
     * null is returned. The value of image_url is stored as image, and ModelTask's upload helpers
     * skip any image containing "http".
     */
    private static ModelUserMarker parseObject(JSONObject jsonObject) {
        ModelUserMarker marker = null;
        try {
            String uid = jsonObject.getString("g_task_marker_id");
            String name = jsonObject.getString("name");
            String lat = jsonObject.getString("latitude");
            String lng = jsonObject.getString("longitude");
            String note = jsonObject.getString("notes");
            String image = jsonObject.getString("image_url");
            String accountId = jsonObject.getString("account_id");
            String taskId = jsonObject.getString("g_task_id");

            marker = new ModelUserMarker(accountId, uid, taskId);
            // Status "2" keeps synced markers out of ModelTask's insert and update queries.
            marker.setUploadStatus("2");
            marker.setLat(NumberParser.parseDouble(lat));
            marker.setLng(NumberParser.parseDouble(lng));
            marker.setName(name);
            marker.setNote(note);
            marker.setImage(image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return marker;
    }

    /**
     * INSERT saves only a uid not yet stored, UPDATE deletes the stored row and saves the parsed
     * one, and DELETE removes the stored row. An UPDATE or DELETE for an unknown uid does nothing.
     * The account id is replaced with the current account before the save.
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {
        ModelUserMarker anObject = parseObject(jsonObject);
        if (anObject != null) {
            anObject.setAccountId(MyApp.getUserProfile().getAccountId());
            ModelUserMarker stored = getMarker(anObject.getUid());
            if (stored == null && syncAction == SyncAction.INSERT) {
                anObject.save();
            } else if (stored != null && syncAction == SyncAction.INSERT) {
                // already stored locally, nothing to insert
            } else if (stored != null && syncAction == SyncAction.UPDATE) {
                stored.delete();
                anObject.save();
            } else if (stored != null && syncAction == SyncAction.DELETE) {
                stored.delete();
            }
        }
    }
    /**
     * Runs the inserted, updated and deleted arrays in that order; a JSONException ends the run
     * with the earlier entries already applied.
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
