/*
 * Lists the fields from ModelField.getAll() and offers an options-menu item that opens the
 * new-field screen. The mode argument is passed in through newInstance() and read in onCreate(),
 * and it chooses what a plain tap does. Long taps drive a contextual action mode through
 * updateSelection() and FieldActionCallback, which share the selectionMode flag and the actionMode
 * field. A confirmed removal goes to deleteFields(), which writes local deletion records through
 * markDeleted(). When online, it also sends the selected uids to the server in one asynchronous
 * request before the rows leave the adapter.
 */
package com.welraren.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Field.FieldDetailActivity;
import com.welraren.activity.Field.FieldNewActivity;
import com.welraren.adapter.FieldAdapter;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelField;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.DebugLog;
import com.welraren.util.NetworkUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists fields. In mode 1 a tap opens the field's details. In any other mode a tap stores the
 * field's uid in settings and calls finish() on getActivity(). Long taps select rows for deletion.
 */
public class FieldListFragment extends Fragment {

    private Context context;
    private ListView listView;
    private View rootView;
    private ActionMode actionMode;

    private FieldAdapter adapter;
    private List<ModelField> fields;

    /**
     * Stays 1 when no arguments are set; if arguments exist without the key, Bundle.getInt()
     * yields 0, which falls into the picking branch of the click listener.
     */
    private int mode = 1;

    private FieldActionCallback actionCallback = new FieldActionCallback();
    private boolean selectionMode = false;

