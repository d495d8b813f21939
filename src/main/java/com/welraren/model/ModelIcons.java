package com.welraren.model;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.welraren.MyApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modal class for vehicle icons
 *
 * @see SugarRecord
 */
public class ModelIcons extends SugarRecord {

    /**
     * Url of the icon
     */
    private String url = "";
    /**
     * File name of the icon
     */
    private String name = "";
    /**
     * Account the icon belongs to
     */
    private String accountId = "";

    /**
     * Modal class default constructor
     */
    public ModelIcons() {
        super();
    }

    /**
     * Constructor to make modal object for an account
     *
     * @param accountId Account the icon belongs to
     */
    public ModelIcons(String accountId) {
        super();
        this.accountId = accountId;
    }

    /**
     * Constructor to make modal object with account, url and name
     *
     * @param accountId Account the icon belongs to
     * @param url       Url of the icon
     * @param name      File name of the icon
     */
    public ModelIcons(String accountId, String url, String name) {
        super();
        this.accountId = accountId;
        this.url = url;
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get icon object from database for specified url
     *
     * @param url Url of the icon
     * @return Icon object from database
     */
    public static ModelIcons getObject(String url) {

        // Matches on url alone, across all accounts, unlike getAll. Returns null for a null or
        // empty url or when nothing matches, else the first match.
        ModelIcons icon = null;

        if (!TextUtils.isEmpty(url)) {

            List<ModelIcons> list = ModelIcons.find(ModelIcons.class, "url=?", url);

            if (list.size() > 0) {
                icon = list.get(0);
            }
        }
        return icon;
    }

    public static List<ModelIcons> getAll() {
        return find(ModelIcons.class, "account_id=?", MyApp.getUserProfile().getAccountId());
    }

    /**
     * Make model object and save object in database if not exist for icon url
     *
     * @param url Icon url from server
     */
    private static void syncObject(String url) {

        List<ModelIcons> list = find(ModelIcons.class, "url=? and account_id=?", url, MyApp.getUserProfile().getAccountId());
        ModelIcons icon = list.isEmpty() ? null : list.get(0);

        // A url already stored for this account is skipped, so it is never added twice.
        if (icon == null) {

            icon = new ModelIcons(MyApp.getUserProfile().getAccountId());
            icon.setUrl(url);
            // The name is the text after the last slash: "a/b/car.png" gives "car.png"; with no
            // slash, -1 + 1 = 0 keeps the whole url.
            icon.setName(url.substring(url.lastIndexOf("/") + 1));
            icon.save();
        }
    }

    /**
     * Parse icon array object from server to get field and make object to save in database
     *
     * @param iconObject Icon array as a object from server
     */
    public static void sync(JSONObject iconObject) {
        try {
            // Only the first fp_vehicle_icons element is read. A missing key or an empty array
            // throws here and nothing is synced; a failure inside the loop keeps the icons saved
            // before it.
            JSONObject jsonObject = iconObject.getJSONArray("fp_vehicle_icons").getJSONObject(0);
            JSONArray jsonArray = jsonObject.getJSONArray("records");
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {

                syncObject(jsonArray.getString(i));
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
