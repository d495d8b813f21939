/*
 * Lets the user set the vehicle width and height and the GPS offset by moving a marker over a
 * drawing with four step buttons. refreshValues runs after bindViews and loads the metre values
 * from settings. It converts between metres and the marker's dp position using widthScale and
 * heightScale, which come from the drawing's 84 by 68 dp size. updateMarker places the marker and
 * recomputes the metre offsets after every step. Start converts the typed sizes back to metres and
 * saves all four values; cancel saves nothing, and the dialog is not cancelable.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.custom.SettingItem;
import com.welraren.util.NumberParser;
import com.welraren.util.UnitFormatter;

public class GpsPrefDialog extends Dialog {

	public static String[] gpsSourceLabels = new String[] {"Demo mode", "Built in", "External",};
	
	Button cancelButton;
	Button startButton;
	Button verticalPlusButton;
	Button verticalMinusButton;
	Button horizontalPlusButton;
	Button horizontalMinusButton;
	ImageView marker;
	EditText widthEdit;
	EditText heightEdit;
	TextView offsetWidthText;
	TextView offsetHeightText;
	
	/**
	 * Marker position in dp from the drawing's origin. The buttons clamp it to ±42 horizontally
	 * and ±34 vertically.
	 */
	double horizontalOffset;
	double verticalOffset;
	/**
	 * The same offset in metres, derived from the dp position by updateMarker and saved by the
	 * start button.
	 */
	double offsetWidth;
	double offsetHeight;
	double width;
	double height;
	
	
	AppSettings settings;
	
	/**
	 * Metres per dp of the drawing, fixed at load time from the stored width and height.
	 */
	private double widthScale;
	private double heightScale;
	private final double feetPerMeter = 3.2808399;
	private final int markerRadius = 7;
	private final int maxHorizontalOffset = 42;
	private final int maxVerticalOffset = 34;
	
	/**
	 * Origin of the marker within the frame, 74 and 94 dp.
	 */
	private final int markerOriginX = 84 - 10;
	private final int markerOriginY = 104 - 10;
	
	/**
	 * Multiplier from metres to the shown unit: 1 for metric, feetPerMeter otherwise. The start
	 * button divides by it.
	 */
	double unitScale = 1.0;
	
	
	SettingItem parentSetting;
	Context context;
	
	public GpsPrefDialog(Context context, SettingItem item) {
		super(context);
		parentSetting = item;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = MyApp.getSettings();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.z_dialog_gps_pref);
		setCancelable(false);
		bindViews();
		refreshValues();
	}
	
	private void refreshValues() {
		
		String unit = "m";
		// isMetric selects metres. Otherwise values are shown in feet, multiplied by 3.2808399.
		if (settings.isMetric()) {
			unit = "m";
		} else {
			unitScale = feetPerMeter;
			unit = "ft";
		}
		((TextView)findViewById(R.id.textWUnit)).setText(unit);
		((TextView)findViewById(R.id.textHUnit)).setText(unit);
		
		// getGpsPrefWidth is used as width and getGpsPrefHeight as height.
		width = settings.getGpsPrefWidth();
		height = settings.getGpsPrefHeight();
		// Example in feet: a stored 2.5 m shows as 2.5 × 3.2808399 = 8.202, formatted as 8.20.
		widthEdit.setText(String.format("%.2f", width * unitScale));
		heightEdit.setText(String.format("%.2f", height * unitScale));
		
		// Example: a width of 4.2 m gives 0.05 m per dp, so a stored offset of 0.5 m becomes 10
		// dp.
		widthScale = width / 84;
		heightScale = height / 68;
		offsetWidth = settings.getGpsOffsetX();
		offsetHeight = settings.getGpsOffsetY();
		// These labels are overwritten by updateMarker at the end of this method with two-decimal
		// values in the shown unit.
		offsetWidthText.setText(UnitFormatter.formatDistance(offsetWidth));
		offsetHeightText.setText(UnitFormatter.formatDistance(offsetHeight));
		// Stored offsets are not clamped here; only the buttons enforce the ±42 and ±34 limits.
		horizontalOffset = offsetWidth / widthScale;
		verticalOffset = offsetHeight / heightScale;
		updateMarker();
	}
	
	public void bindViews() {

		cancelButton = (Button)findViewById(R.id.buttonMyCancel);
		startButton = (Button)findViewById(R.id.buttonMyStart);
		verticalPlusButton = (Button)findViewById(R.id.buttonVP);
		verticalMinusButton = (Button)findViewById(R.id.buttonVM);
		horizontalPlusButton = (Button)findViewById(R.id.buttonHP);
		horizontalMinusButton = (Button)findViewById(R.id.buttonHM);
		marker = (ImageView)findViewById(R.id.marker);
		widthEdit = (EditText)findViewById(R.id.editWidth);
		heightEdit = (EditText)findViewById(R.id.editHeight);
		offsetWidthText = (TextView)findViewById(R.id.editOffsetWidth);
		offsetHeightText = (TextView)findViewById(R.id.editOffestHeight);
		
		verticalPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press moves the marker 2 dp, which at 0.05 m per dp is 0.1 m.
				verticalOffset += 2;
				if (verticalOffset > maxVerticalOffset) {
					verticalOffset = maxVerticalOffset;
				}
				updateMarker();
			}
		});
		
		verticalMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verticalOffset -= 2;
				if (verticalOffset < -maxVerticalOffset) {
					verticalOffset = -maxVerticalOffset;
				}
				updateMarker();
			}
		});
		
		horizontalPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				horizontalOffset += 2;
				if (horizontalOffset > maxHorizontalOffset) {
					horizontalOffset = maxHorizontalOffset;
				}
				updateMarker();
			}
		});
		
		horizontalMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				horizontalOffset -= 2;
				if (horizontalOffset < -maxHorizontalOffset) {
					horizontalOffset = -maxHorizontalOffset;
				}
				updateMarker();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed values are converted back to metres, so 8.20 ft saves as about 2.4994 m.
				// The offsets saved below still use the scales from load time, not the new width
				// and height.
				width = NumberParser.parseDouble(widthEdit.getText().toString()) / unitScale;
				height = NumberParser.parseDouble(heightEdit.getText().toString()) / unitScale;
				settings.setGpsPrefWidth(width);
				settings.setGpsPrefHeight(height);
				settings.setGpsOffsetX(offsetWidth);
				settings.setGpsOffsetY(offsetHeight);
				dismiss();
			}
		});
	}
	
	/**
	 * Converts using the screen density and truncates toward zero through the int cast.
	 */
	private int dpToPx(double dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, context.getResources().getDisplayMetrics());
	}
	
	private void updateMarker() {
		// The marker is 16 dp square, and its margin is offset − 7 + origin. A zero horizontal
		// offset gives a 67 dp left margin, and a zero vertical offset an 87 dp top margin.
		FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(dpToPx(16), dpToPx(16));
		markerParams.setMargins(
				dpToPx(horizontalOffset - markerRadius + markerOriginX),
				dpToPx(verticalOffset - markerRadius + markerOriginY),
				0, 0);
		
		marker.setLayoutParams(markerParams);
		
		// Metres are recomputed from the dp position and shown in the current unit. The width and
		// height boxes are not touched.
		offsetWidth = horizontalOffset * widthScale;
		offsetHeight = verticalOffset * heightScale;
		offsetWidthText.setText(String.format("%.2f", offsetWidth * unitScale));
		offsetHeightText.setText(String.format("%.2f", offsetHeight * unitScale));
	}
}
