/*
 * Runs the field-guidance map screen. It takes position, speed and GPS broadcasts, extends a
 * worked path (RouteLine) while work is running, and keeps parallel A-B guide lines: straight ones
 * in a PolylineSelector and curved ones in RouteLines. Progress is stored in a ModelTask through
 * saveTask, which runs on back, on pause-work and every three minutes. Control runs in this order:
 * onCreate binds the views and requests the map; onMapReady draws the field and, once the map has
 * loaded, calls initTask to start a new task or restore one; after that, navReceiver feeds
 * updateNavigation. Most methods share currentLocation, bearing, zoomLevel, width, curveMode and
 * the locked and mapping flags, and the `updating` flag keeps one navigation pass from starting
 * while the previous camera move is still pending.
 */
package com.welraren.activity.Navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Task.MaterialTaskReportActivity;
import com.welraren.dialog.DialogUtils;
import com.welraren.location.PosGetter;
import com.welraren.material.MaterialVirtualSeekBar;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelScout;
import com.welraren.model.ModelScoutDetail;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.ModelVehicle;
import com.welraren.model.SectionData;
import com.welraren.route.DensityUtils;
import com.welraren.route.GeoPolyline;
import com.welraren.route.GeoUtils;
import com.welraren.route.Measurement;
import com.welraren.route.PolylineSelector;
import com.welraren.route.RouteLine;
import com.welraren.route.RouteLines;
import com.welraren.geo.path.LatLngPair;
import com.welraren.geo.path.LineSide;
import com.welraren.service.ServiceReceiver;
import com.welraren.util.DebugLog;
import com.welraren.util.LatLngJson;
import com.welraren.util.LogUtil;
import com.welraren.util.NetworkUtils;
import com.welraren.util.ObjectUtils;
import com.welraren.util.PreferenceStore;
import com.welraren.util.TimeUtils;
import com.welraren.views.MapLabelGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on its own buttons, for the map-ready callback and for MaterialControlView's
 * callbacks (width, start and pause of work, the A/B state, the draw mode, onFixAb, alarm and
 * marker), so the control panel drives most state changes here.
 */
public class MaterialNavigatorActivity extends CustomActivity implements View.OnClickListener, OnMapReadyCallback, MaterialControlView.ControlListener {
    /**
     * Intent extra key that carries MODE_NEW or MODE_EDIT into onCreate.
     */
    private static String EXTRA_TYPE = "type";

    /**
     * MODE_EDIT resumes AppState.currentTask. The checks in onMapReady and initTask treat any
     * other value as a new task, while setupGuides and onStartWork test for MODE_NEW directly.
     */
    public static int MODE_NEW = 0;
    public static int MODE_EDIT = 1;

    /**
     * MIN_LINES and ZOOM_FACTOR are combined only into ZOOM_MARGIN below.
     */
    private static int MIN_LINES = 3;
    private static double ZOOM_FACTOR = 0.5;
    /**
     * 3 * 0.5 = 1.5 zoom levels. This is how far below map.getMaxZoomLevel() zooming out may go
     * while running and locked.
     */
    private static double ZOOM_MARGIN = MIN_LINES * ZOOM_FACTOR;
    /**
     * Codes passed to AlarmController and kept in its type field, so each all-clear stops only the
     * alarm it started.
     */
    private static int ALARM_GUIDE = 0;
    private static int ALARM_SPEED = 1;

    /**
     * These are static so that createIntent or createScoutIntent can set them before the activity
     * exists. They keep their values across instances until one of those factories runs again.
     */
    private static int mode = MODE_NEW;
    private static boolean hasScout = false;
    private static String scoutId = "";

    private GoogleMap map;
    private Button dimensionButton;
    private ImageButton lockButton;
    private ImageButton mappingButton;
    private MaterialGuideView guideView;
    private ImageView mapForeground;
    private MaterialStatusView statusView;
    private MaterialSpeedView speedView;
    private MaterialControlView controlView;
    private MaterialSectionView sectionView;
    private AppSettings appSettings;
    private Polyline sectionLine;
    /**
     * Last known position. onMapReady seeds it from PosGetter, loadTaskState restores it from the
     * last worked point, and navReceiver replaces it on each new fix.
     */
    private LatLng currentLocation;
    /**
     * Built from pointA and pointB in setupGuides and again in onFixAb. extendGuide,
     * checkGuideDistance and updateGrid offset lines through it, so guides must be set up before
     * those add lines.
     */
    private GeoUtils geoHelper;
    private LatLng pointA;
    private LatLng pointB;
    private Timer tickTimer;
    private Timer autosaveTimer;
    private int satelliteCount;
    private int fixedSatelliteCount;
    private double currentSpeed;
    MaterialVirtualSeekBar seekBar;
    SectionData sectionData;
    IconGenerator gridLabelGenerator;
    MapLabelGenerator markerLabelGenerator;
    AlarmController alarm;
    /**
     * Zoom applied by the locked camera follow in updateLocation. onCameraChange copies the real
     * camera zoom into it and may raise it to the floor while running and locked.
     */
    private float zoomLevel = 23f;
    /**
     * Guide spacing, section range and the multiplier in the area calculation all use this value.
     * It comes from section data, vehicle width, a restored task or the width dialogs.
     */
    private double width = 10.0;		// in meter
    /**
     * true means a flat camera (tilt 0) with grid labels hidden; false means tilt 90 with labels
     * drawn by updateGrid.
     */
    boolean is2D = true;
    // A-B line mode
    boolean curveMode = false;
    /**
     * Set just before setMapTilt moves the camera and cleared in onCameraChange. While it is set,
     * location fixes do not run updateNavigation and the status and speed views are not refreshed.
     */
    boolean programmaticCamera = false;
    // Curve mode recording flag
    boolean curveRecording = false;
    private Polyline leftBoundary = null;
    private Polyline routePath = null;
    private Marker arrowMarker = null;
    private Marker startMarker = null;
    private Marker endMarker = null;
    private Polyline overlapLine = null;
    /**
     * Stays null until initTask or loadTaskState takes it from workTracker. While it is null,
     * updateNavigation only releases its `updating` guard.
     */
    private PolylineOptions currentPath = null;
    /**
     * Straight-mode guides, each tagged BASE, LEFT or RIGHT. checkGuideDistance, extendGuide and
     * updateGuideLabels act on it only once it holds at least three lines.
     */
    private PolylineSelector straightGuide = new PolylineSelector(this);
    /**
     * Curve-mode guides, tagged like straightGuide. Most curve checks need only two lines, because
     * an empty offset route is never added.
     */
    private RouteLines curveGuide = new RouteLines(this);
    private double bearing = 0.0;
    /**
     * Maps each drawn label marker to its stored entity, so that a marker click can find the
     * entity and open its dialog.
     */
    private Map<Marker, ModelUserMarker> userMarkers = new HashMap<>();
    /**
     * Grid label markers keyed by guide offset, with 0 for the base line. Markers are reused
     * across redraws and only hidden, never removed, until clearGridLines runs.
     */
    private Map<Integer, Marker> gridLines = new HashMap<>();
    // state control
    private boolean locked = false;
    private boolean mappingOn = true;
    /**
     * Points recorded between A and B in curve mode. They are saved as routeRecorded and become
     * the base for the curved guides.
     */
    private GeoPolyline curvePath = new GeoPolyline();
    private Handler uiHandler = new Handler();
    /**
     * Guard against starting a new navigation pass while one is in progress. updateNavigation sets
     * it. When the map is locked, it is cleared only by onCameraChange after the follow-camera
     * move; otherwise updateLocation clears it directly.
     */
    private boolean updating = false;
    private String dop = "";
    private ModelTask task = null;
    /**
     * loadTaskState clears this flag after restoring guides, and an A/B reset sets it again. While
     * it is true, setting point B builds fresh guides.
     */
    private boolean needsGuideSetup = true;
    boolean autoSectionEnabled = false;
    /**
     * Set in onCreate when the speed alarm setting is on. navReceiver then compares each reported
     * speed with speedLimit.
     */
    private boolean hasSpeedLimit = false;
    private double speedLimit = 0.0;
    Marker positionMarker = null;

