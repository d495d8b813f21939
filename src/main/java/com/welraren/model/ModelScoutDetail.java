package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.google.android.gms.maps.model.LatLng;
import com.welraren.MyApp;
import com.welraren.util.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scout detail modal
 *
 * @see SugarRecord
 */
public class ModelScoutDetail extends SugarRecord {

    /**
     * scout detail id
     */
    private String uid = "";
    /**
     * id of the scout this detail belongs to
     */
    private String scoutId = "";
    /**
     * Geometry JSON of the detail
     */
    private String area = "";
    /**
     * "1" when the detail is a marker, else "0"
     */
    private String isMarker = "0";
    /**
     * Account id
     */
    private String accountId = "";

    /**
     * Constructor of modal
     */
    public ModelScoutDetail() {

        super();
    }

    /**
     * Constructor of modal
     *
     * @param accountId  account id
     */
    public ModelScoutDetail(String accountId) {

        this.accountId = accountId;
    }

    /**
     * Constructor of modal
     *
     * @param accountId account id
     * @param uid       uid field
     * @param scoutId   uid field of scout
     * @param area      geometry JSON of the detail
     */
    public ModelScoutDetail(String accountId, String uid, String scoutId, String area) {

        super();

        this.accountId = accountId;
        this.uid = uid;
        this.scoutId = scoutId;
        this.area = area;
        // Every parsed detail starts as a non-marker; syncMarkerObject calls setMarker(true)
        // before saving.
        this.isMarker = "0";
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUid() {
        return uid;
    }

    public String getScoutId() {
        return scoutId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    /**
     * Get scout detail object from database for specified scout detail id
     *
     * @param uid scout detail id
     * @return scout detail object from database
     */
    public static ModelScoutDetail getObject(String uid) {

        ModelScoutDetail detail = null;

        if (!TextUtils.isEmpty(uid)) {

            // Matches on uid across all accounts, unlike the list queries below, which are scoped
            // to the current account.
            List<ModelScoutDetail> list = ModelScoutDetail.find(ModelScoutDetail.class, "uid=?", uid);

            if (list.size() > 0) {
                detail = list.get(0);
            }
        }
        return detail;
    }

    public static List<ModelScoutDetail> getAll() {

        return ModelScoutDetail.find(ModelScoutDetail.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    public static List<ModelScoutDetail> getAllByScout(String scoutId) {

        return ModelScoutDetail.find(ModelScoutDetail.class, "account_id=? and scout_id=?", MyApp.getUserProfile().getAccountId(), scoutId);
    }

    public static List<ModelScoutDetail> getAllMarkerByScout(String scoutId) {

        return ModelScoutDetail.find(ModelScoutDetail.class, "account_id=? and scout_id=? and is_marker=1", MyApp.getUserProfile().getAccountId(), scoutId);
    }

    public String getGeometryData() {

        try {

            // area is expected to hold a JSON object with "type" and "geometry". POLYLINE returns
            // the geometry value as a string and POLYGON returns the first element of its geometry
            // array. Any other type, including MARKER, an empty array or unparseable JSON, gives
            // "".
            JSONObject areaObject = new JSONObject(area);
            String type = areaObject.getString("type");

            if (TextUtils.equals(type, "POLYLINE")) {

                return areaObject.getString("geometry");

            } else if (TextUtils.equals(type, "POLYGON")) {

                JSONArray jsonArray = areaObject.getJSONArray("geometry");

                if (jsonArray.length() > 0) {
                    return jsonArray.getString(0);
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return "";
    }

    public LatLng getMarkerLatLng() {

        LatLng latLng = null;

        try {

            // Only a MARKER whose geometry array holds at least two numbers gives a point. Element
            // 0 is latitude and element 1 is longitude, so [12.5, 77.6] gives LatLng(12.5, 77.6),
            // and further elements are ignored. In every other case, or when a value is not a
            // number, null is returned.
            JSONObject areaObject = new JSONObject(area);
            String type = areaObject.getString("type");

            if (TextUtils.equals(type, "MARKER")) {

                JSONArray jsonArray = areaObject.getJSONArray("geometry");

                if (jsonArray.length() >= 2) {

                    latLng = new LatLng(jsonArray.getDouble(0), jsonArray.getDouble(1));
                    LogUtil.info("ModelDetails: ", "getMarkerLatLng: " + latLng);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return latLng;
    }

    private static ModelScoutDetail parseObject(JSONObject jsonObject) {

        ModelScoutDetail scoutDetail = null;

        try {

            String uid = jsonObject.getString("scout_task_sub_id");
            String scoutId = jsonObject.getString("scout_task_id");
            // parsing fails when the name is missing
            jsonObject.getString("name");
            // The geometry value is kept as text in area and is parsed only by getGeometryData and
            // getMarkerLatLng.
            String area = jsonObject.getString("geometry");
            scoutDetail = new ModelScoutDetail(MyApp.getUserProfile().getAccountId(), uid, scoutId, area);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return scoutDetail;
    }

    /**
     * Make scout detail object and insert, update or delete it in database for scout detail object
     *
     * @param jsonObject scout detail object from server to parse field
     */
    private static void syncObject(JSONObject jsonObject, SyncAction syncAction) {

        ModelScoutDetail detail = parseObject(jsonObject);

        // Details without POLYLINE or non-empty POLYGON geometry are skipped for every action.
        // Markers therefore never pass through here, and a delete is applied only if the payload
        // still carries such geometry.
        if (detail != null && !TextUtils.isEmpty(detail.getGeometryData())) {

            ModelScoutDetail detailLocal = getObject(detail.getUid());

            if (detailLocal == null && syncAction == SyncAction.INSERT) {

                detail.save();

            } else if (detailLocal != null && syncAction == SyncAction.INSERT) {

                //do nothing

            } else if (detailLocal != null && syncAction == SyncAction.UPDATE) {

                detailLocal.delete();
                detail.save();

            } else if (detailLocal != null && syncAction == SyncAction.DELETE) {

                detailLocal.delete();
            }
        }
    }

    public void setMarker(boolean marker) {
        isMarker = marker ? "1" : "0";
    }

    /**
     * Make marker scout detail object and insert, update or delete it in database,
     * only when its scout is stored
     *
     * @param jsonObject scout detail object from server to parse field
     */
    private static void syncMarkerObject(JSONObject jsonObject, SyncAction syncAction) {

        ModelScoutDetail detail = parseObject(jsonObject);

        // Applied only when the payload holds a valid marker point and its scout is stored for the
        // current account, so scouts must be synced before markers. The same conditions gate
        // DELETE.
        if (detail != null && detail.getMarkerLatLng() != null && ModelScout.getObject(detail.getScoutId()) != null) {

            // Set before saving so the stored row, including an UPDATE replacement, is a marker.
            detail.setMarker(true);

            ModelScoutDetail detailLocal = getObject(detail.getUid());

            // INSERT keeps an existing row unchanged. UPDATE deletes the stored row and saves the
            // parsed marker. UPDATE or DELETE with no local row does nothing.
            if (detailLocal == null && syncAction == SyncAction.INSERT) {

                detail.save();

            } else if (detailLocal != null && syncAction == SyncAction.INSERT) {

                //do nothing

            } else if (detailLocal != null && syncAction == SyncAction.UPDATE) {

                detailLocal.delete();
                detail.save();

            } else if (detailLocal != null && syncAction == SyncAction.DELETE) {

                detailLocal.delete();
            }
        }
    }

    /**
     * Parse scout detail changes from server to get field and make object to save in database
     *
     * @param changesJsonObject inserted, updated and deleted scout details from server
     */
    public static void sync(SyncChanges changesJsonObject) {
        try {

            // The lists are applied inserted, then updated, then deleted. An element that is not a
            // JSON object ends the rest of the sync, and changes already made stay.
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

    /**
     * Parse marker scout detail changes from server to get field and make object to save in database
     *
     * @param changesJsonObject inserted, updated and deleted scout details from server
     */
    public static void syncMarker(SyncChanges changesJsonObject) {
        try {

            // Same order and failure rule as sync, but each entry goes through the marker checks
            // in syncMarkerObject.
            JSONArray insertedArray = changesJsonObject.getInserted();
            if (insertedArray != null) {

                int insertedLength = insertedArray.length();

                for (int i = 0; i < insertedLength; i++) {

                    syncMarkerObject(insertedArray.getJSONObject(i), SyncAction.INSERT);
                }
            }

            JSONArray updatedArray = changesJsonObject.getUpdated();
            if (updatedArray != null) {

                int updatedLength = updatedArray.length();

                for (int i = 0; i < updatedLength; i++) {

                    syncMarkerObject(updatedArray.getJSONObject(i), SyncAction.UPDATE);
                }
            }

            JSONArray deletedArray = changesJsonObject.getDeleted();
            if (deletedArray != null) {

                int deletedLength = deletedArray.length();

                for (int i = 0; i < deletedLength; i++) {

                    syncMarkerObject(deletedArray.getJSONObject(i), SyncAction.DELETE);
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
