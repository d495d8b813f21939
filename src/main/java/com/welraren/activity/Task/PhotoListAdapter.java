/*
 * Supplies one row per photo file path for the report's photo strip. When no recycled view is
 * given, it inflates a row layout, then hands the row's image view and path to ImageLoader. The
 * path list is the same one given to the ArrayAdapter base, so add on this adapter also grows the
 * list that getView reads.
 */
package com.welraren.activity.Task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welraren.R;
import com.welraren.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends ArrayAdapter<String> {

    private List<String> photoPaths = new ArrayList<String>();
    private Context context;
    private LayoutInflater inflater;
    ImageLoader imageLoader;

    public PhotoListAdapter(Context context, List<String> photoPaths) {
        super(context, R.layout.item_list_task_photo, photoPaths);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.photoPaths = photoPaths;
        this.imageLoader = new ImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_task_photo, parent, false);
        }

        // Holder for the row's photo view
        PhotoViewHolder photoHolder = new PhotoViewHolder(convertView);

        // Photo file path
        String photoPath = photoPaths.get(position);

        // Recycled rows get the path at this position on every call, which replaces what they
        // showed before.
        imageLoader.display(photoHolder.photoView, photoPath);

        return convertView;
    }

    protected class PhotoViewHolder {
        private ImageView photoView;

        public PhotoViewHolder(View view) {
            this.photoView = (ImageView)view.findViewById(R.id.imagePhoto);
        }
    }
}
