/*
 * A navigation control panel that inflates its layout, shows work statistics as two-way tiles
 * (average or max speed, area or distance, time or stopped time) and turns taps into
 * ControlListener callbacks. The run state is the shared AppState.running flag: onClick toggles
 * it, and the single-value setters drop their updates while it is false. AB stage and draw mode
 * are held here, and the update* helpers re-render the text and icons from the fields. Horizontal
 * swipes reported by the MaterialTouchableView tiles slide the control panels out to show the
 * pause layout, and back in.
 */
package com.welraren.activity.Navigator;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.R;
import com.welraren.material.MaterialTouchableView;
import com.welraren.model.SectionData;
import com.welraren.util.UnitFormatter;
import com.welraren.views.ToastUtils;

public class MaterialControlView extends LinearLayout implements View.OnClickListener, MaterialTouchableView.OnSlideListener {
	/**
	 * Must be set before the start, marker or fix-AB tiles are tapped, since those branches call
	 * it directly.
	 */
	private ControlListener listener;

	private Context context;
	 
	View rootView;

	ImageButton startButton, startButton2;
	TextView speedText, speedTypeText, areaText, areaTypeText, widthText,
			abText, timeText, timeTypeText;
	
	ImageView straightIcon, alarmIcon;

	/**
	 * Replaced in initView by a saved section width or the vehicle width before anything is shown.
	 */
	private double width = 10;
	private double avgSpeed = 0.0;
	private double maxSpeed = 0.0;
	private double area = 0.0;
	private double distance = 0.0;
	private int time = 0;
	
	/**
	 * Only shown when the time tile is switched to its "Stopped" readout.
	 */
	private int stoppedTime = 0;

	DrawMode mode = DrawMode.Straight;
	AbState abState = AbState.A;
	boolean showAvgSpeed = true;
	boolean showArea = true;
	boolean showTime = true;

	boolean panelsShown = true;
	
	/**
	 * Cleared when a valid saved section fixes the width; while it is false, a width tap shows a
	 * toast and does not reach the listener.
	 */
	boolean autoWidth = true;

	public interface ControlListener {
		public void onAbChanged(AbState state);

		public void onModeChanged(DrawMode mode);

		public void onFixAb();
		
		public void onStartWork();

		public void onPauseWork();

		public void onWidthChanged(double width);

		public void onMarkerClick();
		
		public void onAlarmClick();
	}

	public enum AbState {
		A, B, None;
	}

	public enum DrawMode {
		Straight, Curve;
	}

	@TargetApi(21)
	public MaterialControlView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setOnControlListener(ControlListener listener) {
		this.listener = listener;
	}

