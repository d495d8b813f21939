/*
 * Hosts the field list under the main navigation: it sets the title and marks the fields button as
 * current. It adds a FieldListFragment built with 1 only on first creation, so a restored fragment
 * is not added a second time.
 */
package com.welraren.activity.Field;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welraren.R;
import com.welraren.activity.MainActivity;
import com.welraren.fragment.FieldListFragment;

public class MainFieldListActivity extends MainActivity {

	public static Intent newIntent(Context context) {
		return new Intent(context, MainFieldListActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_main);

		setTitleText(getString(R.string.title_field_list));

		currentMenuId = R.id.buttonFields;

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, FieldListFragment.newInstance(1))
					.commit();
		}
	}
}
