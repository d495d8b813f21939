/*
 * Shows each ModelIcons entry as a list row with its name and an image that ImageLoader loads from
 * the entry's URL. The list passed in is both given to ArrayAdapter and read directly in getView.
 */
package com.welraren.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welraren.R;
import com.welraren.model.ModelIcons;
import com.welraren.util.ImageLoader;

import java.util.List;

public class IconAdapter extends ArrayAdapter<ModelIcons> {
    private final List<ModelIcons> icons;
    private final LayoutInflater inflater;
    private int layoutRes = R.layout.list_item_vehicle_icon;
    private Context context;

    ImageLoader imageLoader;

    public IconAdapter(Context context, List<ModelIcons> icons) {
        super(context, R.layout.list_item_vehicle_icon, icons);
        // One ImageLoader is shared by every row this adapter creates.
        imageLoader = new ImageLoader();
        this.context = context;
        this.icons = icons;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. The root is null, so
        // inflate returns the row view itself.
        View view = inflater.inflate(layoutRes, null, true);
        TextView textName = (TextView) view.findViewById(R.id.textName);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        ModelIcons icon = icons.get(position);
        textName.setText(icon.getName());
        imageLoader.display(imageView, icon.getUrl());
        return view;
    }
}
