/*
 * Keeps fields as Sugar ORM rows for the current account: a farm link, boundary and tillable areas
 * as text, shape JSON and an is_del marker. getAll lists only rows whose is_del is "0", while the
 * upload queries split rows by the uploaded column. getGeometryData reads the first geometry entry
 * out of the shape JSON. sync applies a server change set in the order inserted, updated, deleted,
 * matching stored rows by uid across accounts.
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

public class ModelField extends SugarRecord {

  private String uid = "";
  private String name = "";
  private String farmId = "";
  private String boundaryArea = "";
  private String tillableArea = "";
  /**
   * Holds JSON text from the server's shape_data key; getGeometryData expects an object holding a
   * geometry array.
   */
  private String shapeData = "";

  private Boolean uploaded = false;
  /**
   * Kept as the server's text; getAll shows only rows where it equals "0", so any other value
   * hides the field there.
   */
  private String isDel = "";

  private String accountId = "";

  public ModelField() {
  }

  public ModelField(String accountId) {
    this.accountId = accountId;
  }

  /**
   * Builds a field with just an account and a uid; the other text fields stay empty strings.
   */
  public ModelField(String accountId, String uid) {
    this.accountId = accountId;

    this.uid = uid;
  }

  public ModelField(
          String accountId,
          String uid,
          String name,
          String farmId,
          String boundaryArea,
          String tillableArea,
          String shapeData,
          String isDel) {

    this.accountId = accountId;

    this.uid = uid;
    this.name = name;
    this.farmId = farmId;
    this.boundaryArea = boundaryArea;
    this.tillableArea = tillableArea;
    this.shapeData = shapeData;
    this.isDel = isDel;
  }

  public String getIsDel() {
    return isDel;
  }

  public void setIsDel(String isDel) {
    this.isDel = isDel;
  }

  public String getAccountId() {
    return accountId;
  }

  public List<ModelTask> getTasks()
  {
    // Returns tasks of the current account whose field_id equals this field's uid.
    List<ModelTask> taskList = ModelTask.find(
        ModelTask.class, "account_id=? and field_id=?",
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFarmId() {
    return farmId;
  }

  public String getFarmName()
  {
    // Looks the farm up by id on each call and returns an empty string when it is missing.
    ModelFarm mFarm = ModelFarm.getObject(farmId);
    if (mFarm == null) {
      return "";
    } else {
      return mFarm.getName();
    }
  }

  public void setFarmId(String farmId) {
    this.farmId = farmId;
  }

  public String getBoundaryArea() {
    return boundaryArea;
  }

  public void setBoundaryArea(String boundaryArea) {
    this.boundaryArea = boundaryArea;
  }

  public String getTillableArea() {
    return tillableArea;
  }

  public void setTillableArea(String tillableArea) {
    this.tillableArea = tillableArea;
  }

  public String getShapeData() {
    return shapeData;
  }

  public static boolean isContain(String uid) {
    boolean isContain = false;
    // A row from any account counts; a null or empty uid gives false without a query.
    if(!TextUtils.isEmpty(uid)) {
      long count = ModelField.count(
        ModelField.class,
        "uid=?", new String[]{uid});

      isContain = count > 0;
    }

    return isContain;
  }

  public static ModelField getFirst() {
    // getAll is queried twice, once to test for rows and once to take the first.
    if(ObjectUtils.isEmpty(getAll()))
      return null;
    else
      return getAll().get(0);
  }

  //########################### OBJECT #####################################
  public static ModelField getObject(String uid) {
    ModelField crop = null;
    if(!TextUtils.isEmpty(uid)) {
      List<ModelField> cropList = ModelField.find(
        ModelField.class,
        "uid=?", uid
      );
      if (cropList.size() > 0) {
        crop = cropList.get(0);
      }
    }

    return crop;
  }

  public static List<ModelField> getAll() {
    // Returns rows of the current account with is_del "0"; a row whose is_del is empty, the
    // default, is not listed.
    List<ModelField> cropList = ModelField.find(
            ModelField.class,
            "account_id=? and is_del=?",
            MyApp.getUserProfile().getAccountId(), "0"
    );

    return cropList;
  }

  public static List<ModelField> getAllForUpload() {
    // Returns current-account rows whose uploaded column is "0"; no is_del filter is applied.
    List<ModelField> cropList = ModelField.find(
            ModelField.class,
            "account_id=? and uploaded=?",
            MyApp.getUserProfile().getAccountId(), "0"
    );

    return cropList;
  }

  public static List<ModelField> getAllForDeleteUpload() {
    // Returns current-account rows whose uploaded column is "1", whether deleted or not.
    List<ModelField> cropList = ModelField.find(
            ModelField.class,
            "account_id=? and uploaded=?",
            MyApp.getUserProfile().getAccountId(), "1"
    );

    return cropList;
  }

  public String getGeometryData() {
    String geometryData = "";
    try {
      // For shapeData {"geometry":["A"]} this returns "A"; empty or malformed text, or a missing
      // geometry array, is printed and gives an empty string.
      JSONObject jsonObject = new JSONObject(shapeData);
      JSONArray jsonGeometry = jsonObject.getJSONArray("geometry");
      geometryData = jsonGeometry.getString(0);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return geometryData;
  }

  public void setShapeData(String shapeData) {
    this.shapeData = shapeData;
  }

  //############################### PARSE ##################################

  private static ModelField parseObject(JSONObject json) {

    ModelField field = null;
    try {
      String uid = json.getString("field_id");
      String name = json.getString("field_name");
      String farmId = json.getString("farm_id");
      String boundaryArea = json.getString("boundary_area");
      // Every key must be present; if one is missing, the exception is printed and null is
      // returned, so sync skips the entry.
      String tillableArea = json.getString("tilable_area");
      String shapeData = json.getString("shape_data");
      String isDel = json.getString("is_del");

      field = new ModelField(
              MyApp.getUserProfile().getAccountId(),
              uid,
              name,
              farmId,
              boundaryArea,
              tillableArea,
              shapeData,
              isDel
      );

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return field;
  }

  private static void syncObject(JSONObject json, SyncAction syncAction) {
    ModelField field = parseObject(json);

    if (field != null) {
      // Matched by uid alone, so a row under another account counts as already stored.
      ModelField fieldDb = ModelField.getObject(field.getUid());

      field.setUploaded(true);

      // Only a new uid on INSERT, or a known uid on UPDATE or DELETE, changes the table.
      if (fieldDb == null && syncAction == SyncAction.INSERT) {
        field.save();
      } else if (fieldDb != null && syncAction == SyncAction.INSERT) {

      } else if (fieldDb != null && syncAction == SyncAction.UPDATE) {
        // The stored row is dropped and the parsed copy saved, giving it a new Sugar id under the
        // same uid.
        fieldDb.delete();
        field.save();
      } else if (fieldDb != null && syncAction == SyncAction.DELETE) {
        fieldDb.delete();
      }
    }
  }

  public static void sync(SyncChanges changes) {
    // A JSONException from a non-object entry stops all remaining entries and lists.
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
