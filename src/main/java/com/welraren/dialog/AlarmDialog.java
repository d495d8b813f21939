/*
 * Loads the bar and speed alarm settings when the dialog is created and shows each value box only
 * while its toggle is on. The choices are written back when the start button is pressed. onCreate
 * stores MyApp.getSettings() in a field before bindViews, which both fills the controls from it
 * and wires the listeners that save to it. Back does not dismiss the dialog; only cancel or a
 * valid start closes it, and cancel saves nothing.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.custom.SettingItem;
import com.welraren.util.NumberParser;

/**
 * Edits two toggles and their values: barSetting via setBarAlarm and setBarAlarmDistance,
 * speedSetting via setSpeedAlarm and setSpeedAlarmLimit.
 */
public class AlarmDialog extends Dialog {
	
	Button cancelButton;
	Button startButton;
	SettingItem barSetting;
	SettingItem speedSetting;
	EditText speedEdit;
	EditText guidanceEdit;
	
	/**
	 * Set in onCreate before bindViews, which reads it right away and again in the start handler.
	 */
	AppSettings settings;
	
	public AlarmDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = MyApp.getSettings();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.z_dialog_alarm);
		setCancelable(false);
		bindViews();
	}
	
	public void bindViews() {

		cancelButton = (Button)findViewById(R.id.buttonMyCancel);
		startButton = (Button)findViewById(R.id.buttonMyStart);
		barSetting = (SettingItem)findViewById(R.id.itemBar);
		speedSetting = (SettingItem)findViewById(R.id.itemSpeed);
		speedEdit = (EditText)findViewById(R.id.editSpeed);
		guidanceEdit = (EditText)findViewById(R.id.editGuidance);
		
		final LinearLayout speedLayout = (LinearLayout)findViewById(R.id.layoutSpeed);
		final LinearLayout guidanceLayout = (LinearLayout)findViewById(R.id.layoutGuidance);
		
		// Initial visibility is also set explicitly at the end of bindViews, so the starting state
		// does not depend on whether setChecked fires these listeners.
		speedSetting.setCheckedListener(new SettingItem.CheckedListener() {
			
			@Override
			public void onChecked(boolean checked) {
				if (checked) {
					speedLayout.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the row's space, so the dialog does not resize when a toggle
					// changes.
					speedLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		barSetting.setCheckedListener(new SettingItem.CheckedListener() {
			
			@Override
			public void onChecked(boolean checked) {
				if (checked) {
					guidanceLayout.setVisibility(View.VISIBLE);
				} else {
					guidanceLayout.setVisibility(View.INVISIBLE);
				}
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
				String guidance = guidanceEdit.getText().toString();
				String speed = speedEdit.getText().toString();
				
				// Bar is checked before speed, so with both boxes empty only the guidance box
				// shows its error. Nothing is saved until every enabled box has text.
				if (barSetting.isChecked() && TextUtils.isEmpty(guidance)) {
					guidanceEdit.setError(getContext().getString(R.string.hint_input_width));
					guidanceEdit.requestFocus();
					return;
				}
				
				if (speedSetting.isChecked() && TextUtils.isEmpty(speed)) {
					speedEdit.setError(getContext().getString(R.string.hint_input_speed));
					speedEdit.requestFocus();
					return;
				}
				
				// Both flags are always saved, but a value is saved only for an enabled toggle.
				// Turning a toggle off therefore keeps its old stored value for next time.
				settings.setBarAlarm(barSetting.isChecked());
				settings.setSpeedAlarm(speedSetting.isChecked());
				if (barSetting.isChecked()) {
					settings.setBarAlarmDistance(NumberParser.parseDouble(guidance));
				}
				if (speedSetting.isChecked()) {
					settings.setSpeedAlarmLimit(NumberParser.parseDouble(speed));
				}
				dismiss();
			}
		});
		
		barSetting.setChecked(settings.isBarAlarm());
		speedSetting.setChecked(settings.isSpeedAlarm());
		if(settings.isBarAlarm()) {
			guidanceLayout.setVisibility(View.VISIBLE);
			// String.valueOf gives the full double text, so a stored 5 shows as 5.0.
			guidanceEdit.setText(String.valueOf(settings.getBarAlarmDistance()));
		} else {
			guidanceLayout.setVisibility(View.INVISIBLE);
		}
		if (settings.isSpeedAlarm()) {
			speedLayout.setVisibility(View.VISIBLE);
			speedEdit.setText(String.valueOf(settings.getSpeedAlarmLimit()));
		} else {
			speedLayout.setVisibility(View.INVISIBLE);
		}
	}
}
