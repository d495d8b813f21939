/*
 * Screen for extra GPS options: two toggles for live area and SBAS, a GPS frequency picker, and a
 * link to the Bluetooth GPS diagnostics screen. onCreate takes the shared AppSettings, binds the
 * rows and then shows the stored values; it binds first because loadSettings uses the rows found
 * by initViews. Each toggle writes its new state back to the settings as soon as it changes, and
 * the frequency picker receives its row so it can update the shown label.
 */
package com.welraren.activity.Setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.CustomActivity;
import com.welraren.custom.SettingItem;
import com.welraren.dialog.FrequencyPicker;
import com.welraren.gps.bluetooth.provider.BluetoothGpsActivity;
import com.welraren.util.LogUtil;

public class SettingAdditionalActivity extends CustomActivity implements View.OnClickListener {

    private SettingItem liveAreaItem;
    private SettingItem freqItem;
    private SettingItem sbasItem;
    private SettingItem diagItem;

    private AppSettings settings;

    public static void start(Context context){
        Intent intent = new Intent(context, SettingAdditionalActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_additional);
        settings = MyApp.getSettings();
        initViews();
        loadSettings();
    }

    private void initViews() {
        LogUtil.infoApp("loadGui");
        liveAreaItem = (SettingItem) findViewById(R.id.itemLiveArea);
        freqItem = (SettingItem) findViewById(R.id.itemFreq);
        sbasItem = (SettingItem) findViewById(R.id.itemSBAS);
        diagItem = (SettingItem) findViewById(R.id.itemDiag);

        // All four rows get this click listener, but onClick handles only the frequency and
        // diagnostics rows. In this screen the two toggles change their settings only through the
        // checked listeners below.
        setClickListener(liveAreaItem);
        setClickListener(freqItem);
        setClickListener(sbasItem);
        setClickListener(diagItem);

        liveAreaItem.setCheckedListener(new SettingItem.CheckedListener() {
            @Override
            public void onChecked(boolean isChecked) {
                settings.setLiveArea(isChecked);
            }
        });
        sbasItem.setCheckedListener(new SettingItem.CheckedListener() {
            @Override
            public void onChecked(boolean isChecked) {
                settings.setSbas(isChecked);
            }
        });
    }

    private void loadSettings() {
        // The stored frequency is used directly as an index into the picker's labels, so it has to
        // stay within that array's range.
        freqItem.setInfo(FrequencyPicker.frequencyLabels[settings.getGpsFrequency()]);
        liveAreaItem.setChecked(settings.isLiveArea());
        sbasItem.setChecked(settings.isSbas());
    }

    private void setClickListener(SettingItem item){
        item.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itemFreq:
                FrequencyPicker.show(this, freqItem);
                break;

            case R.id.itemDiag:
                startActivity(new Intent(this, BluetoothGpsActivity.class));
                break;
        }
    }
}
