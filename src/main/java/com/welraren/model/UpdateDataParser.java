/*
 * Reads id remappings from a reply's update_data object, where each table key holds an array of
 * objects with an old id and a new id. The per-table helpers pass their own table and key names to
 * parseFirstPair. parsePairList returns every pair for a table.
 */
package com.welraren.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataParser {

    /**
     * The old key name differs from the other helpers, so it has to match the reply exactly or
     * null is returned.
     */
    public static IdPair parseVehicleUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_vehicle", "old_vehicle_id_id", "new_vehicle_id_id");
    }

    public static IdPair parseFieldUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_field", "field_id", "new_field_id");
    }

    public static IdPair parseCropSeasonUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_crop_season", "old_crop_season_id", "new_crop_season_id");
    }

    public static IdPair parseClientUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_client", "client_id", "new_client_id");
    }

    public static IdPair parseFarmUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_farm", "farm_id", "new_farm_id");
    }

    public static IdPair parseGuidanceTaskUpdate(JSONObject object) {
        return parseFirstPair(object, "fp_guidance_task", "old_guidance_task_id", "new_guidance_task_id");
    }

    /**
     * Reads only element 0 of the table's array, and any further pairs are ignored. Returns null
     * when there is no reply, or update_data, the table key, the array contents or either id key is
     * missing.
     */
    public static IdPair parseFirstPair(JSONObject object, String key, String oldKey, String newKey) {
        IdPair pair = null;
        // Checked before the try, because only JSONException is caught below.
        if (object == null) return null;

        try {
            JSONObject updateData = object.getJSONObject("update_data");
            JSONArray array = updateData.getJSONArray(key);

            if (array != null && array.length() >= 1) {
                JSONObject idObject = array.getJSONObject(0);
                pair = new IdPair(idObject.getString(oldKey), idObject.getString(newKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pair;
    }

    /**
     * Collects a pair from every element in order. If an element lacks either key, the exception
     * stops the loop and the pairs gathered before it are returned. A missing update_data or table
     * key gives an empty list.
     */
    public static List<IdPair> parsePairList(JSONObject object, String key, String oldKey, String newKey) {
        List<IdPair> returnArray = new ArrayList<IdPair>();

        try {
            JSONObject updateData = object.getJSONObject("update_data");
            JSONArray array = updateData.getJSONArray(key);

            if (array != null && array.length() >= 1) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject idObject = array.getJSONObject(i);
                    returnArray.add(new IdPair(idObject.getString(oldKey), idObject.getString(newKey)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnArray;
    }

    /**
     * An immutable old/new id pair, read through getOldId and getNewId.
     */
    public static class IdPair {
        String oldId;
        String newId;

        public IdPair(String oldId, String newId) {
            this.oldId = oldId;
            this.newId = newId;
        }

        public String getOldId() {
            return oldId;
        }

        public String getNewId() {
            return newId;
        }
    }
}
