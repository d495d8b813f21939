/*
 * Stores clients as Sugar ORM rows tied to the signed-in account, whose id is read from MyApp's
 * user profile at call time. Lookups by uid span all accounts, while list queries filter on
 * account_id, and getAllForUpload picks rows whose uploaded column is "0". sync walks a server
 * change set in the order inserted, updated, deleted: each entry is parsed into a new record
 * marked uploaded, matched to a stored row by uid, then saved, swapped in or removed.
 */
package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelClient extends SugarRecord {

  private String uid = "";
  private String name = "";
  private String accountId = "";

  /**
   * Every constructor leaves this false; sync sets it true before saving, so getAllForUpload
   * returns only rows that did not come from sync.
   */
  private Boolean uploaded = false;

  public ModelClient() {
  }

  public ModelClient(String accountId) {
    this.accountId = accountId;
  }

  public ModelClient(String accountId, String uid, String name) {
    this.accountId = accountId;

    this.uid = uid;
    this.name = name;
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
  public static ModelClient getObject(String uid) {
    ModelClient client = null;

    // A null or empty uid returns null without a query; when several rows share a uid, the first
    // one found is used.
    if(!TextUtils.isEmpty(uid)) {
      List<ModelClient> clientList = ModelClient.find(ModelClient.class,
              "uid=?", uid);
      if (clientList.size() > 0) {
        client = clientList.get(0);
      }
    }
    return client;
  }

  public List<ModelFarm> getFarms()
  {
    // Returns farms of the current account whose client_id equals this client's uid, or an empty
    // list when none match.
    List<ModelFarm> farmList = ModelFarm.find(
            ModelFarm.class, "account_id=? and client_id=?",
            MyApp.getUserProfile().getAccountId(),
            uid
    );

    return farmList;
  }

  public static List<ModelClient> getAll() {
    List<ModelClient> clientList = ModelClient.find(
            ModelClient.class,
            "account_id=?",
            MyApp.getUserProfile().getAccountId());

    return clientList;
  }

  public static List<ModelClient> getAllForUpload() {
    List<ModelClient> clientList = ModelClient.find(
            ModelClient.class,
            "account_id=? and uploaded=?",
            MyApp.getUserProfile().getAccountId(), "0"
    );

    return clientList;
  }

  //############################### PARSE ##################################

  private static ModelClient parseObject(JSONObject json) {

    ModelClient client = null;
    try {
      String uid = json.getString("client_id");
      String name = json.getString("client_name");

      // The account id is taken from the current profile, not from the JSON; a missing client_id
      // or client_name key is printed and gives null, so sync skips the entry.
      client = new ModelClient(MyApp.getUserProfile().getAccountId(), uid, name);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return client;
  }

  private static void syncObject(JSONObject json, SyncAction syncAction) {
    ModelClient client = parseObject(json);

    if (client != null) {
      ModelClient clientDb = ModelClient.getObject(client.getUid());

      client.setUploaded(true);

      // Only three cases change the table: a new uid on INSERT, or a known uid on UPDATE or
      // DELETE; an INSERT of a known uid and any UPDATE or DELETE of an unknown one do nothing.
      if (clientDb == null && syncAction == SyncAction.INSERT) {
        client.save();
      } else if (clientDb != null && syncAction == SyncAction.INSERT) {

      } else if (clientDb != null && syncAction == SyncAction.UPDATE) {
        // An update is a delete followed by a fresh save, so the row gets a new Sugar id while
        // keeping its uid.
        clientDb.delete();
        client.save();
      } else if (clientDb != null && syncAction == SyncAction.DELETE) {
        clientDb.delete();
      }
    }
  }

  public static void sync(SyncChanges changes) {
    // One entry that is not a JSON object ends the whole run, so the entries and lists after it
    // are skipped.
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
