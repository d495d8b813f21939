/*
 * Persists a task as a Sugar ORM record and converts it to and from the server's JSON. JSON2Route
 * turns a server route that carries a "geometry" string into the nested form kept in route, and
 * route2JSON reads that form back into a POLYLINE object. getSubPoints and getSubPointsImageMap
 * build the marker upload payload and its image files from ModelUserMarker rows whose
 * upload_status is "0" (insert) or "1" (update), using the same task id plus marker name as the
 * image key. sync feeds the server's inserted, updated and deleted arrays, in that order, through
 * parseObject and syncObject, which save, replace or remove the local row.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;
import com.welraren.util.NumberParser;
import com.welraren.util.ObjectUtils;
import com.welraren.util.TimeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task with its work totals, the stored route string and the ids and names it links to. Every
 * string field starts as "" rather than null, and the query helpers below filter on the current
 * account from MyApp.getUserProfile().
 */
public class ModelTask extends SugarRecord implements Serializable {
    private String taskId = "";
    private String trackName = "";
    private String workerName = "";
    /**
     * parseObject fills workedTime from "worked_time" but never sets stoppedTime, so stoppedTime
     * stays 0 on tasks built from server data.
     */
    private int workedTime = 0;
    private int stoppedTime = 0;
    private double workedArea = 0;
    private double maxSpeed = 0;
    private double avgSpeed = 0;
    private String cropSeasonId = "";
    private String cropSeasonName = "";
    private String fieldId = "";
    private String fieldName = "";
    private String vehicleId = "";
    private String vehicleName = "";
    private String operationId = "";
    private String operationName = "";
    private String saveTime = "";
    /**
     * Kept as a double, but JSON2Route receives it cast to int, so a width of 3.7 is written into
     * the route as 3.
     */
    private double width = 0.0;
    /**
     * Holds the nested string built by JSON2Route; route2JSON expects its "p" object to contain a
     * "p" geometry string.
     */
    private String route = "";
    /**
     * Stored as 0 or 1 through setStraight; isStraight() treats any value other than 1 as false.
     */
    private int isStraight = 0;
    private int leftCount = 0;
    private int rightCount = 0;
    /**
     * parseObject sets neither routeRecorded nor notes, so a server update, which replaces the
     * whole row in syncObject, resets both to "".
     */
    private String routeRecorded = "";
    private String notes = "";
    /**
     * Defaults to "0"; parseObject sets "2" on every task it builds from server data.
     */
    String uploadStatus = "0";
    String scoutId = "";
    /**
     * A Boolean, so it can be null; getAllForUpload selects rows whose uploaded column equals "0",
     * and parseObject sets it to true.
     */
    Boolean uploaded = false;
    /**
     * getAll, getAllForUpload and getTask compare this with the current profile's account id, so a
     * row saved under another id is not returned by them.
     */
    private String accountId = "";

