/*
 * A status bar that shows GPS precision, satellite signal, GPS source mode and network
 * connectivity, with icons animated by java.util.Timer tasks that post their view updates to a
 * Handler. Construction inflates and binds the views and reads the GPS source through updateMode,
 * and only then starts the cloud timers, which depend on that mode. setGPSStatus starts or stops
 * the GPS and mode animations, and onDetachedFromWindow cancels every timer still running. Tapping
 * the GPS or mode icon restarts the Bluetooth GPS when that source is selected.
 */
package com.welraren.activity.Navigator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.icon.IconIds;
import com.welraren.gps.bluetooth.provider.BluetoothGpsProviderService;
import com.welraren.util.LogUtil;
import com.welraren.views.ToastUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MaterialStatusView extends LinearLayout {
	
	View rootView;
	
	
	Context context;
	
	private TextView dopText;
	private TextView modeText;
	private ImageView gpsImage;
	private ImageView gpsSignalImage;
	private ImageView gpsSignalImage1;
	private ImageView modeImage;
	private ImageView cloudImage; 
	
	private ImageView uploadImage;
	private ImageView downloadImage;
	
	Timer gpsTimer;
	Timer modeTimer;
	int modeImages[];
	
	Timer cloudTimer;
	Timer cloudAnimTimer;
	/**
	 * Created on the thread that constructs the view, so posted runnables update the views there
	 * rather than on timer threads.
	 */
	Handler handler = new Handler();
	
	/**
	 * Frame counters are advanced on timer threads and read by the runnables those threads post.
	 */
	int gpsFrame = 0;
	int modeFrame = 0;
	/**
	 * GPS source from settings; updateMode also uses it as the index into modeStrings.
	 */
	int mode = 0;
	
	boolean gpsEnabled = false;
	
	/**
	 * Last connectivity result, written by the cloud timer's posted runnable and read by the cloud
	 * animation.
	 */
	boolean networkConnected = false;
	
	/**
	 * Only in GPS_BLUETOOTH does a tap restart the Bluetooth GPS; in other modes it does nothing.
	 */
	OnClickListener restartListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH){
				BluetoothGpsProviderService.restart(context);
				ToastUtils.show(context, "Restarting Bluetooth GPS...", false);
			}

		}
	};
	

	public MaterialStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout(context);
		startTimers();
	}
	
	public MaterialStatusView(Context context) {
		super(context);
		this.context = context;
		initLayout(context);
		startTimers();
	}
	
	public MaterialStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initLayout(context);
		startTimers();
	}
	
	private void startTimers(){

		// Checks connectivity 1 s after construction and then every 10 s.
		cloudTimer = new Timer();
		cloudTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						networkConnected = isNetworkConnected();
					}
				});
			}
		}, 1000,10000);
		
		// mode was already set by updateMode during bindViews; in demo mode no cloud animation
		// runs, and the cloud icons keep whatever the layout gives them.
		if(mode != AppSettings.GPS_DEMO){
			cloudAnimTimer = new Timer();
			cloudAnimTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable(){
						@Override
						public void run() {
							// Each 500 ms tick clears both arrows. When connected, it shows the
							// connected cloud and then lights the upload arrow, the download arrow
							// or neither, each with a chance of one in three.
							uploadImage.setImageResource(android.R.color.transparent);
							downloadImage.setImageResource(android.R.color.transparent);
							
							if(networkConnected){
								cloudImage.setImageResource(R.drawable.navigation_cloud_connect);
								int i = new Random().nextInt(3);
								if(i == 0){
									uploadImage.setImageResource(R.drawable.navigation_cloud_connect_up);
								}
								if(i == 1){
									downloadImage.setImageResource(R.drawable.navigation_cloud_connect_down);
								}
							}else{
								cloudImage.setImageResource(R.drawable.navigation_cloud_disconnect);
							}
						}
					});
				}
			}, 500, 500);
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timers end with the view, so their threads no longer hold it and its activity.
		cloudTimer.cancel();
		if (cloudAnimTimer != null) cloudAnimTimer.cancel();
		if (gpsTimer != null) gpsTimer.cancel();
		if (modeTimer != null) modeTimer.cancel();
	}

	private void initLayout(Context context) {
		rootView = inflate(context, R.layout.material_nav_status, this);
		bindViews();
	}
	
	private void bindViews() {
		dopText = (TextView) findViewById(R.id.textDOP);
		modeText = (TextView) findViewById(R.id.textMode);
		gpsImage = (ImageView) findViewById(R.id.imageGPS);
		gpsSignalImage = (ImageView) findViewById(R.id.imageGPSSignal);
		gpsSignalImage1 = (ImageView) findViewById(R.id.imageGPSSignal1);
		modeImage = (ImageView) findViewById(R.id.imageMode);
		cloudImage = (ImageView) findViewById(R.id.imageCloud);

		uploadImage = (ImageView) findViewById(R.id.imageUp);
		downloadImage = (ImageView) findViewById(R.id.imageDown);
		
		//增加模式图标的点击事件，重启蓝牙
		gpsImage.setOnClickListener(restartListener);
		modeImage.setOnClickListener(restartListener);

		// Sets mode and modeImages, which startTimers and startAnimations read later.
		updateMode();
	}
	
	public void setDop(String dop) {
		// Null or empty input shows as "DOP: -".
		if (TextUtils.isEmpty(dop)) {
			dop = "-";
		}
		dopText.setText("DOP: " + dop);
	}
	
	public void setSignal(int numOfSatellites) {
		// Maps the count to one of five icons: 0 or fewer gives 0, 1–3 gives 1, 4–6 gives 2, 7–9
		// gives 3 and more gives 4; for example, 5 satellites show icon 2.
		int imageIndex = 0;
		if (numOfSatellites <= 0) {
			imageIndex = 0;
		} else if (numOfSatellites <= 3) {
			imageIndex = 1;
		} else if (numOfSatellites <= 6) {
			imageIndex = 2;
		} else if (numOfSatellites <= 9) {
			imageIndex = 3;
		} else {
			imageIndex = 4;
		}
		
		try {
			gpsSignalImage.setImageResource(IconIds.vehicleIcons[imageIndex]);  //GPS信号强度
			gpsSignalImage1.setImageResource(IconIds.vehicleIcons[imageIndex]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	public void setGPSStatus(boolean enabled) {
		gpsEnabled  = enabled;
		LogUtil.infoApp("Status " + enabled);
		if (enabled) {
			// A null gpsTimer means the animations are stopped, so repeated true calls start no
			// duplicate timers.
			if (gpsTimer == null) {
				startAnimations();
			}
		} else {
			if (gpsTimer != null) {
				gpsTimer.cancel();
				gpsTimer = null;
			}
			if (modeTimer != null) {
				modeTimer.cancel();
				modeTimer = null;
			}
			// The off state shows the first signal icon and the fourth mode icon, which the
			// three-frame mode animation never reaches.
			gpsImage.setImageResource(IconIds.signalIcons[0]);
			modeImage.setImageResource(modeImages[3]);
		}
	}
	
	public void updateMode() {
		// Indexed directly by the source value, so getGpsSource must return 0 to 3 in this order.
		final String modeStrings[] = new String[] { "DEMO", "BUILT", "BT", "COM" };
		mode = MyApp.getSettings().getGpsSource();
		// Built-in GPS cycles battery icons; every other source cycles GPS icons.
		modeImages = (mode == AppSettings.GPS_BUILT_IN) ? IconIds.batteryIcons : IconIds.gpsIcons; 
		modeText.setText(modeStrings[mode]);
	}
	
	private void startAnimations() {
		gpsTimer = new Timer();
		gpsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cycles 0 to 3, in one write, so the UI thread never reads 4.
				gpsFrame = (gpsFrame + 1) % 4;
				
				handler.post(new Runnable(){
					@Override
					public void run() {
						gpsImage.setImageResource(IconIds.signalIcons[gpsFrame]);
					}
				});
			}
		}, 500, 500);
		
		// Demo mode gets no mode animation; modeTimer stays null, and the null checks in
		// setGPSStatus and onDetachedFromWindow skip it.
		if(mode != AppSettings.GPS_DEMO){
			modeTimer = new Timer();
			modeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cycles 0 to 2, so only the first three mode images animate.
					modeFrame = (modeFrame + 1) % 3;
					
					handler.post(new Runnable(){
						@Override
						public void run() {
							modeImage.setImageResource(modeImages[modeFrame]);
						}
					});
				}
			}, 500, 500);
		}
	}
	
	boolean isNetworkConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as disconnected.
		return info!=null && info.isConnected();
	}
	
}
