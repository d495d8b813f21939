/*
 * Collects the field, vehicle, crop season, operation and an optional scout, then starts
 * MaterialNavigatorActivity in new mode. On every resume, refreshSelections reads the stored ids
 * from MyApp.getSettings(), shows each name or "None", and rebuilds the operation and scout
 * spinners. Tapping a label opens a list activity, and the next resume shows the new choice. OK
 * checks the current selections through CustomActivity, starts the navigator with or without a
 * scout uid, and then dismisses. All instances share the context passed to newInstance through a
 * static field, and it is used for toasts, adapters and intents.
 */
package com.welraren.activity.Task;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Field.SecondFieldListActivity;
import com.welraren.activity.Map.SecondCropListActivity;
import com.welraren.activity.Map.SecondVehicleListActivity;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelScout;
import com.welraren.model.ModelVehicle;
import com.welraren.util.ObjectUtils;
import com.welraren.views.ToastUtils;

import java.util.List;

public class NewTaskDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Shared by every instance and set only by newInstance. Toasts, adapters and intents below all
     * use it, so newInstance must run before the dialog is shown. Otherwise it stays null or keeps
     * the last context passed.
     */
    private static Context appContext;

    protected Spinner spinnerOperation;
    protected Spinner spinnerScout;
    protected RadioButton radioScoutYes;
    protected RadioButton radioScoutNo;
    protected Button buttonCancel;
    protected Button buttonOk;
    View rootView;
    private TextView textField;
    private TextView textVehicle;
    private TextView textCropSeason;
    /**
     * Set only by loadScouts, and only when a field id is stored; otherwise it keeps its earlier
     * value, which is null until the first load. The OK check reads it to tell whether Yes has any
     * scout to offer.
     */
    private List<String> scoutNames;

    /**
     * The context goes into the static appContext rather than into fragment arguments, so the
     * latest call wins for every instance.
     */
    public static NewTaskDialog newInstance(Context applicationContext) {
        NewTaskDialog fragment = new NewTaskDialog();
        appContext = applicationContext;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.z_dialog_new_task,
                container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here, before the framework adds the content view,
        // because requesting it afterwards throws. Back and outside touches both close the dialog
        // without starting anything.
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a choice made in a list activity opened from this dialog shows
        // up once the host returns to the foreground.
        refreshSelections();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.buttonOK:
            // Checks run in the order field, vehicle, crop season, then scout. The first one that
            // fails shows a toast and returns, leaving the dialog open so the user can fix it.
            if (CustomActivity.currentField() == null) {
                ToastUtils
                        .showToast(appContext, appContext.getString(R.string.msg_select_field),
                                true);
                return;
            }
            if (CustomActivity.currentVehicle() == null) {
                ToastUtils.showToast(appContext,
                        appContext.getString(R.string.msg_select_vehicle), true);
                return;
            }

            if (CustomActivity.currentCropSeason() == null) {
                ToastUtils.showToast(appContext,
                        appContext.getString(R.string.msg_select_crop), true);
                return;
            }

            // Yes with an empty or null scout list is refused here, before the scout spinner is
            // read.
            if (radioScoutYes.isChecked() && ObjectUtils.isEmpty(scoutNames)) {
                ToastUtils.showToast(appContext,
                        "There is no scout task in this field.", true);
                return;
            }
            try {
                // With No checked, scout is null without any lookup. With Yes, a name that
                // getObjectByName cannot resolve also gives null. Both cases start the navigator
                // without a scout.
                ModelScout scout = radioScoutYes.isChecked()
                        ? ModelScout.getObjectByName(spinnerScout.getSelectedItem().toString()) : null;
                if (scout == null) {
                    // No scout selected
                    startActivity(MaterialNavigatorActivity.createIntent(appContext,
                            MaterialNavigatorActivity.MODE_NEW));
                } else {
                    // Navigate with the selected scout
                    String scoutId = scout.getUid();
                    startActivity(MaterialNavigatorActivity.createScoutIntent(appContext,
                            MaterialNavigatorActivity.MODE_NEW, scoutId));
                }
            } catch (Exception ex) {
                // An exception from the lookup or the first start still ends in a plain new-mode
                // start, so OK reaches the navigator and dismisses either way.
                ex.printStackTrace();
                startActivity(MaterialNavigatorActivity.createIntent(appContext, MaterialNavigatorActivity.MODE_NEW));
            }
            // Reached only after a start, so a failed check above never closes the dialog.
            dismiss();
            break;

        case R.id.buttonCancel:
            dismiss();
            break;

        // The three label cases only pick an intent. It is started after the switch, and the
        // dialog stays open to be refreshed on the next resume.
        case R.id.textField:
            intent = SecondFieldListActivity.newIntent(appContext);
            break;

        case R.id.textVehicle:
            intent = SecondVehicleListActivity.createIntent(appContext);
            break;

        case R.id.textCropSeason:
            intent = SecondCropListActivity.createIntent(appContext);
            break;
        case R.id.radioScoutYes:
            // INVISIBLE rather than GONE, so the spinner keeps its space and the layout does not
            // shift when the radio choice changes.
            spinnerScout.setVisibility(View.VISIBLE);
            break;
        case R.id.radioScoutNo:
            spinnerScout.setVisibility(View.INVISIBLE);
            break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Must run before refreshSelections, which writes into these views. onCreateView calls it, and
     * onResume comes later in the fragment lifecycle.
     */
    private void bindViews(View view) {
        textField = (TextView) view.findViewById(R.id.textField);
        attachClickListener(textField);

        textVehicle = (TextView) view.findViewById(R.id.textVehicle);
        attachClickListener(textVehicle);

        textCropSeason = (TextView) view.findViewById(R.id.textCropSeason);
        attachClickListener(textCropSeason);

        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        buttonOk = (Button) view.findViewById(R.id.buttonOK);
        buttonOk.setOnClickListener(this);

        textField = (TextView) view.findViewById(R.id.textField);
        spinnerOperation = (Spinner) view.findViewById(R.id.spinnerOperation);
        textVehicle = (TextView) view.findViewById(R.id.textVehicle);
        textCropSeason = (TextView) view.findViewById(R.id.textCropSeason);
        radioScoutYes = (RadioButton) view.findViewById(R.id.radioScoutYes);
        radioScoutYes.setOnClickListener(this);
        radioScoutNo = (RadioButton) view.findViewById(R.id.radioScoutNo);
        radioScoutNo.setOnClickListener(this);
        spinnerScout = (Spinner) view.findViewById(R.id.spinnerScout);

        // Initially "no scout" is checked and the scout list is hidden
        radioScoutNo.setChecked(true);
        spinnerScout.setVisibility(View.INVISIBLE);
    }

    private void refreshSelections() {
        // Each label falls back to None when its stored id matches no record.
        AppSettings settings = MyApp.getSettings();

        ModelField field = ModelField.getObject(settings.getFieldId());
        if (field == null) {
            textField.setText("None");
        } else {
            textField.setText(field.getName());
        }

        ModelCropSeason crop = ModelCropSeason.getObject(settings.getCropSeasonId());
        if (crop == null) {
            textCropSeason.setText("None");
        } else {
            textCropSeason.setText(crop.getYear() + " " + crop.getName());
        }

        ModelVehicle vehicle = ModelVehicle.getObject(settings.getVehicleId());
        if (vehicle == null) {
            textVehicle.setText("None");
        } else {
            textVehicle.setText(vehicle.getName());

            // Each refresh copies the vehicle width into AppState.vehicleWidth. When no vehicle is
            // found, the previous value is kept.
            AppState.vehicleWidth = vehicle.getWidth();
        }

        // Operations load before scouts, and both rebuild their spinners from the current data.
        loadOperations();

        loadScouts();
    }

    private void attachClickListener(View view) {
        view.setOnClickListener(this);
    }

    // Fills the operation spinner and selects the stored operation.
    public void loadOperations() {
        // Rebuilds the adapter on every resume, then reselects the operation whose uid is stored
        // under getOperationId. If there is no match, the spinner keeps its default position.
        List<String> operationNames = ModelOperation.getNameList();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(appContext,
                android.R.layout.simple_spinner_item, operationNames);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter is set on every resume, which resets the selection to the first item
        // before the stored operation is looked up.
        spinnerOperation.setAdapter(dataAdapter);
        // A Spinner also reports its initial selection after layout. So when no stored operation
        // matches, the first operation's uid is written to settings through this listener.
        spinnerOperation.setOnItemSelectedListener(operationSelectedListener);
        ModelOperation operation = ModelOperation.getObject(MyApp.getSettings().getOperationId());
        if (operation != null) {
            try {
                // The try covers the ArrayAdapter cast and the loop inside selectSpinnerItem. A
                // failure only leaves the default selection in place.
                selectSpinnerItem(spinnerOperation, operation.getName());
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    public void loadScouts() {
        AppSettings settings = MyApp.getSettings();
        // The adapter is replaced only when a field id is stored and that field has at least one
        // scout; otherwise the spinner keeps its previous adapter, if any. When a field is set,
        // scoutNames still takes the new list even if it is empty.
        if (!TextUtils.isEmpty(settings.getFieldId())) {
            String id = settings.getFieldId();
            scoutNames = ModelScout.getNameList(id);
            if (!ObjectUtils.isEmpty(scoutNames)) {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(appContext,
                        android.R.layout.simple_spinner_item, scoutNames);
                dataAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerScout.setAdapter(dataAdapter);
            }
        }
    }

    // Helper method to select a spinner element from string values
    private void selectSpinnerItem(Spinner spinner, String text) {
        // Assumes the adapter holds strings, as loadOperations sets. It picks the first exact
        // match, compared null-safely by TextUtils.equals, and leaves the selection alone when
        // nothing matches or the list is empty.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner
                .getAdapter();
        int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            if (TextUtils.equals(adapter.getItem(i), text)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private AdapterView.OnItemSelectedListener operationSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            // Only NullPointerException is caught, which covers getChildAt(0) returning null when
            // the spinner has no child view yet. Other exceptions propagate.
            try {
                ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        appContext.getResources()
                                .getDimension(R.dimen.font_normal));
                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#666666"));
                String operationName = spinnerOperation.getSelectedItem()
                        .toString();
                // The stored id comes from a name lookup, so settings change only when the
                // selected name resolves to an operation.
                ModelOperation operation = ModelOperation.getObjectByName(operationName);
                if (operation != null) {
                    // Stored under setOperationId; loadOperations reads it back through getOperationId.
                    String operationId = operation.getUid();
                    MyApp.getSettings().setOperationId(operationId);
                }
            } catch (NullPointerException exp) {
                exp.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
