/*
 * Checks the map screen's Start button against what is chosen. With a field saved but no vehicle,
 * a click only shows the select-vehicle toast and starts nothing. Once a vehicle and a crop season
 * are stored in the settings, a click queues the navigator in new-task mode, and following that
 * intent creates a task that carries the field, vehicle and season ids.
 */
package com.welraren.activity.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.activity.Task.TaskListTest;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J31: the map's Start button opens the navigator for a new task once all is chosen. */
@RunWith(RobolectricTestRunner.class)
public class StartTaskTest {

    @Test
    public void startReportsTheFirstMissingChoiceThenOpensTheNavigator() {
        Fixture.server();
        String account = Fixture.signIn();
        new ModelField(account, "f1", "North", "", "10", "10", "", "0").save();
        MaterialMapActivity map = TaskListTest.startMap();
        map.findViewById(R.id.buttonStart).performClick();
        // The vehicle message comes first even though no crop season is chosen either, and no
        // intent may be queued.
        assertEquals(map.getString(R.string.msg_select_vehicle), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());

        // the vehicle and crop season as their choosers store them
        new ModelVehicle(account, "v1", "Tractor A", "1", "1", "0", "", "0").save();
        new ModelCropSeason(account, "c1", "1", "2024", "", "").save();
        MyApp.getSettings().setVehicleId("v1");
        MyApp.getSettings().setCropSeasonId("c1");
        MyApp.getSettings().save();
        map.findViewById(R.id.buttonStart).performClick();
        assertEquals(MaterialNavigatorActivity.MODE_NEW, shadowOf(map).peekNextStartedActivity().getIntExtra("type", -1));
        // Fixture.follow launches the queued navigator intent, and that launch creates the task
        // read below. The field id still comes out as f1, though the settings only set the vehicle
        // and season.
        Fixture.follow(map, MaterialNavigatorActivity.class);
        ModelTask task = ModelTask.getAll().get(0);
        assertEquals("f1 v1 c1", task.getFieldId() + " " + task.getVehicleId() + " " + task.getCropSeasonId());
    }
}
