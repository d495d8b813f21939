/*
 * Drives the map screen and then the task list's new-task dialog under Robolectric. It checks that
 * an operation picked in either spinner is written to the settings as its id, and that the other
 * screen, or a resumed map screen, shows it again.
 */
package com.welraren.activity.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Task.MainTaskListActivity;
import com.welraren.activity.Task.NewTaskDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J27: the operation, chosen on the map panel or in the new-task dialog, stored and restored. */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {

    @Test
    public void chooseOperationOnTheMapPanelAndInTheNewTaskDialog() {
        Fixture.server();
        Fixture.signIn();
        ActivityController<MaterialMapActivity> map = Robolectric.buildActivity(MaterialMapActivity.class).setup();
        final Spinner panel = map.get().findViewById(R.id.spinnerOperation);
        // The spinner fills only once the operation list is there, so the test waits for all six
        // entries before selecting one.
        Fixture.idleUntil(() -> panel.getCount() == 6);

        panel.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 gives id "3" and position 4 below gives id "5", so with this list the stored
        // id is one above the spinner position.
        assertEquals("3", MyApp.getSettings().getOperationId());
        // After a pause and resume the selection must be rebuilt from the stored setting, which is
        // why the spinner is looked up again.
        map.pause().resume();
        assertEquals("Fertilizing", ((Spinner) map.get().findViewById(R.id.spinnerOperation)).getSelectedItem());

        MainTaskListActivity tasks = Robolectric.buildActivity(MainTaskListActivity.class).setup().get();
        shadowOf(tasks).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        NewTaskDialog dialog = (NewTaskDialog) tasks.getFragmentManager().findFragmentByTag("dialog");
        Spinner spinner = dialog.getDialog().findViewById(R.id.spinnerOperation);
        // The dialog preselects the operation stored from the map panel, and a choice made there
        // overwrites that same setting.
        assertEquals("Fertilizing", spinner.getSelectedItem());
        spinner.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", MyApp.getSettings().getOperationId());
    }
}
