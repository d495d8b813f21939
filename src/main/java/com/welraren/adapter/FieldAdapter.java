/*
 * Shows fields as list rows with farm and area details and soft-deletes a chosen set of them.
 * getView reads each field from the shared list, fills missing area strings with "UNKNOWN", marks
 * in red the field whose uid equals the field id in MyApp's settings, and tints selected rows
 * through SelectableArrayAdapter. deleteItems flags each chosen field as deleted and sets its
 * upload state before deleting it, then removes the batch from the list and refreshes.
 */
package com.welraren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.util.ObjectUtils;
import com.welraren.custom.SelectableArrayAdapter;
import com.welraren.model.ModelField;

import java.util.ArrayList;
import java.util.List;

public class FieldAdapter extends SelectableArrayAdapter<ModelField> {

    /**
     * Shared with the superclass, so deleteItems' removals change what the base adapter shows.
     */
    private final List<ModelField> fields;
    private Context context;
    private final LayoutInflater inflater;
    private int layoutId = R.layout.list_item_field;

    public FieldAdapter(Context context, List<ModelField> fields) {
        super(context, R.layout.list_item_field, fields);
        this.context = context;
        this.fields = fields;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Inflates a fresh row on every call; the passed-in rowView is never reused.
        rowView = inflater.inflate(layoutId, null, true);
        TextView txtTitle = rowView.findViewById(R.id.textName);
        TextView infoTitle = rowView.findViewById(R.id.textInfo);
        ImageView imageView = rowView.findViewById(R.id.imageView);

        ModelField field = fields.get(position);
        String boundaryArea = field.getBoundaryArea();
        String tillableArea = field.getTillableArea();
        // TextUtils.isEmpty covers both null and "", so either case prints "UNKNOWN", e.g. a null
        // boundary area gives "Boundary area: UNKNOWN".
        boundaryArea = TextUtils.isEmpty(boundaryArea) ? "UNKNOWN" : boundaryArea;
        tillableArea = TextUtils.isEmpty(tillableArea) ? "UNKNOWN" : tillableArea;

        txtTitle.setText(field.getName());
        infoTitle.setText(String.format("Farm: %s\nBoundary area: %s, Tillable area: %s", field.getFarmName(),boundaryArea,tillableArea));

        imageView.setImageResource(R.drawable.ic_icon_field);
        // Red marks the field currently stored in settings; every other row uses the primary
        // colour with grey info text.
        if (TextUtils.equals(MyApp.getSettings().getFieldId(), field.getUid())) {
            txtTitle.setTextColor(Color.parseColor("#f00000"));
            infoTitle.setTextColor(Color.parseColor("#f08080"));
            imageView.setColorFilter(Color.parseColor("#f00000"));
        }
        else {
            txtTitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            infoTitle.setTextColor(Color.parseColor("#888888"));
            imageView.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
        }
        // Selection colour is applied to the inner layoutView, not the row root.
        setRowBackground(rowView.findViewById(R.id.layoutView), position);
        return rowView;
    }

    /**
     * Chooses the dark transparent colour for selected positions and plain transparent otherwise,
     * so each rebuilt row gets an explicit background.
     */
    private void setRowBackground(View rowView, int position) {
        if (isSelected(position))
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_transparent));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_transparent));
    }

    /**
     * deleteStatus 1 marks each field uploaded and any other value, e.g. 0, marks it not uploaded;
     * isDel is set to "1" before delete runs. Positions refer to the list before removal, which
     * only happens after the loop, so indices stay valid.
     */
    public void deleteItems(List<Integer> positions, int deleteStatus) {
        List<ModelField> deleteFields = new ArrayList<>();
        for (int position: positions) {
            ModelField field = this.fields.get(position);
            field.setUploaded(deleteStatus == 1);
            field.setIsDel("1");
            deleteFields.add(field);
            field.delete();
        }
        // Nothing is removed and no refresh happens when positions is empty.
        if (!ObjectUtils.isEmpty(deleteFields)) {
            this.fields.removeAll(deleteFields);
            notifyDataSetChanged();
        }
    }
}
