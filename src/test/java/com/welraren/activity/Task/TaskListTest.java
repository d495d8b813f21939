/*
 * Drives the task list screen under Robolectric, starting from the map screen and the stub server.
 * Each test stores tasks through ModelTask, opens the map, taps its tasks button and follows into
 * the list. It then works the filters, the long-press menu, the add dialog or an item tap, and
 * checks the rows, the stored tasks and the next intent. setUp must run first, because task and
 * upload both tie their records to the account it signs in. The helpers idle the main looper after
 * each UI action so posted work runs before anything is read.
 */
package com.welraren.activity.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Map.SecondVehicleListActivity;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;
import com.welraren.network.HttpClientHelper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** J28-J30, J32: the task list from the drawer, its filter, deleting, a new task and resuming one. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    /**
     * Set once per test by setUp from Fixture.signIn; every stored record and every upload in the
     * test carries it.
     */
    private String account;

    /** The map screen, after its first sync (operations from the server, first records chosen). */
    public static MaterialMapActivity startMap() {
        MaterialMapActivity map = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        // Spins the looper until ModelOperation has names, so a caller never reads the list or a
        // dialog before the map's sync has filled the operations.
        Fixture.idleUntil(() -> !ModelOperation.getNameList().isEmpty());
        return map;
    }

    /** Signs in and stores a field, a vehicle and a crop season, as the user's own records. */
    @Before
    public void setUp() {
        // The stub server is started before signing in, so later requests in the test, including
        // the map's sync, reach it.
        Fixture.server();
        account = Fixture.signIn();
        // Ids f1 and f2 are the ones task() maps North and South onto, and f1 is also the field of
        // the scout task uploaded in the add test.
        new ModelField(account, "f1", "North", "", "10", "10", "", "0").save();
        new ModelField(account, "f2", "South", "", "5", "5", "", "0").save();
        // v1 and c1 are the only vehicle and crop season stored, which is why the new task dialog
        // shows them and the new task carries them.
        new ModelVehicle(account, "v1", "Tractor A", "1", "1", "0", "", "0").save();
        new ModelCropSeason(account, "c1", "1", "2024", "", "").save();
    }

    /**
     * The track name is the operation followed by the id (Spraying and 1 give Spraying1), which is
     * what the row checks read back. Every task gets 2.5 as worked area, so the area column reads
     * 2.5ha.
     */
    private ModelTask task(String id, String field, String operation, String saveTime) {
        ModelTask task = new ModelTask(account, id);
        task.setTrackName(operation + id);
        // Any field name other than North maps to f2, so only North and South fit this helper.
        task.setFieldId(field.equals("North") ? "f1" : "f2");
        task.setFieldName(field);
        task.setOperationName(operation);
        task.setSaveTime(saveTime);
        task.setWorkedArea(2.5);
        task.save();
        return task;
    }

    /**
     * Follows the user's path: tap the map's tasks button, idle the looper 300 ms so delayed posts
     * from the tap run, then follow the list activity the map started.
     */
    private MainTaskListActivity openTaskList() {
        MaterialMapActivity map = startMap();
        View tasks = map.findViewById(R.id.buttonTasks);
        Fixture.tap(tasks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Fixture.follow(map, MainTaskListActivity.class);
    }

    /**
     * Builds the row view fresh from the adapter with no recycled view, so it does not depend on
     * the list having laid out its children.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The month is passed 1-based and turned into the 0-based month DatePickerDialog.updateDate
     * takes, so 5 becomes 4. The idle after the positive button lets the picker's callback update
     * the text before the caller reads it.
     */
    private static void pickDate(MainTaskListActivity screen, int id, int year, int month, int day) {
        screen.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a record to the server for the account, as another client of it would; returns the server's id for it. */
    private String upload(String table, JSONObject record, String newIdKey) throws Exception {
        // Stamps the record with the account id and wraps it as sync_data, then the table name,
        // then a one-element array, the shape the upload path reads.
        JSONObject data = new JSONObject().put("sync_data",
                new JSONObject().put(table, new JSONArray().put(record.put("account_id", account))));
        JSONObject reply = new HttpClientHelper().postFormWithLog(HttpClientHelper.baseUrl + HttpClientHelper.uploadPath,
                Collections.singletonList(new BasicNameValuePair("sync_data", data.toString())));
        // The reply's update_data holds the server-assigned id under the same table, first entry;
        // newIdKey names the field, such as new_scout_task_id.
        return reply.getJSONObject("update_data").getJSONArray(table).getJSONObject(0).getString(newIdKey);
    }

    /**
     * Selects by value. If the item is absent the spinner keeps its selection, and if it appears
     * twice the last match wins.
     */
    private static void select(MainTaskListActivity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
    }

    @Test
    public void listShowsTasksAndFiltersByFieldAndOperation() {
        task("1", "North", "Spraying", "2024-05-03 23:30:00");
        task("2", "South", "Spraying", "2024-05-02 08:00:00");
        task("3", "North", "Seeding", "2024-05-02 09:00:00");
        MainTaskListActivity screen = openTaskList();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        // Row 0 is task 1. Its time shows hours and minutes without seconds (23:30), its date
        // shows month/day/year, and its area has the ha unit appended.
        assertEquals("Spraying1", row(list, 0, R.id.textName));
        assertEquals("23:30", row(list, 0, R.id.textTime));
        assertEquals("05/03/2024", row(list, 0, R.id.textDate));
        assertEquals("North", row(list, 0, R.id.textField));
        assertEquals("Spraying", row(list, 0, R.id.textOperation));
        assertEquals("2.5ha", row(list, 0, R.id.textArea));

        // The two filters combine: North and Spraying together leave only task 1, since task 2 is
        // South and task 3 is Seeding.
        select(screen, R.id.spinnerField, "North");
        select(screen, R.id.spinnerOperation, "Spraying");
        screen.findViewById(R.id.buttonApply).performClick();
        assertEquals(1, list.getCount());
        assertEquals("Spraying1", row(list, 0, R.id.textName));

        // Reset is followed by Apply, and only after both is the count back at three.
        screen.findViewById(R.id.buttonReset).performClick();
        screen.findViewById(R.id.buttonApply).performClick();
        assertEquals(3, list.getCount());
    }

    @Test
    public void dateFilterKeepsWholeStartAndEndDays() {
        task("1", "North", "Spraying", "2024-04-30 23:59:59");
        task("2", "North", "Spraying", "2024-05-01 00:00:00");
        task("3", "North", "Spraying", "2024-05-03 23:59:59");
        task("4", "North", "Spraying", "2024-05-04 00:00:00");
        MainTaskListActivity screen = openTaskList();
        ListView list = screen.findViewById(R.id.listView);
        pickDate(screen, R.id.textStart, 2024, 5, 1);
        pickDate(screen, R.id.textEnd, 2024, 5, 3);
        assertEquals("05/01/2024", ((TextView) screen.findViewById(R.id.textStart)).getText().toString());
        screen.findViewById(R.id.buttonApply).performClick();
        assertEquals(2, list.getCount());
        assertEquals("Spraying2", row(list, 0, R.id.textName));
        assertEquals("Spraying3", row(list, 1, R.id.textName));

        // one day alone: start and end on the same date
        pickDate(screen, R.id.textStart, 2024, 5, 3);
        // Only the start is moved; the end keeps the earlier pick, so start and end fall on the
        // same day and only task 3 remains.
        screen.findViewById(R.id.buttonApply).performClick();
        assertEquals(1, list.getCount());
        assertEquals("Spraying3", row(list, 0, R.id.textName));
    }

    @Test
    public void longPressRemoveAndConfirmDeletesTheTask() {
        task("1", "North", "Spraying", "2024-05-03 10:00:00");
        task("2", "North", "Seeding", "2024-05-03 11:00:00");
        MainTaskListActivity screen = openTaskList();
        ListView list = screen.findViewById(R.id.listView);
        // Calls the listener directly with a null view at position 1, the Seeding task, so the
        // handler must work from position and id alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        screen.findViewById(R.id.menuRemove).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // After the confirm, the dialog is closed, and both the store and the adapter hold only
        // Spraying1.
        assertFalse(confirm.isShowing());
        assertEquals(1, ModelTask.getAll().size());
        assertEquals("Spraying1", ModelTask.getAll().get(0).getTrackName());
        assertEquals(1, list.getCount());
    }

    @Test
    public void addOpensTheNewTaskDialogWhoseOkStartsANewTaskWithTheServersScout() throws Exception {
        // a scout task on field f1 and its area, on the server; the map screen's sync brings them
        String scout = upload("fp_scout_task", new JSONObject().put("scout_task_id", "s1")
                .put("task_name", "Weeds").put("field_id", "f1"), "new_scout_task_id");
        // The area record points at the id the server returned for the scout task, not at s1. Its
        // polygon geometry is one encoded string, passed through as given.
        upload("fp_scout_task_sub_details", new JSONObject().put("scout_task_sub_id", "d1").put("scout_task_id", scout)
                .put("name", "Weed patch").put("geometry", new JSONObject().put("type", "POLYGON")
                        .put("geometry", new JSONArray().put("_p~iF~ps|U_ulLnnqC_mqNvxq`@"))), "new_scout_task_sub_id");
        // Opening the list starts the map, whose sync brings down the scout task and its area
        // uploaded above.
        MainTaskListActivity screen = openTaskList();
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        // The idle lets the dialog fragment tagged dialog attach before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = screen.getFragmentManager().findFragmentByTag("dialog").getView();
        // The dialog opens filled: field North, the only vehicle and crop season, and Spraying as
        // operation.
        assertEquals("North", ((TextView) dialog.findViewById(R.id.textField)).getText().toString());
        assertEquals("Tractor A", ((TextView) dialog.findViewById(R.id.textVehicle)).getText().toString());
        assertEquals("2024 Wheat", ((TextView) dialog.findViewById(R.id.textCropSeason)).getText().toString());
        assertEquals("Spraying", ((Spinner) dialog.findViewById(R.id.spinnerOperation)).getSelectedItem());
        // getNextStartedActivity removes the vehicle list intent, so it is not the one that
        // Fixture.follow starts later.
        dialog.findViewById(R.id.textVehicle).performClick();
        assertEquals(SecondVehicleListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Answering yes to scouting fills the scout spinner with the synced scout task, Weeds.
        dialog.findViewById(R.id.radioScoutYes).performClick();
        assertEquals("Weeds", ((Spinner) dialog.findViewById(R.id.spinnerScout)).getSelectedItem());
        dialog.findViewById(R.id.buttonOK).performClick();
        // Peeks rather than takes, so the intent stays queued for Fixture.follow to start the
        // navigator in new mode.
        assertEquals(MaterialNavigatorActivity.MODE_NEW, shadowOf(screen).peekNextStartedActivity().getIntExtra("type", -1));
        Fixture.follow(screen, MaterialNavigatorActivity.class);
        ModelTask task = ModelTask.getAll().get(0);
        // The navigator stored one task joining field f1, vehicle v1, crop season c1 and the
        // server's scout id.
        assertEquals("f1 v1 c1 " + scout, task.getFieldId() + " " + task.getVehicleId() + " " + task.getCropSeasonId() + " " + task.getScoutId());
    }

    @Test
    public void tapOnATaskResumesItInTheNavigator() {
        task("1", "North", "Spraying", "2024-05-03 10:00:00");
        ModelTask saved = task("2", "South", "Seeding", "2024-05-03 11:00:00");
        // The second task is stored with upload status 2; the checks below expect the navigator to
        // set it to 1.
        saved.setUploadStatus("2");
        saved.save();
        MainTaskListActivity screen = openTaskList();
        ListView list = screen.findViewById(R.id.listView);
        // Position 1 is the second stored task, saved, and the tap starts the navigator in edit
        // mode.
        shadowOf(list).performItemClick(1);
        assertEquals(MaterialNavigatorActivity.MODE_EDIT, shadowOf(screen).peekNextStartedActivity().getIntExtra("type", -1));
        Fixture.follow(screen, MaterialNavigatorActivity.class);
        // the navigator took up that very task (a stored task is marked changed) and made no new one
        assertEquals(saved.getId(), AppState.currentTask.getId());
        assertEquals("1", AppState.currentTask.getUploadStatus());
        // The count stays at two, so resuming reused the stored task rather than adding one.
        assertEquals(2, ModelTask.getAll().size());
    }
}
