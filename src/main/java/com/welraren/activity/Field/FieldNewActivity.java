/*
 * Lets the user name a new field, pick its farm and outline it by tapping points on a map. The
 * field is then stored locally and, when online, uploaded. Map taps feed the MeasureView, whose
 * point list and area saveField reads. A location receiver, registered only between onResume and
 * onPause, keeps currentLocation updated and moves a marker. loadFarms fills the farm spinner and
 * the farmsByName map, which saveField uses to turn the selected name into a farm uid;
 * NewFarmDialog calls loadFarms again after adding a farm.
 */
package com.welraren.activity.Field;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.custom.MeasureView;
import com.welraren.location.PosGetter;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.DebugLog;
import com.welraren.util.LatLngJson;
import com.welraren.util.NetworkUtils;
import com.welraren.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldNewActivity extends CustomActivity
		implements View.OnClickListener, OnMapReadyCallback {
	protected EditText nameInput;
	protected Spinner farmSpinner;
	protected TextView boundaryAreaText;
	protected TextView tillableAreaText;
	protected MeasureView measureView;
	protected ImageButton newFarmButton;
	private GoogleMap map;
	/**
	 * Keyed by farm name, so two farms with the same name collapse to whichever comes later from
	 * ModelFarm.getAll, while the spinner still lists both labels.
	 */
	private Map<String, ModelFarm> farmsByName = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_field_new);

		setupToolbar(getString(R.string.title_new_field));

		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		bindViews();

		// Seeds currentLocation from PosGetter so the my-location button works before any location
		// broadcast arrives.
		currentLocation = new LatLng(PosGetter.getLatitude(), PosGetter.getLongitude());
	}

	private Marker marker;
	private LatLng currentLocation;


	/**
	 * The first call, made while no marker exists, also zooms the camera to 16. Later calls only
	 * replace the marker and leave the camera where the user put it. Requires map to be set, which
	 * both callers check.
	 */
	private void moveMarker(LatLng latLng) {
		if (marker != null) {
			marker.remove();
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}

		marker = map.addMarker(new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
	}

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.welraren.updateloc")){
				double lat = intent.getExtras().getDouble(PrefKeys.KEY_LAT);
				double lng = intent.getExtras().getDouble(PrefKeys.KEY_LNG);
				// currentLocation is updated even before the map is ready; the marker only moves
				// once map is set.
				currentLocation = new LatLng(lat, lng);

				if (map != null) {
					moveMarker(currentLocation);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts reach the activity only while it is
		// in the foreground. Farms are reloaded on every resume.
		registerReceiver(locationReceiver, new IntentFilter("com.welraren.updateloc"));
		loadFarms();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(locationReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_upload, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		int id = item.getItemId();

		switch (id) {
			case R.id.menuUpload:
				saveField();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}

		return retValue;
	}

	private void saveField() {
		ValueHolder<String> name = new ValueHolder<>();
		// Continues only when validateRequired returns true, and then reads the name from the
		// holder it filled.
		if (validateRequired(nameInput, name)) {
			String fieldName = name.getValue();

			JSONObject jobj = new JSONObject();
			try {
				// With no farms, getSelectedItem returns null, and the resulting
				// NullPointerException lands in the catch below, which shows the generic error.
				String farmName = farmSpinner.getSelectedItem().toString();
				String farmId = farmsByName.get(farmName).getUid();

				double area = measureView.getValueArea();
				List<LatLng> pathPoints = measureView.getPointList();
				if (pathPoints.size() < 3) {
					// too few points: use a square of 5 m sides (0.0025 ha) around the camera target
					LatLng firstPoint = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
					pathPoints = new ArrayList<>();
					for (int i = 0; i < 4; ++i) {
						// Each corner lies 5/√2 ≈ 3.54 m from the target, at headings 0, 90, 180
						// and 270. That makes a square turned 45° with diagonals of about 7.07 m,
						// so its sides are 5 m and its area is 25 m².
						pathPoints.add(SphericalUtil.computeOffset(firstPoint, 5 / Math.sqrt(2), i * 90));
					}
					area = 0.0025;
					showMessage(getString(R.string.msg_choose_field_area));
				}
				// Formatted with a decimal point whatever the default locale, so the area reads back as a number.
				String strArea = String.format(Locale.US, "%.2f", area);
				String strShape = LatLngJson.encodePolyline(pathPoints);
				final JSONArray mainPathPoints = new JSONArray();
				mainPathPoints.put(strShape);
				jobj.put("geometry", mainPathPoints);
				// strShape is taken here as the JSON text {"geometry":[encoded polyline]}, before
				// "type" and "id" are added. The stored shape therefore holds only the geometry,
				// while the uploaded jobj also carries "type": "POLYGON" and an empty "id".
				strShape = jobj.toString();
				jobj.put("type", "POLYGON");
				jobj.put("id", "");
				// Repeats the same points for the request as objects such as
				// {"lat":52.1,"lng":4.3}, in outline order.
				final JSONArray geometries = new JSONArray();
				for(LatLng  latLng : pathPoints) {
					JSONObject jobject = new JSONObject();
					jobject.put("lat", latLng.latitude);
					jobject.put("lng", latLng.longitude);

					geometries.put(jobject);
				}

				DebugLog.logMarked("FieldNewActivity", "Get Account Id -> " + MyApp.getUserProfile().getAccountId());
				DebugLog.logMarked("FieldNewActivity", "getTimeStamp -> " + TimeUtils.getTimeStamp());
				DebugLog.logMarked("FieldNewActivity", "name -> " + fieldName);
				DebugLog.logMarked("FieldNewActivity", "farmId -> " + farmId);
				DebugLog.logMarked("FieldNewActivity", "name -> " + fieldName);
				DebugLog.logMarked("FieldNewActivity", "strArea -> " + strArea);
				DebugLog.logMarked("FieldNewActivity", "strShape -> " + strShape);


				String fieldId = "0";
				final ModelField modelField = new ModelField(MyApp.getUserProfile().getAccountId(), TimeUtils.getTimeStamp(), fieldName, farmId, strArea, strArea, strShape, fieldId);
				// Offline, and when the request returns null or no id pair, the field is saved with
				// uploaded false. On success, the uid is replaced with the id parsed from the response
				// before saving.
				if (!NetworkUtils.isNetworkAvailable()) {
					modelField.setUploaded(false);
					modelField.save();
					showMessage(getString(R.string.msg_success_save));
					finish();
				} else {
					// The request runs asynchronously and finish is called from its callback, so
					// the screen stays open until a result arrives.
					new JsonRequestTask(this, HttpClientHelper.baseUrl + HttpClientHelper.uploadPath, ApiParams.fieldParams(modelField.getUid(), fieldName, farmId, strArea, jobj, geometries, fieldId), true, new JsonRequestTask.JsonCallback() {
						@Override
						public void onResult(JSONObject response) {
							UpdateDataParser.IdPair idPair = UpdateDataParser.parseFieldUpdate(response);
							if (idPair == null) {
								modelField.setUploaded(false);
								modelField.save();
								showMessage(getString(R.string.msg_success_save));
							} else {
								DebugLog.logMarked("FieldNewActivity", "response -> " + idPair);
								DebugLog.logMarked("FieldNewActivity", "getNewId -> " + idPair.getNewId());
								// The server's id replaces the local uid before save, so the
								// stored row matches the uploaded record.
								modelField.setUid(idPair.getNewId());
								modelField.setUploaded(true);
								modelField.save();
								showMessage(getString(R.string.msg_success_upload));
							}
							finish();
						}
					}).execute();
				}
			} catch (Exception e) {
				// Any failure while building the JSON or the request, including a missing farm,
				// shows this message and keeps the screen open for another try.
				showMessage("Error occurred...");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the labels and the name map from one ModelFarm.getAll snapshot each time, so the
	 * spinner and farmsByName agree. It is public so NewFarmDialog can refresh the list after
	 * saving a farm.
	 */
	public void loadFarms() {
		List<ModelFarm> models = ModelFarm.getAll();
		List<String> keys = new ArrayList<>();
		farmsByName.clear();
		for (ModelFarm farm : models) {
			keys.add(farm.getName());
			farmsByName.put(farm.getName(), farm);
		}
		populateSpinner(farmSpinner, keys);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// The MeasureView gets the map before the tap listener is set, since every tap adds a
		// point to it.
		measureView.setMap(map);

		LatLng defaultLatLong = new LatLng(PosGetter.getLatitude(), PosGetter.getLongitude());
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				measureView.addPoint(latLng);
				// After each tap, the boundary text shows the measured area to two decimals; for
				// example, 1.234 shows as "1.23ha".
				boundaryAreaText.setText(String.format(
						"%.2fha", measureView.getValueArea()));
			}
		});
		// Starts at zoom 14 on the last position PosGetter holds; moveMarker later zooms closer,
		// to 16.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLong, 14));
	}

	private void bindViews() {
		nameInput = (EditText) findViewById(R.id.textName);
		farmSpinner = (Spinner) findViewById(R.id.spinnerFarm);
		boundaryAreaText = (TextView) findViewById(R.id.textBoundaryArea);
		tillableAreaText = (TextView) findViewById(R.id.textTillableArea);
		measureView = (MeasureView) findViewById(R.id.measureView);

		assert measureView != null;
		measureView.setMode(1);

		newFarmButton = (ImageButton) findViewById(R.id.buttonNewFarm);
		newFarmButton.setOnClickListener(this);

		findViewById(R.id.myLocation).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonNewFarm) {//new farm
			// The dialog holds this activity so it can call loadFarms once a farm is saved.
			NewFarmDialog newFarmDialog = new NewFarmDialog(this);
			newFarmDialog.show();
		} else if (v.getId() == R.id.myLocation) {
			// Does nothing until the map is ready.
			if (currentLocation != null && map != null) {
				moveMarker(currentLocation);
			}
		}
	}
}
