/*
 * Lets the user choose one of four GPS sources (demo, built-in, Bluetooth or serial) and then
 * either starts that source or sends them to buy or activate a license. Each mode button sets
 * sourceMode and relabels Start as Start or Buy, and shows Validate when a license is needed; the
 * choice depends on AppState.count and AppConfig.strict. The Start handler reads that label back
 * to decide between saving the chosen source and opening its screen, or falling back to demo and
 * opening a checkout URL in the browser. Validate runs LicenseActivator, which reports back
 * through onResult, and each outcome is shown in an OK dialog.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welraren.AppConfig;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.custom.SettingItem;
import com.welraren.gps.bluetooth.provider.BluetoothGpsActivity;
import com.welraren.license.DeviceIdentity;
import com.welraren.license.LicenseActivator;
import com.welraren.location.PosGetter;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.CardChecker;
import com.welraren.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the LicenseActivator's listener in onCreate, so activation outcomes arrive in
 * onResult and onMissingInfo.
 */
public class GpsSourceDialog extends Dialog implements LicenseActivator.ActivationListener {
    Button startButton;
    Button cancelButton;
    Button validateButton;
    ImageButton demoButton;
    ImageButton builtInButton;
    ImageButton btButton;
    ImageButton rsButton;

    /**
     * Settings row that shows the chosen mode name; the Start handler updates its info text before
     * leaving.
     */
    SettingItem settingItem;
    Context context;
    /**
     * Indexed by AppSettings.GPS_*, so its order must match them: demo, built-in,
     * Bluetooth, serial. Only loadModeNames fills it, and it has to run before Start is pressed.
     */
    public static String[] modeNames;
    /**
     * Mode highlighted in the dialog, compared against the AppSettings.GPS_* constants. It starts
     * as the stored source and is only written back to settings by the Start handler.
     */
    int sourceMode;

    AppSettings settings2;
    /**
     * Created in onCreate before initViews, because the Validate listener calls activate() on it.
     */
    LicenseActivator validator;

    public GpsSourceDialog(Context context, SettingItem item) {
        super(context);
        settingItem = item;
        this.context = context;
    }

