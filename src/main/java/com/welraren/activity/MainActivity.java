/*
 * Base for top-level screens that share the toolbar and side drawer. Its setContentView override
 * applies the stored language, binds the toolbar and drawer, and registers itself as the drawer's
 * listener. onItemSelected maps drawer button ids to actions. Map, fields and tasks replace this
 * screen after a short delay; settings opens on top of it; the others close the drawer and act at
 * once. The static currentMenuId, shared by every instance, marks the current top-level screen, so
 * choosing it again only closes the drawer. Back must be pressed twice within 1500 ms to leave.
 */
package com.welraren.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Field.MainFieldListActivity;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.activity.Startup.SplashActivity;
import com.welraren.activity.Task.MainTaskListActivity;
import com.welraren.util.PreferenceStore;

import java.util.Locale;

public class MainActivity extends CustomActivity implements CustomDrawerNavigation.OnItemSelectedListener {

    /**
     * Compared with drawer button ids in onItemSelected and changed only when map, fields or tasks
     * is chosen.
     */
    public static int currentMenuId = R.id.menu_map;

    public CustomDrawerNavigation drawer;

    public PreferenceStore preferenceStore;
    public boolean exitPending = false;
    /**
     * Held in a field rather than captured, so the delayed start uses whatever intent is stored
     * when it runs.
     */
    Intent pendingIntent;
    Handler handler = new Handler();

    @Override
    public void setContentView(int layoutResID) {
        // The language must be set before the layout is inflated so its strings come out in the
        // stored language; the layout must contain R.id.toolbar, R.id.drawerNavigation and
        // R.id.buttonDrawer.
        applyStoredLocale();
        super.setContentView(layoutResID);
        preferenceStore = new PreferenceStore(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (CustomDrawerNavigation) findViewById(R.id.drawerNavigation);
        findViewById(R.id.buttonDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.togglePanel();
            }
        });
        drawer.setOnItemSelectedListener(this);
    }

    public void setTitleText(String s) {
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        // Trace: a first back press at 0 ms shows the hint and arms exitPending; a second press
        // before 1500 ms finishes the screen, and after that the flag resets.
        if (exitPending) finish();
        else {
            exitPending = true;
            showMessage(getString(R.string.msg_click_back_again));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1500);
        }

    }

    private void closeDrawer() {
        drawer.setPanelVisible(false);
    }

    @Override
    public void onItemSelected(int menuId) {

        boolean changeMenu = true;

        if (currentMenuId != menuId) {

            // Branches that return early handle their action without touching currentMenuId; only
            // map, fields, tasks and settings reach the delayed start below.
            if (menuId == R.id.buttonMap) {
                pendingIntent = MaterialMapActivity.newIntent(this);
            } else if (menuId == R.id.buttonFields) {
                pendingIntent = MainFieldListActivity.newIntent(this);
            } else if (menuId == R.id.buttonTasks) {
                pendingIntent = MainTaskListActivity.createIntent(this);
            } else if (menuId == R.id.buttonSettings) {
                // Settings opens on top of the current screen
                changeMenu = false;
                pendingIntent = SettingActivity.start(this);
            } else if (menuId == R.id.buttonWeb) {
                closeDrawer();
                openUrl(getString(R.string.string_web_url));
                return;
            } else if (menuId == R.id.buttonFB) {
                closeDrawer();
                openUrl(getString(R.string.string_fb_url));
                return;
            } else if (menuId == R.id.buttonHelp) {
                closeDrawer();
                openActivity(HelpActivity.class);
                return;
            } else if (menuId == R.id.buttonFeedback) {
                closeDrawer();
                sendFeedback();
                return;
            } else if (menuId == R.id.buttonLogout) {
                closeDrawer();
                // Logout clears the profile and settings, then restarts at the splash screen in a
                // cleared task.
                MyApp.getUserProfile().clear();
                MyApp.getSettings().reset();
                AppState.ready = true;
                startActivityAndFinish(SplashActivity.class);
                return;
            } else if (menuId == R.id.buttonRating) {
                closeDrawer();
                try {
                    // Tries the store app first and, if nothing handles the market scheme, falls
                    // back to the store's web page; that second start is not guarded.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.welraren")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.welraren")));
                }
                return;
            } else {
                closeDrawer();
                return;
            }

            if (changeMenu)
                currentMenuId = menuId;

            closeDrawer();

            final boolean finishAfter = changeMenu;

            // The 250 ms delay lets the drawer's 220 ms close animation finish before the screen
            // switches.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Map, fields and tasks finish this screen first, so the new one replaces it;
                    // settings leaves it on the back stack.
                    if (finishAfter) finish();
                    startActivity(pendingIntent);
                }
            }, 250);
        } else
            closeDrawer();
    }

    protected void sendFeedback() {

        String[] TO = {"feedback@mailhost.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on " + getResources().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            // A chooser is always shown; when no app accepts the intent, the user gets a message
            // to install an email app.
            startActivity(Intent.createChooser(emailIntent, "Choose Email App"));
        } catch (ActivityNotFoundException ex) {
            showMessage(getString(R.string.msg_please_install_email_app));
        }
    }

    private Locale locale;

    public void setLocale(String localeName) {
        // Built from the language code alone, so no region is applied; the code changes both the
        // process default locale and this context's resources.
        locale = new Locale(localeName);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void applyStoredLocale() {
        setLocale(MyApp.getLanguage().getLanguageCode());
    }
}
