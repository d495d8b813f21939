/*
 * Map measuring panel. Points passed to addPoint are kept in order and drawn as markers plus
 * either a red polyline (mode 0) or a filled polygon (any other mode). Two figures are computed
 * with SphericalUtil: mode 0 shows path length and the straight distance from the first to the
 * last point in metres; the other mode shows area in hectares and perimeter in metres. The panel's
 * buttons move the selected point, remove the selected or last point, or close the panel, and
 * every change recomputes the values and redraws. setMap must come before points are added or the
 * panel is shown, because redraw uses the map directly.
 */
package com.welraren.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.welraren.R;
import com.welraren.util.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

public class MeasureView extends LinearLayout implements View.OnClickListener {

    View rootView;
    ImageView icon1;
    ImageView icon2;
    TextView label1;
    TextView label2;
    TextView value1;
    TextView value2;
    ImageButton leftButton;
    ImageButton removeButton;
    ImageButton undoButton;
    ImageButton rightButton;

    private ImageButton closeButton;

    OnCloseListener closeListener;

    /**
     * 0 selects line measuring and 1 selects area measuring. updateLabels indexes two-element
     * arrays with this value, so any other value throws there.
     */
    private int mode = 0;
    private GoogleMap map;
    private List<LatLng> points = new ArrayList<>();
    private List<Marker> markers = new ArrayList<>();
    /**
     * Index of the point drawn with the red marker and targeted by the remove button. It can be -1
     * when the list is empty.
     */
    private int selectedIndex = 0;
    private Polyline pathPolyline;
    private Polygon areaPolygon;
    /**
     * Last area computed by updateValues, in hectares. It stays 0 in line mode.
     */
    double areaHectares = 0;
    private final Context context;

    public MeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // bindViews runs inside this call, before context is stored. Nothing on that path reads
        // the context field.
        inflateContent(context);
        this.context = context;
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private void inflateContent(Context context) {
        rootView = inflate(context, R.layout.material_custom_measure, this);
        bindViews(rootView);
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateLabels();
        updateValues();
    }

    private void updateValues() {
        double value1 = 0;
        double value2 = 0;
        // With 0 or 1 point both figures stay 0 and show as 0.00m. Three points in a straight
        // line, 100m apart, give 200m of path and 200m direct; an L of two 100m legs gives 200m of
        // path and about 141m direct.
        if (mode == 0) {//line measure
            if (points.size() > 1) {
                value1 = SphericalUtil.computeLength(points); // length
                value2 = SphericalUtil.computeDistanceBetween(points.get(0), points.get(points.size() - 1));
            }
            String unit = "m";
            // The unit is appended to the pattern, so the text reads like "12.34m". String.format
            // uses the default locale, so the decimal separator can be a comma.
            this.value1.setText(String.format("%.2f" + unit, value1));
            this.value2.setText(String.format("%.2f" + unit, value2));
        } else {//area measure
            String unit = "ha";
            // A polygon needs at least three points; with fewer, area and perimeter both show 0.
            if (points.size() > 2) {
                value1 = SphericalUtil.computeArea(points); // area
                value2 = SphericalUtil.computeLength(points); // length
                // computeLength covers only the open path, so the closing segment from the last
                // point back to the first is added to get the perimeter. A 100m square traced
                // through four corners gives 300m + 100m = 400m.
                value2 += SphericalUtil.computeDistanceBetween(points.get(0), points.get(points.size() - 1));
            }
            // computeArea returns square metres, and 10000 of them make a hectare, so 25000 m²
            // shows as 2.50ha.
            areaHectares = value1 / 10000;
            this.value1.setText(String.format("%.2f" + unit, areaHectares));
            unit = "m";
            this.value2.setText(String.format("%.2f" + unit, value2));
        }
    }

    public double getValueArea() {
        return areaHectares;
    }

    public List<LatLng> getPointList() {
        // Returns the live list, so a caller that modifies it changes what the next recompute and
        // redraw use.
        return points;
    }

