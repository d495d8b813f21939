/*
 * Lists tasks with a filter panel made of a start date, an end date, a field spinner and an
 * operation spinner, and supports multi-select deletion. onResume() loads every task, and
 * setupViews() then wires the list, the date views, the buttons and the spinners; the fragment
 * itself is the click listener for the date views and both buttons. Apply builds a database
 * condition from the panel and replaces both the tasks list and the adapter with the query result.
 * A plain tap stores the task in AppState and opens the editor. Long taps run the selectionMode
 * and actionMode cycle shared with TaskActionCallback.
 */
package com.welraren.fragment;

import android.app.DatePickerDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.adapter.TaskAdapter;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskListFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private View rootView;

    private ListView taskListView;
    private ActionMode actionMode;

    private TaskAdapter adapter;
    private List<ModelTask> tasks;

    protected TextView startDate;
    protected TextView endDate;
    protected Spinner fieldSpinner;
    protected Spinner operationSpinner;
    protected Button resetButton;
    protected Button applyButton;
    /**
     * Found by the same id as taskListView, so both fields refer to the same ListView.
     */
    protected ListView resultListView;

    private TaskActionCallback actionCallback = new TaskActionCallback();
    private boolean selectionMode = false;

    public static TaskListFragment newInstance() {
        return new TaskListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is kept across configuration changes, but every onResume() pass still
        // rebuilds the views from rootView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        rootView = inflater.inflate(R.layout.fragment_task_list, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every onResume() pass reloads all tasks unfiltered and rebuilds the views, so an applied filter
        // lasts only until the next pass.
        loadTasks();
        setupViews();
    }

    private void loadTasks() {
        tasks = ModelTask.getAll();
    }

    private void setupViews() {
        taskListView = (ListView) rootView.findViewById(R.id.listView);

        // Positions from the listeners index `tasks` because the adapter is built over that same
        // list.
        adapter = new TaskAdapter(context, tasks);
        taskListView.setAdapter(adapter);
        taskListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                updateSelection(position);
                return true;
            }
        });
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode) updateSelection(position);
                else {
                    editTask(position);
                }
            }
        });

        startDate = (TextView) rootView.findViewById(R.id.textStart);
        startDate.setOnClickListener(this);
        endDate = (TextView) rootView.findViewById(R.id.textEnd);
        endDate.setOnClickListener(this);
        fieldSpinner = (Spinner) rootView.findViewById(R.id.spinnerField);
        operationSpinner = (Spinner) rootView.findViewById(R.id.spinnerOperation);
        resetButton = (Button) rootView.findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(this);
        applyButton = (Button) rootView.findViewById(R.id.buttonApply);
        applyButton.setOnClickListener(this);
        resultListView = (ListView) rootView.findViewById(R.id.listView);

        // The spinners are refilled on each pass, which also resets their selection to index 0.
        populateSpinners();
    }

    /**
     * Sets AppState.currentTask to the tapped task before the editor starts. A non-empty scout id
     * picks createScoutIntent(), otherwise createIntent() is used, both in MODE_EDIT.
     */
    private void editTask(int position) {
        ModelTask task = tasks.get(position);
        Intent intent;
        AppState.currentTask = task;
        if (!TextUtils.isEmpty(task.getScoutId()))
            intent = MaterialNavigatorActivity.createScoutIntent(context, MaterialNavigatorActivity.MODE_EDIT, task.getScoutId());
        else
            intent = MaterialNavigatorActivity.createIntent(context, MaterialNavigatorActivity.MODE_EDIT);
        startActivity(intent);
    }

    private void populateSpinners() {
        List<String> operationNames = new ArrayList<>();
        // "--All--" is at index 0 of both spinners; applyFilter() compares against this exact text
        // and Reset selects index 0, so the three must match.
        operationNames.add("--All--");
        operationNames.addAll(ModelOperation.getNameList());

        ArrayAdapter<String> operationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, operationNames);
        operationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operationSpinner.setAdapter(operationAdapter);

        List<ModelField> fields = ModelField.getAll();
        List<String> fieldNames = new ArrayList<>();
        fieldNames.add("--All--");
        // The spinner holds field names, and the filter matches them against the task's field_name
        // column by name.
        for (ModelField f : fields) fieldNames.add(f.getName());

        ArrayAdapter<String> fieldAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, fieldNames);
        fieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner.setAdapter(fieldAdapter);
    }

    private void showDatePicker(final TextView dateView) {
        // The picker opens on the current date rather than on any date already shown in the view.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The dialog's month is zero-based, so 1 is added: month 2 and day 5 give "03/05/"
                // followed by the year. applyFilter() later converts this text from
                // TimeUtils.DISPLAY_FORMAT.
                dateView.setText(String.format("%02d/%02d/%d", month + 1, day, year));
            }
        }, year, month, day);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Routes by view id. Reset only clears the panel and does not reload the list; Apply runs
        // the query.
        if (v.getId() == R.id.textStart) showDatePicker(startDate);
        else if (v.getId() == R.id.textEnd) showDatePicker(endDate);
        else if (v.getId() == R.id.buttonReset) {
            startDate.setText("");
            endDate.setText("");
            fieldSpinner.setSelection(0);
            operationSpinner.setSelection(0);
        } else if (v.getId() == R.id.buttonApply) applyFilter();
    }

    private void applyFilter() {
        // getSelectedItem() relies on each spinner having at least the "--All--" entry, which
        // populateSpinners() always adds.
        String fieldName = fieldSpinner.getSelectedItem().toString();
        String operationName = operationSpinner.getSelectedItem().toString();
        String textStart = startDate.getText().toString();
        String textEnd = endDate.getText().toString();

        boolean filterField = false;
        boolean filterOperation = false;
        boolean filterStart = false;
        boolean filterEnd = false;
        // A filter is active only when its control differs from the "--All--" entry or its date
        // text is non-empty.
        if (!fieldName.equals("--All--")) filterField = true;
        if (!operationName.equals("--All--")) filterOperation = true;
        if (!TextUtils.isEmpty(textStart)) filterStart = true;
        if (!TextUtils.isEmpty(textEnd)) filterEnd = true;

        String strField, strFieldEmpty;
        String strOperation, strOperationEmpty;
        String strStart, strStartEmpty;
        String strEnd, strEndEmpty;

        // Each "...Empty" flag is "1" when its filter is unused, which makes that condition always true
        strField = filterField ? fieldName : "";
        strFieldEmpty = filterField ? "0" : "1";
        strOperation = filterOperation ? operationName : "";
        strOperationEmpty = filterOperation ? "0" : "1";
        // Dates are converted from display format to storage format before being compared with
        // save_time. The end date is taken up to its last second, so tasks saved that day stay in.
        strStart = filterStart ? TimeUtils.convertFormat(TimeUtils.DISPLAY_FORMAT, TimeUtils.STORAGE_FORMAT, textStart) : "";
        strStartEmpty = filterStart ? "0" : "1";
        strEnd = filterEnd ? TimeUtils.convertFormat(TimeUtils.DISPLAY_FORMAT, TimeUtils.STORAGE_FORMAT, textEnd) + " 23:59:59" : "";
        strEndEmpty = filterEnd ? "0" : "1";

        // Each condition pairs a column test with its flag, which the query reads as a truth
        // value: with "1" the test "(field_name=? or ?)" holds for every row, and with "0" it
        // needs the equality. Example: choosing only an operation binds ("", "1", name, "0", "",
        // "1", "", "1"), so only operation_name is tested, always within the current account.
        tasks = ModelTask.find(
                ModelTask.class,
                "(account_id=?) and (field_name=? or ?) and (operation_name=? or ?) and (save_time>=? or ?) and (save_time<=? or ?)",
                MyApp.getUserProfile().getAccountId(),
                strField,
                strFieldEmpty,
                strOperation,
                strOperationEmpty,
                strStart,
                strStartEmpty,
                strEnd,
                strEndEmpty
        );

        // The filtered rows replace `tasks`, so editTask() and the selection positions index the
        // filtered list; the adapter is rebuilt rather than refreshed.
        adapter = new TaskAdapter(context, tasks);
        taskListView.setAdapter(adapter);

    }

    private void updateSelection(int position) {
        // getActivity() must be a CustomActivity, or this cast throws ClassCastException. actionMode is
        // reused until the callback sets it back to null.
        if (actionMode == null) actionMode = ((CustomActivity) getActivity()).startSupportActionMode(actionCallback);

        // Example: toggling the only selected row gives a count of 0, which ends selection mode
        // and finishes the action mode.
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            selectionMode = false;
            actionMode.finish();
        } else {
            selectionMode = true;
            // The title shows the count, a space and the task string resource.
            actionMode.setTitle(String.valueOf(selectedCount) + " " + getContext().getResources().getString(R.string.string_task));
            actionMode.invalidate();
        }
    }

    private class TaskActionCallback implements ActionMode.Callback {

        private final String tag = TaskActionCallback.class.getSimpleName();
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called by invalidate() in updateSelection(); false reports that the menu was left
            // unchanged.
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
                            context.getString(R.string.msg_confirm_delete_task),
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // Removal is left to the adapter with the positions read
                                    // before the dialog opened.
                                    adapter.deleteItems(selectedItems);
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
