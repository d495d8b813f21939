/*
 * Exercises the first-run flow against the stub server. The splash screen registers or logs in,
 * finishes and hands over to the map, and the map's menu opens the profile. Each test gets a
 * server from the fixture in @Before and types into the splash fields. It then idles the main
 * looper until the screen finishes or a toast appears, because the server's reply arrives
 * asynchronously.
 */
package com.welraren.activity.Startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start: launcher, registration, login, the map screen and its profile (README's start command runs it). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The handle lets tests add accounts directly and inspect the log of requests received.
     */
    private StubServer server;

    @Before
    public void pointAtServer() {
        // This runs before every test, so each test begins with the server fixture in place.
        server = Fixture.server();
    }

    private static void type(SplashActivity splash, int id, String text) {
        ((EditText) splash.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogInReachesTheMap() {
        // nanoTime makes the address unique, so registering never meets an account left from an
        // earlier test on the same server.
        String email = "start" + System.nanoTime() + "@farm.example";
        // Printed only to mark which screen is being driven; nothing reads it.
        System.out.println("screen: SplashActivity");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        type(splash, R.id.editFirstName, "Ann");
        type(splash, R.id.editLastName, "Field");
        type(splash, R.id.editEmail, email);
        type(splash, R.id.editPassword, "secret");
        splash.findViewById(R.id.buttonRegister).performClick();
        // The screen finishes only after the registration reply, so the test waits rather than
        // asserting at once.
        Fixture.idleUntil(() -> splash.isFinishing());
        Fixture.follow(splash, MaterialMapActivity.class);
        // The registered email is kept as the profile's remark.
        assertEquals(email, MyApp.getUserProfile().getRemark());

        // log out of the stored account and log in again with it
        MyApp.getUserProfile().clear();
        System.out.println("screen: SplashActivity");
        // After the profile is cleared, a new splash screen has no session and must go through the
        // login request.
        final SplashActivity login = Robolectric.buildActivity(SplashActivity.class).setup().get();
        type(login, R.id.editEmail, email);
        type(login, R.id.editPassword, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        Fixture.idleUntil(() -> login.isFinishing());
        MaterialMapActivity map = Fixture.follow(login, MaterialMapActivity.class);
        // Confirms that the login endpoint was actually called rather than a stored session being
        // reused.
        assertTrue(server.requests().contains("POST /api/user/user/user_login"));

        // the map menu's Profile shows the account
        shadowOf(map).clickMenuItem(R.id.menu_profile);
        ProfileActivity profile = Fixture.follow(map, ProfileActivity.class);
        // The first and last names typed at registration come back joined by one space.
        assertEquals("Ann Field", ((TextView) profile.findViewById(R.id.textProfileName)).getText().toString());
        assertEquals(email, ((TextView) profile.findViewById(R.id.textProfileEmail)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // The account is created directly on the server, so only the password differs from a valid
        // login.
        server.addAccount("Ann", "Field", "refused@farm.example", "secret");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        type(splash, R.id.editEmail, "refused@farm.example");
        type(splash, R.id.editPassword, "wrong");
        splash.findViewById(R.id.buttonLogin).performClick();
        // The refusal arrives asynchronously and the screen does not finish, so the toast is the
        // signal to wait for.
        Fixture.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(splash.getString(R.string.msg_failed_login), ShadowToast.getTextOfLatestToast());
        assertTrue(!splash.isFinishing());
        // No activity was started, so a failed login never reaches the map.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