    /**
     * Replaces the shared static array with the four labels from resources and returns it, so a
     * caller can keep the result or read modeNames later.
     */
    public static String[] loadModeNames(Context context) {
        modeNames = new String[]{
                context.getResources().getString(R.string.string_demo_mode),
                context.getResources().getString(R.string.string_builtin_mode),
                context.getResources().getString(R.string.string_external_bt_mode),
                context.getResources().getString(R.string.string_external_rs_mode)
        };
        return modeNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_gps_src);
        settings2 = MyApp.getSettings();
        // The back key cannot close the dialog; only Cancel, a Start path, checkout, or a
        // successful validation result dismiss it.
        this.setCancelable(false);
        // Seeded from the stored source, so a reopened dialog highlights and labels the mode that
        // is already active.
        sourceMode = settings2.getGpsSource();
        validator = new LicenseActivator(context, true);
        validator.setListener(this);
        initViews();
    }

    public void initViews() {
        cancelButton = (Button) findViewById(R.id.buttonMyCancel);
        startButton = (Button) findViewById(R.id.buttonMyStart);
        validateButton = (Button) findViewById(R.id.buttonMyValidate);

        demoButton = (ImageButton) findViewById(R.id.buttonDemo);
        builtInButton = (ImageButton) findViewById(R.id.buttonBuiltIn);
        btButton = (ImageButton) findViewById(R.id.buttonBT);
        rsButton = (ImageButton) findViewById(R.id.buttonRS);

        // Demo needs no license, so it always offers "start demo" and hides Validate.
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightButton(demoButton);
                startButton.setText(R.string.string_start_demo);
                validateButton.setVisibility(View.GONE);
                sourceMode = AppSettings.GPS_DEMO;
            }
        });

        builtInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightButton(builtInButton);
                // Only AppState.count decides here. With count 0 and AppConfig.strict true this
                // shows Buy, while the Bluetooth and serial handlers show Start in that case.
                if (AppState.count == 1) {
                    startButton.setText(R.string.string_start);
                    validateButton.setVisibility(View.GONE);
                } else {
                    startButton.setText(R.string.string_buy);
                    validateButton.setVisibility(View.VISIBLE);
                }
                sourceMode = AppSettings.GPS_BUILT_IN;
            }
        });

        btButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightButton(btButton);
                // Buy and Validate appear only when count is not 1 and strict is off. With strict
                // on, Start is offered even without activation.
                if (AppState.count != 1 && !AppConfig.strict) {
                    startButton.setText(R.string.string_buy);
                    validateButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setText(R.string.string_start);
                    validateButton.setVisibility(View.GONE);
                }
                sourceMode = AppSettings.GPS_BLUETOOTH;
            }
        });

        rsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightButton(rsButton);
                if (AppState.count != 1 && !AppConfig.strict) {
                    startButton.setText(R.string.string_buy);
                    validateButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setText(R.string.string_start);
                    validateButton.setVisibility(View.GONE);
                }
                sourceMode = AppSettings.GPS_SERIAL;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The action depends on both sourceMode and the current label, so whatever the highlight
        // handlers last wrote onto startButton selects the purchase or start path.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sourceMode == AppSettings.GPS_BLUETOOTH) {
                    // On the Buy path the stored source is set to demo and the row shows the demo
                    // name before the checkout page opens.
                    if (startButton.getText().toString().equals(context.getString(R.string.string_buy))) {
                        settings2.setGpsSource(AppSettings.GPS_DEMO);
                        settingItem.setInfo(modeNames[AppSettings.GPS_DEMO]);
                        startPurchase();
                    } else {
                        settings2.setGpsSource(AppSettings.GPS_BLUETOOTH);
                        settingItem.setInfo(modeNames[sourceMode]);
                        Intent intent = new Intent(context, BluetoothGpsActivity.class);
                        context.startActivity(intent);
                        // The Bluetooth screen is started first and the dialog is dismissed
                        // afterwards, using the context passed to the constructor.
                        dismiss();
                    }
                }
                else if (sourceMode == AppSettings.GPS_SERIAL) {
                    if (startButton.getText().toString().equals(context.getString(R.string.string_buy))) {
                        settings2.setGpsSource(AppSettings.GPS_DEMO);
                        settingItem.setInfo(modeNames[AppSettings.GPS_DEMO]);
                        startPurchase();
                    } else {
                        settings2.setGpsSource(AppSettings.GPS_SERIAL);
                        settingItem.setInfo(modeNames[sourceMode]);
                        // Port and baud selection continues in SerialPortDialog. That dialog saves
                        // the serial settings and restarts the serial service itself.
                        SerialPortDialog dlg = new SerialPortDialog(getContext());
                        dlg.show();
                        dismiss();
                    }
                }
                else if (sourceMode == AppSettings.GPS_BUILT_IN) {
                    if (startButton.getText().toString().equals(context.getString(R.string.string_buy))) {
                        settings2.setGpsSource(AppSettings.GPS_DEMO);
                        settingItem.setInfo(modeNames[AppSettings.GPS_DEMO]);
                        startPurchase();
                    } else {
                        settings2.setGpsSource(AppSettings.GPS_BUILT_IN);
                        settingItem.setInfo(modeNames[sourceMode]);
                        Intent i = MaterialNavigatorActivity.createIntent(context,MaterialNavigatorActivity.MODE_NEW);
                        context.startActivity(i);
                        dismiss();
                    }
                }
                else {
                    // This branch handles demo and any sourceMode not matched above. It stores
                    // GPS_DEMO but labels the row with modeNames[sourceMode].
                    settings2.setGpsSource(AppSettings.GPS_DEMO);
                    settingItem.setInfo(modeNames[sourceMode]);
                    Intent i = MaterialNavigatorActivity.createIntent(context,MaterialNavigatorActivity.MODE_NEW);
                    context.startActivity(i);
                    dismiss();
                }
            }
        });
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activation runs only when CardChecker finds a card; otherwise a toast reports
                // that none was found.
                if (CardChecker.isCardPresent(getContext())) {
                    validator.activate();
                } else {
                    ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_cannot_find_card), true);
                }
            }
        });

        // Any stored value other than demo, built-in or Bluetooth highlights the serial button.
        if (sourceMode == AppSettings.GPS_DEMO)
            highlightButton(demoButton);
        else if (sourceMode == AppSettings.GPS_BUILT_IN)
            highlightButton(builtInButton);
        else if (sourceMode == AppSettings.GPS_BLUETOOTH)
            highlightButton(btButton);
        else
            highlightButton(rsButton);

        // This sets the initial label for a stored non-demo source; for demo the layout's own
        // Start text stays. Example: count 0, strict false and Bluetooth stored gives Buy with
        // Validate visible. With strict true the result is Start, including for built-in.
        if (sourceMode != AppSettings.GPS_DEMO) {
            if (AppState.count == 1 || AppConfig.strict) {
                startButton.setText(R.string.string_start);
                validateButton.setVisibility(View.GONE);
            } else {
                startButton.setText(R.string.string_buy);
                validateButton.setVisibility(View.VISIBLE);
            }
        }

    }
    private void showToast(String text) {
        // Concatenating with "" turns a null text into the string "null" instead of passing null
        // to makeText.
        Toast.makeText(getContext(), "" + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a checkout URL from the device identifiers, the user profile and an optional
     * position, opens it with ACTION_VIEW, and dismisses the dialog. It stops with a failure toast
     * when the Android ID is empty.
     */
    private void startPurchase() {
        String serialNumber = DeviceIdentity.getAndroidId();
        showToast("Serial Number -> " + serialNumber);
        String deviceId = DeviceIdentity.getDeviceId2();
        if (TextUtils.isEmpty(serialNumber)) {
            ToastUtils.show(context, context.getString(R.string.msg_failed_card_request), true);
            return;
        }

        // The email parameter is taken from the profile's getRemark() value.
        String email = MyApp.getUserProfile().getRemark();
        String name = MyApp.getUserProfile().getFullName();
        PosGetter getter = new PosGetter(MyApp.getContext());
        getter.fetchLocation();
        // Position is read from PosGetter's static getters after fetchLocation(). Latitude and
        // longitude both exactly 0.0 are treated as no position, so the lat and lon parameters are
        // left out.
        double lat = PosGetter.getLatitude();
        double lon = PosGetter.getLongitude();
        String checkoutUri;
        // Name and email go through Uri.encode; serial and deviceId are appended as they are.
        // Example: lat 12.5 and lon -3.25 add "&lat=12.5&lon=-3.25" through Java's
        // double-to-string conversion.
        if(lat == 0.0 && lon == 0.0)
            checkoutUri = HttpClientHelper.guideUrl + HttpClientHelper.checkoutPath + "name=" + Uri.encode(name) + "&email=" + Uri.encode(email) + "&serial=" + serialNumber+"&deviceId="+deviceId;
        else
            checkoutUri = HttpClientHelper.guideUrl + HttpClientHelper.checkoutPath + "name=" + Uri.encode(name) + "&email=" + Uri.encode(email) + "&serial=" + serialNumber + "&deviceId=" + deviceId + "&lat=" + lat + "&lon=" + lon;
        showToast("Serial Number -> " + checkoutUri);
        Log.e("SettingGpsSrcDialog", "startBuy: " + checkoutUri);
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(checkoutUri)
        );
        context.startActivity(intent);
        dismiss();
    }

    /**
     * Clears all four backgrounds to color 0 (transparent) and then sets the checked drawable on
     * one, so only the given button looks selected.
     */
    private void highlightButton(ImageButton button) {
        demoButton.setBackgroundColor(0);
        builtInButton.setBackgroundColor(0);
        btButton.setBackgroundColor(0);
        rsButton.setBackgroundColor(0);

        button.setBackgroundResource(R.drawable.setting_button_checked);
    }

    /**
     * Intentionally empty; a missing-info report from the activator has no effect here.
     */
    @Override
    public void onMissingInfo() {

    }

    @Override
    public void onResult(int code) {
        switch (code) {
            // activation succeeded
            case 1:
            case 5:
                AppState.count = 1;
                showResultDialog(context.getString(R.string.msg_success_validate),true);
                break;

            // the key has to be released or moved to this device
            case 3:
            case 4:
                // Request type sent to the server: code 3 sends "need_off" and code 4 sends
                // "need_change_device".
                final String type = (code == 3) ? "need_off" : "need_change_device";
                // A stored serial key enables the release or move request. After the user
                // confirms, the key and type are posted to requestClientPath.
                String serialKey = DeviceIdentity.readSerialKey(context);

                // user was serial key, request to need_off for client
                if (!TextUtils.isEmpty(serialKey)) {
                    final String finalSerialKey = serialKey;
                    DialogUtils.showConfirmDialog(context,
                            context.getString(R.string.title_checking_identity),
                            context.getString(R.string.msg_confirm_validation),
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    new JsonRequestTask(context,
                                            HttpClientHelper.guideUrl + HttpClientHelper.requestClientPath,
                                            ApiParams.keyTypeParams(finalSerialKey, type),
                                            true,
                                            new JsonRequestTask.JsonCallback() {
                                                @Override
                                                public void onResult(JSONObject jsonObject) {
                                                    try {
                                                        // A missing "success" field throws JSONException,
                                                        // which is only printed and shows no dialog. A null
                                                        // response reaches the NullPointerException branch
                                                        // and shows the network-failure message.
                                                        if (jsonObject.getBoolean("success"))
                                                            showResultDialog(context.getString(R.string.msg_success_send_request), true);
                                                        else
                                                            showResultDialog(context.getString(R.string.msg_failed_send_requst), false);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (NullPointerException e) {
                                                        e.printStackTrace();
                                                        showResultDialog(context.getString(R.string.msg_failed_request_for_net), false);
                                                    }

                                                }
                                            }).execute();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    // user was not serial key
                    AppState.count = 0;
                    // Without a stored key nothing can be requested, so the license flag is
                    // cleared and validation is reported as failed.
                    showResultDialog(context.getString(R.string.msg_failed_validate), false);
                }
                break;

            default:
                AppState.count = 0;
                showResultDialog(context.getString(R.string.msg_failed_validate_for_net), false);
                break;
        }
    }

    /**
     * The title argument becomes the dialog's message under a fixed title. OK dismisses this
     * dialog only when isSuccess is true; after a failure it stays open for another attempt.
     */
    private void showResultDialog(String title, final boolean isSuccess) {
        DialogUtils.showOkDialog(context, context.getString(R.string.title_validate_result), title, new DialogUtils.ActionCallback() {
            @Override
            public void onAction() {
                if (isSuccess)
                    dismiss();
            }
        });
    }
}
