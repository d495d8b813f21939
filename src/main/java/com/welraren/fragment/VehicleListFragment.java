/*
 * Lists the stored vehicles and handles two kinds of interaction. A plain tap stores the vehicle
 * as the current one in settings, copies its width into AppState and closes the activity. A long
 * tap, or any tap while rows are selected, toggles the row in the adapter's selection and drives a
 * contextual action mode whose title shows the count. The action mode's remove item asks for
 * confirmation, then flags the selected vehicles as deleted locally and, when the network is
 * available, sends their ids to the server. toggleSelection and the action mode callback share
 * actionMode and selectionMode, which decide what the next tap does.
 */
package com.welraren.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.adapter.VehicleAdapter;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelVehicle;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.DebugLog;
import com.welraren.util.NetworkUtils;

import java.util.List;

import org.json.JSONObject;

public class VehicleListFragment extends Fragment {
    /**
     * A single callback instance is reused for every action mode this fragment starts.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private ActionMode actionMode;
    private View rootView;
    private Context context;
    private ListView listView;
    private VehicleAdapter adapter;
    private List<ModelVehicle> vehicles;
    /**
     * True while at least one row is selected. A plain tap then toggles the row instead of
     * choosing a vehicle.
     */
    private boolean selectionMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, so fields such as vehicles and
        // selectionMode keep their values.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupListView uses this context and rootView, so the list is built only after
        // onCreateView.
        context = getContext();
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The vehicle list and the adapter are rebuilt on every resume, so the adapter's selection
        // starts empty each time.
        loadVehicles();
        setupListView();
    }

    private void loadVehicles() {
        vehicles = ModelVehicle.getAll();
    }

    private void setupListView() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new VehicleAdapter(context, vehicles);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode) {
                    toggleSelection(position);

                } else {
                    // position indexes the same list the adapter was given, so it matches the
                    // tapped row.
                    ModelVehicle vehicle = vehicles.get(position);
                    String selectId = vehicle.getUid();

                    MyApp.getSettings().setVehicleId(selectId);
                    // Lets the rows redraw against the newly stored vehicle id.
                    adapter.notifyDataSetChanged();

                    // A zero width leaves AppState.vehicleWidth at its previous value instead of
                    // overwriting it with 0.
                    if (vehicle.getWidth() != 0.0) {
                        AppState.vehicleWidth = vehicle.getWidth();
                    }

                    getActivity().finish();


                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                return true;
            }
        });
    }


    private void toggleSelection(int position) {
        // The action mode starts on the first toggle. The callback's onDestroyActionMode nulls actionMode, so the
        // next toggle after that starts a new one.
        if (actionMode == null) {
            // The host activity must be a CustomActivity, or this cast fails.
            actionMode = ((CustomActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        adapter.toggleSelection(position);

        int count = adapter.getSelectedCount();
        if (count == 0) {
            selectionMode = false;
            // Finishing the mode triggers onDestroyActionMode, which clears the adapter selection
            // and sets actionMode to null.
            actionMode.finish();
        } else {
            selectionMode = true;
            // For three selected rows the title reads "3 " followed by the vehicle string.
            actionMode.setTitle(String.valueOf(count) + " " + getContext().getResources().getString(R.string.string_vehicle));
            actionMode.invalidate();
        }
    }

    /**
     * positions index vehicles, not vehicle ids. Each one must still point at the row that
     * was selected.
     */
    private void deleteVehicles(final List<Integer> positions) {
        StringBuilder strIds = new StringBuilder();
        // Two positions build "uid1,uid2,". The check below keeps removeLastChar off an empty
        // string when positions is empty.
        for (int position : positions) {
            ModelVehicle vehicle = vehicles.get(position);
            DebugLog.logMarked("FragmentVehicleList", "Ides -> " + vehicles.get(position));
            strIds.append(vehicle.getUid()).append(",");
        }

        if (!TextUtils.isEmpty(strIds.toString().trim())) {
            // Drops the trailing comma, so "uid1,uid2," becomes "uid1,uid2".
            strIds = new StringBuilder(NetworkUtils.removeLastChar(strIds.toString()));

        }
        DebugLog.logMarked("FragmentVehicleList", "strIds -> " + strIds);
        // Built only to supply the uid sent as the first delete parameter; it is never saved.
        ModelVehicle vehicle = new ModelVehicle(MyApp.getUserProfile().getAccountId());
        if (!NetworkUtils.isNetworkAvailable()) {
            // markDeleted reads each vehicle from vehicles by position, so it runs before the
            // adapter removes the rows. The second argument to deleteItems is 0 here and for a
            // null response, and 1 only after a non-null server reply.
            markDeleted(positions);
            //delete row from listView
            adapter.deleteItems(positions, 0);
            NetworkUtils.showToast(getString(R.string.msg_success_save));
        } else {
            new JsonRequestTask(getActivity(), HttpClientHelper.baseUrl + HttpClientHelper.deleteVehiclePath,
                    ApiParams.vehicleDeleteParams(vehicle.getUid(), strIds.toString()),
                    true, new JsonRequestTask.JsonCallback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    DebugLog.logMarked("FragmentVehicleList", "jsonObject -> " + jsonObject);
                    // A null response is handled the same way as being offline: local flags are
                    // saved, rows are removed with 0, and the save message is shown.
                    if (jsonObject == null) {
                        markDeleted(positions);
                        //delete row from listView
                        adapter.deleteItems(positions, 0);
                        NetworkUtils.showToast(getString(R.string.msg_success_save));
                    } else {
                        // Any non-null response counts as an upload; the result of
                        // parseVehicleUpdate is only logged.
                        DebugLog.logMarked("FragmentVehicleList", "response -> " + UpdateDataParser.parseVehicleUpdate(jsonObject));
                        markDeleted(positions);
                        //delete row from listView
                        adapter.deleteItems(positions, 1);
                        NetworkUtils.showToast(getString(R.string.msg_success_upload));

                    }
                }
            }).execute();
        }
    }

    private void markDeleted(List<Integer> positions) {
        for (int i = 0; i < positions.size(); i++) {
            // A fresh ModelVehicle copies the row's fields along with the account id and "1". It
            // is then flagged deleted and not uploaded before save, so the stored record carries
            // both flags.
            ModelVehicle vehicle = new ModelVehicle(MyApp.getUserProfile().getAccountId(),
                    vehicles.get(positions.get(i)).getUid(),
                    vehicles.get(positions.get(i)).getName(),
                    vehicles.get(positions.get(i)).getTypeId(), vehicles.get(positions.get(i)).getGroupId(),
                    vehicles.get(positions.get(i)).getUnitCost(), vehicles.get(positions.get(i)).getIcon(), "1");
            vehicle.setIsDel("1");
            vehicle.setUploaded(false);

            vehicle.save();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuRemove:
                    // Positions of the selected rows in the adapter
                    final List<Integer> selected = adapter.getSelectedItems();
                    DialogUtils.showConfirmDialog(getContext(), context.getString(R.string.title_confirm_delete),
                            "Would you like to remove items?", new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    deleteVehicles(selected);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    // Close CAB
                    mode.finish();
                    // The mode closes right away rather than after the dialog, so cancelling
                    // simply leaves the list with nothing selected.
                    selectionMode = false;
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including back and the count dropping to 0, so the
            // selection and the flags are reset in one place.
            adapter.clearSelections();
            selectionMode = false;
            actionMode = null;
        }
    }

}
