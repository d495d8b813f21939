/*
 * Shows the current speed as formatted text with its unit and a speed-bracket icon; every
 * constructor inflates and binds the views, and setSpeed refreshes all three.
 */
package com.welraren.activity.Navigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraren.R;
import com.welraren.activity.icon.IconIds;
import com.welraren.util.UnitFormatter;

public class MaterialSpeedView extends LinearLayout {
	
	View rootView;
	
	private TextView speedText;
	private TextView unitText;
	private ImageView speedImage;
	

	public MaterialSpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
		init();
	}

	public MaterialSpeedView(Context context) {
		super(context);
		initLayout(context);
		init();
	}

	public MaterialSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
		init();
	}
	
	private void init() {
		
	}

	private void initLayout(Context context) {
		rootView = inflate(context, R.layout.material_nav_speed, this);
		bindViews();
	}

	private void bindViews() {
		speedText = (TextView) rootView.findViewById(R.id.textSpeed);
		unitText = (TextView) rootView.findViewById(R.id.textUnit);
		speedImage = (ImageView) rootView.findViewById(R.id.imageSpeed);

		// Placeholder until the first setSpeed call; the unit text stays as the layout sets it.
		speedText.setText("0.0");
	}

	/**
	 * Shows the speed; the icon index is speed / 10, limited to 0..6.
	 * @param speed current speed
	 */
	public void setSpeed(double speed) {
		// The cast truncates toward zero: 35 gives 3, 75 gives 7 and is then capped to 6, and -15
		// gives -1 and is raised to 0.
		int iconIndex = (int)(speed/10);
		speedText.setText(UnitFormatter.formatSpeed(speed, false));
		unitText.setText(UnitFormatter.speedUnit());
		iconIndex = iconIndex>6?6:iconIndex;
		iconIndex = iconIndex>=0?iconIndex:0;
		speedImage.setImageResource(IconIds.fieldIcons[iconIndex]);
	}

}
