/*
 * Shows a Google map with the selected field's outline, a marker at the last broadcast position,
 * zoom and locate buttons, a measuring panel, and the control and status panels. onCreate asks for
 * the map asynchronously, so map stays null until onMapReady stores it, applies the saved map
 * type, routes taps to the measurer and draws the boundary. onResume refreshes the panel labels,
 * redraws the boundary and registers the location receiver, which onPause unregisters. syncData
 * downloads changes, hands each table to its model's sync, re-points any stale stored selection at
 * the first record, then refreshes the panel.
 */
package com.welraren.activity.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Field.SecondFieldListActivity;
import com.welraren.activity.MainActivity;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.activity.Startup.ProfileActivity;
import com.welraren.custom.MeasureView;
import com.welraren.dialog.CheckSdDialog;
import com.welraren.model.ModelClient;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;
import com.welraren.model.ModelIcons;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelScout;
import com.welraren.model.ModelScoutDetail;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.ModelVehicle;
import com.welraren.model.ModelVehicleGroup;
import com.welraren.model.ModelVehicleType;
import com.welraren.model.SyncParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.service.ServiceReceiver;
import com.welraren.util.DebugLog;
import com.welraren.util.LatLngJson;
import com.welraren.util.ObjectUtils;
import com.welraren.util.PreferenceStore;
import com.welraren.util.UnitFormatter;

import java.util.List;

import org.json.JSONObject;

