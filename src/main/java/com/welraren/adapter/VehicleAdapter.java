/*
 * Shows vehicles as list rows with cost, type, group and an icon, and soft-deletes a chosen set of
 * them. getView reads each vehicle from the shared list, sets a default drawable that ImageLoader
 * then replaces from the vehicle's icon, marks in red the vehicle whose uid equals the vehicle id
 * in MyApp's settings, and tints selected rows through SelectableArrayAdapter. deleteItems sets
 * each chosen vehicle's upload and deletion flags before deleting it, then removes the batch from
 * the list and refreshes.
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
import com.welraren.util.ImageLoader;
import com.welraren.util.ObjectUtils;
import com.welraren.custom.SelectableArrayAdapter;
import com.welraren.model.ModelVehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleAdapter extends SelectableArrayAdapter<ModelVehicle> {

    /**
     * One loader instance serves every row this adapter builds.
     */
    ImageLoader imageLoader = new ImageLoader();

    /**
     * Shared with the superclass, so removals here change the rows the base adapter reports.
     */
    private final List<ModelVehicle> vehicles;
    private Context context;
    private final LayoutInflater inflater;
    private int layoutId = R.layout.list_item_field;

    public VehicleAdapter(Context context, List<ModelVehicle> vehicles) {
        super(context, R.layout.list_item_field, vehicles);
        this.context = context;
        this.vehicles = vehicles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A new row is inflated on each call; the incoming rowView is not reused.
        rowView = inflater.inflate(layoutId, null, true);
        TextView txtTitle = rowView.findViewById(R.id.textName);
        TextView infoTitle = rowView.findViewById(R.id.textInfo);
        ImageView imageView = rowView.findViewById(R.id.imageView);

        ModelVehicle vehicle = vehicles.get(position);

        txtTitle.setText(vehicle.getName());
        String typeName = vehicle.getTypeName();
        String groupName = vehicle.getGroupName();

        // Null or empty type and group names both print as "UNKNOWN", e.g. "Type: UNKNOWN".
        typeName = TextUtils.isEmpty(typeName) ? "UNKNOWN" : typeName;
        groupName = TextUtils.isEmpty(groupName) ? "UNKNOWN" : groupName;

        infoTitle.setText(String.format("Unit Cost: %s, Type: %s, Group: %s",vehicle.getUnitCost(), typeName, groupName));

        // The default drawable is set first so the view has an image before, or in place of,
        // whatever display loads from the vehicle's icon.
        imageView.setImageResource(R.drawable.ic_icon_crop);
        imageLoader.display(imageView, vehicle.getIcon());
        // Only the title and info text colours differ between the highlighted and normal states;
        // both branches apply the same fully transparent colour filter to the image.
        if (TextUtils.equals(MyApp.getSettings().getVehicleId(), vehicle.getUid())) {
            txtTitle.setTextColor(Color.parseColor("#f00000"));
            infoTitle.setTextColor(Color.parseColor("#f08080"));
            imageView.setColorFilter(Color.parseColor("#00000000"));
        }
        else {
            txtTitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            infoTitle.setTextColor(Color.parseColor("#888888"));
            imageView.setColorFilter(Color.parseColor("#00000000"));
        }
        // The selection tint is applied to the inner layoutView, not the row root.
        setRowBackground(rowView.findViewById(R.id.layoutView), position);
        return rowView;
    }

    /**
     * Dark transparent for a selected position, plain transparent otherwise.
     */
    private void setRowBackground(View rowView, int position) {
        if (isSelected(position))
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_transparent));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_transparent));
    }

    /**
     * deleteStatus 1 marks each vehicle uploaded and any other value marks it not uploaded; isDel
     * becomes "1" before delete. Removal waits until after the loop so the given positions keep
     * indexing the original list.
     */
    public void deleteItems(List<Integer> positions, int deleteStatus) {
        List<ModelVehicle> deleteVehicles = new ArrayList<>();
        for (int position: positions) {
            ModelVehicle vehicle = this.vehicles.get(position);
            vehicle.setUploaded(deleteStatus == 1);
            vehicle.setIsDel("1");
            deleteVehicles.add(vehicle);
            vehicle.delete();
        }
        // An empty positions list leaves the list untouched and skips the refresh.
        if (!ObjectUtils.isEmpty(deleteVehicles)) {
            this.vehicles.removeAll(deleteVehicles);
            notifyDataSetChanged();
        }
    }
}
