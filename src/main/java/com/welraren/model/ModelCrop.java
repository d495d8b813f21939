/*
 * Keeps crops as Sugar ORM rows per account, each with a server uid, a name and an uploaded flag.
 * Names of the current account feed getNameList, and getObjectByName finds a crop by that name.
 * sync applies server change sets in the order inserted, updated, deleted. Unlike getObject, its
 * match by uid is limited to the current account, so the same uid under another account counts as
 * absent.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelCrop extends SugarRecord {

  private String uid = "";
  private String name = "";

  private Boolean uploaded = false;

  private String accountId = "";

  public ModelCrop() {
  }

  public ModelCrop(String accountId) {
    this.accountId = accountId;
  }

  public ModelCrop(String accountId, String uid, String name) {
    this.uid = uid;
    this.name = name;
    this.accountId = accountId;
    // uploaded starts false here, as in the field default; sync sets it true just before saving.
    this.uploaded = false;
  }

  public String getAccountId() {
    return accountId;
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  //########################### OBJECT #####################################
  public static ModelCrop getObject(String uid) {
    ModelCrop crop = null;

    // A null or empty uid gives null; otherwise the first row with that uid from any account is
    // returned.
    if(!TextUtils.isEmpty(uid)) {
      List<ModelCrop> cropList = ModelCrop.find(
          ModelCrop.class,
          "uid=?", uid
      );
      if (cropList.size() > 0) {
        crop = cropList.get(0);
      }
    }

    return crop;
  }

  //############################### PARSE ##################################

  private static ModelCrop parseObject(JSONObject json) {

    ModelCrop crop = null;
    try {
      String uid = json.getString("crop_id");
      String name = json.getString("crop_name");

      crop = new ModelCrop(MyApp.getUserProfile().getAccountId(), uid, name);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return crop;
  }

  public static ModelCrop getObjectByName(String name) {
    List<ModelCrop> cropList = ModelCrop.find(
        ModelCrop.class,
        "name=? and account_id=?",
        name,
        MyApp.getUserProfile().getAccountId()
    );

    // Matches the exact name within the current account; the first row wins when names repeat, and
    // null means no match.
    if (cropList.size() > 0) {
      return cropList.get(0);
    } else {
      return null;
    }
  }

  public static List<String> getNameList() {
    List<String> cropNameList = new ArrayList<String>();
    try {
      List<ModelCrop> mCropList = ModelCrop.find(
          ModelCrop.class, "account_id=?",
          MyApp.getUserProfile().getAccountId()
      );

      for (ModelCrop crop : mCropList) {
        cropNameList.add(crop.getName());
      }
    } catch (Exception e) {
      // Any failure is printed and the list built so far is returned, possibly empty.
      e.printStackTrace();
    }
    return cropNameList;
  }

  private static void syncObject(JSONObject json, SyncAction syncAction) {
    ModelCrop crop = parseObject(json);

    if (crop != null) {
      // Scoped by account here, so an INSERT of a uid held only by another account saves a second
      // row with that uid.
      List<ModelCrop> cropList = ModelCrop.find(ModelCrop.class, "uid=? and account_id=?", crop.getUid(), MyApp.getUserProfile().getAccountId());
      ModelCrop cropDb = cropList.isEmpty() ? null : cropList.get(0);

      crop.setUploaded(true);

      if (cropDb == null && syncAction == SyncAction.INSERT) {
        crop.save();
      } else if (cropDb != null && syncAction == SyncAction.INSERT) {

      } else if (cropDb != null && syncAction == SyncAction.UPDATE) {
        // An update replaces the stored row: the old one is deleted and the parsed one is saved
        // with a new Sugar id.
        cropDb.delete();
        crop.save();
      } else if (cropDb != null && syncAction == SyncAction.DELETE) {
        cropDb.delete();
      }
    }
  }

  public static void sync(SyncChanges changes) {
    // Inserts go first, then updates, then deletes; a JSONException from a non-object entry stops
    // all entries that remain.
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
