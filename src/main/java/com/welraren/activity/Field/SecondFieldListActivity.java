/*
 * Shows the field list as a secondary screen with a toolbar title. It adds a FieldListFragment
 * built with 0 only when there is no saved state, because otherwise the fragment manager restores
 * the existing one.
 */
package com.welraren.activity.Field;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.fragment.FieldListFragment;

public class SecondFieldListActivity extends CustomActivity {

	public static Intent newIntent(Context context) {
		return new Intent(context, SecondFieldListActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_second);

		setupToolbar(getString(R.string.title_field_list));

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, FieldListFragment.newInstance(0))
					.commit();
		}
	}
}
