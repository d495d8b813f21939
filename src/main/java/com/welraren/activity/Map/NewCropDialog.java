/*
 * Dialog that collects a crop, a year and start and end dates and stores them as a new crop season
 * for the current account. onCreate sets up the window and calls initViews, which fills the crop
 * spinner with stored crop names and routes all four buttons to onClick. The two date buttons open
 * a picker that writes a formatted date into the matching field. The save button runs save, which
 * validates the fields and resolves the chosen name to a crop. When offline it saves the season
 * locally; otherwise it uploads first and then saves using the server's reply. The dialog closes
 * only through the cancel button or the end of a successful save path.
 */
package com.welraren.activity.Map;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.NetworkUtils;
import com.welraren.util.TimeUtils;
import com.welraren.views.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Create a new crop season
 */
public class NewCropDialog extends Dialog implements View.OnClickListener {

    /**
     * Shows crop names filled in by initViews; save turns the selected name back into a crop
     * record.
     */
    protected Spinner cropSpinner;
    /**
     * The start, end and year fields hold plain text; the date buttons fill only the first two,
     * and save checks only that each one is non-empty.
     */
    protected EditText startDate;
    protected EditText endDate;
    protected EditText yearEdit;
    protected Button cancelButton;
    protected Button saveButton;
    protected Button startDateButton;
    protected Button endDateButton;

    public NewCropDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window feature requests made after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_new_crop);
        // Back presses and taps outside do not close the dialog, so it ends only through a dismiss
        // call in onClick or save.
        setCancelable(false);
        // initViews must run after setContentView, since it looks up views in the inflated layout.
        initViews(this);
    }

    @Override
    public void onClick(View v) {
        // Only these four ids are handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.buttonMyCancel:
                dismiss();
                break;
            case R.id.buttonMyStart:
                save();
                break;
            case R.id.buttonStart:
                showDatePicker(startDate);
                break;
            case R.id.buttonEnd:
                showDatePicker(endDate);
                break;
        }
    }

    /**
     * Checks start, end and year in that order and stops at the first empty one, marking it with
     * an error and focusing it. A blank start date therefore hides a blank year until the start is
     * filled.
     */
    private void save() {
        final String year = yearEdit.getText().toString();
        final String start = startDate.getText().toString();
        final String end = endDate.getText().toString();
        if (TextUtils.isEmpty(start)) {
            startDate.setError(getContext().getString(R.string.error_require_start_date));
            startDate.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(end)) {
            endDate.setError(getContext().getString(R.string.error_require_end_date));
            endDate.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(year)) {
            yearEdit.setError(getContext().getString(R.string.error_require_year));
            yearEdit.requestFocus();
            return;
        }
        String cropName = String.valueOf(cropSpinner.getSelectedItem());
        // The crop is looked up by the name shown in the spinner ("null" when no crop is stored to
        // show). A null result means no stored crop has that name, and nothing is saved.
        ModelCrop crop = ModelCrop.getObjectByName(cropName);
        if (crop == null) {
            ToastUtils.show(MyApp.getContext(), "Sorry, Crop not found", true);
            return;
        }
        // The season combines the current account id and current time with the crop's uid and the
        // raw text of the three fields.
        final ModelCropSeason cropSeason = new ModelCropSeason(MyApp.getUserProfile().getAccountId(), TimeUtils.getCurrentTime(),
                crop.getUid(), year, start, end);
        // Without a connection the season is only stored locally
        if (!NetworkUtils.isNetworkAvailable()) {
            cropSeason.setUploaded(false);
            cropSeason.save();
            ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
            dismiss();
            return;
        }
        // The request carries the season's local uid, and the dialog stays open until the callback
        // dismisses it.
        new JsonRequestTask(getContext(), HttpClientHelper.baseUrl + HttpClientHelper.uploadPath,
                ApiParams.cropSeasonParams(cropSeason.getUid(), cropSeason.getCropId(),
                        year, start, end), true, new JsonRequestTask.JsonCallback() {
            @Override
            public void onResult(JSONObject result) {
                // A null result, or a reply without the id pair, means the upload failed. The
                // season is kept locally as not uploaded, and the user gets the same message as an
                // offline save.
                UpdateDataParser.IdPair pair = UpdateDataParser.parseCropSeasonUpdate(result);
                if (pair == null) {
                    cropSeason.setUploaded(false);
                    cropSeason.save();
                    ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
                } else {
                    // The server's new id replaces the local uid before the save, so the stored
                    // record carries the id the server returned.
                    cropSeason.setUid(pair.getNewId());
                    cropSeason.setUploaded(true);
                    cropSeason.save();
                    ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_upload), true);
                }
                dismiss();
            }
        }).execute();
    }

    /**
     * Opens a date picker preset to today's date and writes the chosen date into the given field,
     * replacing any text it held.
     */
    private void showDatePicker(final EditText editText) {
        Calendar cal = Calendar.getInstance();
        int yearPicker = cal.get(Calendar.YEAR);
        int monthPicker = cal.get(Calendar.MONTH);
        int datePicker = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                //Note: +1 monthOfYear for Calendar/Date -> Time Format setting
                String date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                editText.setText(date);
            }
        }, yearPicker, monthPicker, datePicker);
        dialog.show();
    }

    private void initViews(Dialog dialog) {
        cropSpinner = (Spinner) dialog.findViewById(R.id.editName);
        startDate = (EditText) dialog.findViewById(R.id.editStart);
        endDate = (EditText) dialog.findViewById(R.id.editEnd);
        yearEdit = (EditText) dialog.findViewById(R.id.editYear);
        cancelButton = (Button) dialog.findViewById(R.id.buttonMyCancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) dialog.findViewById(R.id.buttonMyStart);
        saveButton.setOnClickListener(this);
        startDateButton = (Button) dialog.findViewById(R.id.buttonStart);
        startDateButton.setOnClickListener(this);
        endDateButton = (Button) dialog.findViewById(R.id.buttonEnd);
        endDateButton.setOnClickListener(this);
        // The names are copied into a new list held by the adapter; with no stored crops the
        // spinner is left empty.
        List<String> nameList = new ArrayList<>();
        nameList.addAll(ModelCrop.getNameList());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, nameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cropSpinner.setAdapter(adapter);
    }
}
