/*
 * Shows the GPS frequency choices as a single-choice list with the stored index preselected. On a
 * new choice it saves that index and updates the given setting row's info text.
 */
package com.welraren.dialog;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.custom.SettingItem;

public class FrequencyPicker {

	/**
	 * Settings store the index, not the rate: 0 is 1Hz and 4 is 5Hz. A stored value must be 0 to 4
	 * to match a label.
	 */
	public static String[] frequencyLabels = new String[] {"1Hz", "2Hz", "3Hz", "4Hz", "5Hz"};

	public static void show(Context context, final SettingItem item) {
		final int current = MyApp.getSettings().getGpsFrequency();

		new MaterialDialog.Builder(context)
			.title(R.string.title_gps_freq)
			.items(frequencyLabels)
			.cancelable(false)
			.itemsCallbackSingleChoice(
				current,
					new MaterialDialog.ListCallbackSingleChoice() {

						@Override
					public boolean onSelection(MaterialDialog dialog,
							View itemView, int which, CharSequence text) {
						// Picking the entry already stored changes nothing and returns false.
						if (which != current) {
							MyApp.getSettings().setGpsFrequency(which);
							item.setInfo(frequencyLabels[which]);
							return true;
						} else
							return false;
					}
					})
			.show();
	}
}