    private void updateLabels() {
        String[] labels1 = {
                getContext().getString(R.string.string_path),
                getContext().getString(R.string.string_area)
        };
        String[] labels2 = {
                getContext().getString(R.string.string_direct_path),
                getContext().getString(R.string.string_perimeter)
        };

        label1.setText(labels1[mode]);
        label2.setText(labels2[mode]);

        int[] icons1 = {
                R.drawable.ic_menu_polyline,
                R.drawable.ic_menu_area
        };
        icon1.setImageResource(icons1[mode]);

        int[] icons2 = {
                R.drawable.ic_menu_direct_line,
                R.drawable.ic_menu_polygon
        };
        icon2.setImageResource(icons2[mode]);
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void addPoint(LatLng point) {
        points.add(point);
        // A new point always becomes the selected one.
        selectedIndex = points.size() - 1;
        updateValues();
        redraw();
    }

    private void drawMarkers() {
        // Markers are rebuilt from scratch on every redraw, so the red/blue colouring always
        // matches selectedIndex.
        clearMarkers();

        for (int i = 0; i < points.size(); i++) {
            LatLng point = points.get(i);
            int imageResId = R.drawable.ic_marker_normal_blue;
            if (i == selectedIndex) {
                imageResId = R.drawable.ic_marker_normal_red;
            }
            MarkerOptions marker = new MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromResource(imageResId));

            Marker markerObj = map.addMarker(marker);
            markers.add(markerObj);
        }
    }

    private void clearMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    private void redraw() {
        if (mode == 0) { // line
            // Only the shape of the current mode is replaced. The polyline is added even with zero
            // or one point.
            if (pathPolyline != null) {
                pathPolyline.remove();
            }
            PolylineOptions options = new PolylineOptions();
            options.addAll(points);
            pathPolyline = map.addPolyline(options.width(3.0F).color(Color.RED).geodesic(true));
        } else {
            if (areaPolygon != null) {
                areaPolygon.remove();
            }
            // With no points no polygon is added, but drawMarkers still runs so that old markers
            // are removed.
            if (points.size() == 0){
                drawMarkers();
                return;
            }

            PolygonOptions options = new PolygonOptions();
            options.addAll(points);
            options.strokeWidth(3.0F);
            options.strokeColor(Color.RED);
            options.fillColor(Color.parseColor("#770000ff"));
            areaPolygon = map.addPolygon(options);
        }
        drawMarkers();
    }

    public void setPanelShown(boolean isShow){
        if (isShow) {
            AnimationHelper.slideIn(context, MeasureView.this, AnimationHelper.SlideDirection.TOP);
        }else {
            // Hiding the panel drops all points and markers. The redraw and updateValues below
            // then leave an empty shape and zero figures for the next measurement.
            points.clear();
            clearMarkers();

            AnimationHelper.slideOut(context, MeasureView.this, AnimationHelper.SlideDirection.BOTTOM);
        }
        redraw();
        updateValues();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLeft) {
            // Left and right step selectedIndex by one and clamp it to the list. Pressing right on
            // an empty list leaves it at -1.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        } else if (v.getId() == R.id.buttonRemove) {
            if (points.size() > 0) {
                // Removes the selected point, but then selects the last remaining point rather
                // than a neighbour.
                points.remove(selectedIndex);
                selectedIndex = points.size() - 1;
            }
        } else if (v.getId() == R.id.buttonRight) {
            selectedIndex++;
            if (selectedIndex > points.size() - 1) {
                selectedIndex = points.size() - 1;
            }
        } else if (v.getId() == R.id.buttonUndo) {
            if (points.size() > 0) {
                // Undo drops the most recently added point, whatever point is selected.
                points.remove(points.size() - 1);
                selectedIndex = points.size() - 1;
            }
        } else if (v.getId() == R.id.buttonClose) {
            // Close only notifies the listener. The points stay until setPanelShown(false).
            if (closeListener != null) {
                closeListener.onClose();
            }
        }

        // Runs after every click, close included.
        updateValues();
        redraw();
    }

    private void bindViews(View rootView) {
        icon1 = (ImageView) rootView.findViewById(R.id.image1);
        label1 = (TextView) rootView.findViewById(R.id.textLabel1);
        value1 = (TextView) rootView.findViewById(R.id.textValue1);

        icon2 = (ImageView) rootView.findViewById(R.id.image2);
        label2 = (TextView) rootView.findViewById(R.id.textLabel2);
        value2 = (TextView) rootView.findViewById(R.id.textValue2);

        // All five buttons share this view as their listener, and onClick tells them apart by id.
        leftButton = (ImageButton) rootView.findViewById(R.id.buttonLeft);
        leftButton.setOnClickListener(this);
        removeButton = (ImageButton) rootView.findViewById(R.id.buttonRemove);
        removeButton.setOnClickListener(this);
        undoButton = (ImageButton) rootView.findViewById(R.id.buttonUndo);
        undoButton.setOnClickListener(this);
        rightButton = (ImageButton) rootView.findViewById(R.id.buttonRight);
        rightButton.setOnClickListener(this);
        closeButton = (ImageButton) rootView.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(this);

    }

    public interface OnCloseListener {
        void onClose();
    }

}
