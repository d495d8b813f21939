/*
 * Stores farms as Sugar ORM rows for the current account, each linked to a ModelClient through
 * clientId and owning ModelField rows through their farm_id. getAll and getAllForUpload filter by
 * the account id read from MyApp's profile, while getObject matches uid alone. sync takes a server
 * change set and applies inserted, updated and deleted entries in that order, marking each parsed
 * farm as uploaded.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelFarm extends SugarRecord {

  private String uid = "";
  private String name = "";
  private String clientId = "";
  private String accountId = "";

  /**
   * Stays false for farms made on the device; sync sets it true, and getAllForUpload lists the
   * rows still at "0".
   */
  private Boolean uploaded = false;

  public ModelFarm() {
  }

  public ModelFarm(String accountId) {
    this.accountId = accountId;
  }

  public ModelFarm(String accountId, String uid, String name, String clientId) {
    this.accountId = accountId;

    this.uid = uid;
    this.name = name;
    this.clientId = clientId;
  }

  public String getAccountId() {
    return accountId;
  }

  public List<ModelField> getFields()
  {
    // Returns fields of the current account whose farm_id equals this farm's uid.
    List<ModelField> fieldList = ModelField.find(
            ModelField.class, "account_id=? and farm_id=?",
            MyApp.getUserProfile().getAccountId(),
            uid
    );

    return fieldList;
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

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  //########################### OBJECT #####################################
  public static ModelFarm getObject(String uid) {
    ModelFarm farm = null;

    // A null or empty uid returns null with no query; the lookup spans every account.
    if(!TextUtils.isEmpty(uid)) {
      List<ModelFarm> farmList = ModelFarm.find(
              ModelFarm.class,
              "uid=?", uid
      );
      if (farmList.size() > 0) {
        farm = farmList.get(0);
      }
    }
    return farm;
  }

  public static List<ModelFarm> getAll() {
    List<ModelFarm> farmList = ModelFarm.find(
            ModelFarm.class,
            "account_id=?",
            MyApp.getUserProfile().getAccountId());

    return farmList;
  }

  public static List<ModelFarm> getAllForUpload() {
    List<ModelFarm> farmList = ModelFarm.find(
            ModelFarm.class,
            "account_id=? and uploaded=?",
            MyApp.getUserProfile().getAccountId(), "0"
    );

    return farmList;
  }

  //############################### PARSE ##################################

  private static ModelFarm parseObject(JSONObject json) {

    ModelFarm farm = null;
    try {
      String uid = json.getString("farm_id");
      String name = json.getString("farm_name");
      String clientId = json.getString("client_id");

      // The account id comes from the signed-in profile; farm_id, farm_name and client_id must all
      // be present, or the entry yields null.
      farm = new ModelFarm(MyApp.getUserProfile().getAccountId(), uid, name, clientId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return farm;
  }

  private static void syncObject(JSONObject json, SyncAction syncAction) {
    ModelFarm farm = parseObject(json);

    if (farm != null) {
      // Matched by uid alone, so a row kept under another account also counts as existing.
      ModelFarm farmDb = ModelFarm.getObject(farm.getUid());

      farm.setUploaded(true);

      // Only a new uid on INSERT, or a known uid on UPDATE or DELETE, changes the table.
      if (farmDb == null && syncAction == SyncAction.INSERT) {
        farm.save();
      } else if (farmDb != null && syncAction == SyncAction.INSERT) {

      } else if (farmDb != null && syncAction == SyncAction.UPDATE) {
        // Delete then save: the replacement is a new row with a new Sugar id and the same uid.
        farmDb.delete();
        farm.save();
      } else if (farmDb != null && syncAction == SyncAction.DELETE) {
        farmDb.delete();
      }
    }
  }

  public static void sync(SyncChanges changes) {
    // A JSONException from any entry stops the rest of the set, including later lists.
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