	public MaterialControlView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public MaterialControlView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView(context);
	}

	public MaterialControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	private void initView(Context context) {
		// A valid saved section takes precedence over the vehicle width, with its end index
		// divided by 100: an end index of 250 gives a width of 2.5.
		SectionData section = SectionData.load();
		if(section != null && section.isValid()) {
			this.width = ((double) section.getEndIndex()) / 100;
			autoWidth = false;
		} else {
			this.width = AppState.vehicleWidth;
		}
		// Passing this as root attaches the inflated layout to the view, so the later findViewById
		// calls on this or rootView reach the same children.
		rootView = inflate(context, R.layout.material_nav_controller, this);
		bindViews();
		afterInit();
	}

	private void afterInit() {

	}

	private void updateSpeedText() {
		// average speed from distance and elapsed time
		if (time > 0)
			avgSpeed = 3.6 * distance / time;
		if (showAvgSpeed) {
			speedTypeText.setText("Avg");
			speedText.setText(UnitFormatter.formatSpeed(avgSpeed, true));
		} else {
			speedTypeText.setText("Max");
			speedText.setText(UnitFormatter.formatSpeed(maxSpeed, true));
		}
	}
	
	public void setAlarm(boolean near) {
		if(near)
			alarmIcon.setImageResource(R.drawable.navigation_alert_on);
		else
			alarmIcon.setImageResource(R.drawable.navigation_alert_off);
	}

	private void bindViews() {
		this.startButton = (ImageButton) rootView
				.findViewById(R.id.buttonStart);
		this.startButton2 = (ImageButton) rootView
				.findViewById(R.id.buttonStart1);
		// Every tile registered here reports to onClick, which tells the tiles apart by view id.
		setOnClickListener(startButton);
		setOnClickListener(startButton2);
		setOnClickListener((View) rootView.findViewById(R.id.layoutSpeed));
		setOnClickListener((View) rootView.findViewById(R.id.layoutWidth));
		setOnClickListener((View) rootView.findViewById(R.id.layoutMarker));
		setOnClickListener((View) rootView.findViewById(R.id.layoutFixAB));
		setOnClickListener((View) rootView.findViewById(R.id.layoutStraightMode));
		setOnClickListener((View) rootView.findViewById(R.id.layoutAB));
		setOnClickListener((View) rootView.findViewById(R.id.layoutAlarm));
		setOnClickListener((View) rootView.findViewById(R.id.layoutArea));
		setOnClickListener((View) rootView.findViewById(R.id.layoutTime));

		this.speedText = (TextView) findViewById(R.id.textSpeed);
		this.speedTypeText = (TextView) findViewById(R.id.textSpeedType);
		this.areaText = (TextView) findViewById(R.id.textArea);
		this.areaTypeText = (TextView) findViewById(R.id.textAreaType);
		this.timeText = (TextView) findViewById(R.id.textTime);
		this.timeTypeText = (TextView) findViewById(R.id.textTimeType);
		this.widthText = (TextView) findViewById(R.id.textWidth);
		this.abText = (TextView) findViewById(R.id.textAB);
		this.straightIcon = (ImageView) findViewById(R.id.imageStraight);
		this.alarmIcon = (ImageView) findViewById(R.id.imageAlarm);
		
		// Seeds the tiles with the initial width and zero values until the first statistics
		// arrive.
		this.widthText.setText(UnitFormatter.formatDistance(this.width));
		speedText.setText(UnitFormatter.formatSpeed(0.0, true));
		areaText.setText(UnitFormatter.formatArea(0.0, true));
		
		((MaterialTouchableView) findViewById(R.id.layoutArea)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutStart0)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutStart1)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutSpeed)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutWidth)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutMarker)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutFixAB)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutStraightMode)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutAB)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutTime)).setOnSlideListener(this);
		((MaterialTouchableView) findViewById(R.id.layoutLeft)).setOnSlideListener(this);
	}

	/**
	 * Overloads the inherited setter by parameter type so each child's clicks go to this view's
	 * onClick.
	 */
	private void setOnClickListener(View view) {
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonStart1:
		case R.id.buttonStart:
			// Both start buttons toggle the same flag, and updateStartButtons then gives both the
			// same icon.
			AppState.running = !AppState.running;
			if (AppState.running) {
				listener.onStartWork();
			} else {
				listener.onPauseWork();
				// Pausing sends an A or B stage back to A so the next pair starts from A, while
				// None stays None.
				if (abState != AbState.None) {
					abState = AbState.A;
					abText.setText("A");
				}
			}
			updateStartButtons();
			break;
		case R.id.layoutSpeed:
			showAvgSpeed = !showAvgSpeed;
			updateSpeedText();
			break;
		case R.id.layoutAlarm:
			if(listener != null)
			listener.onAlarmClick();
			break;
		case R.id.layoutArea:
			showArea = !showArea;
			updateAreaText();
			break;
		case R.id.layoutTime:
			showTime = !showTime;
			updateTimeText();
			break;
		case R.id.layoutWidth:
			if (listener != null) {
				if(this.autoWidth) {
					listener.onWidthChanged(width);
				} else {
					ToastUtils.show(context, context.getString(R.string.msg_width_fixed), true);
				}				
			}
			break;
		case R.id.layoutMarker:
			listener.onMarkerClick();
			break;
		case R.id.layoutStraightMode:
			// The draw mode only switches while the AB stage is A; in stage B or None the tap is
			// ignored.
			if (listener != null && abState == AbState.A) {
				if (mode == DrawMode.Straight)
					mode = DrawMode.Curve;
				else
					mode = DrawMode.Straight;
				updateModeIcon();
				listener.onModeChanged(mode);
			}
			break;
		case R.id.layoutFixAB:
			listener.onFixAb();
			break;
		case R.id.layoutAB:
			// The listener is given the stage before it advances, and the stage cycles None, A, B,
			// None. While paused only None can advance: a tap in stage A while running reports A
			// and then shows "B".
			if (listener != null && (AppState.running || abState == AbState.None)) {
				listener.onAbChanged(abState);
				if (abState == AbState.None) {
					abState = AbState.A;
				} else if (abState == AbState.A) {
					abState = AbState.B;
				} else {
					abState = AbState.None;
				}
				updateAbText();
			}
			break;
		}
	}

	private void updateTimeText() {
		if (showTime) {
			timeTypeText.setText("Time");
			timeText.setText(UnitFormatter.formatDuration(time));
		} else {
			timeTypeText.setText("Stopped");
			timeText.setText(UnitFormatter.formatDuration(stoppedTime));
		}
	}

	private void updateAreaText() {
		if (showArea) {
			areaTypeText.setText("Area");
			areaText.setText(UnitFormatter.formatArea(area, true));
		} else {
			areaTypeText.setText("Distance");
			areaText.setText(UnitFormatter.formatDistance(distance));
		}
	}

	/**
	 * Clears the stored values without refreshing the text, so the screen keeps the old numbers
	 * until the next update.
	 */
	public void reset() {
		this.avgSpeed = 0;
		this.maxSpeed = 0;
		this.area = 0;
		this.time = 0;
	}

	private void updateStartButtons() {
		int src = AppState.running ? R.drawable.navigation_pause
				: R.drawable.navigation_play_icon;
		startButton.setImageResource(src);
		startButton2.setImageResource(src);
	}

	/**
	 * Sets every value and redraws even when not running, unlike the single-value setters.
	 */
	public void setStatistics(double avgSpeed, double maxSpeed, double area,
			double distance, int time, int stoppedTime) {
		this.avgSpeed = avgSpeed;
		this.maxSpeed = maxSpeed;
		this.area = area;
		this.distance = distance;
		this.time = time;
		this.stoppedTime = stoppedTime;

		updateSpeedText();
		updateAreaText();
		updateTimeText();
	}

	public void setAvgSpeed(double avgSpeed) {
		// Updates are dropped while paused, so the shown values stay frozen until work resumes.
		if (!AppState.running)
			return;
		this.avgSpeed = avgSpeed;
		updateSpeedText();
	}
	
	public void resetAb() {
		this.abState = AbState.None;
		updateAbText();
	}

	public void setMaxSpeed(double maxSpeed) {
		if (!AppState.running)
			return;
		// Keeps a running maximum: with 12 stored, a call with 10 leaves 12 and one with 15 stores
		// 15.
		if (this.maxSpeed < maxSpeed)
			this.maxSpeed = maxSpeed;
		updateSpeedText();
	}

	/**
	 * Not gated on AppState.running and does not change autoWidth.
	 */
	public void setWidth(double width) {
		this.width = width;
		this.widthText.setText(UnitFormatter.formatDistance(width));
	}

	public void setArea(double area) {
		if (!AppState.running)
			return;
		this.area = area;
		updateAreaText();
	}

	public void setDistance(double distance) {
		if (!AppState.running)
			return;
		this.distance = distance;
		updateAreaText();
	}

	public void setTime(int time) {
		if (!AppState.running)
			return;
		this.time = time;
		updateTimeText();
	}
	
	public void setStoppedTime(int stoppedTime) {
		if (!AppState.running)
			return;
		this.stoppedTime = stoppedTime;
		updateTimeText();
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public double getArea() {
		return area;
	}

	public double getDistance() {
		return distance;
	}

	public int getTime() {
		return time;
	}
	
	public int getStoppedTime() {
		return stoppedTime;
	}

	public void setStraightMode(boolean straight) {
		if (straight) {
			mode = DrawMode.Straight;
		} else {
			mode = DrawMode.Curve;
		}
		updateModeIcon();
	}
	
	/**
	 * This flag only tracks which panels are shown, so it is separate from
	 * AppState.running. Views are made INVISIBLE right after their out animation starts. The
	 * parent still draws a child that has a running animation, so the slide-out stays visible
	 * until it ends.
	 */
	private void animatePanels(boolean right) {
		// Load the animations
        Animation animIn = AnimationUtils.loadAnimation(context, R.anim.left_in);
        // loadAnimation makes new instances on each call; in each branch one animIn runs on the
        // incoming views and one animOut on the outgoing ones.
        Animation animOut = AnimationUtils.loadAnimation(context, R.anim.right_out);
		
		View layoutStart = rootView.findViewById(R.id.layoutStart);
		View layoutPanel = rootView.findViewById(R.id.layoutPanel);
		View layoutPause = rootView.findViewById(R.id.layoutPause);
		
		panelsShown = right;
		if(right) {
			layoutPause.startAnimation(animOut);
			// The views coming in are made VISIBLE before their animation starts, so the slide-in
			// is drawn from its first frame.
			layoutPause.setVisibility(View.INVISIBLE);
			layoutStart.setVisibility(View.VISIBLE);
			layoutPanel.setVisibility(View.VISIBLE);
			layoutStart.startAnimation(animIn);
			layoutPanel.startAnimation(animIn);
		} else {
			layoutStart.startAnimation(animOut);
			layoutPanel.startAnimation(animOut);
			layoutStart.setVisibility(View.INVISIBLE);
			layoutPanel.setVisibility(View.INVISIBLE);
			layoutPause.setVisibility(View.VISIBLE);			
			layoutPause.startAnimation(animIn);
		}		
	}

	private void updateModeIcon() {
		if (mode == DrawMode.Curve) {
			straightIcon.setImageResource(R.drawable.navigation_curve_icon);
		} else {
			straightIcon.setImageResource(R.drawable.navigation_straight_line_icon);
		}
	}
	
	private void updateAbText() {
		if (abState == AbState.None) {
			abText.setText("-AB-");
		} else if (abState == AbState.A) {
			abText.setText("A");
		} else {
			abText.setText("B");
		}
	}

	@Override
	public void onSlideLeft() {
		// Each swipe direction acts only when it changes the state, so repeated swipes the same
		// way do nothing.
		if(!panelsShown)
			animatePanels(true);
	}

	@Override
	public void onSlideRight() {
		if(panelsShown)
			animatePanels(false);
	}
}
