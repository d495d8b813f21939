/*
 * Settings screen that lists app options as rows and sends each tap to the dialog, screen or web
 * page for that option. bindItems finds all eleven rows and makes the activity their click
 * listener, and onClick dispatches by view id. Several dialogs receive their row so they can
 * update its summary. refreshSummaries rereads the language, unit, GPS source and section settings
 * in onResume, so the rows also show changes made in other screens once the user returns.
 */
package com.welraren.activity.Setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.custom.SettingItem;
import com.welraren.dialog.AlarmDialog;
import com.welraren.dialog.GpsPrefDialog;
import com.welraren.dialog.GpsSourceDialog;
import com.welraren.dialog.LanguageUtils;
import com.welraren.dialog.UnitDialog;
import com.welraren.license.TokenStore;
import com.welraren.model.SectionData;
import com.welraren.network.HttpClientHelper;

public class SettingActivity extends CustomActivity implements View.OnClickListener {
    protected SettingItem feedbackItem;
    protected SettingItem langItem;
    protected SettingItem unitItem;
    protected SettingItem gpsSourceItem;
    protected SettingItem autoSectionItem;
    protected SettingItem gpsPreferItem;
    protected SettingItem alarmItem;
    protected SettingItem additionalItem;
    protected SettingItem webItem;
    protected SettingItem facebookItem;
    protected SettingItem shippingItem;

    /**
     * Only builds the Intent; unlike the start methods of the other settings screens, the caller
     * still has to pass it to startActivity.
     */
    public static Intent start(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_setting);
        setupToolbar(getString(R.string.title_settings));
        bindItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSummaries();
    }

    private void refreshSummaries() {
        // Each summary indexes a name array with the stored value, so each array must be ordered
        // the same way as its values. The unit row uses index 0 for metric and 1 otherwise, and
        // the GPS source row uses the source number directly as the index.
        langItem.setInfo(LanguageUtils.languageNames[MyApp.getLanguage().getIndex()]);
        unitItem.setInfo(UnitDialog.unitNames[MyApp.getSettings().isMetric() ? 0 : 1]);
        gpsSourceItem.setInfo(GpsSourceDialog.loadModeNames(this)[MyApp.getSettings().getGpsSource()]);
        SectionData sectionData = SectionData.load();
        String sectionInfo;
        // Missing section data and invalid section data both show as disabled. Valid data shows
        // its section count; for example, five sections give "Status: Enabled, Sections: 5".
        if (sectionData == null) {
            sectionInfo = "Status: Disabled";
        } else {
            sectionInfo = sectionData.isValid() ? "Status: Enabled, Sections: "
                    + sectionData.getSections().length : "Status: Disabled";
        }
        autoSectionItem.setInfo(sectionInfo);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itemFeedback:
                // Feedback goes out as an email with a fixed subject and body for the user to
                // edit.
                sendEmail("DroidGuide Navigator...",
                        "This is my feedback...\nRegards");
                break;

            case R.id.itemLang:
                // The language and unit helpers get their row so they can update its summary once
                // a choice is made.
                LanguageUtils.showLanguageDialog(this, langItem);
                break;

            case R.id.itemUnit:
                UnitDialog.showUnitDialog(this, unitItem);
                break;

            case R.id.itemGPSSrc:
                new GpsSourceDialog(this, gpsSourceItem).show();
                break;

            case R.id.itemAutoSection:
                SettingSectionsActivity.start(this);
                break;

            case R.id.itemGPSPrefer:
                new GpsPrefDialog(this, gpsPreferItem).show();
                break;

            case R.id.itemAlarm:
                new AlarmDialog(this).show();
                break;

            case R.id.itemAdditional:
                SettingAdditionalActivity.start(this);
                break;

            case R.id.itemShipping:
                TokenStore tokenStore = new TokenStore(this);

                // The shipping page needs a stored token, and without one the user only sees a
                // message. Otherwise the "{token_id}" placeholder in the order path is replaced by
                // the token, and the result is appended to the guide base URL.
                if (TextUtils.isEmpty(tokenStore.getToken())) {
                    showMessage("No shipping info.");
                } else {
                    openUrl(HttpClientHelper.guideUrl + HttpClientHelper.orderPath
                            .replace("{token_id}", tokenStore.getToken()));
                }
                break;

            case R.id.itemWeb:
                openUrl(getString(R.string.string_web_url));
                break;

            case R.id.itemFacebook:
                openUrl(getString(R.string.string_fb_url));
                break;
        }
    }

    /**
     * Each row that the onClick switch handles must be found and registered here; a row that is
     * never given this listener would never reach onClick.
     */
    private void bindItems() {
        feedbackItem = (SettingItem)findViewById(R.id.itemFeedback);
        langItem = (SettingItem)findViewById(R.id.itemLang);
        unitItem = (SettingItem)findViewById(R.id.itemUnit);
        gpsSourceItem = (SettingItem)findViewById(R.id.itemGPSSrc);
        autoSectionItem = (SettingItem)findViewById(R.id.itemAutoSection);
        gpsPreferItem = (SettingItem)findViewById(R.id.itemGPSPrefer);
        alarmItem = (SettingItem)findViewById(R.id.itemAlarm);
        additionalItem = (SettingItem)findViewById(R.id.itemAdditional);
        webItem = (SettingItem)findViewById(R.id.itemWeb);
        facebookItem = (SettingItem)findViewById(R.id.itemFacebook);
        shippingItem = (SettingItem)findViewById(R.id.itemShipping);

        additionalItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        langItem.setOnClickListener(this);
        unitItem.setOnClickListener(this);
        gpsSourceItem.setOnClickListener(this);
        autoSectionItem.setOnClickListener(this);
        gpsPreferItem.setOnClickListener(this);
        alarmItem.setOnClickListener(this);
        webItem.setOnClickListener(this);
        facebookItem.setOnClickListener(this);
        shippingItem.setOnClickListener(this);
    }
}