    /**
     * The mode travels in the arguments bundle and is read back in onCreate() through
     * readArguments().
     */
    public static FieldListFragment newInstance(int mode) {
        FieldListFragment fragment = new FieldListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) readArguments(args);
    }

    private void readArguments(Bundle args) {
        mode = args.getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The list is built here and again in onResume(), each time from a fresh ModelField.getAll().
        loadFields();
        setupListView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFields();
        setupListView();
    }

    private void loadFields() {
        fields = ModelField.getAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only reached because setHasOptionsMenu(true) was called in onCreate().
        inflater.inflate(R.menu.add_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_add:
                intent = new Intent(context, FieldNewActivity.class);
                startActivity(intent);
                success = true;
                break;
            default:
                // Items other than menu_add are passed to super.onOptionsItemSelected(item), and its result is
                // returned.
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    private void setupListView() {
        listView = (ListView) rootView.findViewById(R.id.listView);

        // The adapter is built over the same `fields` list, so the positions seen by the
        // listeners, updateSelection(), deleteFields() and markDeleted() all index it.
        adapter = new FieldAdapter(context, fields);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Always toggles the row and consumes the event, so a long tap never also counts
                // as a plain tap.
                updateSelection(position);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode) updateSelection(position);
                else {
                    Intent intent;
                    // The row is looked up by position in the list loaded on the last
                    // onCreateView() or onResume() pass.
                    ModelField field = fields.get(position);

                    // Mode 1 opens the field details, any other mode picks the field and closes
                    if (mode == 1) {
                        // The detail screen receives the field's uid, farm name, both areas and
                        // geometry as intent values, not as a record to reload.
                        intent = FieldDetailActivity.newIntent(
                                context,
                                field.getUid(),
                                field.getFarmName(),
                                field.getBoundaryArea(),
                                field.getTillableArea(),
                                field.getGeometryData()
                        );
                        startActivity(intent);
                    } else {
                        String uid = field.getUid();
                        // The chosen uid is kept in app settings, and the host activity is closed
                        // right after.
                        MyApp.getSettings().setFieldId(uid);
                        adapter.notifyDataSetChanged();
                        getActivity().finish();
                    }

                }
            }
        });
    }

    private void updateSelection(int position) {
        // getActivity() must be a CustomActivity, or this cast throws ClassCastException. actionMode is
        // reused until the callback sets it back to null.
        if (actionMode == null) actionMode = ((CustomActivity) getActivity()).startSupportActionMode(actionCallback);

        // Example: a first long tap creates the action mode, and the toggle gives a count of 1, so
        // selection mode starts and the title shows "1 " plus the fields string.
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            selectionMode = false;
            // finish() leads to onDestroyActionMode(), which clears the adapter's selections and
            // nulls actionMode.
            actionMode.finish();
        } else {
            selectionMode = true;
            actionMode.setTitle(String.valueOf(selectedCount) + " " + getContext().getResources().getString(R.string.string_fields));
            actionMode.invalidate();
        }
    }

    /**
     * positions index fields, not uids. The fields are always recorded locally as deleted,
     * and when online the server is also asked to delete them.
     */
    private void deleteFields(List<Integer> positions) {
        // Example: positions [0, 2] whose uids are a and b build "a,b,", keeping the trailing
        // comma, and that whole string is then run through NetworkUtils.encode().
        StringBuilder strIds = new StringBuilder();

        Iterator<Integer> iterator = positions.iterator();
        while (iterator.hasNext()) {
            int value = iterator.next();
            ModelField mField = fields.get(value);
            DebugLog.logMarked("FragmentFieldList", "Ides -> " + fields.get(value));
            strIds.append(mField.getUid()).append(",");
        }
        // With no positions the builder stays empty and is sent as is.
        if (!TextUtils.isEmpty(strIds.toString().trim())) {
            strIds = new StringBuilder(NetworkUtils.encode(strIds.toString()));
        }

        DebugLog.logMarked("FragmentFieldList", "strIds -> " + strIds);

        // Built from the profile's account id; only its getUid() is used, as the account parameter
        // of the delete request.
        ModelField accountField = new ModelField(MyApp.getUserProfile().getAccountId());
        // Being offline and getting a null server response take the same path: a local deletion
        // record, deleteItems(positions, 0) and the save message.
        if (!NetworkUtils.isOnline()) {
            markDeleted(positions);
            adapter.deleteItems(positions, 0);
            NetworkUtils.showToast(getString(R.string.msg_success_save));
        } else {

            // The request runs asynchronously; the rows stay in the list until onResult() is
            // called.
            new JsonRequestTask(getActivity(),
                    HttpClientHelper.baseUrl + HttpClientHelper.deleteFieldsPath,
                    ApiParams.fieldDeleteParams(accountField.getUid(), strIds.toString()),
                    true,
                    new JsonRequestTask.JsonCallback() {

                        @Override
                        public void onResult(JSONObject jsonObject) {

                            DebugLog.logMarked("FragmentFieldList", "jsonObject -> " + jsonObject);

                            if (jsonObject == null) {
                                markDeleted(positions);
                                adapter.deleteItems(positions, 0);
                                NetworkUtils.showToast(getString(R.string.msg_success_save));
                            } else {

                                // The parsed server response is only logged; the branch below does
                                // not depend on its content.
                                DebugLog.logMarked("FragmentFieldList", "response -> " + UpdateDataParser.parseFieldUpdate(jsonObject));

                                // A response leads to the same local records as the offline path,
                                // but deleteItems() gets 1 instead of 0 and the upload message is
                                // shown.
                                markDeleted(positions);
                                adapter.deleteItems(positions, 1);
                                NetworkUtils.showToast(getString(R.string.msg_success_upload));
                            }
                        }

                    }
            ).execute();
        }


    }

    /**
     * For each position, saves a new ModelField that copies the listed field's values with the
     * delete flag "1" and uploaded set to false. Every branch of deleteFields() calls it before
     * adapter.deleteItems(), while `fields` is still read at those positions.
     */
    private void markDeleted(List<Integer> positions) {
        int size = positions.size();
        for (int i = 0; i < size; i++) {
            ModelField field = new ModelField(
                    MyApp.getUserProfile().getAccountId(),
                    fields.get(positions.get(i)).getUid(), //uid
                    fields.get(positions.get(i)).getName(), //name
                    fields.get(positions.get(i)).getFarmId(), //farmid
                    fields.get(positions.get(i)).getBoundaryArea(), //boundaryarea
                    fields.get(positions.get(i)).getTillableArea(), //tillablearea
                    fields.get(positions.get(i)).getShapeData(), //shapedata
                    "1"
            );
            // The delete flag is passed through the constructor's last argument and set again here
            // before saving.
            field.setIsDel("1");
            field.setUploaded(false);
            field.save();
        }
    }

    /**
     * Same selection cycle as updateSelection(): it inflates the remove menu, asks for
     * confirmation, and on destroy resets selectionMode and actionMode.
     */
    private class FieldActionCallback implements ActionMode.Callback {

        private final String tag = FieldActionCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean success = false;
            List<Integer> selectedItems;
            int id = item.getItemId();
            switch (id) {
                case R.id.menuRemove:
                    // Read before mode.finish() below, which leads to onDestroyActionMode()
                    // clearing the adapter's selections.
                    selectedItems = adapter.getSelectedItems();
                    DialogUtils.showConfirmDialog(getContext(),
                            context.getString(R.string.title_confirm_delete),
                            "Would you like to remove items?",
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // On confirmation the positions go to deleteFields(), which
                                    // writes the deletion records and, when online, calls the
                                    // server.
                                    deleteFields(selectedItems);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    // The action mode ends as soon as the dialog is shown, before the user
                    // answers.
                    mode.finish();
                    selectionMode = false;
                    success = true;
                    break;
                default:
                    break;
            }
            return success;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelections();
            selectionMode = false;
            // Nulling this lets the next long tap start a new action mode in updateSelection().
            actionMode = null;
        }
    }
}
