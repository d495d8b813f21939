/*
 * Base activity that the app's screens extend. It plays a fade transition on first creation and on
 * each later start, and asks for storage and location permission on every creation. It also offers
 * helpers that screens call directly: toolbar setup, intents for email, URLs and restarting, a
 * progress dialog, toasts and spinner filling. Static lookups load the current field, crop season
 * and vehicle from the ids kept in app settings. The validators check an EditText and hand the
 * accepted text back through a ValueHolder, so a caller can check several fields and read their
 * values afterwards.
 */
package com.welraren.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelVehicle;
import com.welraren.views.ProgressDialogFragment;
import com.welraren.views.ToastUtils;

import java.util.List;

public class CustomActivity extends AppCompatActivity {
    /**
     * Holds 1 after a fresh creation until the first onStart and 2 from then on; an instance
     * restored from a saved state starts at 2.
     */
    private int launchState;
    private ProgressDialogFragment progressFragment;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        launchState = 1;

        // A null bundle means a fresh creation, so the fade plays here; a restored instance skips
        // it here and gets it in onStart, because launchState is already 2.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else launchState = 2;
        // Runs on every creation and asks only while write access or the fine location is not
        // granted; request code 1.
        requestStoragePermission(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Replay the fade transition when the activity is shown again
        if (launchState > 1)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        else if (launchState == 1)
            launchState++;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in setupToolbar ends this screen rather than opening a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Call after setContentView with a layout that contains R.id.toolbar, because the action bar
     * this configures comes from that toolbar.
     */
    public void setupToolbar(String title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();

        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setTitle(title);
    }

    // Email
    public void sendEmail(String subject, String body) {

        // The message/rfc822 type limits the choice to apps that take mail; if no app handles the
        // intent, the exception is swallowed and the call silently does nothing.
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            String emailfor = "support@mailhost.example";

            emailIntent.setType("message/rfc822");
            String aEmailList[] = {emailfor};

            emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(emailIntent);

        } catch (ActivityNotFoundException e) {
            return;
        }
    }

    public void openUrl(String url) {
        try {
            // Only ActivityNotFoundException is caught, so a URL no installed app can open is
            // ignored without any message.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anf) {

        }
    }

    public void startActivityAndFinish(Class<?> activityClass) {
        // The flags make the target the root of a new, cleared task, so back leaves the app
        // instead of returning to any older screen.
        finish();
        Intent i = new Intent(this, activityClass);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void showProgress(String text) {
        // Each call replaces the stored fragment, so after two calls hideProgress dismisses only
        // the second dialog.
        progressFragment = ProgressDialogFragment.newInstance(text);
        progressFragment.show(getSupportFragmentManager(), "progressInfo");
    }

    public void hideProgress() {
        // The null check lets hideProgress run before any showProgress.
        if (progressFragment != null) progressFragment.dismiss();
    }

    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    public void showMessage(String msg) {
        ToastUtils.show(CustomActivity.this, msg, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void populateSpinner(Spinner spinner, List<String> list) {

        // Each string in list becomes one row in the same order, so the spinner's selected
        // position is the list index.
        ArrayAdapter datasetAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        datasetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(datasetAdapter);
    }

    public static ModelField currentField() {
        // Each lookup reads the id saved in app settings at call time, so it follows changes made
        // anywhere else in the app.
        return ModelField.getObject(MyApp.getSettings().getFieldId());
    }

    public static ModelCropSeason currentCropSeason() {
        return ModelCropSeason.getObject(MyApp.getSettings().getCropSeasonId());
    }

    public static ModelVehicle currentVehicle() {
        return ModelVehicle.getObject(MyApp.getSettings().getVehicleId());
    }

    /**
     * Lets a validator return its boolean result and the accepted text together; a failed check
     * leaves a previous value in place unless the failure happens after it was set.
     */
    public static class ValueHolder<T> {

        T value;

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    /**
     * Returns false for a null EditText without touching value. Otherwise it clears the old error
     * first, so a field corrected by the user loses its message; empty text gets the
     * required-field error and takes focus.
     */
    public boolean validateRequired(EditText editText, ValueHolder<String> value) {
        boolean valid = false;
        if (null != editText) {

            editText.setError(null);
            String stringValue = editText.getText().toString();

            if (TextUtils.isEmpty(stringValue)) {
                editText.setError(getString(R.string.error_field_required));
                editText.requestFocus();
                valid = false;
            } else {
                value.setValue(stringValue);
                valid = true;
            }
        }

        return valid;
    }

    public boolean validateEmail(EditText editText, ValueHolder<String> value) {

        // value is filled as soon as the text is non-empty, so for "abc" the holder keeps "abc"
        // even though the email check then fails and false is returned.
        boolean valid = validateRequired(editText, value);

        if (valid) {

            String strValue = value.getValue();
            if (TextUtils.isEmpty(strValue) || !Patterns.EMAIL_ADDRESS.matcher(strValue).matches()) {
                editText.setError(getString(R.string.error_invalid_email));
                editText.requestFocus();
                valid = false;
            }
        }

        return valid;
    }

    /**
     * All are requested together, while write access or the fine location (the built-in GPS) is
     * not granted.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * The system reports the user's answer to the passed activity's onRequestPermissionsResult
     * under request code 1.
     */
    public static void requestStoragePermission(final Activity activity) {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || android.support.v4.app.ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }

}
