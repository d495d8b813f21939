/*
 * A strip of up to eleven spray section indicators with an on/off button, driven by the section
 * layout that SectionData.load returns. Construction inflates the layout, builds six ImageSet
 * drawable tables and binds eleven image/frame pairs, then loads the model; a null or invalid
 * model hides the whole view. The section count picks one ImageSet through middleIndex, and the
 * view shows that many frames and hides the rest. The button flips the overall spray state and
 * notifies the listener, updateSpraysForRange turns off individual sections covered by a range,
 * and getOnOffList reports the result.
 */
package com.welraren.activity.Navigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welraren.R;
import com.welraren.model.SectionData;

import java.util.ArrayList;

public class MaterialSectionView extends LinearLayout {
	
	View rootView;
	
	public enum ImageState {
		ON, OFF, DISABLED 
	}

	public interface OnStatusChangedListener {
		public void onStatusChanged(boolean status);
	}
	
	/**
	 * Indexed by section position 0 to 10; slot i shows section i only when i is below the model's
	 * section count.
	 */
	protected ImageView sprayImages[];
	protected LinearLayout frames[];
	protected ImageButton onButton;
	OnStatusChangedListener listener = null;
	/**
	 * Overall spray state flipped by the button; it starts true, so sections first show ON images.
	 */
	boolean sprayOn = true;
	
	//drawable ids of the off, on and disabled images of every section
	public class ImageSet {
		public int[] onImages;
		public int[] offImages;
		public int[] disabledImages;
		/**
		 * The arrays are kept by reference and are parallel by section index; each set built in
		 * initLayout has the same length in all three.
		 */
		public ImageSet(int offImgs[], int onImgs[], int disabledImgs[]) {
			onImages = onImgs;
			offImages = offImgs;
			disabledImages = disabledImgs;
		}
	}
	
	/**
	 * Filled by initLayout with six sets; set k holds 2k+1 drawables per state, so it serves
	 * section counts 2k and 2k+1, and set 5 holds the maximum of 11.
	 */
	ArrayList<ImageSet> imageSets = new ArrayList<ImageSet>();
	SectionData model;
	/**
	 * Equals count / 2 and is the ImageSet index; for example, 7 sections give 3, the set of seven
	 * drawables.
	 */
	int middleIndex;
	/**
	 * Per-section result of updateSpraysForRange, where true means on; sized in refreshFromModel
	 * and left null when the model is invalid.
	 */
	boolean onOffStates[];

	/**
	 * Every constructor must call initLayout before refreshFromModel, because refreshFromModel
	 * reads frames, sprayImages and imageSets, which initLayout builds.
	 */
	public MaterialSectionView(Context context) {
		super(context);
		initLayout(context);
		refreshFromModel();
	}
	