    // receiver update location info
    private BroadcastReceiver navReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent busIntent) {
            // update location marker
            if (busIntent.getAction().equals("com.welraren.updateloc")) {
                bearing = busIntent.getExtras().getDouble(PrefKeys.KEY_DIR);
                double latitude = busIntent.getExtras().getDouble(PrefKeys.KEY_LAT);
                double longitude = busIntent.getExtras().getDouble(PrefKeys.KEY_LNG);
                // A repeated fix at the same coordinates is ignored, so a stationary receiver does
                // not redraw the path or move the camera.
                if (currentLocation == null || currentLocation.latitude != latitude || currentLocation.longitude != longitude) {
                    currentLocation = new LatLng(latitude, longitude);
                    if (map != null) {
                        // Before work starts, a plain position marker is drawn; while running, the
                        // arrow marker from updateLocation shows the position instead.
                        clearLocationMarker();
                        if (!AppState.running) {
                            showLocationMarker(currentLocation);
                        } else if (!programmaticCamera) {
                            updateNavigation(currentLocation, bearing, true);
                        }
                    }
                }
            }
            // update minor information
            else if (busIntent.getAction().equals("com.welraren.updateloc1")) {
                currentSpeed = busIntent.getExtras().getDouble(PrefKeys.KEY_SPEED);
                dop = busIntent.getExtras().getString(PrefKeys.KEY_DOP);
                // Both satellite counts fall back to 1 when the extras are absent.
                satelliteCount = busIntent.getExtras().getInt(PrefKeys.KEY_SAT_ALL, 1);
                fixedSatelliteCount = busIntent.getExtras().getInt(PrefKeys.KEY_SAT_FIXED, 1);
                updateStatusView();
                updateSpeedView();
                if (AppState.running) {
                    updateAreaDisplay();
                }
                // check speed limit
                if (hasSpeedLimit) {
                    if (alarm == null) {
                        alarm = new AlarmController();
                    }
                    // The alarm sounds at or above the limit: with a limit of 10 and a speed of 10
                    // it starts. It is stopped only when the sounding alarm is the speed one, so a
                    // slowdown never silences a guide alarm.
                    if (speedLimit <= currentSpeed) {
                        alarm.startAlarm(ALARM_SPEED);
                    } else if (alarm.type == ALARM_SPEED) {
                        alarm.stopAlarm();
                    }
                }
            }
            // Handling GPS status updates
            else if (busIntent.getAction().equals("com.welraren.gps.disabled")) {
                // Passes the boolean "status" extra straight through to the status view.
                statusView.setGPSStatus(busIntent.getExtras().getBoolean("status"));
            }
        }
    };

    /**
     * Set by onCameraChange when it is about to move the seek bar, so the listener skips one zoom
     * request and the camera does not feed back into itself.
     */
    boolean ignoreSeekBar = false;
    /**
     * Worked path made of segments, each with a width and a spray flag. It is serialized to JSON
     * in saveTask and restored with fromJson in loadTaskState.
     */
    RouteLine workTracker = new RouteLine();
    Handler delayHandler = new Handler();
    /**
     * Limits the "too far away" message. It turns true whenever a new outer guide line is added,
     * false after the message shows, and true again 30 s later.
     */
    private boolean farMessageAllowed = false;
    /**
     * Previous position used by drawSectionBoundary. onStartWork resets it, so the first section
     * line is drawn only on the second fix.
     */
    LatLng lastPoint = null;
    /**
     * Remembers that the labels have already been hidden in 2D view, so the hiding loop in
     * updateLocation runs once per switch to 2D, not on every fix.
     */
    boolean gridVisible = false;
    Handler resetHandler = new Handler();

    /**
     * Also clears the static scout fields, so a scout chosen earlier does not carry over into a
     * plain run.
     */
    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, MaterialNavigatorActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        hasScout = false;
        scoutId = "";
        return intent;
    }

    /**
     * Sets the static scout id that onMapReady reads to draw the scout area and markers, and that
     * saveTask and initNewTask store on the task.
     */
    public static Intent createScoutIntent(Context context, int type, String scoutId) {
        Intent intent = new Intent(context, MaterialNavigatorActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        hasScout = true;
        MaterialNavigatorActivity.scoutId = scoutId;
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set full screen view
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.material_activity_navigator);
        appSettings = MyApp.getSettings();

        gridLabelGenerator = new IconGenerator(this);
        gridLabelGenerator.setTextAppearance(R.style.iconGenText);
        markerLabelGenerator = new MapLabelGenerator(this);
        markerLabelGenerator.setTextAppearance(R.style.iconGenText);

        // Without extras, mode keeps whatever value the static field already held.
        if (getIntent().getExtras() != null) {
            mode = getIntent().getExtras().getInt(EXTRA_TYPE);
        }

        bindViews();

        // With valid section data, the width comes from its end index divided by 100: an end index
        // of 1250 gives a width of 12.5. Auto-section is also enabled. Otherwise the vehicle width
        // from AppState is used.
        sectionData = SectionData.load();
        if (sectionData != null && sectionData.isValid()) {
            width = 1.00 * sectionData.getEndIndex() / 100;
            autoSectionEnabled = true;
        } else {
            width = AppState.vehicleWidth;
        }

        // Starts the services that supply the broadcasts navReceiver listens for.
        ServiceReceiver.startServices(this);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Created here; the later null checks before use keep those call sites working even if
        // alarm were unset.
        alarm = new AlarmController();

        // Enables the speed alarm: it sounds whenever the reported speed is at or above speedLimit.
        if (appSettings.isSpeedAlarm()) {
            speedLimit = appSettings.getSpeedAlarmLimit();
            hasSpeedLimit = true;
        }

        // The progress dialog stays up until a map-loaded callback hides it, or onMapReady hides
        // it at once when there is no network.
        showProgress("Loading...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver is registered for three filters. The single unregisterReceiver call in
        // onPause removes all three registrations.
        registerReceiver(navReceiver, new IntentFilter("com.welraren.updateloc"));
        registerReceiver(navReceiver, new IntentFilter("com.welraren.updateloc1"));
        registerReceiver(navReceiver, new IntentFilter("com.welraren.gps.disabled"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(navReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tick and autosave timers so that their tasks cannot touch the activity after
        // it is destroyed.
        stopTimers();
    }

    /**
     * Removes the marker from the map but leaves the field set; showLocationMarker replaces it on
     * the next fix.
     */
    private void clearLocationMarker() {
        if (positionMarker != null) {
            positionMarker.remove();
        }
    }

    private void showLocationMarker(LatLng currentLocation) {
        positionMarker = map.addMarker(new MarkerOptions()
                .position(currentLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
    }

    /**
     * Clears the running flag and silences any alarm before saving, so that no further navigation
     * work is done while the task is written and the screen closes.
     */
    @Override
    public void onBackPressed() {
        AppState.running = false;
        alarm.stopAlarm();
        if (task != null) {
            saveTask();
        }
        stopTimers();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_width:
                // This menu path changes only width; the control view's shown width is not updated
                // here, unlike onWidthChanged.
                DialogUtils.showEditNumberDialog(this,
                        getString(R.string.title_input_width),
                        getString(R.string.hint_input_width),
                        getString(R.string.string_width),
                        "" + width, new DialogUtils.InputCallback() {
                            @Override
                            public void onInput(String input) {
                                width = Double.parseDouble(input);
                            }
                        });
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        List<LatLng> scoutField = null;
        this.map = googleMap;
        PreferenceStore store = new PreferenceStore(this);
        // A stored 0 is treated as unset and falls back to the normal map type; any other stored
        // value is passed to setMapType as it is.
        int mapType = store.getInt("mode");
        if (mapType == 0) mapType = GoogleMap.MAP_TYPE_NORMAL;
        this.map.setMapType(mapType);
        AppState.map = map;
        // Starts from PosGetter's last known position, so the camera and any restore have a point
        // to use before the first broadcast arrives.
        currentLocation = new LatLng(PosGetter.getLatitude(), PosGetter.getLongitude());
        zoomLevel = 21f;

        // Only markers present in userMarkers open the edit dialog. Returning false for every
        // other marker (field, scout, A/B, arrow) leaves the map's default click handling in
        // place.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean handled = false;
                ModelUserMarker entity = userMarkers.get(marker);
                if (entity != null) {
                    UserMarkerDialog.newInstance(entity, MaterialNavigatorActivity.this)
                            .show(getFragmentManager(), "dialog");
                    handled = true;
                }
                return handled;
            }
        });

        // camera move handler
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                DebugLog.logMarked("MaterialNavigatorActivity", "Map is loaded.");
                // Zoom changes update the stored zoomLevel and can trigger a redraw. Pure pans or
                // rotations only resync the seek bar and release the guards below.
                if (cameraPosition.zoom != zoomLevel) {
                    zoomLevel = cameraPosition.zoom;
                    // With ZOOM_MARGIN at 1.5, a value of 21 from map.getMaxZoomLevel() gives a
                    // floor of 19.5. Only the stored zoomLevel is clamped, and the next locked
                    // updateLocation applies it.
                    float minZoom = (float) (map.getMaxZoomLevel() - ZOOM_MARGIN);
                    // While running and locked, the stored zoom cannot fall below the floor, and a
                    // redraw runs only when stopped (speed 0), because moving updates already come
                    // from broadcasts.
                    if (AppState.running && locked) {
                        if (cameraPosition.zoom < minZoom) {
                            zoomLevel = minZoom;
                        }
                        if (currentSpeed == 0) updateNavigation(currentLocation, bearing, false);
                    }
                    else {
                        // Not running: redraw on every zoom change. Running but unlocked: redraw
                        // only when stopped.
                        if (!AppState.running || currentSpeed == 0)
                            updateNavigation(currentLocation, bearing, false);
                    }
                }
                // setProgress triggers onProgressChanged only when the value changes. This flag
                // makes that listener skip setMapZoom once, so a camera change does not feed back
                // into another zoom.
                ignoreSeekBar = seekBar.getProgress() != (int) (cameraPosition.zoom * 10);
                // The seek bar holds zoom in tenths: zoom 19.5 becomes progress 195.
                seekBar.setProgress((int) (cameraPosition.zoom * 10));
                // Clearing both flags here ends a locked navigation pass or a tilt change, because
                // each of those ends with a camera move that leads to this callback.
                updating = false;
                programmaticCamera = false;
            }
        });

        List<LatLng> field;
        // Edit mode takes the field from the task being resumed; any other mode uses
        // currentField().
        ModelField fieldEntity = mode != MODE_EDIT ? currentField() :
                ModelField.getObject(AppState.currentTask.getFieldId());
        // field stays null when no field entity is found, which skips the polygon drawing and
        // takes the no-field branch below.
        field = fieldEntity != null ? LatLngJson.decodePolyline(fieldEntity.getGeometryData()) : null;

        // The first scout detail's geometry becomes the scout area. Marker details are drawn with
        // the scout icon but are not added to userMarkers, so clicking them opens no dialog.
        if (hasScout) {
            ModelScout scoutEntity = ModelScout.getObject(scoutId);
            if (scoutEntity != null) {
                List<ModelScoutDetail> list = ModelScoutDetail.getAllByScout(scoutEntity.getUid());
                if (!ObjectUtils.isEmpty(list)) {
                    scoutField = LatLngJson.decodePolyline(list.get(0).getGeometryData());
                    // Check markers
                    List<ModelScoutDetail> list2 = ModelScoutDetail.getAllMarkerByScout(scoutId);
                    if (!ObjectUtils.isEmpty(list2)) {
                        for (ModelScoutDetail entity : list2) {
                            LatLng latLng = entity.getMarkerLatLng();
                            if (latLng != null) {
                                MarkerOptions newMarker = new MarkerOptions();
                                newMarker.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_scout));
                                map.addMarker(newMarker);
                            }
                        }
                    }
                }
            }
        }

        // The scout area is drawn only inside this branch, so a scout area is never shown without
        // a field polygon.
        if (!ObjectUtils.isEmpty(field)) {
            // Add field polygon boundary
            PolygonOptions shape = new PolygonOptions();
            shape.addAll(field);
            map.addPolygon(shape.fillColor(Color.parseColor("#300040ff")).strokeWidth(2.0f).strokeColor(Color.parseColor("#ff0000"))
                    .geodesic(true)
            );

            // Add scout area
            if (hasScout && !ObjectUtils.isEmpty(scoutField)) {
                PolygonOptions shape2 = new PolygonOptions();
                shape2.addAll(scoutField);
                // Set white border
                map.addPolygon(shape2.fillColor(Color.parseColor("#3000ff40")).strokeWidth(2.0f).strokeColor(Color.parseColor("#ffffff"))
                        .geodesic(true)
                );
            }

            // Find bounds
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : field) {
                builder.include(point);
            }

            // Move camera to show polygon
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mapForeground.setVisibility(View.GONE);

                    initTask();

                    // A new task frames the whole field with 100 px of padding; an edit zooms to
                    // 21 on the position that initTask has just restored.
                    if (mode != MODE_EDIT) {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 21f));
                    }
                    hideProgress();
                }
            });
        } else {
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mapForeground.setVisibility(View.GONE);

                    initTask();

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoomLevel));
                    hideProgress();
                }
            });
        }

        // Without a network the overlay and progress dialog are dismissed here at once; initTask
        // still waits for the map-loaded callback.
        if (!NetworkUtils.isNetworkAvailable()) {
            mapForeground.setVisibility(View.GONE);
            hideProgress();
        }
    }

    /**
     * Edit mode restores the task's path, guides and markers. Any other mode creates a blank task
     * and clears the path, markers and guides left from before.
     */
    private void initTask() {
        if (mode == MODE_EDIT) {
            task = AppState.currentTask;
            // fix upload status
            if (TextUtils.equals(task.getUploadStatus(), "2"))
                task.setUploadStatus("1");

            loadTaskState();

            loadUserMarkers();
        } else {
            // Built from the account id and the current time. initNewTask then fills in and saves
            // it only if the full chain of settings resolves.
            task = new ModelTask(MyApp.getUserProfile().getAccountId(), TimeUtils.getCurrentTime());
            initNewTask();
            // clear markers
            clearUserMarkers();

            // currentPath becomes non-null here, which is what lets updateNavigation start
            // recording.
            workTracker.reset();
            currentPath = workTracker.getPoints();
            controlView.reset();

            clearABMarkers();

            resetGuides();
        }
    }

    /**
     * Rebuilds the session from the task: the A-B line or curve, the worked path, the camera
     * position and heading, guides on both sides, the statistics and the width. The order matters,
     * because the guides need width and curveMode, and the camera needs currentLocation.
     */
    private void loadTaskState() {
        List<LatLng> routeRecorded = LatLngJson.parseLatLngs(task.getRouteRecorded());
        int left = task.getLeftCount();
        int right = task.getRightCount();
        // Stays 0 when fewer than two A-B points were stored, so no guides or A/B markers are
        // rebuilt.
        int state = 0;	// 1 when the guide lines should be set up

        width = task.getWidth();
        curveMode = !task.isStraight();

        // A straight task stores exactly A and B; a curve task stores the whole recorded curve,
        // with A as its first point and B as its last.
        if (!curveMode) {
            // Straight route with A-B line
            if (routeRecorded.size() > 1) {
                pointA = routeRecorded.get(0);
                pointB = routeRecorded.get(1);
                state = 1;
            }
        } else {
            // Curve route with list of points recorded during A-B line tracking
            if (routeRecorded.size() > 1) {
                curvePath.clear();
                curvePath.addPoints(routeRecorded);
                pointA = curvePath.getFirst();
                pointB = curvePath.getLast();
                state = 1;
            }
        }

        // Mapping: restore the worked path
        String route = task.getRoute();
        workTracker.reset();
        if (route != null) {
            workTracker.fromJson(route);
            // With a stored worked path, the last position comes from that path; without one, it
            // comes from the A-B points above.
            routeRecorded = workTracker.getPoints().getPoints();	// the last position is taken from the mapping path
        }

        int size = routeRecorded.size();

        // Any restored point switches to the 3D view, so updateLocation draws grid labels.
        if (routeRecorded.size() > 0) {
            is2D = false;
            if (size > 1) {
                LatLng aPoint = routeRecorded.get(size - 2);
                LatLng zPoint = routeRecorded.get(size - 1);
                // The heading runs from the second-to-last point to the last one, and the camera
                // faces that way. A single point keeps the previous bearing.
                bearing = GeoUtils.headingBetweenCoordinates(aPoint.latitude, aPoint.longitude,
                        zPoint.latitude, zPoint.longitude);
                currentLocation = zPoint;
            } else {
                currentLocation = routeRecorded.get(0);
            }
            // The worked path is only drawn when isLiveArea is set, the same condition used during
            // navigation.
            if (appSettings.isLiveArea()) workTracker.draw(map, zoomLevel, currentLocation);
            routePath = workTracker.getPolyline();
            updateLocation(currentLocation, (float) (bearing));
        }

        // Locking moves the camera onto the restored position. Because mappingOn starts true, the
        // mapping call only refreshes its icon unless mapping had been switched off.
        setMapLocked(true);
        setMappingEnabled(true);

        currentPath = workTracker.getPoints();

        // setupGuides creates one line on each side, so left - 1 and right - 1 more are added,
        // hidden. For example, a stored left count of 4 adds 3 left lines.
        if (state != 0) {
            setupGuides();
            for (int i = 0; i < left - 1; i++) {
                extendGuide(true);
            }
            for (int i = 0; i < right - 1; i++) {
                extendGuide(false);
            }

            showStartMarker();
            showEndMarker();
        }

        // Clears the A/B state on the control view, ready for a new A/B or onFixAb.
        controlView.resetAb();

        // curveMode is already set; this call keeps the control view's straight/curve toggle in
        // step with it.
        setCurveMode(curveMode);

        needsGuideSetup = false;

        controlView.setStatistics(task.getAvgSpeed(), task.getMaxSpeed(),
                task.getWorkedArea(), workTracker.getTotalLength(),
                task.getWorkedTime(), task.getStoppedTime());

        controlView.setWidth(width);

        // Runs the distance check once with the restored position, so a nearby outer line is added
        // before the first fix arrives.
        checkGuideDistance(currentLocation);
    }

    private void bindViews() {
        dimensionButton = (Button) findViewById(R.id.buttonDimension);
        mapForeground = (ImageView) findViewById(R.id.iv_map_foreground);
        mapForeground.setVisibility(View.VISIBLE);
        lockButton = (ImageButton) findViewById(R.id.buttonLock);
        mappingButton = (ImageButton) findViewById(R.id.buttonMapping);
        guideView = (MaterialGuideView) findViewById(R.id.guideView);
        // When the guide view reports no more need for an alarm, it stops only a guide alarm; a
        // speed alarm keeps sounding.
        guideView.setOnGuideAlarmListener(new MaterialGuideView.GuideAlarmListener() {
            @Override
            public void onAlarm(boolean needAlarm) {
                if (needAlarm) {
                    if (alarm == null) {
                        alarm = new AlarmController();
                    }
                    alarm.startAlarm(ALARM_GUIDE);
                } else {
                    if (alarm != null && alarm.type == ALARM_GUIDE) {
                        alarm.stopAlarm();
                    }
                }
            }
        });

        dimensionButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        mappingButton.setOnClickListener(this);

        statusView = (MaterialStatusView) findViewById(R.id.statusView);
        speedView = (MaterialSpeedView) findViewById(R.id.speedView);
        controlView = (MaterialControlView) findViewById(R.id.controlView);
        sectionView = (MaterialSectionView) findViewById(R.id.sectionView);

        seekBar = (MaterialVirtualSeekBar) findViewById(R.id.seekBar);
        // User moves of the seek bar zoom the camera to progress + 1 tenths, so a progress of 180
        // zooms to 18.1.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (ignoreSeekBar) {
                    ignoreSeekBar = false;
                } else {
                    setMapZoom(progress + 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.zoomIn).setOnClickListener(this);
        findViewById(R.id.zoomOut).setOnClickListener(this);

        controlView.setOnControlListener(this);

        // While running, each spray on/off change starts a new segment with the new status. Both
        // segments are then joined at the midpoint between the last recorded point and the current
        // position.
        sectionView.setOnStatusChangedListener(new MaterialSectionView.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(boolean status) {
                if (AppState.running) {
                    // The last segment has to be read before addSegment, because after that call
                    // the last segment is the new one.
                    RouteLine.RouteSegment lastSegment = workTracker.getLastSegment();

                    // end the current segment
                    workTracker.addSegment(new RouteLine.RouteSegment(width, status));

                    if (lastSegment != null) {
                        // join both segments at the midpoint
                        LatLng lastPoint = lastSegment.getPreviousPoint();
                        if (lastPoint != null) {
                            LatLng midPoint = GeoUtils.midpoint(lastPoint, currentLocation);
                            // With previous point P and current C, the old segment now ends at
                            // mid(P, C), and the new segment runs from mid(P, C) to C.
                            lastSegment.replaceLastPoint(midPoint);
                            workTracker.addPoint(midPoint);
                        }
                    }

                    // add new current point
                    workTracker.addPoint(currentLocation);
                }
            }
        });
    }

    /**
     * Takes a zoom in tenths and keeps the current camera target: 205 gives zoom 20.5.
     */
    private void setMapZoom(int progress) {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, progress / 10f));
        }
    }

    /**
     * Processes one navigation step. It clears the previous section overlay, extends the curve
     * recording and the worked path, redraws the path, grows and highlights guides, updates the
     * labels, moves the arrow and camera, and finally runs auto-section. The `updating` flag makes
     * calls that arrive during a step return without doing anything.
     */
    private void updateNavigation(LatLng location, double direction, boolean adding) {
        if (!updating) {
            updating = true;
            // The grey and orange section lines live for one step only; runAutoSection draws them
            // again each time.
            if (overlapLine != null) {
                overlapLine.remove();
                overlapLine = null;
            }
            if (sectionLine != null) {
                sectionLine.remove();
                sectionLine = null;
            }
            if (location != null) {
                if (currentPath == null) {
                    updating = false;
                } else {
                    // Update current working path on the map
                    if (adding) {
                        // Curve points are collected only between A and B. They are taken even
                        // when mapping is off.
                        if (isCurveRecording()) {
                            curvePath.addPoint(location);
                        }
                        // Points join the worked path only when live-area mapping is on and
                        // mapping is not paused from its button.
                        if (appSettings.isLiveArea() && mappingOn) {
                            // append the new point to the current segment
                            try {
                                workTracker.addPoint(location);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                if (autoSectionEnabled) {
                                    workTracker.addSegment(new RouteLine.RouteSegment(width, sectionView.isSprayOn()));
                                } else {
                                    workTracker.addSegment(new RouteLine.RouteSegment(width, false));
                                }
                                workTracker.addPoint(location);
                            }
                        }
                    }

                    currentPath = workTracker.getPoints();
                    if (appSettings.isLiveArea() && mappingOn) {
                        // The drawn path is refreshed only under the same live-area and mapping
                        // conditions that allow new points to be added.
                        workTracker.draw(map, zoomLevel, location);
                    }
                    routePath = workTracker.getPolyline();

                    checkGuideDistance(location);
                    updateGuideLabels(location);

                    // When locked, this leads to a camera move, and `updating` stays set until
                    // onCameraChange clears it.
                    updateLocation(location, (float) (direction));

                    // Section control runs only while auto-section is enabled and spraying is on.
                    if (autoSectionEnabled && sectionView.isSprayOn()) {
                        runAutoSection();
                    }
                }
            }
        }
    }

    /**
     * Works out how much of the implement width already overlaps worked ground, and turns sections
     * off to match. front is the largest flagged crossing and back the largest unflagged one. If
     * they add up to the full width, the pass counts as fully covered: width 10 with front 6 and
     * back 5 gives 11, so front becomes 10 and back 0.
     */
    private void runAutoSection() {
        if (routePath != null) {
            // find sprayed and empty parts
            double front = 0.0, back = 0.0;
            ArrayList<Measurement> list = GeoUtils.findOffsetCrossings(new GeoPolyline(routePath), currentLocation, width);
            if (!ObjectUtils.isEmpty(list)) {
                for (Measurement m : list) {
                    if (m.getFlag() && m.getValue() > front) front = m.getValue();
                    if (!m.getFlag() && m.getValue() > back) back = m.getValue();
                }
                if (front + back >= width) {
                    front = width;
                    back = 0.0;
                    LogUtil.info("MaterialNavigatorActivity", "runAutoSection: *** Full ***");
                } else
                    LogUtil.info("MaterialNavigatorActivity", "runAutoSection:  * " + front + " * " + back + " *");
            }
            // With no crossings found, both values stay 0 and are passed on as they are.
            sectionView.updateSpraysForRange(front, back);
            drawSectionBoundary(front, back, currentLocation);
        }
    }

    /**
     * Draws a grey line across the full width behind the position, plus an orange overlap line
     * unless the pass is fully covered. The grey line runs from offset +width/2 to -width/2; the
     * orange one from width/2 - front to back - width/2. For width 10 and front 3, back 0, that is
     * offset 2 to offset -5.
     */
    private void drawSectionBoundary(double front, double back, LatLng location) {
        // The first call after onStartWork only stores the point; lines need two consecutive
        // positions.
        if (lastPoint == null) lastPoint = location;
        else {
            LatLngPair grey = new LatLngPair(
                    GeoUtils.bendPoint(lastPoint, location, width / 2, -0.2),
                    GeoUtils.bendPoint(lastPoint, location, -width / 2, -0.15)
            );
            // The line thickness is 0.15 map metres converted to screen pixels at the current
            // zoom, so it keeps its ground size as the zoom changes.
            sectionLine = addLine(grey, Color.parseColor("#AAAAAA"), metersToPixels(0.15, location, zoomLevel));
            if (front != width) {
                LatLngPair orange = new LatLngPair(
                        GeoUtils.bendPoint(lastPoint, location, -front + width / 2, -0.2),
                        GeoUtils.bendPoint(lastPoint, location, back - width / 2, -0.15)
                );
                overlapLine = addLine(orange, Color.parseColor("#f04000"), metersToPixels(0.15, location, zoomLevel));
            }
            lastPoint = location;
        }
    }

    /**
     * Divides the metres by the metres-per-pixel at that point and zoom, treats the result as dp
     * and converts it to device pixels.
     */
    private float metersToPixels(double meters, LatLng latLng, float zoom) {
        return DensityUtils.dpToPx(this, (float) (meters / GeoUtils.metersPerPixel(latLng, zoom)));
    }

    /**
     * Area is total path length times the current width divided by 10000: 500 m of path at width
     * 10 gives 0.5. The whole length uses today's width, even for segments recorded with another.
     */
    private void updateAreaDisplay() {
        if (controlView != null) {
            double area = workTracker.getTotalLength() * width / 10000;
            controlView.setArea(area);
            controlView.setDistance(workTracker.getTotalLength());
        }
    }

    /**
     * Removes every label from the map and empties the map; drawGridLines creates new markers on
     * its next call.
     */
    private void clearGridLines() {
        for (Marker marker : gridLines.values()) {
            marker.remove();
        }
        gridLines.clear();
    }

    /**
     * Places numbered labels across the guide nearest the driver. middle is the selected line's
     * offset and the corner array holds one point per label, centred on it. If there are no
     * guides, the labels stay hidden. Any exception is printed and the labels stay hidden.
     */
    private void updateGrid(LatLng location) {
        // All labels are first switched with setVisible(false). Only those drawn again below are
        // switched back, so labels for lines out of range stay as set here.
        for (Marker marker : gridLines.values()) {
            marker.setVisible(false);
        }

        try {
            int middle;
            LatLng[] array;
            if (!curveMode) {
                if (straightGuide.getLineCount() == 0) return;
                middle = straightGuide.getSelectedOffset();
                // Without a selected line, updateHighlight is asked to pick one near the position
                // first, so getCornerPoints gets bounds to work with.
                if (straightGuide.getSelectedBounds() == null) straightGuide.updateHighlight(location, width);
                array = geoHelper.getCornerPoints(straightGuide.getSelectedBounds(),
                        location, bearing, width);
            } else {
                if (curveGuide.getLineCount() == 0) return;
                if (curveGuide.getActiveLine() == null) {
                    curveGuide.selectNear(location, width);
                }
                middle = curveGuide.getRelativeIndex();
                array = geoHelper.getRouteCornerPoints(curveGuide.getSelected(),
                        location, bearing, width);
            }
            drawGridLines(array, middle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Grid labels use the IconGenerator style; user marker labels below use MapLabelGenerator.
     * Both anchor the icon at the generator's anchor point.
     */
    private Marker addGridLabel(LatLng position, String text, int color) {
        gridLabelGenerator.setColor(color);
        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(gridLabelGenerator.makeIcon(text)))
                .position(position)
                .anchor(gridLabelGenerator.getAnchorU(), gridLabelGenerator.getAnchorV());
        return map.addMarker(options);
    }

    private Marker addMarkerLabel(LatLng position, String text, int color) {
        markerLabelGenerator.setColor(color);
        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(markerLabelGenerator.makeIcon(text)))
                .position(position)
                .anchor(markerLabelGenerator.getAnchorU(), markerLabelGenerator.getAnchorV());
        return map.addMarker(options);
    }

    /**
     * The array has 2w + 1 points, and label i gets key middle + i. With five points and middle 3,
     * w is 2 and the keys are 1 to 5. An existing label for a key is moved and shown again; a
     * missing one is created. Key 0, the base line, gets a red tint.
     */
    private void drawGridLines(LatLng[] list, int middle) {
        if (!ObjectUtils.isEmpty(list)) {
            int width = (list.length - 1) / 2;
            // numbered labels around the selected guide line
            for (int i = -width; i <= width; i++) {
                int key = middle + i;
                Marker line = gridLines.get(key);
                if (line == null) {
                    int color = key == 0 ? Color.parseColor("#5Fff0000") : Color.parseColor("#5F000000");
                    line = addGridLabel(list[i + width], String.valueOf(key), color);
                    gridLines.put(key, line);
                } else {
                    line.setPosition(list[i + width]);
                    line.setVisible(true);
                }
            }
        }
    }

    /**
     * width here is a stroke width in pixels, not the implement width.
     */
    private Polyline addLine(LatLngPair pair, int color, float width) {
        PolylineOptions line = new PolylineOptions();
        line.add(pair.start);
        line.add(pair.end);
        return map.addPolyline(line
                .width(width).color(color).geodesic(true)
        );
    }

    private Polyline addPathLine(GeoPolyline path, int color, float width) {
        PolylineOptions line = new PolylineOptions();
        line.addAll(path.getPoints());
        return map.addPolyline(line
                .width(width).color(color).geodesic(true)
        );
    }

    /**
     * Offset guide lines use the line_color resource and the map's default stroke width, unlike
     * the 4 px base line.
     */
    private Polyline addSegmentLine(LatLngPair pair) {
        PolylineOptions line = new PolylineOptions();
        line.add(pair.start);
        line.add(pair.end);
        int color = getResources().getColor(R.color.line_color);
        line.color(color);
        return map.addPolyline(line
                .geodesic(true)
        );
    }

    private Polyline addPathSegmentLine(GeoPolyline path) {
        PolylineOptions line = new PolylineOptions();
        line.addAll(path.getPoints());
        int color = getResources().getColor(R.color.line_color);
        line.color(color);
        return map.addPolyline(line
                .geodesic(true)
        );
    }

    /**
     * Rebuilds the guides from scratch using pointA, pointB, width and curveMode: one base line
     * and one line on each side. In new mode the line nearest the driver is highlighted at once;
     * in edit mode the highlights are cleared, because loadTaskState adds more lines after this.
     */
    private void setupGuides() {
        resetGuides();

        // Any later line offsets are measured from this A-B base. onFixAb rebuilds it after moving
        // A and B.
        geoHelper = new GeoUtils(pointA, pointB, 2000.0);

        guideView.setMapUtils(geoHelper);

        Polyline item;
        // create left / center / right lines at the start
        int guideColor = getResources().getColor(R.color.line_current);
        if (!curveMode) {
            item = addLine(geoHelper.getBounds(), guideColor, 4.0f);
            Polyline left = addSegmentLine(geoHelper.offsetBounds(width, true));
            Polyline right = addSegmentLine(geoHelper.offsetBounds(width, false));
            straightGuide.addLine(item, LineSide.BASE);
            straightGuide.addLine(left, LineSide.LEFT);
            straightGuide.addLine(right, LineSide.RIGHT);

            if (mode == MODE_NEW)
                straightGuide.updateHighlight(currentLocation, width);
            else straightGuide.unhighlightAll();

        } else {
            // Draw curving lines
            item = addPathLine(geoHelper.offsetRouteBySide(curvePath, true), guideColor, 4.0f);

            curveGuide.addLine(item, LineSide.BASE);

            Polyline left = null, right = null;

            // left line
            GeoPolyline list = geoHelper.offsetRoute(curveGuide.getCenter(), width, true);
            // An offset route with no points is not added, so a curved guide may start with fewer
            // than three lines.
            if (list.size() != 0) {
                left = addPathSegmentLine(list);
            }

            // right line
            GeoPolyline list2 = geoHelper.offsetRoute(curveGuide.getCenter(), width, false);
            if (list2.size() != 0) {
                right = addPathSegmentLine(list2);
            }

            if (left != null)
                curveGuide.addLine(left, LineSide.LEFT);
            if (right != null)
                curveGuide.addLine(right, LineSide.RIGHT);

            if (mode == MODE_NEW)
                curveGuide.updateHighlight(currentLocation, width);
            else curveGuide.resetStyle();
        }
    }

    /**
     * Adds the next hidden guide line on one side, at width × (existing count on that side + 1):
     * with width 10 and two left lines, the new one sits 30 from the base. It does nothing until
     * the minimum set of guide lines exists.
     */
    private void extendGuide(boolean leftSide) {
        if (!curveMode) {
            if (straightGuide.getLineCount() >= 3) {
                Polyline item;
                // Left line
                if (leftSide) {
                    item = addSegmentLine(geoHelper.offsetBounds(width * (straightGuide.getLeftCount() + 1), true));
                    item.setVisible(false);
                    straightGuide.addLine(item, LineSide.LEFT);
                }
                // right line
                else {
                    item = addSegmentLine(geoHelper.offsetBounds(width * (straightGuide.getRightCount() + 1), false));
                    item.setVisible(false);
                    straightGuide.addLine(item, LineSide.RIGHT);
                }

                straightGuide.unhighlightAll();
            }
        } else {
            if (curveGuide.getLineCount() >= 2) {
                Polyline item;
                // Left line
                if (leftSide) {
                    item = addPathSegmentLine(geoHelper.offsetRoute(curveGuide.getCenter(),
                            width * (curveGuide.getLeftCount() + 1), true));
                    item.setVisible(false);
                    curveGuide.addLine(item, LineSide.LEFT);
                }
                // right line
                else {
                    item = addPathSegmentLine(geoHelper.offsetRoute(curveGuide.getCenter(),
                            width * (curveGuide.getRightCount() + 1), false));
                    item.setVisible(false);
                    curveGuide.addLine(item, LineSide.RIGHT);
                }

                curveGuide.resetStyle();
            }
        }
    }

    /**
     * Keeps a spare line ahead of the driver. When the position comes within one width of the
     * outermost line, another line is added beyond it. When the position is farther than one width
     * from both outer lines, the nearest line is selected, with a throttled warning if that is an
     * outermost line. A distance exactly equal to width matches none of the branches.
     */
    private void checkGuideDistance(LatLng location) {
        boolean leftFound;

        if (!curveMode) {
            if (straightGuide.getLineCount() >= 3) {

                LatLngPair segment;
                double distanceL, distanceR;

                segment = straightGuide.getFirstSegment();
                distanceL = GeoUtils.distanceToLine(segment, location);

                segment = straightGuide.getLastSegment();
                distanceR = GeoUtils.distanceToLine(segment, location);

                // The left side is checked first, so if both outer lines are within reach, only a
                // left line is added on this call.
                if (distanceL < width) {
                    double diff = width * (straightGuide.getLeftCount() + 1);
                    Polyline line = addSegmentLine(geoHelper.offsetBounds(diff, true));
                    straightGuide.addLine(line, LineSide.LEFT);
                    farMessageAllowed = true;

                } else if (distanceR < width) {
                    double diff = width * (straightGuide.getRightCount() + 1);
                    Polyline line = addSegmentLine(geoHelper.offsetBounds(diff, false));
                    straightGuide.addLine(line, LineSide.RIGHT);
                    farMessageAllowed = true;
                }
                // adjust
                else if (distanceL > width && distanceR > width) {
                    straightGuide.selectNearestLine(location, width);
                    // The warning appears only when the nearest line is an outer one. It is then
                    // blocked for 30 s, or until a new outer line is added.
                    if (farMessageAllowed && (straightGuide.getSelectedLine() == straightGuide.getFirstLine()
                            || straightGuide.getSelectedLine() == straightGuide.getLastLine())) {
                        showMessage("DroidGuide found you are too far away from the old work.\nMaybe you need to adjust A-B straight base line...");
                        farMessageAllowed = false;
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!farMessageAllowed) farMessageAllowed = true;
                            }
                        }, 30000);
                    }
                }
                straightGuide.updateHighlight(location, width);
            }
        }
        else {
            if (curveGuide.getLineCount() >= 2) {

                LatLngPair segment1 = new LatLngPair();
                LatLngPair segment2 = new LatLngPair();

                double distanceL, distanceR;
                // A side with no lines gets a distance of 100000, so it never wins the comparison
                // below.
                distanceL = curveGuide.getLeftCount() != 0 ? GeoUtils.distanceToRoute(curveGuide.getFirst(), location, segment1) : 100000.0;
                distanceR = curveGuide.getRightCount() != 0 ?
                        GeoUtils.distanceToRoute(curveGuide.getLast(), location, segment2) : 100000.0;

                // On equal distances the left side wins.
                leftFound = distanceL <= distanceR;
                double distance = leftFound ? distanceL : distanceR;
                LogUtil.info("++", "updateGrid: dL = " + distanceL + ", dR = " + distanceR + " left = " + leftFound);
                if (distance < width && leftFound) {
                    double diff = width * (curveGuide.getLeftCount() + 1);
                    Polyline line = addPathSegmentLine(
                            geoHelper.offsetRoute(curveGuide.getCenter(), diff, true));

                    curveGuide.addLine(line, LineSide.LEFT);
                    farMessageAllowed = true;

                } else if (distance < width && !leftFound) {
                    double diff = width * (curveGuide.getRightCount() + 1);
                    Polyline line = addPathSegmentLine(geoHelper.offsetRoute(curveGuide.getCenter(), diff, false));
                    curveGuide.addLine(line, LineSide.RIGHT);
                    farMessageAllowed = true;

                // adjust
                } else if (distanceL > width && distanceR > width) {
                    // In curve mode the warning depends on whether selectNear finds a line within
                    // the width, not on which line is selected.
                    if (!curveGuide.selectNear(location, width)) {
                        if (farMessageAllowed) {
                            showMessage("DroidGuide found you are too far away from the old work.\nPlease adjust A-B base line...");
                            farMessageAllowed = false;
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!farMessageAllowed) farMessageAllowed = true;
                                }
                            }, 30000);
                        }
                    }
                }

                curveGuide.updateHighlight(location, width);
            }
        }
    }

    /**
     * Passes the selected guide, position and heading to the guide view. Curved labels need three
     * lines here, while checkGuideDistance works with two.
     */
    private void updateGuideLabels(LatLng location) {
        if (!curveMode) {
            if (straightGuide.getLineCount() >= 3) {
                LatLngPair selected = straightGuide.getSelectedBounds();
                if (selected != null) {
                    guideView.updateWithSegment(selected, location, bearing, "");
                }
            }
        } else {
            if (curveGuide.getLineCount() >= 3) {
                if (curveGuide.getSelected() != null) {
                    guideView.updateWithPosition(curveGuide.getSelected(), location, bearing, "");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.zoomIn:
                // The zoom step is 0.5 while running and locked, otherwise 1. The result is capped
                // at map.getMaxZoomLevel(), and nothing happens when zoomLevel already equals it.
                // From 20 with step 0.5, this calls setMapZoom(205).
                if (zoomLevel < 23.0f) {
                    float delta = AppState.running && locked ? 0.5f : 1.0f;
                    if (zoomLevel != map.getMaxZoomLevel()) {
                        if (zoomLevel + delta > map.getMaxZoomLevel())
                            setMapZoom((int) (map.getMaxZoomLevel() * 10));
                        else
                            setMapZoom((int) ((zoomLevel + delta) * 10));
                    }
                }
                break;
            case R.id.zoomOut:
                // The absolute floor is zoom 2. While running and locked, zoom-out also stops once
                // zoomLevel is within 1.5 of map.getMaxZoomLevel().
                if (zoomLevel > 2) {
                    float delta = AppState.running && locked ? 0.5f : 1.0f;
                    if (AppState.running && locked) {
                        if (zoomLevel > map.getMaxZoomLevel() - ZOOM_MARGIN)
                            setMapZoom((int) ((zoomLevel - delta) * 10));
                    } else {
                        setMapZoom((int) ((zoomLevel - delta) * 10));
                    }
                }
                break;
            // map dimension button
            case R.id.buttonDimension:
                // Passing the negation of is2D switches between the flat and tilted views.
                setMapTilt(!is2D);
                break;
            // lock button
            case R.id.buttonLock:
                setMapLocked(!locked);
                break;
            // mapping button
            case R.id.buttonMapping:
                setMappingEnabled(!mappingOn);
                break;
        }
    }

    /**
     * Replaces any earlier A marker. pointA must already be set.
     */
    private void showStartMarker() {
        if (startMarker != null) {
            startMarker.remove();
        }
        startMarker = map.addMarker(new MarkerOptions().position(pointA).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_a)));
    }

    private void showEndMarker() {
        if (endMarker != null) {
            endMarker.remove();
        }
        endMarker = map.addMarker(new MarkerOptions().position(pointB).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b)));
    }

    private void clearABMarkers() {
        if (startMarker != null) startMarker.remove();
        if (endMarker != null) endMarker.remove();
        startMarker = null;
        endMarker = null;
    }

    /**
     * Empties both selectors, so no guide counts or selections survive into the next setupGuides.
     */
    private void resetGuides() {
        straightGuide.clearLines();
        curveGuide.clear();
    }

    /**
     * Both branches call updateLocation: locking snaps the camera onto the position at once, and
     * unlocking releases the `updating` guard through updateLocation.
     */
    private void setMapLocked(boolean isLocked) {
        locked = isLocked;
        if (isLocked) {
            lockButton.setImageResource(R.drawable.ic_lock);
            updateLocation(currentLocation, (float) (bearing));
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock);
            updateLocation(currentLocation, (float) (bearing));
        }
    }

    /**
     * A new segment starts only when mapping goes from off to on, and it is seeded with the
     * current position. Turning mapping off leaves the last segment open; updateNavigation simply
     * stops adding points to it.
     */
    private void setMappingEnabled(boolean enabled) {
        boolean wasEnabled = mappingOn;
        mappingOn = enabled;
        if (enabled) {
            mappingButton.setImageResource(R.drawable.ic_mapping_on);
        } else {
            mappingButton.setImageResource(R.drawable.ic_mapping_off);
        }
        // start a new segment only when mapping is turned on
        if (enabled && !wasEnabled) {
            if (autoSectionEnabled) {
                workTracker.addSegment(new RouteLine.RouteSegment(width, sectionView.isSprayOn()));
            } else {
                workTracker.addSegment(new RouteLine.RouteSegment(width, false));
            }
            workTracker.appendToLastSegment(currentLocation);
        }
    }

    /**
     * Saves first, so that in new mode AppState.currentTask points at the up-to-date task before
     * the report opens.
     */
    private void openTaskReport() {
        saveTask();
        startActivity(MaterialTaskReportActivity.createIntent(this));
    }

    /**
     * Copies the live statistics from the control view, the worked path as JSON, and the A-B data
     * with the guide counts into the task, then stamps the save time and writes the task. Any
     * exception is printed, and that save is lost.
     */
    private void saveTask() {
        try {
            double maxSpeed = controlView.getMaxSpeed();
            double area = controlView.getArea();
            int workedTime = controlView.getTime();
            double avgSpeed = controlView.getAvgSpeed();
            String route = workTracker.toJson();
            int leftGuides = 0;
            int rightGuides = 0;
            String routeRecorded = "";
            // Mode A-B data
            if (curveMode) {
                // Curve route with list of points recorded during A-B line tracking
                if (curveGuide.getCenter() != null) {
                    routeRecorded = LatLngJson.toJsonString(curvePath.getPoints());
                    leftGuides = curveGuide.getLeftCount();
                    rightGuides = curveGuide.getRightCount();
                }
            } else {
                if (pointA != null && pointB != null) {
                    // Straight route with A-B line
                    List<LatLng> routePoints = new ArrayList<>();
                    routePoints.add(pointA);
                    routePoints.add(pointB);

                    routeRecorded = LatLngJson.toJsonString(routePoints);

                    leftGuides = straightGuide.getLeftCount();
                    rightGuides = straightGuide.getRightCount();
                }
            }

            // Both branches set the same fields; only the new-task branch also publishes the task
            // as AppState.currentTask.
            if (mode == MODE_EDIT) {
                task.setRouteRecorded(routeRecorded);
                task.setAvgSpeed(avgSpeed);
                task.setWorkedTime(workedTime);
                task.setMaxSpeed(maxSpeed);
                task.setWorkedArea(area);
                task.setRoute(route);
                task.setLeftCount(leftGuides);
                task.setRightCount(rightGuides);
                task.setWidth(width);
                task.setStoppedTime(controlView.getStoppedTime());
                task.setStraight(!curveMode);
            } else {
                task.setRouteRecorded(routeRecorded);
                task.setAvgSpeed(avgSpeed);
                task.setWorkedTime(workedTime);
                task.setMaxSpeed(maxSpeed);
                task.setWorkedArea(area);
                task.setRoute(route);
                task.setLeftCount(leftGuides);
                task.setRightCount(rightGuides);
                task.setWidth(width);
                task.setStoppedTime(controlView.getStoppedTime());
                task.setStraight(!curveMode);

                // Set to current task for report page
                AppState.currentTask = task;
            }

            // A plain run stores the scout id that createIntent reset.
            task.setScoutId(scoutId);

            // Formatted with the device's default locale and time zone.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            task.setSaveTime(time);

            // The background upload may have given the stored row the server's id meanwhile; keep
            // it, so that this save sends the changes to that record instead of a new one.
            ModelTask stored = ModelTask.findById(ModelTask.class, task.getId());
            // If there is no stored row yet, stored is null and the task keeps its own ids.
            if (stored != null && stored.getUploaded()) {
                task.setTaskId(stored.getTaskId());
                task.setUploadStatus("1");
            }

            task.save();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the operation, vehicle, field and crop season from the settings into the task. Each
     * step runs only if the one before resolved. Only when all four entities are found does it set
     * the scout, build the track name and save the task; otherwise the task keeps whatever names
     * were set so far and stays unsaved.
     */
    private void initNewTask() {
        try {
            task.setWorkerName(MyApp.getUserProfile().getFullName());
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            task.setSaveTime(time);

            // Operation
            String operationId = appSettings.getOperationId();
            if (!TextUtils.isEmpty(operationId)) {
                task.setOperationId(operationId);
                ModelOperation entity = ModelOperation.getObject(operationId);
                if (entity != null) task.setOperationName(entity.getName());

                // Vehicle
                String vehicleId = appSettings.getVehicleId();
                if (!TextUtils.isEmpty(vehicleId)) {
                    task.setVehicleId(vehicleId);
                    ModelVehicle vehicle = ModelVehicle.getObject(vehicleId);
                    if (vehicle != null) {
                        task.setVehicleName(vehicle.getName());

                        // Field
                        String fieldId = appSettings.getFieldId();
                        if (!TextUtils.isEmpty(fieldId)) {
                            task.setFieldId(fieldId);
                            ModelField field = ModelField.getObject(fieldId);
                            if (field != null) {
                                task.setFieldName(field.getName());

                                // Crop season
                                String cropSeasonId = appSettings.getCropSeasonId();
                                if (!TextUtils.isEmpty(cropSeasonId)) {
                                    task.setCropSeasonId(cropSeasonId);
                                    ModelCropSeason cropSeason = ModelCropSeason.getObject(cropSeasonId);
                                    if (cropSeason != null) {
                                        task.setCropSeasonName(cropSeason.getName());

                                        task.setScoutId(scoutId);

                                        // Friendly Name
                                        task.setTrackName(task.getOperationName() + String.format("%03d", ModelTask.getCount() + 1L));

                                        // Save basic info to database
                                        task.save();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the flag and the control view's toggle together. onModeChanged updates only the flag.
     */
    private void setCurveMode(boolean value) {
        curveMode = value;
        controlView.setStraightMode(!value);
    }

    /**
     * Switches between tilt 0 (2D) and tilt 90 (3D), keeping the camera's target, zoom and
     * bearing. programmaticCamera is set before the move so that the fixes arriving until
     * onCameraChange are ignored.
     */
    private void setMapTilt(boolean is2D) {
        try {
            this.is2D = is2D;
            CameraPosition cameraPosition = map.getCameraPosition();
            CameraPosition newCamPos;
            if (is2D) {
                dimensionButton.setText(R.string.string_2d);
                newCamPos = new CameraPosition.Builder(cameraPosition)
                        .tilt(0.0f)
                        .build();
            } else {
                dimensionButton.setText(R.string.string_3d);
                newCamPos = new CameraPosition.Builder(cameraPosition)
                        .tilt(90.0f)
                        .build();
            }

            programmaticCamera = true;
            map.moveCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves or creates the flat arrow marker, refreshes the grid labels in 3D, and in locked mode
     * points the camera at currentLocation using the stored zoom, the heading and the view's tilt.
     * Label and camera placement use currentLocation, not the location argument.
     */
    private void updateLocation(LatLng location, float bearing) {
        if (arrowMarker == null) {
            arrowMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_nav))
                    .rotation(bearing)
                    .flat(true)
            );
        } else {
            arrowMarker.setPosition(location);     // Update marker position
            arrowMarker.setRotation(bearing);
        }

        // grid labels are shown only in 3D view
        if (!is2D) {
            // Resetting the flag means a later switch back to 2D hides the labels once more.
            gridVisible = false;
            updateGrid(currentLocation);
        } else if (!gridVisible) {
            gridVisible = true;
            for (Marker marker : gridLines.values()) {
                marker.setVisible(false);
            }
        }

        if (locked) {
            // Follow the current position with the camera
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLocation)
                    .zoom(zoomLevel)
                    .bearing(bearing)
                    .tilt(is2D ? 0.0f : 90f)
                    .build();
            // This move triggers onCameraChange, which is what clears `updating` for a locked
            // navigation pass.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            updating = false;
        }
    }

    /**
     * Clears the old curve and seeds the new one with the position where A was set.
     */
    private void startCurveRecording() {
        curveRecording = true;
        curvePath.clear();
        curvePath.addPoint(currentLocation);
    }

    private void stopCurveRecording() {
        curveRecording = false;
    }

    private boolean isCurveRecording() {
        return curveRecording;
    }

    // Start the timers: tick and autosave
    private void startTimers() {
        tickTimer = new Timer();
        autosaveTimer = new Timer();
        // run every one second
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int workTime = task.getWorkedTime() + 1;
                        int stoppedTime = task.getStoppedTime();

                        task.setWorkedTime(workTime);
                        controlView.setTime(workTime);

                        if (currentSpeed == 0) {
                            stoppedTime += 1;
                            task.setStoppedTime(stoppedTime);
                            controlView.setStoppedTime(stoppedTime);
                        }
                    }
                });
            }
        }, 1000, 1000);
        // run every 3 minutes
        autosaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task != null) {
                            saveTask();
                        }
                    }
                });
            }
        }, 1000 * 60 * 3, 1000 * 60 * 3);
    }

    // Stop the timers
    private void stopTimers() {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer.purge();
            tickTimer = null;
        }
        if (autosaveTimer != null) {
            autosaveTimer.cancel();
            autosaveTimer.purge();
            autosaveTimer = null;
        }
    }

    /**
     * Skipped during a programmatic tilt change, like updateSpeedView.
     */
    private void updateStatusView() {
        if (!programmaticCamera) {
            statusView.setDop(dop);
            statusView.setSignal(satelliteCount);
        }
    }

    private void updateSpeedView() {
        if (!programmaticCamera) {
            speedView.setSpeed(currentSpeed);
            controlView.setMaxSpeed(currentSpeed);
        }
    }

    /**
     * Width can be edited only while work is not running. The new value goes to both width and the
     * control view.
     */
    @Override
    public void onWidthChanged(double value) {
        if (!AppState.running) {
            DialogUtils.showEditNumberDialog(this,
                    getString(R.string.title_input_width),
                    getString(R.string.hint_input_width),
                    getString(R.string.string_width),
                    "" + width, new DialogUtils.InputCallback() {
                        @Override
                        public void onInput(String input) {
                            width = Double.parseDouble(input);
                            controlView.setWidth(width);
                        }
                    });
        }
    }

    /**
     * In new mode a task is created only if none exists. The view then switches to 3D, locks and
     * maps, starts a segment, takes the map's maximum zoom, and snaps the camera to the position
     * facing bearing 0.
     */
    @Override
    public void onStartWork() {
        startTimers();

        if (mode == MODE_NEW) {
            if (task == null) {
                task = new ModelTask(MyApp.getUserProfile().getAccountId(), TimeUtils.getCurrentTime());

                // load last task params into new one: Operation, Vehicle, Field, Crop & Scout
                initNewTask();

                // init user marker list
                clearUserMarkers();
            }
        } else {
            // load max speed from task
            controlView.setMaxSpeed(task.getMaxSpeed());
        }

        lastPoint = null;

        // false selects the tilted 3D view.
        setMapTilt(false);
        setMapLocked(true);
        setMappingEnabled(true);
        locked = true;

        // clear grid
        clearGridLines();

        // Always starts a fresh segment, in addition to the one setMappingEnabled opens when
        // mapping had been off.
        openSegment();

        // Takes the zoom from map.getMaxZoomLevel() so the first locked camera follow uses it.
        zoomLevel = map.getMaxZoomLevel();

        updateLocation(currentLocation, 0.0f);
    }

    /**
     * Stops the clocks and any curve recording, then saves and opens the report.
     */
    @Override
    public void onPauseWork() {
        stopTimers();
        if (isCurveRecording()) stopCurveRecording();
        openTaskReport();
    }

    /**
     * A stores the current position as pointA and, in curve mode, starts recording the curve. B
     * stores pointB, ends the recording and builds the guides if needsGuideSetup is set. Any other
     * state clears the markers and guides and sets needsGuideSetup again.
     */
    @Override
    public void onAbChanged(MaterialControlView.AbState state) {
        if (state == MaterialControlView.AbState.A) {
            pointA = currentLocation;
            if (curveMode) {
                startCurveRecording();
            }
            showStartMarker();
        }
        else if (state == MaterialControlView.AbState.B) {
            pointB = currentLocation;
            showEndMarker();
            if (curveMode) {
                stopCurveRecording();
            }
            // Create base and reference lines
            if (needsGuideSetup)
                setupGuides();
        }
        else {
            needsGuideSetup = true;
            clearABMarkers();
            resetGuides();
        }
    }

    /**
     * Mode changes affect guides built after them; existing guides are not redrawn here.
     */
    @Override
    public void onModeChanged(MaterialControlView.DrawMode mode) {
        // Only the flag changes; controlView is updated elsewhere through setCurveMode.
        curveMode = mode == MaterialControlView.DrawMode.Curve;
    }

    // Moves the A-B guides so that the selected line passes through the current position
    @Override
    public void onFixAb() {
        // Works only while both A and B markers are on the map.
        if (startMarker != null && endMarker != null) {
            if (!curveMode) {
                LatLngPair bounds = straightGuide.getSelectedBounds();
                if (bounds == null) {
                    straightGuide.selectNearestLine(currentLocation, width);
                    bounds = straightGuide.getSelectedBounds();
                }
                // Example: position (10.0001, 20) projected onto the line at (10, 20) gives dLat
                // 0.0001 and dLng 0. A, B and every guide line are shifted by that many degrees.
                LatLng nearest = GeoUtils.projectToSegment(currentLocation, bounds);
                double dLat = currentLocation.latitude - nearest.latitude;
                double dLng = currentLocation.longitude - nearest.longitude;
                pointA = new LatLng(pointA.latitude + dLat, pointA.longitude + dLng);
                pointB = new LatLng(pointB.latitude + dLat, pointB.longitude + dLng);
                straightGuide.shiftLines(dLat, dLng);
            } else {
                LatLngPair segment = new LatLngPair();
                if (curveGuide.getSelected() == null) {
                    curveGuide.selectNear(currentLocation, width);
                }
                // distanceToRoute fills segment with the nearest piece of the selected curve,
                // which is then used for the projection.
                GeoUtils.distanceToRoute(curveGuide.getSelected(), currentLocation, segment);
                LatLng nearest = GeoUtils.projectToSegment(currentLocation, segment);
                double dLat = currentLocation.latitude - nearest.latitude;
                double dLng = currentLocation.longitude - nearest.longitude;
                curvePath = curvePath.translate(dLat, dLng);
                pointA = new LatLng(pointA.latitude + dLat, pointA.longitude + dLng);
                pointB = new LatLng(pointB.latitude + dLat, pointB.longitude + dLng);
                curveGuide.translate(dLat, dLng);
            }
            startMarker.setPosition(pointA);
            endMarker.setPosition(pointB);
            // Lines added from here on are offsets of the moved A-B base.
            geoHelper = new GeoUtils(pointA, pointB, 2000.0);
            guideView.setMapUtils(geoHelper);
            checkGuideDistance(currentLocation);
            updateGuideLabels(currentLocation);
            updateGrid(currentLocation);
        }
    }

    /**
     * Silences the current alarm and blocks any new one for 5 s.
     */
    @Override
    public void onAlarmClick() {
        if (alarm == null) {
            alarm = new AlarmController();
        }

        alarm.stopAlarm();
        // stopAlarm silences it now; active stays set so that no alarm starts again until it is
        // cleared 5 s later.
        alarm.active = true;
        resetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alarm.active = false;
            }
        }, 5000);
    }

    /**
     * Only while running. The marker is saved with the task's id and the current position, drawn
     * as a blue label, registered for clicks, and its dialog opens straight away.
     */
    @Override
    public void onMarkerClick() {
        if (AppState.running) {
            // add marker
            ModelUserMarker entity = new ModelUserMarker(MyApp.getUserProfile().getAccountId(), TimeUtils.getCurrentTime(), task.getTaskId());

            Marker marker = addMarkerLabel(currentLocation, entity.getName(), getResources().getColor(R.color.color_blue));

            entity.setLatLng(currentLocation);
            entity.save();

            userMarkers.put(marker, entity);
            UserMarkerDialog.newInstance(entity, this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    private void clearUserMarkers() {
        for (Marker marker : userMarkers.keySet()) {
            marker.remove();
        }
        userMarkers.clear();
    }

    /**
     * Redraws the task's saved markers after clearing any earlier ones, so a restore never shows
     * duplicates.
     */
    private void loadUserMarkers() {
        if (task != null) {
            clearUserMarkers();
            List<ModelUserMarker> list = task.getMarkers();
            if (!ObjectUtils.isEmpty(list)) {
                for (ModelUserMarker entity : list) {
                    Marker marker = addMarkerLabel(entity.getLatLng(),
                            entity.getName(), getResources().getColor(R.color.color_blue));
                    userMarkers.put(marker, entity);
                }
            }
        }
    }

    /**
     * The spray state is used only with auto-section; otherwise the segment is marked off.
     */
    private void openSegment() {
        if (autoSectionEnabled) {
            workTracker.addSegment(new RouteLine.RouteSegment(width, sectionView.isSprayOn()));
        } else {
            workTracker.addSegment(new RouteLine.RouteSegment(width, false));
        }
    }

    /**
     * active blocks a second start while a sound plays or a mute lasts; stopAlarm and the end of a
     * mute clear it. Type 0 plays the guide sound, type 1 the speed sound, matching ALARM_GUIDE and
     * ALARM_SPEED. type keeps the last one started, so only that alarm's all-clear stops it.
     */
    protected class AlarmController {
        SoundPlayer player;
        boolean active = false;
        int type = -1;

        /**
         * Shows the alarm on the control view and plays the sound, unless a sound is already
         * active or muted.
         */
        private void startAlarm(int type) {
            if (!active) {
                controlView.setAlarm(true);
                playAlarm(type);
            }
        }

        /**
         * Clears active whatever the type, so it also ends a mute early.
         */
        private void stopAlarm() {
            controlView.setAlarm(false);
            releasePlayer();
            active = false;
        }

        /**
         * type is recorded only when a sound actually starts. The player is created on first use
         * and reused after that.
         */
        private void playAlarm(int type) {
            if (!active) {
                active = true;
                this.type = type;
                if (player == null) {
                    player = new SoundPlayer(MaterialNavigatorActivity.this);
                }
                if (type == ALARM_GUIDE) {
                    player.play(R.raw.alarm_guide);
                } else if (type == ALARM_SPEED) {
                    player.play(R.raw.alarm_speed);
                }
            }
        }

        /**
         * Stops playback but keeps the player for the next alarm.
         */
        private void releasePlayer() {
            if (player != null) {
                player.stop();
            }
        }
    }
}
