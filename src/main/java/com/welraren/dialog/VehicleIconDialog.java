/*
 * Lists every icon from ModelIcons.getAll() in a dialog the back key cannot close. Tapping a row
 * hands that icon to the owning VehicleNewActivity and closes the dialog; Cancel closes it without
 * a choice.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welraren.R;
import com.welraren.activity.Map.VehicleNewActivity;
import com.welraren.model.ModelIcons;

public class VehicleIconDialog extends Dialog {
    /**
     * Kept as VehicleNewActivity so the click handler can call setSelectedIcon; it also serves as
     * the adapter's context.
     */
    VehicleNewActivity activity;
    Button cancelButton;
    ListView iconList;

    IconAdapter iconAdapter;
    public VehicleIconDialog(VehicleNewActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_choose_vehicle_icon);
        this.setCancelable(false);
        initViews();
    }

    public void initViews() {
        cancelButton = (Button) findViewById(R.id.buttonMyCancel);
        iconList = (ListView) findViewById(R.id.listView);
        // The adapter is built from a fresh ModelIcons.getAll() result each time the dialog is
        // created.
        iconAdapter = new IconAdapter(activity, ModelIcons.getAll());
        iconList.setAdapter(iconAdapter);
        iconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // getItem(position) reads the same list the adapter displays, so the tapped row
                // and the returned icon match.
                ModelIcons icon = iconAdapter.getItem(position);
                activity.setSelectedIcon(icon);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
