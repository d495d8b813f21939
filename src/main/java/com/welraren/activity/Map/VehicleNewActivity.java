/*
 * Screen for entering a new vehicle with an icon, name, type, group, cost and width. onCreate
 * binds the views and fills the type and group spinners from stored records, keeping maps from
 * each shown name to its record. Tapping the photo opens an icon dialog, and setSelectedIcon
 * records the chosen icon and shows its image. The upload menu item runs saveVehicle, which
 * validates the input and builds the vehicle. It then either saves locally when offline, or
 * uploads first and saves with the server's reply, and closes the screen in both cases.
 */
package com.welraren.activity.Map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.dialog.VehicleIconDialog;
import com.welraren.model.ModelIcons;
import com.welraren.model.ModelVehicle;
import com.welraren.model.ModelVehicleGroup;
import com.welraren.model.ModelVehicleType;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.ImageLoader;
import com.welraren.util.NetworkUtils;
import com.welraren.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Input a new Vehicle
 */
public class VehicleNewActivity extends CustomActivity implements View.OnClickListener {

    protected ImageView photoImage;
    protected EditText nameEdit;
    protected LinearLayout linearLayout;
    protected Spinner typeSpinner;
    protected Spinner groupSpinner;
    protected EditText costEdit;
    protected EditText widthEdit;

    // Data
    private ModelIcons selectedIcon;
    /**
     * Keyed by the names shown in the spinners, so the selected text can be turned back into a
     * record. If two records share a name, the one later in getAll's list replaces the earlier
     * one.
     */
    private Map<String, ModelVehicleType> typeMap = new HashMap<>();
    private Map<String, ModelVehicleGroup> groupMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_new_vehicle);
        setupToolbar(getString(R.string.title_new_vehicle));

        // bindViews must come first, since loadSpinners fills the spinner fields that it assigns.
        bindViews();
        loadSpinners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuUpload:
                saveVehicle();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveVehicle() {
        if (selectedIcon == null) {
            showMessage("Please choose vehicle icon");
            // Opens the icon dialog straight away through the photo's own click handler.
            photoImage.callOnClick();
            return;
        }
        // One holder is reused for all three fields, so each value is read right after its own
        // check; the first field that fails validateRequired stops the save.
        ValueHolder<String> data = new ValueHolder<>();
        if (!validateRequired(nameEdit, data))
            return;
        final String name = data.getValue();
        if (!validateRequired(costEdit, data))
            return;
        String cost = data.getValue();
        if (!validateRequired(widthEdit, data))
            return;
        String width = data.getValue();
        String typeUid = "";
        String groupUid = "";
        // If a spinner has no selection, or a name is missing from its map, the exception is
        // caught. Any uid not yet set keeps its empty value, and the vehicle is still built and
        // saved.
        try {
            String type = typeSpinner.getSelectedItem().toString();
            String group = groupSpinner.getSelectedItem().toString();
            typeUid = typeMap.get(type).getUid();
            groupUid = groupMap.get(group).getUid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored record keeps the icon's URL, while the upload below sends the icon's name;
        // the same "0" string goes to both.
        final ModelVehicle vehicle = new ModelVehicle(MyApp.getUserProfile().getAccountId(), TimeUtils.getCurrentTime(), name,
                typeUid, groupUid, cost, selectedIcon.getUrl(), "0");
        vehicle.setWidth(width);
        // Without a connection the vehicle is only stored locally
        if (!NetworkUtils.isNetworkAvailable()) {
            vehicle.setUploaded(false);
            vehicle.save();
            showMessage(getString(R.string.msg_success_save));
            finish();
            return;
        }
        // The request sends the local uid, and the screen stays open until the callback finishes
        // it.
        new JsonRequestTask(this, HttpClientHelper.baseUrl + HttpClientHelper.uploadPath, ApiParams.vehicleParams(vehicle.getUid(),
                name, typeUid, groupUid, selectedIcon.getName(), cost, width, "0"), true,
                new JsonRequestTask.JsonCallback() {
            @Override
            public void onResult(JSONObject result) {
                // A null result, or a reply without the id pair, means the upload did not succeed.
                // The vehicle is kept locally as not uploaded, and the user sees the same message
                // as an offline save.
                UpdateDataParser.IdPair pair = UpdateDataParser.parseVehicleUpdate(result);
                if (pair == null) {
                    vehicle.setUploaded(false);
                    vehicle.save();
                    showMessage(getString(R.string.msg_success_save));
                } else {
                    // The server's new id replaces the local uid before saving, so the stored
                    // record carries the id the server returned.
                    vehicle.setUid(pair.getNewId());
                    vehicle.setUploaded(true);
                    vehicle.save();
                    showMessage(getString(R.string.msg_success_upload));
                }
                finish();
            }
        }).execute();
    }

    /**
     * Each spinner lists names in the order getAll returns them, and each map entry points at the
     * record its name came from.
     */
    private void loadSpinners() {
        List<ModelVehicleType> listType = ModelVehicleType.getAll();
        List<String> typeNameList = new ArrayList<>();
        for (int i = 0; i < listType.size(); i++) {
            typeNameList.add(listType.get(i).getName());
            typeMap.put(listType.get(i).getName(), listType.get(i));
        }
        List<ModelVehicleGroup> listGroup = ModelVehicleGroup.getAll();
        List<String> groupNameList = new ArrayList<>();
        for (int i = 0; i < listGroup.size(); i++) {
            groupNameList.add(listGroup.get(i).getName());
            groupMap.put(listGroup.get(i).getName(), listGroup.get(i));
        }
        populateSpinner(typeSpinner, typeNameList);
        populateSpinner(groupSpinner, groupNameList);
    }

    private void bindViews() {
        photoImage = (ImageView) findViewById(R.id.imagePhoto);
        assert photoImage != null;
        photoImage.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.editName);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        groupSpinner = (Spinner) findViewById(R.id.spinnerGroup);
        costEdit = (EditText) findViewById(R.id.editCost);
        widthEdit = (EditText) findViewById(R.id.editWidth);
    }

    @Override
    public void onClick(View v) {
        // Only the photo view is registered with this listener.
        switch (v.getId()) {
            case R.id.imagePhoto:
                VehicleIconDialog dialog = new VehicleIconDialog(this);
                dialog.show();
                break;
        }
    }

    /**
     * Stores the icon and loads its image from its URL into the photo view; saveVehicle relies on
     * this having been called first.
     */
    public void setSelectedIcon(ModelIcons selectedIcon) {
        this.selectedIcon = selectedIcon;
        new ImageLoader().display(photoImage, selectedIcon.getUrl());
    }
}
