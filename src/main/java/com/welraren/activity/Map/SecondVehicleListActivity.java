/*
 * Screen that lists vehicles in a fragment under a toolbar, with an add action that starts
 * VehicleNewActivity to enter a new vehicle. It uses the same list layout and add menu as the crop
 * list screen, and createIntent builds the Intent that starts it.
 */
package com.welraren.activity.Map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.fragment.VehicleListFragment;

/**
 * Vehicle list
 */
public class SecondVehicleListActivity extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_second);
        setupToolbar(getString(R.string.title_vehicle_list));
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, so adding it again would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new VehicleListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_add:
                // openActivity comes from CustomActivity; the new vehicle screen finishes itself
                // after a save, which returns the user here.
                openActivity(VehicleNewActivity.class);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SecondVehicleListActivity.class);
    }

}
