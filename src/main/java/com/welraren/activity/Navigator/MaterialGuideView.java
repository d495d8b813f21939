/*
 * Shows how far the current position is from a guide line and on which side, as a distance text
 * plus up to six coloured arrows on one side. updateWithSegment measures against a single edge,
 * and updateWithPosition measures against a polyline, also filling the nearest edge for the side
 * test. Both pass the distance through the optional alarm check and then to showLevel, which picks
 * the colour and the number of lit arrows. setMapUtils must be called before any update with a
 * non-zero distance.
 */
package com.welraren.activity.Navigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.route.GeoPolyline;
import com.welraren.route.GeoUtils;
import com.welraren.geo.path.LatLngPair;
import com.welraren.util.UnitFormatter;

public class MaterialGuideView extends LinearLayout {

	View rootView;
	TextView infoText;
	ImageView[] leftArrows;
	ImageView[] rightArrows;

	GuideAlarmListener alarmListener;
	GeoUtils mapUtils;

	private boolean alarmEnabled;
	/**
	 * Replaced by the settings distance when the bar alarm setting is on; otherwise alarms stay
	 * disabled.
	 */
	private double alarmThreshold = 1.0;

	public interface GuideAlarmListener {
		public void onAlarm(boolean needAlarm);
	}

	public MaterialGuideView(Context context) {
		super(context);
		initView(context);
	}

	public void setOnGuideAlarmListener(GuideAlarmListener listener) {
		this.alarmListener = listener;
	}

	public MaterialGuideView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public MaterialGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		rootView = inflate(context, R.layout.material_nav_guide, this);

		leftArrows = new ImageView[6];
		rightArrows = new ImageView[6];
		// leftArrows is stored in reverse id order (index 0 is arrowLeft6) and rightArrows in
		// forward order; showLevel lights indices from 0 upward on either side.
		leftArrows[0] = (ImageView) rootView.findViewById(R.id.arrowLeft6);
		leftArrows[1] = (ImageView) rootView.findViewById(R.id.arrowLeft5);
		leftArrows[2] = (ImageView) rootView.findViewById(R.id.arrowLeft4);
		leftArrows[3] = (ImageView) rootView.findViewById(R.id.arrowLeft3);
		leftArrows[4] = (ImageView) rootView.findViewById(R.id.arrowLeft2);
		leftArrows[5] = (ImageView) rootView.findViewById(R.id.arrowLeft1);

		rightArrows[0] = (ImageView) rootView.findViewById(R.id.arrowRight1);
		rightArrows[1] = (ImageView) rootView.findViewById(R.id.arrowRight2);
		rightArrows[2] = (ImageView) rootView.findViewById(R.id.arrowRight3);
		rightArrows[3] = (ImageView) rootView.findViewById(R.id.arrowRight4);
		rightArrows[4] = (ImageView) rootView.findViewById(R.id.arrowRight5);
		rightArrows[5] = (ImageView) rootView.findViewById(R.id.arrowRight6);

		infoText = (TextView) rootView.findViewById(R.id.textInfo);

		if (MyApp.getSettings().isBarAlarm()) {
			alarmEnabled = true;
			alarmThreshold = MyApp.getSettings().getBarAlarmDistance();
		}
	}

	public void setMapUtils(GeoUtils mapUtils) {
		this.mapUtils = mapUtils;
	}

	public void updateWithSegment(LatLngPair edge, LatLng position, double bearing, String positionText) {
		boolean onLeft = false;
		double distance = GeoUtils.distanceToLine(edge, position);
		String distanceStr = UnitFormatter.formatDistance(distance);
		if (alarmEnabled && alarmListener != null) {
			// Fires on every update, with true at or beyond the threshold and false inside it, so
			// the listener is also told when the position is back inside.
			if (distance >= alarmThreshold)
				alarmListener.onAlarm(true);
			else
				alarmListener.onAlarm(false);
		}

		// An exact zero skips the side test, so onLeft stays false, the text reads "OK" and
		// showLevel gets level 0, which means green with no arrows lit.
		if (distance != 0.0) {
			onLeft = mapUtils.isOnOffsetSide(edge, position, bearing);
		} else {
			distanceStr = "OK";
		}
		infoText.setText(distanceStr);
		showLevel((int) (distance * 10), onLeft);
	}
	
	public void updateWithPosition(GeoPolyline path, LatLng position,
			double bearing, String positionText) {
		boolean onLeft = false;
		LatLngPair offsetEdge = new LatLngPair();
		// offsetEdge starts empty and is filled by distanceToRoute, so the side test below is made
		// against the edge of the route that was measured.
		double distance = GeoUtils.distanceToRoute(path, position, offsetEdge);
		String distanceStr = UnitFormatter.formatDistance(distance);

		if (alarmEnabled && alarmListener != null) {
			if (distance >= alarmThreshold)
				alarmListener.onAlarm(true);
			else
				alarmListener.onAlarm(false);
		}

		if (distance != 0.0) {
			onLeft = mapUtils.isOnOffsetSide(offsetEdge, position, bearing);
		} else {
			distanceStr = "OK";
		}

		infoText.setText(distanceStr);
		showLevel((int) (distance * 10), onLeft);
	}

	/**
	 * The level is ten times the distance, truncated: 0.35 gives 3, yellow and three arrows; below
	 * 2 is green, below 5 yellow, and otherwise red.
	 */
	private void showLevel(int level, boolean left) {
		int color;
		if (level < 2)
			color = getResources().getColor(R.color.color_green);
		else if (level < 5)
			color = getResources().getColor(R.color.color_yellow);
		else
			color = getResources().getColor(R.color.color_red);
		// The cap keeps the loops within the six-element arrays; the colour was already chosen
		// from the uncapped level.
		if (level > 6)
			level = 6;

		// All arrows are reset to black first, so arrows lit by a higher earlier level are
		// cleared.
		for (int i = 0; i < 6; i++) {
			leftArrows[i].setColorFilter(getResources().getColor(
					R.color.color_black));
			rightArrows[i].setColorFilter(getResources().getColor(
					R.color.color_black));
		}

		infoText.setTextColor(color);

		// onLeft true lights rightArrows and false lights leftArrows; only one side is ever lit.
		if (!left) {
			for (int i = 0; i < level; i++) {
				leftArrows[i].setColorFilter(color);
			}
		} else {
			for (int i = 0; i < level; i++) {
				rightArrows[i].setColorFilter(color);
			}
		}

	}
}
