/*
 * Shows all crop seasons in a list where a plain tap picks a season and a long tap starts
 * multi-select for removal. onResume() reloads the seasons with ModelCropSeason.getAll() and
 * builds a new adapter over that same list, so the positions the listeners receive index `seasons`
 * directly. updateSelection() and CropSeasonActionCallback share the selectionMode flag and the
 * actionMode field. updateSelection() starts the action mode and raises the flag, and the
 * callback's onDestroyActionMode() clears both. While the flag is up, plain taps toggle rows
 * instead of picking a season.
 */
package com.welraren.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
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
import com.welraren.adapter.CropSeasonAdapter;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelCropSeason;

import java.util.List;

public class CropSeasonListFragment extends Fragment {

    private ListView listView;
    private View rootView;

    private List<ModelCropSeason> seasons;
    private CropSeasonAdapter adapter;

    private Context context;
    private ActionMode actionMode;

    private CropSeasonActionCallback actionCallback = new CropSeasonActionCallback();
    /**
     * True while at least one row is selected; decides whether a plain tap toggles a row or picks
     * a season.
     */
    private boolean selectionMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance and its fields are kept across configuration changes, but rootView
        // is replaced whenever onCreateView() runs again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured here and handed to the adapter in setupListView(), which runs from onResume(),
        // after this method.
        context = getContext();

        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every onResume() pass reloads the seasons and builds a new adapter, so any selection held by
        // the previous adapter is dropped.
        loadCropSeasons();
        setupListView();
    }

    private void loadCropSeasons() {
        seasons = ModelCropSeason.getAll();
    }

    private void setupListView() {
        // Looked up on each pass because rootView may be a newly inflated view after a
        // configuration change.
        listView = (ListView) rootView.findViewById(R.id.listView);

        adapter = new CropSeasonAdapter(context, seasons);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode) updateSelection(position);
                else {
                    String uid = seasons.get(position).getUid();
                    // The picked season is stored by uid in the app settings, then finish() is
                    // called on getActivity().
                    MyApp.getSettings().setCropSeasonId(uid);
                    adapter.notifyDataSetChanged();
                    getActivity().finish();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long tap toggles the row whether or not selection mode is already on;
                // returning true consumes the event so no plain click follows.
                updateSelection(position);

                return true;
            }
        });
    }

    private void updateSelection(int position) {
        // getActivity() must be a CustomActivity, or this cast throws ClassCastException. actionMode is
        // started only when it is null. The callback sets it back to null when it ends, so the
        // next selection starts a fresh one.
        if (actionMode == null) actionMode = ((CustomActivity) getActivity()).startSupportActionMode(actionCallback);

        // Example: with one row selected, toggling it again gives a count of 0, so selection mode
        // ends and finish() leads to onDestroyActionMode(), which clears the adapter and nulls
        // actionMode.
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            selectionMode = false;
            actionMode.finish();
        } else {
            selectionMode = true;
            // The title is the count, a space and the string resource, so three selected rows read
            // "3 " followed by that text.
            actionMode.setTitle(String.valueOf(selectedCount) + " " + getContext().getResources().getString(R.string.string_crop_season));
            actionMode.invalidate();
        }
    }

    private class CropSeasonActionCallback implements ActionMode.Callback {

        private final String tag = CropSeasonActionCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // invalidate() in updateSelection() calls this; returning false reports that the menu
            // was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean success = false;
            List<Integer> selectedItems;
            int id = item.getItemId();
            switch (id) {
                case R.id.menuRemove:
                    // The positions are read before mode.finish() below, which leads to
                    // onDestroyActionMode() clearing the adapter's selections.
                    selectedItems = adapter.getSelectedItems();
                    // The dialog only shows here; deletion runs later from onConfirm(), while the
                    // action mode is finished right away whatever the answer.
                    DialogUtils.showConfirmDialog(getContext(),
                            context.getString(R.string.title_confirm_delete),
                            "Would you like to remove items?",
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    // Removal is left to the adapter, using the positions read
                                    // before the dialog opened.
                                    adapter.deleteItems(selectedItems);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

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
            // Runs both when the user dismisses the bar and after finish(); nulling actionMode
            // here is what lets updateSelection() start a new mode next time.
            adapter.clearSelections();
            selectionMode = false;
            actionMode = null;
        }
    }
}
