/*
 * Tests the drawer, links, help pages and logout from the map screen that the launcher leads to
 * after sign-in. Screens are driven through raw touch events, because the drawer and settings
 * items react to touches, and each next screen is taken from the intent the previous one started.
 * pick combines opening the drawer, tapping an item and moving the looper clock on.
 */
package com.welraren.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Field.MainFieldListActivity;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.activity.Startup.SplashActivity;
import com.welraren.activity.Task.MainTaskListActivity;
import com.welraren.material.MaterialTouchableView;
import com.welraren.views.CustomViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app's shell on its main screens: drawer (J06), links (J07), feedback (J08), help (J09), logout (J05). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MaterialMapActivity map;

    @Before
    public void openMap() {
        Fixture.signIn();
        // follow fails unless the launcher, with an account stored, goes straight to the map
        // screen.
        map = Fixture.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MaterialMapActivity.class);
    }

    /** A finger down and up on the spot: the drawer's and the settings' items take taps from touches. */
    private static void tap(Activity activity, int id) {
        // The same x for down and up, at y 100, makes a tap rather than a swipe.
        swipe(activity.findViewById(id), 10, 10);
    }

    /** Opens the drawer and picks an item; the next screen starts after the drawer has closed. */
    private static void pick(MainActivity from, int item) {
        from.findViewById(R.id.buttonDrawer).performClick();
        tap(from, item);
        // idleFor moves the looper clock 250 ms on, which runs the delayed start of the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static Intent next(Activity from) {
        // Consumes the intent, so each call returns the next one the activity started, or null.
        return shadowOf(from).getNextStartedActivity();
    }

    private static void swipe(View view, float fromX, float toX) {
        // Both events carry time 0 and y 100; only x changes between down and up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void drawerSwitchesScreensAndDoubleBackExits() {
        pick(map, R.id.buttonFields);
        // Switching between main screens finishes the screen being left, unlike Settings below.
        assertTrue(map.isFinishing());
        MainFieldListActivity fields = Fixture.follow(map, MainFieldListActivity.class);
        pick(fields, R.id.buttonTasks);
        MainTaskListActivity tasks = Fixture.follow(fields, MainTaskListActivity.class);
        // Settings opens on top of the current screen
        pick(tasks, R.id.buttonSettings);
        assertFalse(tasks.isFinishing());
        Fixture.follow(tasks, SettingActivity.class);
        // Picked from the task list, which stayed behind Settings, so the map is started by the
        // task list.
        pick(tasks, R.id.buttonMap);
        MaterialMapActivity again = Fixture.follow(tasks, MaterialMapActivity.class);

        // Back twice within 1.5 s exits; a press after that asks again
        again.onBackPressed();
        assertEquals(again.getString(R.string.msg_click_back_again), ShadowToast.getTextOfLatestToast());
        // Moves the clock exactly 1.5 s, so the next press already falls outside the window and
        // does not exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        again.onBackPressed();
        assertFalse(again.isFinishing());
        // This press comes right after the previous one, within the window, so the screen
        // finishes.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The drawer's buttons are touchable views; one given its click listener in code takes taps too. */
    @Test
    public void touchableViewTakesTapsOnceItHasAClickListener() {
        FrameLayout layout = new FrameLayout(map);
        MaterialTouchableView view = new MaterialTouchableView(map, null);
        layout.addView(view, 200, 200);
        // The measure specs are unspecified; the explicit layout gives the view its 200 × 200
        // bounds, so a touch at (10, 100) lands inside it.
        layout.measure(0, 0);
        layout.layout(0, 0, 200, 200);
        final int[] taps = {0};
        view.setOnClickListener(v -> taps[0]++);
        swipe(layout, 10, 10);
        assertEquals(1, taps[0]);
    }

    @Test
    public void linksAndFeedbackSendTheirIntents() {
        map.findViewById(R.id.buttonDrawer).performClick();
        // The drawer is opened by hand here, because tap alone does not open it.
        tap(map, R.id.buttonWB);
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameWB).getVisibility());
        tap(map, R.id.buttonWeb);
        assertEquals(map.getString(R.string.string_web_url), next(map).getDataString());
        // pick reopens the drawer and taps buttonWB again before buttonFB is tapped.
        pick(map, R.id.buttonWB);
        tap(map, R.id.buttonFB);
        assertEquals(map.getString(R.string.string_fb_url), next(map).getDataString());
        pick(map, R.id.buttonRating);
        assertEquals("market://details?id=com.welraren", next(map).getDataString());
        pick(map, R.id.buttonFeedback);
        // The drawer's feedback intent carries the mail intent as its EXTRA_INTENT.
        Intent mail = next(map).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mailhost.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on " + map.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        pick(map, R.id.buttonSettings);
        SettingActivity settings = Fixture.follow(map, SettingActivity.class);
        tap(settings, R.id.itemWeb);
        assertEquals(map.getString(R.string.string_web_url), next(settings).getDataString());
        tap(settings, R.id.itemFacebook);
        assertEquals(map.getString(R.string.string_fb_url), next(settings).getDataString());
        tap(settings, R.id.itemFeedback);
        // From Settings, the mail intent is started directly, with a recipient different from the
        // drawer's.
        mail = next(settings);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mailhost.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void helpPagesFlipBySwiping() {
        pick(map, R.id.buttonHelp);
        HelpActivity help = Fixture.follow(map, HelpActivity.class);
        CustomViewFlipper flipper = (CustomViewFlipper) help.findViewById(R.id.flipper);
        // A swipe to the right on the first page leaves it there; the last page likewise stays put
        // on a left swipe, so flipping stops at both ends.
        swipe(help.findViewById(R.id.imageLogo1), 100, 300);
        assertEquals(0, flipper.getDisplayedChild());
        swipe(help.findViewById(R.id.imageLogo1), 300, 100);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(help.findViewById(R.id.imageLogo2), 300, 100);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(help.findViewById(R.id.imageLogo2), 100, 300);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void logoutClearsAccountAndSettingsAndAsksForLoginAgain() {
        MyApp.getSettings().setFieldId("f1");
        MyApp.getSettings().setGpsSource(AppSettings.GPS_BUILT_IN);
        pick(map, R.id.buttonLogout);
        assertTrue(map.isFinishing());
        assertFalse(MyApp.getUserProfile().hasAccount());
        // Read back through AppSettings.load, so the reset must have been saved, not only applied
        // in memory.
        assertEquals("", AppSettings.load().getFieldId());
        assertEquals(AppSettings.GPS_DEMO, AppSettings.load().getGpsSource());
        assertTrue(AppState.ready);
        // peek leaves the intent in place, so follow below still finds it.
        Intent splash = shadowOf(map).peekNextStartedActivity();
        // The mask keeps only the two flags that clear the task, so any other flags on the intent
        // do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                splash.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        SplashActivity login = Fixture.follow(map, SplashActivity.class);
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
    }
}
