/*
 * Shows recorded tasks as list rows with time, date, field, operation and worked area, and deletes
 * a chosen set of them. getView binds each row through TaskViewHolder, looks up the task's field
 * by id to show its name, formats the save time twice with TimeUtils, and layers a selection tint
 * from SelectableArrayAdapter over an alternating row background. deleteItems deletes each chosen
 * task model, then removes them from the shared list and refreshes.
 */
package com.welraren.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welraren.R;
import com.welraren.util.ObjectUtils;
import com.welraren.util.TimeUtils;
import com.welraren.util.UnitFormatter;
import com.welraren.custom.SelectableArrayAdapter;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends SelectableArrayAdapter<ModelTask> {

    /**
     * Same list as the superclass holds, so removals in deleteItems are what the base adapter
     * shows afterwards.
     */
    private final List<ModelTask> tasks;
    private Context context;
    private final LayoutInflater inflater;
    private int layoutId = R.layout.list_item_task;

    public TaskAdapter(Context context, List<ModelTask> tasks) {
        super(context, R.layout.list_item_task, tasks);
        this.context = context;
        this.tasks = tasks;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A new row and a new holder are built on every call; the holder is not stored on the
        // view, so nothing is carried between calls.
        rowView = inflater.inflate(layoutId, null, true);
        TaskViewHolder holder = new TaskViewHolder(rowView);

        ModelTask task = tasks.get(position);
        ModelField field = ModelField.getObject(task.getFieldId());
        // When no field matches the task's field id the row shows "None" instead of failing on a
        // null field.
        String fieldName = field == null ? "None" : field.getName();
        ModelCropSeason cropSeason = ModelCropSeason.getObject(task.getCropSeasonId());
        if (cropSeason != null) {
            String seasonName = cropSeason.getYear() + " " + cropSeason.getName();
        }
        ModelVehicle vehicle = ModelVehicle.getObject(task.getVehicleId());
        if (vehicle != null) {
            vehicle.getName();
        }

        holder.nameView.setText(task.getTrackName());
        // The same save time string is parsed with SOURCE_PATTERN and rendered once as a time and
        // once as a date into separate views.
        holder.timeView.setText(TimeUtils.formatTime(TimeUtils.SOURCE_PATTERN, TimeUtils.TIME_PATTERN, task.getSaveTime()));
        holder.dateView.setText(TimeUtils.formatTime(TimeUtils.SOURCE_PATTERN, TimeUtils.DATE_PATTERN, task.getSaveTime()));
        holder.fieldView.setText(fieldName);
        holder.operationView.setText(task.getOperationName());
        // The boolean argument is passed straight to UnitFormatter.formatArea along with the
        // worked area.
        holder.areaView.setText(UnitFormatter.formatArea(task.getWorkedArea(), true));
        // alternate row backgrounds
        if (position % 2 == 0)
            rowView.setBackground(context.getResources().getDrawable(R.drawable.item_selector_0));
        else
            rowView.setBackground(context.getResources().getDrawable(R.drawable.item_selector_1));

        // Runs after the alternating background, but targets the inner layoutView, so the
        // selection colour sits on top of the even/odd drawable rather than replacing it.
        setRowBackground(holder, position);
        return rowView;
    }

    /**
     * Selected positions get the dark transparent colour, others plain transparent.
     */
    private void setRowBackground(TaskViewHolder holder, int position) {
        if (isSelected(position))
            holder.layoutView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_transparent));
        else
            holder.layoutView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_transparent));
    }

    /**
     * Positions are read against the list before removal; removing only after the loop keeps every
     * index pointing at its original task. An empty list skips the refresh.
     */
    public void deleteItems(List<Integer> positions) {
        List<ModelTask> deleteTasks = new ArrayList<>();
        for (int position: positions) {
            ModelTask task = this.tasks.get(position);
            deleteTasks.add(task);
            task.delete();
        }
        if (!ObjectUtils.isEmpty(deleteTasks)) {
            this.tasks.removeAll(deleteTasks);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds references to one inflated row's views so getView looks each up once.
     */
    public static class TaskViewHolder {
        public View layoutView;
        public TextView nameView, dateView, timeView, fieldView, operationView, areaView;

        TaskViewHolder(View rowView) {
            bindViews(rowView);
        }

        /**
         * Every id must exist in list_item_task; a missing one leaves that field null and the
         * later setText call throws.
         */
        private void bindViews(View view) {
            nameView = view.findViewById(R.id.textName);
            timeView = view.findViewById(R.id.textTime);
            dateView = view.findViewById(R.id.textDate);
            fieldView = view.findViewById(R.id.textField);
            operationView = view.findViewById(R.id.textOperation);
            areaView = view.findViewById(R.id.textArea);
            layoutView = view.findViewById(R.id.layoutView);
        }
    }
}