public class MaterialMapActivity extends MainActivity implements View.OnClickListener, OnMapReadyCallback,
		MaterialMapControlView.ControlListener {

	/**
	 * The marker at the last reported position, replaced by the receiver on each position
	 * broadcast.
	 */
	private Marker locationMarker;

    protected MeasureView measureView;

	private GoogleMap map;

	
	/**
	 * Decoded points of the current field. Kept between calls: drawFieldBoundary only replaces it
	 * when a field is selected.
	 */
	private List<LatLng> fieldBoundary;
	/**
	 * The polygon now on the map. It is removed before a new one is added, so redraws do not pile
	 * up outlines.
	 */
	private Polygon fieldPolygon;

	private MaterialMapStatusView statusView;
	private MaterialMapControlView controlView;

	/**
	 * Only the zoom buttons change this; map gestures leave it as it was. onClick keeps it between
	 * 2 and 23: from 15, eight zoom-in taps reach 23 and further taps are ignored.
	 */
	private float zoomLevel = 15f;
	
	/**
	 * Null until the first position broadcast; until then the locate button does nothing.
	 */
	private LatLng currentLocation;

	public static Intent newIntent(Context context) {
		return new Intent(context, MaterialMapActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.material_activity_map);
		setTitleText(getString(R.string.title_map));
		
		currentMenuId = R.id.buttonMap;
		
		ServiceReceiver.startServices(this);
		
		// The map arrives later through onMapReady, so code that runs before it must allow for a
		// null map.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		// Must follow setContentView, because bindViews looks up views from that layout.
		bindViews();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.first, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_sync:
			// The menu sync passes true as downloadAll to ApiParams.buildSyncParams; the startup
			// sync in bindViews passes false.
			syncData(true);
			break;
		case R.id.menu_ruler_path:
			if (isMeasuring()) {
				showMessage(getString(R.string.msg_already_running_measurer));
			} else {
				measureView.setMap(map);
				// The path item sets mode 0 and the area item below sets mode 1; the shared steps
				// collapse the control panel and show the measurer.
				measureView.setMode(0);
				controlView.setExpanded(false);
				measureView.setPanelShown(true);
			}
			break;
		case R.id.menu_ruler_area:
			if (isMeasuring()) {
				showMessage(getString(R.string.msg_already_running_measurer));
			} else {
				measureView.setMap(map);
				measureView.setMode(1);
				controlView.setExpanded(false);
				measureView.setPanelShown(true);
			}
			break;
		case R.id.menu_layer_normal:
			setMapLayer(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.menu_layer_hybrid:
			setMapLayer(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case R.id.menu_layer_sat:
			setMapLayer(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case R.id.menu_layer_terrain:
			setMapLayer(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		case R.id.menu_profile:
			openActivity(ProfileActivity.class);
			break;
		// Unhandled ids go to MainActivity, whose result becomes the return value.
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateInfoPanel();
		// On the first resume map is still null and the boundary is drawn from onMapReady instead.
		// Later resumes redraw it, so a field picked on another screen is shown.
		if (map != null) {
			drawFieldBoundary();
		}
        // One receiver is registered three times, once per action. The single unregisterReceiver
        // in onPause removes all three, because Android drops every filter registered for that
        // receiver.
        registerReceiver(locationReceiver, new IntentFilter("com.welraren.updateloc"));
        registerReceiver(locationReceiver, new IntentFilter("com.welraren.updateloc1")); 
		registerReceiver(locationReceiver, new IntentFilter("com.welraren.gps.disabled"));
		// Has no visible effect unless the status view's GPS flag is on; when it is, this shows
		// zero speed and the first speed icon.
		statusView.updateSpeed(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(locationReceiver);
	}
	
	// Binds the views and listeners; runs the first sync after startup
	private void bindViews() {
		statusView = (MaterialMapStatusView) findViewById(R.id.statusView);
		controlView = (MaterialMapControlView) findViewById(R.id.mapController);
		measureView = (MeasureView) findViewById(R.id.measureView);
		// Closing the measurer goes through onBackPressed, which hides the panel and re-expands
		// the controls instead of leaving the screen.
		measureView.setOnCloseListener(new MeasureView.OnCloseListener() {
			@Override
			public void onClose() {
				onBackPressed();
			}
		});

		View zoomInButton = findViewById(R.id.zoomIn);
		View zoomOutButton = findViewById(R.id.zoomOut);
		View myLocationButton = findViewById(R.id.myLocation);
		assert zoomInButton != null;
		assert zoomOutButton != null;
		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		myLocationButton.setOnClickListener(this);
		controlView.setOnControlListener(this);
		// Checks field, then vehicle, then crop season; the first one missing shows its message.
		// Only when all three are set does it open the navigator in MODE_NEW.
		statusView.setOnStartListener(new MaterialMapStatusView.StartListener() {
			@Override
			public void onStartClicked() {
				if (CustomActivity.currentField() == null) {
					showMessage(getString(R.string.msg_select_field));
				} else if (CustomActivity.currentVehicle() == null) {
					showMessage(getString(R.string.msg_select_vehicle));
				} else if (CustomActivity.currentCropSeason() == null) {
					showMessage(getString(R.string.msg_select_crop));
				} else {
					Intent intent = MaterialNavigatorActivity.createIntent(MaterialMapActivity.this, MaterialNavigatorActivity.MODE_NEW);
					startActivity(intent);
				}
			}
		});
		
		// The flag is cleared before syncing, so later creations of this screen skip the automatic
		// sync and the CheckSdDialog.
		if (AppState.ready) {
			AppState.ready = false;
			syncData(false);
			CheckSdDialog checkSd = new CheckSdDialog(this);
			checkSd.show();
		}
	}
    
	/**
	 * Fills the labels from the current selections, with "None" for any that is missing. It runs
	 * on every resume and after each sync reply that is not null.
	 */
	private void updateInfoPanel() {
		ModelField field = currentField();
		if (field == null) {
			controlView.setTextField("None");
		} else {
			controlView.setTextField(field.getName());
		}
		
		ModelCropSeason season = currentCropSeason();
		if (season == null) {
			controlView.setTextCropSeason("None");
		} else {
			controlView.setTextCropSeason(season.getYear() + " " + season.getName());
		}
		
		ModelVehicle vehicle = currentVehicle();
		if (vehicle == null) {
			controlView.setTextVehicle("None");
		} else {
			controlView.setTextVehicle(vehicle.getName());
			// The width label shows AppState.vehicleWidth, which holds the selected vehicle's width
			// here. With no vehicle, the value it already held is shown.
			AppState.vehicleWidth = vehicle.getWidth();
		}
		// Formats the shared vehicle width through UnitFormatter.formatDistance.
		controlView.setTextWidth(UnitFormatter.formatDistance(AppState.vehicleWidth));
		// Rebuilds the operation spinner so operations added by a sync appear in it.
		controlView.refreshOperations();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Until this runs, map is null; onResume, onClick, applyZoom and setMapLayer check for that
		// before using it.
		this.map = googleMap;
		PreferenceStore store = new PreferenceStore(MaterialMapActivity.this);
		// A stored 0 is replaced by 1, GoogleMap.MAP_TYPE_NORMAL, so a 0 never reaches setMapType
		// as MAP_TYPE_NONE, which would show a blank map.
		int mapMode = store.getInt("mode");
		if (mapMode == 0) {
			mapMode = 1;
		}
		this.map.setMapType(mapMode);
		
		// Taps add measuring points only while the measure panel is visible; otherwise they are
		// ignored.
		this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				if (isMeasuring()) {
					measureView.addPoint(point);
				}
			}
		});
		
		drawFieldBoundary();
		
	}

	private void drawFieldBoundary() {
		ModelField currentField = currentField();
		if (currentField != null) {
			// The field stores its outline as encoded polyline data, which decodePolyline turns
			// into points.
			fieldBoundary = LatLngJson.decodePolyline(currentField.getGeometryData());
		}
		if (fieldBoundary != null && fieldBoundary.size() != 0) {
			if (fieldPolygon != null) {
				fieldPolygon.remove();
			}
			PolygonOptions polygonOptions = new PolygonOptions();
			polygonOptions.addAll(fieldBoundary);
			// Draws a translucent fill with a 2-pixel red outline and geodesic edges.
			fieldPolygon = map.addPolygon(polygonOptions
					.fillColor(Color.parseColor("#300040ff")).strokeWidth(2.0f)
					.strokeColor(Color.parseColor("#ff0000")).geodesic(true));

			if (!ObjectUtils.isEmpty(fieldBoundary)) {
				final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				for (LatLng position : fieldBoundary) {
					boundsBuilder.include(position);
				}
				// The camera fit waits for the map to finish loading, because newLatLngBounds
				// needs the map's laid-out size. The 20 is the padding in pixels around the field.
				// Each call replaces the previous load callback.
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						map.animateCamera(
								CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20)
						);
					}
				});
			}
		}
	}

	@Override
	public void onSelectorClicked(int viewId) {
		Intent intent = null;
		switch (viewId) {
		case R.id.textField:
			intent = SecondFieldListActivity.newIntent(this);
			break;
		case R.id.textVehicle:
			intent = SecondVehicleListActivity.createIntent(this);
			break;
		case R.id.textCropSeason:
			intent = SecondCropListActivity.createIntent(this);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	@Override
	public void onOperationSelected(String operationId, String operationName) {
		// Only the id is stored; refreshOperations later reselects the spinner from it.
		MyApp.getSettings().setOperationId(operationId);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.zoomIn) {
			if (zoomLevel < 23) {
				zoomLevel = zoomLevel + 1;
				applyZoom();
			}
		} else if (view.getId() == R.id.zoomOut) {
			if (zoomLevel > 2) {
				zoomLevel = zoomLevel - 1;
				applyZoom();
			}
		} else if (view.getId() == R.id.myLocation) {
			// Needs both a received position and a ready map; the 750 ms animation keeps the
			// current zoom.
			if (currentLocation != null && map != null) {
				map.animateCamera(
						CameraUpdateFactory.newLatLng(currentLocation)
						, 750, null);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While measuring, Back closes the panel instead of leaving; exceptions from the panel
		// calls are only printed.
		if (isMeasuring()) {
			try {
				measureView.setPanelShown(false);
				controlView.setExpanded(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Zooms around the current camera center to zoomLevel.
	 */
	private void applyZoom() {
		if (map != null) {
			map.animateCamera(
					CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoomLevel));
		}
	}
	
	/**
	 * Measuring has no separate flag; it is the visibility of the measure panel.
	 */
	private boolean isMeasuring() {
		return measureView.getVisibility() == View.VISIBLE;
	}
	
	private void setMapLayer(int mode) {
		// Stored before the null check, so a layer chosen before the map is ready is still applied
		// by onMapReady.
		new PreferenceStore(this).putInt2("mode", mode);
		if (map != null) map.setMapType(mode);
	}
	
	public void syncData(final boolean downloadAll) {
		DebugLog.logMarked("MaterialMapActivity",
			"Download data --> " + HttpClientHelper.baseUrl
				+ HttpClientHelper.syncDownloadPath);
		JsonRequestTask.JsonCallback callback = new JsonRequestTask.JsonCallback() {
			@Override
			public void onResult(JSONObject json) {
				// A null reply shows the failure message and skips updateInfoPanel.
				if (json == null) {
					showMessage(getString(R.string.msg_failed_sync));
				} else {
					// Only when SyncParser.isAccessDenied returns true is the reply applied;
					// otherwise the failure message is shown.
					if (SyncParser.isAccessDenied(json)) {
						String newDate = SyncParser.getLastSyncDate(json);
						// A missing date is stored as an empty string rather than null.
						newDate = newDate == null ? "" : newDate;
						MyApp.getUserProfile().setLastSyncDate(newDate);
						
						JSONObject object = SyncParser.getSyncData(json);
						// Returning here also skips updateInfoPanel.
						if (object == null) {
							showMessage(getString(R.string.msg_no_sync_data));
							return;
						}
						
						// Tables are applied in this fixed order. Icons take the whole data
						// object, and "fp_scout_task_sub_details" is parsed twice, once for sync
						// and once for syncMarker.
						ModelFarm.sync(SyncParser.parseChanges(object, SyncParser.FARM_TABLE));
						ModelField.sync(SyncParser.parseChanges(object, SyncParser.FIELD_TABLE));
						ModelCrop.sync(SyncParser.parseChanges(object, SyncParser.CROP_TABLE));
						ModelCropSeason.sync(SyncParser.parseChanges(object, SyncParser.CROP_SEASON_TABLE));
						ModelVehicleType.sync(SyncParser.parseChanges(object, SyncParser.VEHICLE_TYPE_TABLE));
						ModelOperation.sync(SyncParser.parseChanges(object, SyncParser.TASK_TYPE_TABLE));
						ModelVehicleGroup.sync(SyncParser.parseChanges(object, SyncParser.VEHICLE_GROUP_TABLE));
						ModelClient.sync(SyncParser.parseChanges(object, SyncParser.CLIENT_TABLE));
						ModelVehicle.sync(SyncParser.parseChanges(object, SyncParser.VEHICLE_TABLE));
						ModelIcons.sync(object);
						ModelTask.sync(SyncParser.parseChanges(object, "fp_guidance_task"));
						ModelUserMarker.sync(SyncParser.parseChanges(object, "fp_guidance_task_custom_marker"));
						ModelScoutDetail.sync(SyncParser.parseChanges(object, "fp_scout_task_sub_details"));
						ModelScout.sync(SyncParser.parseChanges(object, "fp_scout_task"));
						ModelScoutDetail.syncMarker(SyncParser.parseChanges(object, "fp_scout_task_sub_details"));
						
						// Any stored selection no longer among the synced records is replaced by
						// the first record. If that table is empty, the old id is kept.
						AppSettings settings = MyApp.getSettings();
						if (!ModelField.isContain(settings.getFieldId()) && ModelField.getFirst() != null) {
							settings.setFieldId(ModelField.getFirst().getUid());
						}
						if (!ModelCropSeason.isContain(settings.getCropSeasonId()) && ModelCropSeason.getFirst() != null) {
							settings.setCropSeasonId(ModelCropSeason.getFirst().getUid());
						}
						if (!ModelVehicle.isContain(settings.getVehicleId()) && ModelVehicle.getFirst() != null) {
							settings.setVehicleId(ModelVehicle.getFirst().getUid());
						}
						if (!ModelOperation.isContain(settings.getOperationId()) && ModelOperation.getFirst() != null) {
							settings.setOperationId(ModelOperation.getFirst().getUid());
						}
						
						showMessage(getString(R.string.msg_success_sync));
					} else {
						showMessage(getString(R.string.msg_failed_sync));
					}
					// Runs after both outcomes of a non-null reply.
					updateInfoPanel();
				}
			}
		};
		new JsonRequestTask(this,
			HttpClientHelper.baseUrl + HttpClientHelper.syncDownloadPath,
			ApiParams.buildSyncParams(downloadAll), true, callback)
			.execute();
	}

	//Handling location broadcast
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		// Handles the three actions registered in onResume. A position is saved even before the
		// map exists, so the locate button can use it later.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("com.welraren.updateloc")) {
				double lat = intent.getExtras().getDouble(PrefKeys.KEY_LAT);
				double lng = intent.getExtras().getDouble(PrefKeys.KEY_LNG);
				currentLocation = new LatLng(lat, lng);
				// Without a map the position is kept but no marker is drawn.
				if (map == null) {
					return;
				}
				// Removing first keeps a single location marker on the map.
				removeLocationMarker();
				showLocationMarker(currentLocation);
			}

			// Speed and satellite counts arrive on this action, with counts defaulting to 0; the
			// GPS-status action carries a "status" boolean instead.
			if(intent.getAction().equals("com.welraren.updateloc1")) {
				double speed = intent.getExtras().getDouble(PrefKeys.KEY_SPEED);
				int satAll = intent.getExtras().getInt(PrefKeys.KEY_SAT_ALL, 0);
				int satFixed = intent.getExtras().getInt(PrefKeys.KEY_SAT_FIXED, 0);
				statusView.updateSpeed(speed);
				statusView.updateGpsInfo(String.valueOf(satAll), String.valueOf(satFixed));
			} else if (intent.getAction().equals("com.welraren.gps.disabled")) {
				statusView.setGPSStatus(intent.getExtras().getBoolean("status"));
			}
		}
	};
	
	/**
	 * Callers must ensure map is not null; the receiver checks this first.
	 */
	private void showLocationMarker(LatLng latLng) {
		locationMarker = map.addMarker(new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
	}
	
	private void removeLocationMarker() {
		if (locationMarker != null) {
			locationMarker.remove();
		}
	}
	
}
