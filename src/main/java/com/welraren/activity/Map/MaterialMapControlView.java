/*
 * Runs the collapsible panel that shows the selected field, crop season, vehicle and width, and an
 * operation spinner. Every constructor inflates the layout into this view and wires child clicks
 * to it. Taps on the three labels are passed with their view id to
 * ControlListener.onSelectorClicked. A spinner choice is looked up by name, and the matching
 * operation id goes to onOperationSelected. With no listener set, taps and selections change
 * nothing outside the view.
 */
package com.welraren.activity.Map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.model.ModelOperation;

import java.util.List;

public class MaterialMapControlView extends LinearLayout implements View.OnClickListener {

	public interface ControlListener {
		void onSelectorClicked(int viewId);
		void onOperationSelected(String operationId, String operationName);
	}

	private Context context;
	/**
	 * Holds the last argument given to setExpanded.
	 */
	boolean expanded = true;

	ImageView expandButton;
	ImageView collapseButton;
	TextView widthText;
	View rootView;
	
	private TextView fieldText;
	private TextView cropSeasonText;
	private TextView vehicleText;
	protected Spinner operationSpinner;

	private ControlListener controlListener;
	public void setOnControlListener(ControlListener controlListener) {
		this.controlListener = controlListener;
	}

	public MaterialMapControlView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public MaterialMapControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public MaterialMapControlView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MaterialMapControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		// With this view as root, inflate attaches the layout's children and returns this view, so
		// rootView is the panel itself.
		rootView = inflate(context, R.layout.material_map_control, this);
		bindViews();
	}

	private void bindViews() {
		collapseButton = (ImageView) rootView.findViewById(R.id.buttonCollapse);
        // Calls the private one-argument helper, which makes this panel the child's click handler;
        // it is not View.setOnClickListener.
        setOnClickListener(collapseButton);
		expandButton = (ImageView) rootView.findViewById(R.id.buttonExpand);
        setOnClickListener(expandButton);
		
		fieldText = (TextView) rootView.findViewById(R.id.textField);
		setOnClickListener(fieldText);
		

		vehicleText = (TextView) rootView.findViewById(R.id.textVehicle);
		setOnClickListener(vehicleText);

		cropSeasonText = (TextView) rootView.findViewById(R.id.textCropSeason);
		setOnClickListener(cropSeasonText);
		

		widthText = (TextView) rootView.findViewById(R.id.textWidth);
		// Called here so the spinner is filled as soon as the view is built.
		refreshOperations();
	}
	
	/**
	 * Builds a new adapter from ModelOperation.getNameList on every call and reattaches the
	 * listener. It then selects the stored operation by name; if the stored id matches no
	 * operation, the spinner keeps its default position.
	 */
	public void refreshOperations() {
		operationSpinner = (Spinner) rootView.findViewById(R.id.spinnerOperation);
		List<String> operations = ModelOperation.getNameList();
		ArrayAdapter<String> operationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, operations);
		operationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operationSpinner.setAdapter(operationAdapter);
		operationSpinner.setOnItemSelectedListener(operationSelectedListener);

		ModelOperation operation = ModelOperation.getObject(MyApp.getSettings().getOperationId());
		if (operation != null) {
			try {
				selectOperation(operationSpinner, operation.getName());				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans the list in order and selects the first item equal to the name, so with duplicate
	 * names the first wins. With no match the selection is left alone. TextUtils.equals also
	 * accepts null.
	 */
	private void selectOperation(Spinner spinner, String itemName) {
	    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			if (TextUtils.equals(adapter.getItem(i), itemName)) {
				spinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Restyles the shown item, which is child 0, then resolves the selected name to an operation
	 * and reports its id. A missing child or selection raises NullPointerException, which is
	 * caught and only printed.
	 */
	private AdapterView.OnItemSelectedListener operationSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_normal));
				((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#666666"));
				
				String operationName = operationSpinner.getSelectedItem().toString();
				ModelOperation operation = ModelOperation.getObjectByName(operationName);
				if (operation != null) {
					String operationId = operation.getUid();
					if (controlListener != null) {
						controlListener.onOperationSelected(operationId, operationName);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private void setOnClickListener(View view) {
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
			// The three labels fall through to one branch that forwards the clicked view's id.
			case R.id.textField:
			case R.id.textVehicle:
			case R.id.textCropSeason:
				if (controlListener != null) {
					controlListener.onSelectorClicked(viewId);
				}
				break;
			case R.id.buttonCollapse:
				setExpanded(false);
				break;
			case R.id.buttonExpand:
				setExpanded(true);
				break;
			default:
		}
	}

	/**
	 * Loads both animations on each call. Expanding hides the expand view and slides in the frame
	 * and collapse views; collapsing does the reverse. INVISIBLE keeps each hidden view's space in
	 * the layout.
	 */
	public void setExpanded(boolean expanded) {
		Animation in = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
		Animation out = AnimationUtils.loadAnimation(context, R.anim.top_out);
		View frameView = rootView.findViewById(R.id.layoutFrame);
		
		View collapseView = rootView.findViewById(R.id.layoutCollapse);
		View expandView = rootView.findViewById(R.id.layoutExpand);
		this.expanded = expanded;
		if (expanded) {
			expandView.startAnimation(out);
			expandView.setVisibility(View.INVISIBLE);
			
			frameView.setVisibility(View.VISIBLE);
			collapseView.setVisibility(View.VISIBLE);
			
			frameView.startAnimation(in);
			collapseView.startAnimation(in);
		} else {
			frameView.startAnimation(out);
			collapseView.startAnimation(out);
			
			frameView.setVisibility(View.INVISIBLE);
			collapseView.setVisibility(View.INVISIBLE);
			
			expandView.setVisibility(View.VISIBLE);
			expandView.startAnimation(in);
		}
	}

	public void setTextField(String field) {
		fieldText.setText(field);
	}
	
	public void setTextCropSeason(String season) {
		cropSeasonText.setText(season);
	}
	
	public void setTextVehicle(String vehicle) {
		vehicleText.setText(vehicle);
	}
	
	public void setTextWidth(String width) {
		widthText.setText(width);
	}
	
}
