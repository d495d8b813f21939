/*
 * Records a crop's season for the current account as a Sugar ORM row: the crop it belongs to by
 * cropId, a year, and activity start and end, all kept as the strings the server sends. getName
 * and getTasks follow links to ModelCrop and ModelTask with a query on each call. sync applies a
 * server change set in the order inserted, updated, deleted, matching stored rows by uid across
 * all accounts. On update it replaces a row by deleting it and saving the parsed copy.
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

public class ModelCropSeason extends SugarRecord {

  private String uid = "";
  private String cropId = "";
  /**
   * year and the activity bounds are never parsed here; the text is stored as received and handed
   * back unchanged.
   */
  private String year = "";
  private String activityStart = "";
  private String activityEnd = "";

  private Boolean uploaded = false;
  private String accountId = "";

  public ModelCropSeason() {
  }

  public ModelCropSeason(String accountId) {
    this.accountId = accountId;
  }

  public ModelCropSeason(String accountId, String uid, String cropId, String year, String activityStart, String activityEnd) {
    this.accountId = accountId;
    this.uid = uid;

    this.cropId = cropId;
    this.year = year;
    this.activityStart = activityStart;
    this.activityEnd = activityEnd;
  }

  public String getAccountId() {
    return accountId;
  }

  public List<ModelTask> getTasks()
  {
    // Returns tasks of the current account whose crop_season_id equals this season's uid.
    List<ModelTask> taskList = ModelTask.find(
        ModelTask.class, "account_id=? and crop_season_id=?",
        MyApp.getUserProfile().getAccountId(),
        uid
    );

    return taskList;
  }

  public boolean isUploaded() {
    return uploaded;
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

  public String getCropId() {
    return cropId;
  }

  public String getName() {
    // Queries ModelCrop on each call; an unknown or empty cropId gives an empty string rather than
    // null.
    ModelCrop crop = ModelCrop.getObject(cropId);
    if (crop == null) {
      return "";
    } else {
      return crop.getName();
    }

  }

  public void setCropId(String cropId) {
    this.cropId = cropId;
  }

  public String getYear() {
    return year;
  }

  public void setYear(String year) {
    this.year = year;
  }

  public String getActivityStart() {
    return activityStart;
  }

  public void setActivityStart(String activityStart) {
    this.activityStart = activityStart;
  }

  public String getActivityEnd() {
    return activityEnd;
  }

  public void setActivityEnd(String activityEnd) {
    this.activityEnd = activityEnd;
  }

  public static boolean isContain(String uid) {
    boolean isContain = false;
    // Counts rows with this uid in any account; a null or empty uid gives false without a query.
    if( !TextUtils.isEmpty(uid)) {
      long count = ModelCropSeason.count(
        ModelCropSeason.class,
        "uid=?", new String[]{uid});

      isContain = count > 0;
    }

    return isContain;
  }

  public static ModelCropSeason getFirst() {
    // getAll runs once for the check and again for the result, so the first row of the current
    // account is read by a second query.
    if(ObjectUtils.isEmpty(getAll()))
      return null;
    else
      return getAll().get(0);
  }

  public static List<ModelCropSeason> getAll() {
    List<ModelCropSeason> modelCropSeasonList = find(
            ModelCropSeason.class,
            "account_id=?", MyApp.getUserProfile().getAccountId()
    );

    return modelCropSeasonList;
  }

  public static List<ModelCropSeason> getAllForUpload() {
    // Returns rows of the current account whose uploaded column is "0", which sync never leaves
    // behind since it saves with uploaded set true.
    List<ModelCropSeason> modelCropSeasonList = find(
            ModelCropSeason.class,
            "account_id=? and uploaded=?", MyApp.getUserProfile().getAccountId(), "0"
    );

    return modelCropSeasonList;
  }

  //########################### OBJECT #####################################
  public static ModelCropSeason getObject(String uid) {
    ModelCropSeason seed = null;
    // A null or empty uid gives null; with several matches, the first is used.
    if(!TextUtils.isEmpty(uid)) {
      List<ModelCropSeason> seedList = ModelCropSeason.find(
          ModelCropSeason.class,
          "uid=?", uid
      );
      if (seedList.size() > 0) {
        seed = seedList.get(0);
      }
    }

    return seed;
  }

  //############################### PARSE ##################################

  private static ModelCropSeason parseObject(JSONObject json) {

    ModelCropSeason cropSeason = null;
    try {
      // The server's crop_season_id becomes uid; any missing key is printed and gives null, and
      // sync then skips the entry.
      String cropSeasonId = json.getString("crop_season_id");
      String cropId = json.getString("crop_id");
      String year = json.getString("year");
      String start = json.getString("activity_start");
      String end = json.getString("activity_end");
      cropSeason = new ModelCropSeason(MyApp.getUserProfile().getAccountId(), cropSeasonId, cropId, year, start, end);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return cropSeason;
  }

  private static void syncObject(JSONObject json, SyncAction syncAction) {
    ModelCropSeason cropSeason = parseObject(json);

    if (cropSeason != null) {
      ModelCropSeason cropSeasonDb = ModelCropSeason.getObject(cropSeason.getUid());

      cropSeason.setUploaded(true);

      // An INSERT of a known uid, and an UPDATE or DELETE of an unknown one, leave the table as it
      // is.
      if (cropSeasonDb == null && syncAction == SyncAction.INSERT) {
        cropSeason.save();
      } else if (cropSeasonDb != null && syncAction == SyncAction.INSERT) {

      } else if (cropSeasonDb != null && syncAction == SyncAction.UPDATE) {
        cropSeasonDb.delete();
        cropSeason.save();
      } else if (cropSeasonDb != null && syncAction == SyncAction.DELETE) {
        cropSeasonDb.delete();
      }
    }
  }

  public static void sync(SyncChanges changes) {
    // A JSONException from a non-object entry ends the run, leaving later entries of every list
    // unapplied.
    try {
      JSONArray inserted = changes.getInserted();
      if (inserted != null) {
        for (int i = 0; i < inserted.length(); i++) {
          JSONObject d = inserted.getJSONObject(i);
          syncObject(d, SyncAction.INSERT);
        }
      }

      JSONArray updated = changes.getUpdated();
      if (updated != null) {
        for (int i = 0; i < updated.length(); i++) {
          JSONObject d = updated.getJSONObject(i);
          syncObject(d, SyncAction.UPDATE);
        }
      }

      JSONArray deleted = changes.getDeleted();
      if (deleted != null) {
        for (int i = 0; i < deleted.length(); i++) {
          JSONObject d = deleted.getJSONObject(i);
          syncObject(d, SyncAction.DELETE);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
