/*
 * Shows crop seasons as list rows and deletes a chosen set of them. getView builds each row from
 * the adapter's shared season list, marks in red the season whose uid equals the crop season id
 * held in MyApp's settings, and tints the row when SelectableArrayAdapter reports its position as
 * selected. deleteItems deletes each model at the given positions, then drops them from that same
 * list and refreshes the view.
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
import com.welraren.model.ModelCropSeason;

import java.util.ArrayList;
import java.util.List;

public class CropSeasonAdapter extends SelectableArrayAdapter<ModelCropSeason> {

    /**
     * The same list passed to the superclass, so removing from it in deleteItems also changes what
     * the base adapter counts and shows.
     */
    private final List<ModelCropSeason> seasons;
    private Context context;
    private final LayoutInflater inflater;
    private int layoutId = R.layout.list_item_field;

    public CropSeasonAdapter(Context context, List<ModelCropSeason> seasons) {
        super(context, R.layout.list_item_field, seasons);
        this.context = context;
        this.seasons = seasons;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A new row is inflated on every call and the incoming rowView is not reused; with a null
        // root the inflated layout's own root view is returned.
        rowView = inflater.inflate(layoutId, null, true);
        TextView txtTitle = rowView.findViewById(R.id.textName);
        TextView infoTitle = rowView.findViewById(R.id.textInfo);
        ImageView imageView = rowView.findViewById(R.id.imageView);

        ModelCropSeason season = seasons.get(position);

        // If building the title throws, the trace is printed and the title keeps the layout's
        // default text while the rest of the row is still filled.
        try {
            txtTitle.setText(season.getYear() + " " + season.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        infoTitle.setText(String.format("Activate: %s - %s", season.getActivityStart(),season.getActivityEnd()));

        imageView.setImageResource(R.drawable.ic_icon_crop);
        // TextUtils.equals treats two nulls as equal, so a season with no uid is highlighted when
        // no crop season id is stored either.
        if (TextUtils.equals(MyApp.getSettings().getCropSeasonId(), season.getUid())) {
            txtTitle.setTextColor(Color.parseColor("#f00000"));
            infoTitle.setTextColor(Color.parseColor("#f08080"));
            imageView.setColorFilter(Color.parseColor("#f00000"));
        }
        else {
            txtTitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            infoTitle.setTextColor(Color.parseColor("#888888"));
            imageView.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
        }
        // The selection tint goes on the inner layoutView rather than the row root.
        setRowBackground(rowView.findViewById(R.id.layoutView), position);
        return rowView;
    }

    /**
     * Dark transparent when the base adapter marks this position selected, plain transparent
     * otherwise, so a reused state never leaks between rows.
     */
    private void setRowBackground(View rowView, int position) {
        if (isSelected(position))
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_transparent));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_transparent));
    }

    /**
     * Positions index the list as it was before this call; removal is deferred until after the
     * loop so earlier deletions cannot shift later indices. A position out of range throws from
     * get.
     */
    public void deleteItems(List<Integer> positions) {
        List<ModelCropSeason> deleteSeasons = new ArrayList<>();
        for (int position: positions) {
            ModelCropSeason season = this.seasons.get(position);
            deleteSeasons.add(season);
            season.delete();
        }
        // An empty positions list deletes nothing and skips the refresh.
        if (!ObjectUtils.isEmpty(deleteSeasons)) {
            this.seasons.removeAll(deleteSeasons);
            notifyDataSetChanged();
        }
    }
}
