/*
 * Runs the status bar with speed, speed unit, satellite counts, a GPS signal icon and a start
 * button. The host feeds it through updateSpeed, updateGpsInfo and setGPSStatus; gpsEnabled starts
 * false, so speed and satellite updates are ignored until setGPSStatus(true). While enabled, a
 * Timer cycles the signal icon every 500 ms and posts each change through a Handler. Disabling
 * cancels the timer and zeroes the texts. The start tap goes to StartListener, and a tap on the
 * GPS icon restarts the Bluetooth GPS service when that is the GPS source.
 */
package com.welraren.activity.Map;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.icon.IconIds;
import com.welraren.gps.bluetooth.provider.BluetoothGpsProviderService;
import com.welraren.util.UnitFormatter;
import com.welraren.views.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MaterialMapStatusView extends LinearLayout implements View.OnClickListener {

	public interface StartListener {
		public void onStartClicked();
	}
	
	private StartListener startListener;
	public void setOnStartListener(StartListener startListener) {
		this.startListener = startListener;
	}
	
	private Context context;

	View rootView;
	
	private TextView speedText;
	private TextView unitText;
	private TextView gpsText;
	private TextView gpsAllText;
	ImageButton startButton;

	private ImageView gpsImage;
	private ImageView speedImage;
	/**
	 * Cycles 0 to 3 and indexes IconIds.signalIcons.
	 */
	int blinkFrame = 0;

	/**
	 * Non-null only while blinking; setGPSStatus starts a timer only when this is null, so at most
	 * one runs.
	 */
	private Timer blinkTimer;
	/**
	 * Bound to the thread that builds the view, so icon changes from the timer thread are posted
	 * back to it.
	 */
	Handler handler = new Handler();
	
	public MaterialMapStatusView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	
	public MaterialMapStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public MaterialMapStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		rootView = inflate(context, R.layout.material_map_status, this);
		bindViews();
	}
	
	private void bindViews() {
		startButton = (ImageButton) rootView.findViewById(R.id.buttonStart);
		setOnClickListener(startButton);
		
		gpsImage = (ImageView) rootView.findViewById(R.id.imageGPS);
		speedImage = (ImageView) rootView.findViewById(R.id.imageSpeed);

		speedText = (TextView) rootView.findViewById(R.id.textSpeed);
		gpsText = (TextView) rootView.findViewById(R.id.textGPS);
		unitText = (TextView) rootView.findViewById(R.id.textUnit);
		gpsAllText = (TextView) rootView.findViewById(R.id.textGPSAll);
		
		gpsImage.setOnClickListener(this);
	}
	
	private void setOnClickListener(View view) {
		view.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonStart:
				if (startListener != null) {
					startListener.onStartClicked();
				}
				break;
			case R.id.imageGPS:
				// Restarting Bluetooth GPS...
				if (MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH) {
					BluetoothGpsProviderService.restart(context);
					ToastUtils.show(context, "Restarting Bluetooth GPS...", false);
				}
		}
	}
	
	public void updateGpsInfo(String allSatellites, String fixedSatellites) {
		// Ignored while GPS is off, so the zeroed counts stay shown.
		if (gpsEnabled) {
			gpsText.setText(fixedSatellites);
			gpsAllText.setText(allSatellites);
		}
	}
	
	private boolean gpsEnabled;
	public void setGPSStatus(boolean status) {
		gpsEnabled = status;
		if (gpsEnabled) {
			if (blinkTimer == null) {
				startBlinking();
			}
		} else {
			if (blinkTimer != null) {
				blinkTimer.cancel();
				blinkTimer = null;
			}
			// Shows frame 0 of the signal icon and zeroes the speed and satellite texts.
			gpsImage.setImageResource(IconIds.signalIcons[0]);
			gpsText.setText("0");
			speedText.setText("0.0");
			gpsAllText.setText("0");
		}
	}
	
	private void startBlinking() {
		blinkTimer = new Timer();
		// The first tick comes after 500 ms and then one every 500 ms, so the frames run 1, 2, 3,
		// 0, 1 and onward.
		blinkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				blinkFrame++;
				blinkFrame = blinkFrame % 4;
				handler.post(new Runnable() {
					@Override
					public void run() {
						gpsImage.setImageResource(IconIds.signalIcons[blinkFrame]);
					}
				});
			}
		}, 500, 500);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen is gone: its blinking timer thread ends with it.
		setGPSStatus(false);
	}

	public void updateSpeed(double speed) {
		// Picks one speed icon per 10 speed units, capped at 6: for example 27.5 gives 2, and 85
		// gives 8, capped to 6.
		int speedFrame = (int) (speed / 10);
		if (gpsEnabled) {
			speedText.setText(UnitFormatter.formatSpeed(speed, false));
			unitText.setText(UnitFormatter.speedUnit());
			
			speedFrame = speedFrame <= 6 ? speedFrame: 6;
			speedImage.setImageResource(IconIds.fieldIcons[speedFrame]);
		}
	}
	
}