    public ModelTask() {

    }
    public ModelTask(String accountId) {
        this.accountId = accountId;
    }
    /**
     * parseObject builds tasks through this constructor; every other field keeps its default until
     * a setter runs.
     */
    public ModelTask(String accountId, String taskId) {
        this.accountId = accountId;
        this.taskId = taskId;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getScoutId() {
        return scoutId;
    }

    public void setScoutId(String scoutId) {
        this.scoutId = scoutId;
    }


    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getWorkerName() {
        return workerName;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    public int getWorkedTime() {
        return workedTime;
    }

    public int getStoppedTime() {
        return stoppedTime;
    }

    public void setStoppedTime(int stoppedTime) {
        this.stoppedTime = stoppedTime;
    }

    public void setWorkedTime(int workedTime) {
        this.workedTime = workedTime;
    }

    public double getWorkedArea() {
        return workedArea;
    }

    public void setWorkedArea(double workedArea) {
        this.workedArea = workedArea;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getCropSeasonId() {
        return cropSeasonId;
    }

    public void setCropSeasonId(String cropSeasonId) {
        this.cropSeasonId = cropSeasonId;
    }

    public String getCropSeasonName() {
        return cropSeasonName;
    }

    public void setCropSeasonName(String cropSeasonName) {
        this.cropSeasonName = cropSeasonName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public String getRoute() {
        return route;
    }

    /**
     * Returns {"type":"POLYLINE","geometry":<route.p.p>}, e.g. route {"p":{"p":"xyz"}} gives
     * geometry "xyz". "type" is put first, so when route is "" or lacks the nested "p" keys the
     * JSONException is caught and the result holds only "type".
     */
    public JSONObject route2JSON() {
        JSONObject routeObject = new JSONObject();

        try {
            routeObject.put("type", "POLYLINE");
            JSONObject geo = new JSONObject(getRoute());
            geo = geo.getJSONObject("p");
            routeObject.put("geometry", geo.getString("p"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routeObject;
    }

    /**
     * Builds the stored route form from a server route object. Example: route {"geometry":"xyz"}
     * with width 3 gives an object whose "p" is {"p":"xyz"} and whose "a" is
     * [{"w":3,"p":"xyz","t":false}]. r is set only after every put succeeds, so an unparsable
     * route or one without "geometry" returns "".
     */
    public static String JSON2Route(String route, int width) {
        String r = "";
        JSONObject root = new JSONObject();

        try {
            JSONArray arr = new JSONArray();
            JSONObject insideObj = new JSONObject();

            String geometry ;
            JSONObject obj1 = new JSONObject(route);
            geometry = obj1.getString("geometry");
            // obj1 is reused: once the geometry is read it is replaced by a new object holding
            // that geometry under "p", which is the part route2JSON reads back.
            obj1 = new JSONObject();
            obj1.put("p", geometry);
            root.put("p", obj1);

            insideObj.put("w", width);
            insideObj.put("p", geometry);
            insideObj.put("t", false);
            arr.put(insideObj);
            root.put("a", arr);
            r = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return r;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public boolean isStraight() {
        return isStraight == 1;
    }

    public void setStraight(boolean straight) {
        isStraight = straight ? 1 : 0;
    }

    public int getLeftCount() {
        return leftCount;
    }

    public void setLeftCount(int leftCount) {
        this.leftCount = leftCount;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public String getRouteRecorded() {
        return routeRecorded;
    }

    public void setRouteRecorded(String routeRecorded) {
        this.routeRecorded = routeRecorded;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * The profile is read on each call, so the result follows whichever account is current at that
     * moment.
     */
    public static List<ModelTask> getAll() {
        return find(ModelTask.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }
    /**
     * Tasks saved by syncObject have uploaded set to true and are therefore left out of this list.
     */
    public static List<ModelTask> getAllForUpload() {
        return find(ModelTask.class, "account_id=? and uploaded=?", MyApp.getUserProfile().getAccountId(), "0");
    }

    /**
     * Counts every task row with no account filter, unlike getAll.
     */
    public static long getCount() {
        return count(ModelTask.class);
    }


    /**
     * Markers are matched on task_id alone, with no account filter.
     */
    public List<ModelUserMarker> getMarkers() {
        return ModelUserMarker.find(ModelUserMarker.class, "task_id = ?", String.valueOf(getTaskId()));
    }
    /**
     * upload_status "0" selects markers to send as inserts and "1" in getUpdateMarkers selects
     * updates; markers saved by sync carry "2" and match neither.
     */
    public List<ModelUserMarker> getInsertMarkers() {
        return ModelUserMarker.find(ModelUserMarker.class, "task_id = ? and upload_status = ?", String.valueOf(getTaskId()), "0");
    }
    public List<ModelUserMarker> getUpdateMarkers() {
        return ModelUserMarker.find(ModelUserMarker.class, "task_id = ? and upload_status = ?", String.valueOf(getTaskId()), "1");
    }

    /**
     * Builds one JSON object per insert or update marker of this task. A single timestamp is taken
     * before the loop so every entry shares it; inserts carry it as creation_datetime, updates as
     * updation_datetime. Any exception is caught and the array built up to that point is returned.
     */
    public JSONArray getSubPoints(boolean isInsert) {
        JSONArray array = new JSONArray();
        String dateTime = TimeUtils.getDateTime();
        try {
            List<ModelUserMarker> markers;
            if(isInsert)
                markers = getInsertMarkers();
            else
                markers = getUpdateMarkers();

            if(!ObjectUtils.isEmpty(markers)) {
                for (int i = 0; i < markers.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("g_task_marker_id", markers.get(i).getUid());
                    jsonObject.put("g_task_id", taskId);
                    // offset and name both carry the marker's name.
                    jsonObject.put("offset", markers.get(i).getName());
                    jsonObject.put("name", markers.get(i).getName());
                    jsonObject.put("latitude", markers.get(i).getLat());
                    jsonObject.put("longitude", markers.get(i).getLng());
                    jsonObject.put("notes", markers.get(i).getNote());
                    // Only a non-empty image path without "http" gets a key, made of the task id
                    // followed by the marker name (task "T9" with marker "3" gives "T93").
                    // getSubPointsImageMap uses the same key for the file, so each payload entry
                    // can be paired with its image.
                    if (!TextUtils.isEmpty(markers.get(i).getImage()) && !markers.get(i).getImage().contains("http"))
                        jsonObject.put("image_key", taskId + markers.get(i).getName());
                    else
                        jsonObject.put("image_key", "");
                    jsonObject.put("account_id", MyApp.getUserProfile().getAccountId());
                    jsonObject.put("encoded_point_data", "");
                    if (isInsert)
                        jsonObject.put("creation_datetime", dateTime);
                    else
                        jsonObject.put("updation_datetime", dateTime);
                    array.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  array;
    }

    /**
     * Maps the same key as getSubPoints to a File for each marker whose image is non-empty and has
     * no "http". Two markers with the same name in one task share a key, so the later one replaces
     * the earlier. Pass the same isInsert as getSubPoints so the keys match.
     */
    public Map<String, File> getSubPointsImageMap(boolean isInsert) {
        Map<String, File> filesList = new HashMap<>();
        try {
            List<ModelUserMarker> markers;
            if(isInsert)
                markers = getInsertMarkers();
            else
                markers = getUpdateMarkers();

            if(!ObjectUtils.isEmpty(markers)) {
                for (int i = 0; i < markers.size(); i++) {
                    if (!TextUtils.isEmpty(markers.get(i).getImage()) && !markers.get(i).getImage().contains("http"))
                        filesList.put(taskId + markers.get(i).getName(), new File(markers.get(i).getImage()) );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  filesList;
    }


    public String getUploadStatus() {
        return uploadStatus;
    }

    /**
     * Builds an unsaved task from a server object. Every field is read with getString, so any
     * missing key throws JSONException and null is returned, which syncObject skips. syncObject
     * later replaces the account id read here with the current account.
     */
    private static ModelTask parseObject(JSONObject jsonObject) {
        ModelTask task = null;
        try {
            String uid = jsonObject.getString("g_task_id");
            String accountId = jsonObject.getString("account_id");
            task = new ModelTask(accountId, uid);
            task.setTrackName(jsonObject.getString("track_name"));
            task.setSaveTime(jsonObject.getString("creation_datetime"));
            task.setWorkerName(jsonObject.getString("worker_name"));
            task.setCropSeasonId(jsonObject.getString("crop_season_id"));
            task.setCropSeasonName(jsonObject.getString("crop_season_name"));
            task.setFieldName(jsonObject.getString("field_name"));
            task.setFieldId(jsonObject.getString("field_id"));
            task.setVehicleName(jsonObject.getString("vehicle_name"));
            task.setVehicleId(jsonObject.getString("vehicle_id"));
            task.setWorkedTime(NumberParser.parseInt(jsonObject.getString("worked_time")));
            task.setWorkedArea(NumberParser.parseDouble(jsonObject.getString("worked_area")));
            task.setMaxSpeed(NumberParser.parseDouble(jsonObject.getString("max_speed")));
            task.setAvgSpeed(NumberParser.parseDouble(jsonObject.getString("avg_speed")));
            task.setOperationId(jsonObject.getString("task_type_id"));
            task.setOperationName(jsonObject.getString("task_type_name"));
            task.setScoutId(jsonObject.getString("scout_task_id"));
            task.setWidth(NumberParser.parseDouble(jsonObject.getString("v_width")));
            task.setStraight(NumberParser.parseInt(jsonObject.getString("is_straight")) == 1);
            task.setLeftCount(NumberParser.parseInt(jsonObject.getString("left_count")));
            task.setRightCount(NumberParser.parseInt(jsonObject.getString("right_count")));
            // The width is set just above and cast to int here, so setWidth must run before this
            // line.
            task.setRoute(JSON2Route(jsonObject.getString("route"), (int)task.getWidth()));
            // Status "2" and uploaded true keep this row out of getAllForUpload.
            task.setUploadStatus("2");
            task.setUploaded(true);
        } catch (JSONException e) {
            e.printStackTrace();
            task = null;
        }
        return task;
    }


    /**
     * Returns the first row with this task id under the current account, or null when none
     * matches.
     */
    public static ModelTask getTask(String taskId) {

        List<ModelTask> tracks = find(ModelTask.class, "account_id=? and  task_id=?", MyApp.getUserProfile().getAccountId(), String.valueOf(taskId));

        if (ObjectUtils.isEmpty(tracks))
            return null;
        else
            return tracks.get(0);
    }
    /**
     * INSERT saves only when no row with this task id exists, so an existing local row is kept as
     * it is. UPDATE deletes the stored row and saves the parsed one, replacing it rather than
     * merging. DELETE removes the stored row. An UPDATE or DELETE for a task not stored locally
     * does nothing.
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {
        ModelTask anObject = parseObject(jsonObject);
        if (anObject != null) {
            // Set before the save so the new row carries the current account and is later found by
            // getAll and getTask.
            anObject.setAccountId(MyApp.getUserProfile().getAccountId());
            ModelTask stored = getTask(anObject.getTaskId());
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
     * Applies inserted, then updated, then deleted entries and skips any null array. A
     * JSONException from getJSONObject ends the run, including all later arrays, and leaves the
     * earlier entries applied.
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
