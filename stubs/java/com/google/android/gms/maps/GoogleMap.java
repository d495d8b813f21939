// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
// It draws no map: it keeps the markers, lines, areas, camera and map type the app gives it, and turns a tap on
// its fragment's plain view into a tapped marker or a LatLng through a Web-Mercator projection (256 px tiles) of the camera.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final double TILE_SIZE = 256;
    static final float MAX_ZOOM = 21;
    /** View size used to fit bounds before the map's view has been laid out. */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    /** Background colour of the plain view per map type (none, normal, satellite, terrain, hybrid). */
    private static final int[] TYPE_COLORS = {0xFFEEEEEE, 0xFFF2EFE9, 0xFF34412C, 0xFFDDE3CB, 0xFF3E4A36};

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private View view;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraChangeListener cameraChangeListener;
    private boolean dispatchingCameraChange;

    GoogleMap() {
    }

    /** Called by SupportMapFragment once its view exists. */
    void attach(View view) {
        this.view = view;
        view.setBackgroundColor(TYPE_COLORS[mapType]);
    }

    /** Called by SupportMapFragment after each layout of its view. */
    void onLaidOut() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    /** Called by SupportMapFragment on a tap (touch up) at view pixel (x, y): a marker within 24 px takes it, else the map. */
    void onTap(float x, float y) {
        double scale = Math.pow(2, camera.zoom);
        double left = worldX(camera.target.longitude) - view.getWidth() / 2.0 / scale;
        double top = worldY(camera.target.latitude) - view.getHeight() / 2.0 / scale;
        // Without a marker listener, a tap on a marker reaches the map listener here; the library
        // handles it as a marker tap.
        for (int i = markers.size() - 1; markerClickListener != null && i >= 0; i--) { // the last added lies on top
            Marker marker = markers.get(i);
            LatLng p = marker.getPosition();
            if (Math.hypot((worldX(p.longitude) - left) * scale - x, (worldY(p.latitude) - top) * scale - y) < 24) {
                // The return value is ignored here; in the library, false lets the default follow,
                // centring the marker and showing its info window.
                markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromWorld(left + x / scale, top + y / scale));
        }
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(TYPE_COLORS[type]);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        // Fixed at 21 here; the library's maximum depends on the map type and the place in view.
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        // Before layout, a bounds update is fitted to 1080×1920 here, where the library throws
        // because the map has no size yet.
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        CameraPosition next = update.apply(camera,
                laidOut ? view.getWidth() : DEFAULT_WIDTH, laidOut ? view.getHeight() : DEFAULT_HEIGHT);
        next = new CameraPosition(next.target, Math.max(0, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        boolean changed = !next.target.equals(camera.target) || next.zoom != camera.zoom
                || next.tilt != camera.tilt || next.bearing != camera.bearing;
        camera = next;
        // Every move is reported, except one made from inside the listener that leaves the camera
        // as it was: a listener that moves the camera again must not recurse without end.
        if (cameraChangeListener != null && (changed || !dispatchingCameraChange)) {
            boolean outer = dispatchingCameraChange;
            dispatchingCameraChange = true;
            try {
                cameraChangeListener.onCameraChange(camera);
            } finally {
                dispatchingCameraChange = outer;
            }
        }
    }

    /** No animation: the camera is set at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The app passes no callback. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs and callback are ignored here; the library animates over durationMs and calls
        // back when the animation ends or is cancelled.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** Calls back at once when the view is already laid out, otherwise after its next layout. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (view != null && view.isLaidOut()) {
            onLaidOut();
        }
    }

    /** Hands over a picture of the plain view, at least 1x1. */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = view != null ? Math.max(1, view.getWidth()) : 1;
        int height = view != null ? Math.max(1, view.getHeight()) : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new Canvas(bitmap));
        }
        // Called at once inside snapshot here; the library calls back later with a picture of the
        // drawn map.
        callback.onSnapshotReady(bitmap);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x / TILE_SIZE * 360 - 180;
        double n = Math.PI * (1 - 2 * y / TILE_SIZE);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), longitude);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
    }
}
