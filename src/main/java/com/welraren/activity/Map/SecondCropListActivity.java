/*
 * Screen that lists crop seasons in a fragment under a toolbar. Its add action opens NewCropDialog
 * over the list, and createIntent builds the Intent that starts the screen.
 */
package com.welraren.activity.Map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.fragment.CropSeasonListFragment;

/**
 * Crop list
 */
public class SecondCropListActivity extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_second);
        setupToolbar(getString(R.string.title_crops_list));
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CropSeasonListFragment())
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
                // The dialog is shown over this activity and carries out the whole save on its
                // own.
                new NewCropDialog(this).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SecondCropListActivity.class);
    }

}
