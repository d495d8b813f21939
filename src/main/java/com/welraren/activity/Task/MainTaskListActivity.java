/*
 * Shows the task list screen and its add action. It inflates the list layout, adds a
 * TaskListFragment to the container on a fresh start and sets currentMenuId to the tasks button.
 * Choosing the add menu item opens a NewTaskDialog.
 */
package com.welraren.activity.Task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welraren.R;
import com.welraren.activity.MainActivity;
import com.welraren.fragment.TaskListFragment;

public class MainTaskListActivity extends MainActivity {

    /**
     * Builds an explicit intent that starts this screen from any context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainTaskListActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add:
                NewTaskDialog.newInstance(this).show(getFragmentManager(), "dialog");
                break;
            default:
                // Any other item goes to MainActivity, and its result is returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_main);
        setTitleText("Tasks List");
        currentMenuId = R.id.buttonTasks;
        // After recreation the fragment manager restores the fragment itself, so adding here again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, TaskListFragment.newInstance()).commit();
        }
    }
}
