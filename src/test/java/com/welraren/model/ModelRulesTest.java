/*
 * Robolectric tests of ModelField's account scoping and its sync from server changes. Before each
 * test account "1" is signed in, so rows saved for another account must stay out of every list.
 * field and changes build the JSON records and the SyncChanges that one sync call takes. The
 * second test applies INSERT, UPDATE and DELETE in turn to the same rows and reads them back by
 * id.
 */
package com.welraren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welraren.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model rules the jobs rest on: account scoping and the sync actions. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Before
    public void signIn() {
        MyApp.getUserProfile().setAccountId("1");
    }

    private static JSONObject field(String uid, String name) throws Exception {
        return new JSONObject().put("field_id", uid).put("field_name", name).put("farm_id", "f")
                .put("boundary_area", "1").put("tilable_area", "1").put("shape_data", "{}").put("is_del", "0");
    }

    /**
     * Only the array named by action is set; an action other than the three sets none.
     */
    private static SyncChanges changes(String action, JSONObject... records) {
        SyncChanges changes = new SyncChanges();
        JSONArray array = new JSONArray();
        for (JSONObject record : records)
            array.put(record);
        if (action.equals("INSERT")) changes.setInserted(array);
        if (action.equals("UPDATE")) changes.setUpdated(array);
        if (action.equals("DELETE")) changes.setDeleted(array);
        return changes;
    }

    @Test
    public void listsAndCountsKeepToTheSignedInAccount() {
        new ModelField("1", "a", "Mine", "f", "1", "1", "{}", "0").save();
        new ModelField("1", "b", "Gone", "f", "1", "1", "{}", "1").save();
        new ModelField("2", "c", "Theirs", "f", "1", "1", "{}", "0").save();

        // Only "Mine" belongs to this account and is not deleted: "Gone" ends with is_del "1" and
        // "Theirs" belongs to account "2", so getAll gives 1.
        assertEquals(1, ModelField.getAll().size());
        assertEquals("Mine", ModelField.getFirst().getName());
        // unsent rows of this account, deleted copies included
        assertEquals(2, ModelField.getAllForUpload().size());
    }

    @Test
    public void syncInsertsUnknownUpdatesKnownAndDeletes() throws Exception {
        new ModelField("1", "a", "Local", "f", "1", "1", "{}", "0").save();

        // INSERT keeps the row already held for "a" and adds only the unknown "b".
        ModelField.sync(changes("INSERT", field("a", "Server"), field("b", "New")));
        assertEquals("Local", ModelField.getObject("a").getName());
        assertEquals("New", ModelField.getObject("b").getName());

        // UPDATE renames the known "a" but must not create the unknown "z".
        ModelField.sync(changes("UPDATE", field("a", "Renamed"), field("z", "Unknown")));
        assertEquals("Renamed", ModelField.getObject("a").getName());
        assertNull(ModelField.getObject("z"));

        // Without is_del this copy of "b" is passed over, so only "a" is deleted.
        JSONObject incomplete = field("b", "New");
        incomplete.remove("is_del");
        ModelField.sync(changes("DELETE", field("a", "Renamed"), incomplete));
        assertNull(ModelField.getObject("a"));
        assertEquals("New", ModelField.getObject("b").getName());
    }
}
