/*
 * Checks the card and licence check that runs when the map screen opens with AppState.count at 1.
 * The check shows CheckSdDialog, sends one request to the stub server's checkout endpoint, shows
 * the refusal text and sets the count to 0. Retry sends the request again, and Start closes the
 * dialog. Requests are counted by matching the server's request log against KEY_REQUEST, relative
 * to the count taken before the map opens.
 */
package com.welraren.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J12: the first map screen of a start checks the card and the licence. */
@RunWith(RobolectricTestRunner.class)
public class CheckSdDialogTest {

    private static final String KEY_REQUEST = "POST /guide/api/code/responseCheckout.html";
    private StubServer server;

    @Before
    public void device() {
        server = Fixture.server();
        Fixture.signIn();
        Fixture.hostDevice();
    }

    /**
     * Counts exact matches only; requests made during setUp are cancelled out by the before value
     * each test takes.
     */
    private int asked() {
        int n = 0;
        for (String r : server.requests())
            if (r.equals(KEY_REQUEST)) n++;
        return n;
    }

    /**
     * Searches every shown dialog, not just the latest, so the check dialog is found even if
     * another dialog was shown after it. Fails the test when none is found.
     */
    private static CheckSdDialog shown() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof CheckSdDialog) return (CheckSdDialog) d;
        throw new AssertionError("no CheckSdDialog");
    }

    @Test
    public void startupCheckShowsTheRefusalRetriesAndCloses() {
        final int before = asked();
        AppState.count = 1;
        Robolectric.buildActivity(MaterialMapActivity.class).setup();
        final CheckSdDialog dialog = shown();
        final TextView status = (TextView) dialog.findViewById(R.id.textContent);
        final String refused = dialog.getContext().getString(R.string.msg_cannot_find_card);
        Fixture.idleUntil(() -> status.getText().toString().equals(refused));
        assertEquals(before + 1, asked());
        assertEquals(0, AppState.count);

        dialog.findViewById(R.id.buttonMyRetry).performClick();
        // Retry is judged by the request count alone, which must reach two past the starting
        // value.
        Fixture.idleUntil(() -> asked() == before + 2);
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertFalse(dialog.isShowing());
    }
}