	public MaterialSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
		refreshFromModel();
	}
	
	public MaterialSectionView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
		refreshFromModel();
	}
	
	public void setOnStatusChangedListener(OnStatusChangedListener newListener) {
		listener = newListener;
	}
	
	private void bindViews(View root) {
		// Fixed at eleven slots, which matches the largest ImageSet and the loop bound in
		// refreshFromModel.
		sprayImages = new ImageView[11];
		frames = new LinearLayout[11];
		sprayImages[0] = (ImageView) root.findViewById(R.id.imageSpray0);
		frames[0] = (LinearLayout) root.findViewById(R.id.frame0);
		sprayImages[1] = (ImageView) root.findViewById(R.id.imageSpray1);
		frames[1] = (LinearLayout) root.findViewById(R.id.frame1);
		sprayImages[2] = (ImageView) root.findViewById(R.id.imageSpray2);
		frames[2] = (LinearLayout) root.findViewById(R.id.frame2);
		sprayImages[3] = (ImageView) root.findViewById(R.id.imageSpray3);
		frames[3] = (LinearLayout) root.findViewById(R.id.frame3);
		sprayImages[4] = (ImageView) root.findViewById(R.id.imageSpray4);
		frames[4] = (LinearLayout) root.findViewById(R.id.frame4);
		sprayImages[5] = (ImageView) root.findViewById(R.id.imageSpray5);
		frames[5] = (LinearLayout) root.findViewById(R.id.frame5);
		sprayImages[6] = (ImageView) root.findViewById(R.id.imageSpray6);
		frames[6] = (LinearLayout) root.findViewById(R.id.frame6);
		sprayImages[7] = (ImageView) root.findViewById(R.id.imageSpray7);
		frames[7] = (LinearLayout) root.findViewById(R.id.frame7);
		sprayImages[8] = (ImageView) root.findViewById(R.id.imageSpray8);
		frames[8] = (LinearLayout) root.findViewById(R.id.frame8);
		sprayImages[9] = (ImageView) root.findViewById(R.id.imageSpray9);
		frames[9] = (LinearLayout) root.findViewById(R.id.frame9);
		sprayImages[10] = (ImageView) root.findViewById(R.id.imageSpray10);
		frames[10] = (LinearLayout) root.findViewById(R.id.frame10);

		onButton = (ImageButton) root.findViewById(R.id.imageOn);
		onButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the state, repaints every shown section for it and then notifies any
				// listener with the new value; reads model, so it relies on refreshFromModel
				// having loaded one.
				sprayOn = !sprayOn; 
				updateSprays(sprayOn, model.getSections().length);
				if (listener != null) {
					listener.onStatusChanged(sprayOn);
				}
			}
		});
	}
	
	/**
	 * Repaints the button and the first num section images, using ON images when on and DISABLED
	 * images when off; OFF images are never chosen here, so this replaces any per-section result
	 * of updateSpraysForRange. num must not exceed the current ImageSet length.
	 */
	public void updateSprays(boolean on, int num) {
		if (on) {
			onButton.setImageResource(R.drawable.navigation_spray_on_btn);
			for (int i = 0; i < num; i++) {
				sprayImages[i].setImageResource(getSprayResource(i, ImageState.ON));
			}
		} else {
			onButton.setImageResource(R.drawable.navigation_spray_off_btn);
			for (int i = 0; i < num; i++) {
				sprayImages[i].setImageResource(getSprayResource(i, ImageState.DISABLED));
			}
		}
	}
	
	public boolean isSprayOn() {
		return sprayOn;
	}
	
	private void initLayout(Context context) {
		// Inflates into this view itself, so rootView is this LinearLayout with the layout's
		// children attached.
		rootView = inflate(context, R.layout.material_nav_spray_section, this);

		// Sets are added in order of size, so list position matches middleIndex = count / 2;
		// reordering them or inserting a set shifts that mapping.
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_6 },
				new int[] { R.drawable.navigation_spray_on_6 },
				new int[] { R.drawable.navigation_spray_disabled_6 }));
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_4, R.drawable.navigation_spray_off_6, R.drawable.navigation_spray_off_8 },
				new int[] { R.drawable.navigation_spray_on_4, R.drawable.navigation_spray_on_6, R.drawable.navigation_spray_on_8 },
				new int[] { R.drawable.navigation_spray_disabled_4, R.drawable.navigation_spray_disabled_6, R.drawable.navigation_spray_disabled_8 }));
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_3, R.drawable.navigation_spray_off_4, R.drawable.navigation_spray_off_6, R.drawable.navigation_spray_off_8, R.drawable.navigation_spray_off_9 },
				new int[] { R.drawable.navigation_spray_on_3, R.drawable.navigation_spray_on_4, R.drawable.navigation_spray_on_6, R.drawable.navigation_spray_on_8, R.drawable.navigation_spray_on_9 },
				new int[] { R.drawable.navigation_spray_disabled_3, R.drawable.navigation_spray_disabled_4, R.drawable.navigation_spray_disabled_6, R.drawable.navigation_spray_disabled_8, R.drawable.navigation_spray_disabled_9 }));
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_2, R.drawable.navigation_spray_off_3, R.drawable.navigation_spray_off_4, R.drawable.navigation_spray_off_6, R.drawable.navigation_spray_off_8, R.drawable.navigation_spray_off_9, R.drawable.navigation_spray_off_10 },
				new int[] { R.drawable.navigation_spray_on_2, R.drawable.navigation_spray_on_3, R.drawable.navigation_spray_on_4, R.drawable.navigation_spray_on_6, R.drawable.navigation_spray_on_8, R.drawable.navigation_spray_on_9, R.drawable.navigation_spray_on_10 },
				new int[] { R.drawable.navigation_spray_disabled_2, R.drawable.navigation_spray_disabled_3, R.drawable.navigation_spray_disabled_4, R.drawable.navigation_spray_disabled_6, R.drawable.navigation_spray_disabled_8, R.drawable.navigation_spray_disabled_9, R.drawable.navigation_spray_disabled_10 }));
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_1, R.drawable.navigation_spray_off_2, R.drawable.navigation_spray_off_3, R.drawable.navigation_spray_off_4, R.drawable.navigation_spray_off_6, R.drawable.navigation_spray_off_8, R.drawable.navigation_spray_off_9, R.drawable.navigation_spray_off_10, R.drawable.navigation_spray_off_11 },
				new int[] { R.drawable.navigation_spray_on_1, R.drawable.navigation_spray_on_2, R.drawable.navigation_spray_on_3, R.drawable.navigation_spray_on_4, R.drawable.navigation_spray_on_6, R.drawable.navigation_spray_on_8, R.drawable.navigation_spray_on_9, R.drawable.navigation_spray_on_10, R.drawable.navigation_spray_on_11 },
				new int[] { R.drawable.navigation_spray_disabled_1, R.drawable.navigation_spray_disabled_2, R.drawable.navigation_spray_disabled_3, R.drawable.navigation_spray_disabled_4, R.drawable.navigation_spray_disabled_6, R.drawable.navigation_spray_disabled_8, R.drawable.navigation_spray_disabled_9, R.drawable.navigation_spray_disabled_10, R.drawable.navigation_spray_disabled_11 }));
		imageSets.add(new ImageSet(
				new int[] { R.drawable.navigation_spray_off_1, R.drawable.navigation_spray_off_2, R.drawable.navigation_spray_off_3, R.drawable.navigation_spray_off_4, R.drawable.navigation_spray_off_5, R.drawable.navigation_spray_off_6, R.drawable.navigation_spray_off_7, R.drawable.navigation_spray_off_8, R.drawable.navigation_spray_off_9, R.drawable.navigation_spray_off_10, R.drawable.navigation_spray_off_11 },
				new int[] { R.drawable.navigation_spray_on_1, R.drawable.navigation_spray_on_2, R.drawable.navigation_spray_on_3, R.drawable.navigation_spray_on_4, R.drawable.navigation_spray_on_5, R.drawable.navigation_spray_on_6, R.drawable.navigation_spray_on_7, R.drawable.navigation_spray_on_8, R.drawable.navigation_spray_on_9, R.drawable.navigation_spray_on_10, R.drawable.navigation_spray_on_11 },
				new int[] { R.drawable.navigation_spray_disabled_1, R.drawable.navigation_spray_disabled_2, R.drawable.navigation_spray_disabled_3, R.drawable.navigation_spray_disabled_4, R.drawable.navigation_spray_disabled_5, R.drawable.navigation_spray_disabled_6, R.drawable.navigation_spray_disabled_7, R.drawable.navigation_spray_disabled_8, R.drawable.navigation_spray_disabled_9, R.drawable.navigation_spray_disabled_10, R.drawable.navigation_spray_disabled_11 }));

		bindViews(rootView);
	}
	
	private void refreshFromModel()
	{
		// Reloads on each call and keeps the model for the click handler and for
		// updateSpraysForRange.
		this.model = SectionData.load();
		if (this.model == null || !this.model.isValid()) {
			// Hides the whole strip, leaving onOffStates null and middleIndex at its previous
			// value, zero on first construction.
			setVisibility(View.GONE);
			return;
		} 
		
		int count = this.model.getSections().length;
		onOffStates = new boolean[count];
		// For example, 5 sections give middleIndex 2, the five-drawable set, and 4 sections also
		// give 2, using its first four drawables.
		middleIndex = count / 2;
		for (int i = 0; i < count; i++) {
			frames[i].setVisibility(View.VISIBLE);
			sprayImages[i].setImageResource(getSprayResource(i, ImageState.ON));
		}
		// Hides the unused slots; with 5 sections, frames 5 to 10 are hidden.
		for (int i = count; i < 11; i++) {
			frames[i].setVisibility(View.GONE);
		}
		// Repaints for the current sprayOn state, so after a reload an off state still shows
		// DISABLED images.
		updateSprays(sprayOn, this.model.getSections().length);
	}
	
	private int getSprayResource(int index, ImageState state) {
		// index must be below 2 * middleIndex + 1, the length of the selected set; that holds for
		// every index below the section count.
		ImageSet set = imageSets.get(middleIndex);

		// Any state other than ON or OFF falls through to the disabled image.
		return state == ImageState.ON ? set.onImages[index] : (state == ImageState.OFF ? set.offImages[index] : set.disabledImages[index]);
	}

	/**
	 * Scales both ratios by 100 and consumes section widths with startRatio from the left and
	 * endRatio from the right. A fully covered section turns off, and a partly covered one turns
	 * off once its covered share reaches getStartIndex() in percent. Needs a valid model. Example:
	 * sections {20, 30, 50}, threshold 50, ratios 0.3 and 0.6. Start 30 turns section 0 off and
	 * covers 10 of section 1, which is 33%. End 60 turns section 2 off and covers another 10 of
	 * section 1. Their sum, 67%, also turns section 1 off.
	 */
	public void updateSpraysForRange(double startRatio, double endRatio) 
	{
		double	start = startRatio * 100.0, 
				end = endRatio * 100.0;
		double	acc = 0, 
				accIn = 0;
		int prev = -1;

		int sections[] = this.model.getSections();
		int count = sections.length;
		
		// Every call starts from all on, so only this call's range turns sections off.
		for(int i = 0; i < count; i++)
			onOffStates[i] = true;
		
		//calculate the spray on/off light for the start coordinate
		if (start > 0) {
			// Subtracts widths left to right; while the remainder stays non-negative, the whole
			// section lies inside the start margin.
			for (int i = 0; i < count; i++) {
				start -= sections[i];
				if (start >= 0.0) {
					onOffStates[i] = false;
				} else {
					acc = sections[i] + start; //something between 0 and sections[i]
					// acc and prev record the partial cover of the first section the margin does
					// not fully cover, so that the end pass can add to it if it stops in the same
					// section.
					prev = i;
					double percent = acc / sections[i] * 100.0;
					// Share in percent of this section's width; for example, 10 covered out of 30
					// gives 33.3.
					if (percent >= this.model.getStartIndex()) {
						onOffStates[i] = false;
						acc = 0.0; //reset acc so it is not used later on
						prev = -1; //set to an invalid value
					}
					// Stops at the first partly covered section, so sections further right stay
					// on.
					break;
				}
			}
		}

		//calculate the spray on/off light for the end coordinate
		if (end > 0) {
			// Walks from the right in the same way for the end margin.
			for (int i = count - 1; i >= 0; i--) {
				end -= sections[i];
				if (end >= 0.0) {
					onOffStates[i] = false;
				} else {
					accIn = sections[i] + end;
					double percent = accIn / sections[i] * 100.0;
					// When this share alone is below the threshold and the start pass stopped in
					// this same section, the combined share is tested instead, as in the {20, 30,
					// 50} example.
					if (percent >= this.model.getStartIndex()) {
						onOffStates[i] = false;
					} else {
						//both ends cover parts of the same section
						if (prev == i && (accIn + acc) / sections[i] * 100.0 >= this.model.getStartIndex()) 
							onOffStates[i] = false;
					}
					break;
				}
			}
		}
		
		// Paints ON or OFF images from the result, even while sprayOn is false, until the next
		// updateSprays call.
		for (int i = 0; i < count; i++) {
			if (onOffStates[i])
				sprayImages[i].setImageResource(getSprayResource(i, ImageState.ON));
			else 
				sprayImages[i].setImageResource(getSprayResource(i, ImageState.OFF));
		}
	}
	
	/**
	 * While sprayOn is true, returns the onOffStates array itself, so later updateSpraysForRange
	 * calls change what the caller holds; otherwise returns a new array of the same length with
	 * every entry true. onOffStates must exist from a successful refreshFromModel.
	 */
	public boolean[] getOnOffList() {
		if (sprayOn) {
			return onOffStates;
		} else {
			boolean[] allOn = new boolean[onOffStates.length];
			for (int i = 0; i < allOn.length; i++) {
				allOn[i] = true;
			}
			return allOn;
		}
	}
}
