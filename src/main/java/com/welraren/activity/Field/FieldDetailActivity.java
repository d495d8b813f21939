/*
 * Shows one field's farm name, boundary area and tillable area, and draws the field's boundary on
 * a map. newIntent packs the values into extras, and onCreate reads them back with loadExtras
 * before bindViews fills the text views and the toolbar title is built. The map is then requested
 * asynchronously. When it arrives, onMapReady draws the decoded boundary as a polygon and moves
 * the camera to fit it. Choosing the menu item stores this field's id in the app settings and
 * closes the screen.
 */
package com.welraren.activity.Field;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.util.LatLngJson;
import com.welraren.util.ObjectUtils;

import java.util.List;

public class FieldDetailActivity extends CustomActivity
		implements OnMapReadyCallback {


	/**
	 * The extras are keyed "id", "farm", "boundary", "tillable" and "geo", and loadExtras reads
	 * the same keys, so a key renamed here must be renamed there too. Areas travel as strings and
	 * are parsed only for display.
	 */
	public static Intent newIntent(Context context, String id, String farmName, String boundary, String tillable, String geo) {
		Intent intent = new Intent(context, FieldDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("farm", farmName);
		intent.putExtra("boundary", boundary);
		intent.putExtra("tillable", tillable);
		intent.putExtra("geo", geo);
		return intent;
	}

	private String fieldId;
	private String farmName;
	private String boundary;
	private String tillable;
	/**
	 * Decoded from the "geo" extra. It stays null when the activity starts without extras, which
	 * onMapReady checks before drawing.
	 */
	private List<LatLng> boundaryPoints;

	private TextView farmText;
	private TextView boundaryAreaText;
	private TextView tillableAreaText;


	private GoogleMap map;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_field_details);

		// Must run before bindViews and setupToolbar, which read farmName, boundary and tillable.
		loadExtras();
		bindViews();

		setupToolbar(getString(R.string.title_field_detail) + farmName);

		com.google.android.gms.maps.SupportMapFragment mapFragment =
				(com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

	}

	private void loadExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fieldId = bundle.getString("id");
			farmName = bundle.getString("farm");
			boundary = bundle.getString("boundary");
			tillable = bundle.getString("tillable");

			boundaryPoints = LatLngJson.decodePolyline(bundle.getString("geo"));
		} else {
			// Without extras, fieldId and boundaryPoints stay null. The empty strings make the
			// parse in bindViews throw NumberFormatException, which it catches.
			tillable = "";
			boundary = "";
			farmName = "";
		}
	}

	private void bindViews() {
		farmText = (TextView) findViewById(R.id.textFarm);
		boundaryAreaText = (TextView) findViewById(R.id.textBoundaryArea);
		tillableAreaText = (TextView) findViewById(R.id.textTillableArea);

		farmText.setText(farmName);

		// Both areas are shown to two decimals with "ha" appended, so "12.345" becomes "12.35ha".
		// The two parses share one try, so if the boundary fails to parse, the tillable text is
		// left unset as well.
		try {
			double boundaryA = Double.parseDouble(boundary);
			boundaryAreaText.setText(String.format("%.2fha", boundaryA));

			double tillableA = Double.parseDouble(tillable);
			tillableAreaText.setText(String.format("%.2fha", tillableA));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.choose_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		int id = item.getItemId();

		switch (id) {
			case R.id.menu_choose:
				// Records the chosen field in the app settings, then closes the screen.
				MyApp.getSettings().setFieldId(fieldId);
				finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}

		return retValue;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Nothing is drawn and the camera stays put when the boundary is null or empty.
		if (boundaryPoints != null && boundaryPoints.size() != 0) {
			PolygonOptions polygonOptions = new PolygonOptions();
			polygonOptions.addAll(boundaryPoints);

			map.addPolygon(polygonOptions
					.fillColor(Color.parseColor("#300040ff"))
					.strokeWidth(2.0F)
					.strokeColor(Color.parseColor("#ff0000"))
					.geodesic(true));

			if (!ObjectUtils.isEmpty(boundaryPoints)) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng coord : boundaryPoints) {
					builder.include(coord);
				}
				// newLatLngBounds fits every boundary point with 10 px of padding. The Maps API
				// can throw here if the map view has not been laid out yet, and the catch then
				// centres on the bounds at zoom 14 instead.
				try {
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
				} catch (Exception e) {
					e.printStackTrace();
					// fall back to centring on the bounds
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), 14));
				}
			}
		}
	}
}
