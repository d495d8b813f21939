/*
 * Shows the report form for the task held in AppState.currentTask, lets the user edit it, and then
 * uploads or shares it. loadData reads that task and the current field, crop season, vehicle and
 * operation uids, along with the full lists. populateFields then fills four spinners from those
 * lists, preselecting the matching uids, and shows the task's formatted statistics. The spinner
 * index fields track the selections, and submitReport uses them to copy uids into the same task
 * object before chaining GuidanceTaskUploader calls that always end in finish. The share buttons
 * build a text summary and combine it with a map snapshot taken after onMapReady has drawn the
 * stored route.
 */
package com.welraren.activity.Task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;
import com.welraren.network.GuidanceTaskUploader;
import com.welraren.route.RouteLine;
import com.welraren.util.TimeUtils;
import com.welraren.util.UnitFormatter;
import com.welraren.views.HorizontalListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaterialTaskReportActivity extends CustomActivity implements View.OnClickListener, OnMapReadyCallback {

    public static Intent createIntent(Context context) {
        return new Intent(context, MaterialTaskReportActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.material_activity_task_report);
        // The order matters: bindViews sets the view fields, and loadData sets task and the lists.
        // populateFields reads both.
        bindViews();
        loadData();
        populateFields();
    }

    /**
     * For each spinner it builds a list of labels and records the position whose uid equals the
     * current uid, so that position is preselected. If no uid matches, the index keeps its value
     * of 0 and the first item is shown. It then fills the statistic views from the task.
     */
    private void populateFields() {
        // Any exception while building the lists, such as a null list or a null uid, is printed.
        // The spinners not yet set up are skipped, but the track-name listener and the statistics
        // below still run.
        try {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                ModelField modelField = fields.get(i);
                list.add(modelField.getName());
                if (modelField.getUid().equals(fieldUid))
                    fieldIndex = i;
            }
            setupSpinner(fieldSpinner, list, fieldIndex);

            list = new ArrayList<>();
            for (int i = 0; i < vehicles.size(); i++) {
                ModelVehicle modelVehicle = vehicles.get(i);
                list.add(modelVehicle.getName());
                if (modelVehicle.getUid().equals(vehicleUid)) {
                    vehicleIndex = i;
                }
            }
            setupSpinner(vehicleSpinner, list, vehicleIndex);

            list = new ArrayList<>();
            for (int i = 0; i < cropSeasons.size(); i++) {
                ModelCropSeason cropSeason = cropSeasons.get(i);
                // The label is the year, a space and then the name, the same form loadData uses
                // for cropSeasonLabel.
                list.add(cropSeason.getYear() + " " + cropSeason.getName());
                if (cropSeason.getUid().equals(cropSeasonUid)) {
                    cropSeasonIndex = i;
                }
            }
            setupSpinner(cropSeasonSpinner, list, cropSeasonIndex);

            list = new ArrayList<>();
            for (int i = 0; i < operations.size(); i++) {
                ModelOperation modelOperation = operations.get(i);
                list.add(modelOperation.getName());
                if (modelOperation.getUid().equals(operationUid)) {
                    operationIndex = i;
                }
            }
            setupSpinner(operationSpinner, list, operationIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Auto Edit Track name as Operation name
        operationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                        // This listener replaces the one setupSpinner attached, so operationIndex
                        // is not updated by operation changes; submitReport looks the operation up
                        // by name instead. The new track name is the operation name plus the last
                        // three characters of the task's stored track name, or all of a shorter
                        // one. For example, "Spraying" and "Track-007" give "Spraying007", and
                        // "Seeding" and "" give "Seeding". The suffix is read from
                        // the task, not from the input, so repeated changes do not stack suffixes.
                        // A spinner also reports its initial selection once laid out; only another
                        // operation than the one shown renames the track.
                        private int shownPosition = operationIndex;
                        public void onItemSelected(AdapterView<?> av, View v,
                            int position, long id) {
                            if (position == shownPosition) return;
                            shownPosition = position;
                            String operationName = operationSpinner.getSelectedItem().toString();
                            String trackName =  task.getTrackName();
                            operationName += trackName.substring(Math.max(0, trackName.length() - 3));
                            trackNameInput.setText(operationName);

                        }
                        public void onNothingSelected(AdapterView<?> av) {
                    }
        });

        // The worker name is also kept in a field because submitReport stores it into the task.
        workerName = MyApp.getUserProfile().getFullName();
        workerNameView.setText(workerName);

        // The date shown is the moment the screen opens, formatted with TimeUtils.DATE_FORMAT. It
        // is not a date stored on the task.
        SimpleDateFormat dateFormat= new SimpleDateFormat(TimeUtils.DATE_FORMAT);
        String trackDate = dateFormat.format(new Date());
        trackDateView.setText(trackDate);

        // The formatted strings are shown in the views. shareSummary later reads the view text
        // rather than these fields.
        width = UnitFormatter.formatDistance(task.getWidth());
        widthView.setText(width);

        // The flag passed to formatSpeed is true here for the maximum and false for the average
        // below. UnitFormatter decides what it changes.
        maxSpeed = UnitFormatter.formatSpeed(task.getMaxSpeed(), true);
        maxSpeedView.setText(maxSpeed);

        workedTime = UnitFormatter.formatDuration(task.getWorkedTime());
        stoppedTime = UnitFormatter.formatDuration(task.getStoppedTime());

        // The worked time goes into the duration view, which the shared summary reports as
        // Duration.
        stoppedTimeView.setText(stoppedTime);
        durationView.setText(workedTime);

        workedArea = UnitFormatter.formatArea(task.getWorkedArea(), false);
        areaView.setText(workedArea);
        areaUnitView.setText(UnitFormatter.areaUnit());

        // Area per unit of worked time, scaled by 3600. For example, area 2.0 over worked time
        // 1800.0 gives 2.0 / 1800.0 * 3600.0 = 4.0; no worked time gives 0.
        performance = UnitFormatter.formatArea(task.getWorkedTime() > 0 ? task.getWorkedArea()/task.getWorkedTime()*3600.0 : 0, false);
        performanceView.setText(performance);
        performanceUnitView.setText(UnitFormatter.areaSpeedUnit());

        avgSpeed = UnitFormatter.formatSpeed(task.getAvgSpeed(), false);
        speedAvgView.setText(avgSpeed);
        speedUnitView.setText(UnitFormatter.speedUnit());


        // A null or empty stored name shows as empty text, so validateTrackName rejects the form
        // unless the user types a name or picks another operation.
        trackNameInput.setText(!TextUtils.isEmpty(task.getTrackName()) ? task.getTrackName() : "");
        // The photo strip starts empty in bindViews, and onActivityResult adds to it.
        photoAdapter.notifyDataSetChanged();
        notesInput.setText(task.getNotes());
    }


    /**
     * Shared by every spinner set up through setupSpinner. It restyles the view of the current
     * selection to the body font size, given in pixels, and grey text. It then stores the position
     * in the index field matching the spinner's id, so submitReport can take the uid at that same
     * position in the loaded list.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener =  new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // getChildAt(0) is the view of the selected item. If the spinner has no child yet, the
            // call throws. The catch prints it, and the index is then not recorded for that event.
            try {
                ((TextView) parent.getChildAt(0))
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                MaterialTaskReportActivity.this.getResources().getDimension(R.dimen.font_body2));
                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#666666"));
                int componentID = ((Spinner)parent).getId();
                if(componentID == R.id.spinnerOperation)
                    operationIndex = position;
                else if(componentID == R.id.spinnerField)
                    fieldIndex = position;
                else if(componentID == R.id.spinnerCropSeason)
                    cropSeasonIndex = position;
                else if(componentID == R.id.spinnerVehicle)
                    vehicleIndex = position;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * The index must be a position within list. With an empty list nothing is selected and
     * getSelectedItem returns null, which the submit and share checks report. The selection is set
     * before the listener is attached; the spinner still delivers it to the listener once it is
     * laid out.
     */
    private void setupSpinner(Spinner spinner, List<String> list, int index) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * The task being reported, taken from AppState.currentTask. populateFields, onMapReady and
     * submitReport all read or change this same object.
     */
    ModelTask task;
    List<ModelField> fields;
    List<ModelVehicle> vehicles;
    List<ModelCropSeason> cropSeasons;
    List<ModelOperation> operations;
    String workerName;
    String width;
    String workedTime;
    String stoppedTime;
    String maxSpeed;
    String avgSpeed;
    String workedArea;
    String performance;
    /**
     * Built in onMapReady from the task's stored route JSON and read by fitRouteBounds.
     */
    RouteLine routeOverlay;
    /**
     * These defaults stay "None" when loadData finds no current item. populateFields then only
     * preselects an item whose uid is that exact text.
     */
    String fieldUid = "None";
    String fieldName = "None";
    String operationUid = "None";
    String vehicleUid = "None";
    String vehicleName = "None";
    String cropSeasonUid = "None";
    String cropSeasonLabel = "None";
    /**
     * Positions in the loaded lists, matching the spinner selections. They start at 0 so that an
     * unmatched uid selects the first item.
     */
    int operationIndex = 0, fieldIndex = 0, cropSeasonIndex = 0, vehicleIndex = 0;

    /**
     * Reads the current field, crop season and vehicle through currentField, currentCropSeason and
     * currentVehicle, and keeps their uids for preselection. The operation uid comes from the app
     * settings instead.
     */
    private void loadData() {
        task = AppState.currentTask;

        ModelField modelField = currentField();
        if (modelField != null) {
            fieldName = modelField.getName();
            fieldUid = modelField.getUid();
        }
        ModelCropSeason modelCropSeason = currentCropSeason();
        if (modelCropSeason != null) {
            cropSeasonLabel = modelCropSeason.getYear() + " " + modelCropSeason.getName();
            cropSeasonUid = modelCropSeason.getUid();
        }
        ModelVehicle modelVehicle = currentVehicle();
        if (modelVehicle != null) {
            vehicleName = modelVehicle.getName();
            vehicleUid = modelVehicle.getUid();
        }

        operationUid = MyApp.getSettings().getOperationId();

        // Spinner positions follow the order of these lists, so the index fields are only valid
        // against the same lists.
        fields = ModelField.getAll();
        vehicles = ModelVehicle.getAll();
        cropSeasons = ModelCropSeason.getAll();
        operations = ModelOperation.getAll();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonTakePhoto:
                // Each photo gets a file named by timestamp in a fixed folder on external storage.
                // mkdirs creates the folder when it is absent; its result is ignored.
                String dateString = TimeUtils.getTimestamp();
                String appDir = Environment.getExternalStorageDirectory().toString() + File.separator + "DroidGuide";
                File appDirFile = new File(appDir);
                appDirFile.mkdirs();
                // photoPath is kept so onActivityResult can add the file once the camera returns.
                photoPath = appDir + File.separator + dateString + ".jpg";
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app is given a content Uri from FileProvider instead of a file path.
                // The authority must match the provider declared for the app, or getUriForFile
                // throws.
                Uri photoUri = FileProvider.getUriForFile(this, "com.welraren.provider", new File(photoPath));
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 10 is the one onActivityResult checks.
                startActivityForResult(takePhotoIntent, 10);
                break;

            case R.id.buttonShareEmail:
                shareSummary(true);
                break;

            case R.id.buttonShareFacebook:
                shareSummary(false);
                break;

            // submitReport shows a message and returns false when the form is incomplete. On
            // success the uploads run on and the activity finishes when they end. Either result
            // leaves the switch.
            case R.id.buttonUpload:
                //Upload track info and point info
                if (submitReport())
                    break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera has written the photo to photoPath; the strip shows it.
        if (requestCode == 10 && resultCode == RESULT_OK)
            photoAdapter.add(photoPath);
    }

    /**
     * Returns the typed track name. When the input is empty it returns empty text and also marks
     * the input with an error and focuses it; callers treat empty text as invalid.
     */
    private String validateTrackName() {
        // Reset errors.
        trackNameInput.setError(null);
        String trackName = trackNameInput.getText().toString();
        if (TextUtils.isEmpty(trackName)) {
            trackNameInput.setError("Please input track name");
            trackNameInput.requestFocus();
            trackName = "";
        }
        return trackName;
    }

    /**
     * Checks the track name, then the operation, vehicle, field and crop season selections in that
     * order, and shows only the first problem. When all checks pass, it writes the form into the
     * task and starts the upload chain. It returns true without waiting for any upload.
     */
    private boolean submitReport() {
        String errorMessage = "";
        boolean res;

        String trackName = validateTrackName();
        if (TextUtils.isEmpty(trackName)) {
            errorMessage = "Please input Track Name.";

        } else if (operationSpinner.getSelectedItem() == null) {
            operationSpinner.requestFocus();
            errorMessage = "Please select operation.";

        } else if (vehicleSpinner.getSelectedItem() == null) {
            vehicleSpinner.requestFocus();
            errorMessage = "Please select vehicle.";

        } else if (fieldSpinner.getSelectedItem() == null) {
            fieldSpinner.requestFocus();
            errorMessage = "Please select field.";

        } else if (cropSeasonSpinner.getSelectedItem() == null) {
            cropSeasonSpinner.requestFocus();
            errorMessage = "Please select crop season.";
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            showMessage(errorMessage);
            res = false;

        } else {
            String operationName = operationSpinner.getSelectedItem().toString();
            String operationId = ModelOperation.getObjectByName(operationName).getUid();

            String vehicleName = vehicleSpinner.getSelectedItem().toString();
            // The vehicle, field and crop season uids come from the index fields that
            // itemSelectedListener keeps in step with the spinners. The names come from the
            // selected items.
            String vehicleId = String.valueOf(vehicles.get(vehicleIndex).getUid());

            String fieldName = fieldSpinner.getSelectedItem().toString();
            String fieldId = String.valueOf(fields.get(fieldIndex).getUid());

            String cropSeasonName = cropSeasonSpinner.getSelectedItem().toString();
            String cropSeasonId = String.valueOf(cropSeasons.get(cropSeasonIndex).getUid());

            // The save time uses a fixed pattern, unlike the display date. SimpleDateFormat
            // formats in the device's default time zone.
            SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String saveTime = dateFormat.format(new Date());

            String notes = notesInput.getText().toString();
            notes = !TextUtils.isEmpty(notes) ? notes : "";

            // These setters change the shared task object before the uploader is given it, so
            // every upload step sees the form values.
            task.setWorkerName(workerName);
            task.setSaveTime(saveTime);
            task.setOperationId(operationId);
            task.setOperationName(operationName);
            task.setVehicleId(vehicleId);
            task.setVehicleName(vehicleName);
            task.setFieldId(fieldId);
            task.setFieldName(fieldName);
            task.setCropSeasonId(cropSeasonId);
            task.setCropSeasonName(cropSeasonName);
            task.setTrackName(trackName);
            task.setNotes(notes);

            {
                // Upload status "2" skips uploadGuidanceTask and sends only the sub-points. Any
                // other status uploads the task first. Each step starts the next only on success,
                // and every final success or any failure ends in finish.
                final GuidanceTaskUploader uploader = new GuidanceTaskUploader(this);
                if (TextUtils.equals(task.getUploadStatus(), "2")) {
                    // uploadSubPoints runs twice, first with true and then with false. The second
                    // call starts only after the first succeeds.
                    uploader.uploadSubPoints(task, true, new GuidanceTaskUploader.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            uploader.uploadSubPoints(task, false, new GuidanceTaskUploader.UploadCallback() {
                                @Override
                                public void onSuccess() {
                                    finish();
                                }

                                @Override
                                public void onFailure() {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            finish();
                        }
                    });
                } else {
                    // Overwrite is true only when the status is "0". A null or other status sends
                    // false.
                    boolean overwrite = TextUtils.equals(task.getUploadStatus(), "0");
                    uploader.uploadGuidanceTask(task, overwrite, new GuidanceTaskUploader.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            uploader.uploadSubPoints(task, true, new GuidanceTaskUploader.UploadCallback() {
                                @Override
                                public void onSuccess() {
                                    uploader.uploadSubPoints(task, false, new GuidanceTaskUploader.UploadCallback() {
                                        @Override
                                        public void onSuccess() {
                                            finish();
                                        }

                                        @Override
                                        public void onFailure() {
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            finish();
                        }
                    });
                }
            }

            // The result only says the chain was started. Its outcome shows up as the activity
            // finishing.
            res = true;
        }
        return res;
    }

    /**
     * Looks up every view by id and sends the four button clicks to onClick. The map fragment must
     * be in the layout; getMapAsync later calls onMapReady on this activity.
     */
    private void bindViews() {
        trackNameInput = (EditText) findViewById(R.id.editTrackName);
        trackDateView = (TextView) findViewById(R.id.textTrackDate);
        fieldSpinner = (Spinner) findViewById(R.id.spinnerField);
        operationSpinner = (Spinner) findViewById(R.id.spinnerOperation);
        vehicleSpinner = (Spinner) findViewById(R.id.spinnerVehicle);
        widthView = (TextView) findViewById(R.id.textWidth);
        workerNameView = (TextView) findViewById(R.id.textWorkerName);
        cropSeasonSpinner = (Spinner) findViewById(R.id.spinnerCropSeason);
        maxSpeedView = (TextView) findViewById(R.id.textMaxSpeed);
        stoppedTimeView = (TextView) findViewById(R.id.textStoppingTime);
        notesInput = (EditText) findViewById(R.id.editNotes);
        photoList = (HorizontalListView) findViewById(R.id.listPhotos);
        areaView = (TextView) findViewById(R.id.textArea);
        performanceView = (TextView) findViewById(R.id.textPerformance);
        durationView = (TextView) findViewById(R.id.textDuration);
        speedAvgView = (TextView) findViewById(R.id.textSpeedAvg);

        takePhotoButton = (ImageButton) findViewById(R.id.buttonTakePhoto);
        assert takePhotoButton != null;
        takePhotoButton.setOnClickListener(this);
        shareEmailButton = (LinearLayout) findViewById(R.id.buttonShareEmail);
        assert shareEmailButton != null;
        shareEmailButton.setOnClickListener(this);
        shareFacebookButton = (LinearLayout) findViewById(R.id.buttonShareFacebook);
        assert shareFacebookButton != null;
        shareFacebookButton.setOnClickListener(this);
        uploadButton = (LinearLayout) findViewById(R.id.buttonUpload);
        assert uploadButton != null;
        uploadButton.setOnClickListener(this);

        // The adapter and its ArrayAdapter base hold this one list. photoAdapter.add in
        // onActivityResult therefore also makes the new path visible to getView.
        List<String> photoPaths = new ArrayList<>();
        photoAdapter = new PhotoListAdapter(this, photoPaths);
        photoList.setAdapter(photoAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        areaUnitView = (TextView) findViewById(R.id.textAreaUnit);
        performanceUnitView = (TextView) findViewById(R.id.textPerformanceUnit);
        speedUnitView = (TextView) findViewById(R.id.textSpeedUnit);
    }

    private GoogleMap map;

    /**
     * Keeps the map and refits the route on every camera change at the new zoom. It then rebuilds
     * the route line from the task's stored JSON. With no stored route, nothing is drawn.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                zoom = cameraPosition.zoom;
                fitRouteBounds();
            }
        });

        String route = task.getRoute();
        routeOverlay = new RouteLine();
        routeOverlay.reset();
        if (route != null) {
            routeOverlay.fromJson(route);
            fitRouteBounds();
        }
    }

    /**
     * The last camera zoom, starting at 18, is passed to RouteLine.draw. The camera listener
     * updates it.
     */
    float zoom = 18;

    /**
     * Draws the route at the current zoom, passing the last point, and builds bounds over all
     * points. The camera move waits for the map-loaded callback, which fits those bounds with 10
     * pixels of padding. Each call replaces the previous callback. With no points, nothing is
     * drawn and the camera stays.
     */
    private void fitRouteBounds() {
        List<LatLng> list = routeOverlay.getPoints().getPoints();
        int num = list.size();
        if (num > 0) {
            routeOverlay.draw(map, zoom, list.get(num - 1));
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng geoPoint : list) {
                builder.include(geoPoint);
            }
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                }
            });
        }
    }

    private HorizontalListView photoList;
    protected ImageButton takePhotoButton;
    private PhotoListAdapter photoAdapter;
    protected LinearLayout shareEmailButton;
    protected LinearLayout shareFacebookButton;
    protected LinearLayout uploadButton;
    protected EditText trackNameInput;
    protected TextView trackDateView;
    protected Spinner fieldSpinner;
    protected Spinner operationSpinner;
    protected Spinner vehicleSpinner;
    protected TextView widthView;
    protected TextView workerNameView;
    protected Spinner cropSeasonSpinner;
    protected TextView maxSpeedView;
    protected TextView stoppedTimeView;
    protected EditText notesInput;
    protected TextView areaView;
    protected TextView performanceView;
    protected TextView durationView;
    protected TextView speedAvgView;
    protected TextView areaUnitView;
    protected TextView performanceUnitView;
    protected TextView speedUnitView;

    /**
     * The path of the photo last requested from the camera. It is set in onClick and read in
     * onActivityResult.
     */
    private String photoPath;

    /**
     * Task share summary
     * @param email ( true: email, false: facebook)
     */
    private boolean shareSummary(boolean email) {
        String errorMessage = "";
        boolean res;
        // These are the same checks as in submitReport, except that the track-name message comes
        // from a string resource.
        String trackName = validateTrackName();
        if (TextUtils.isEmpty(trackName)) {
            errorMessage = getString(R.string.error_require_track_name);

        } else if (operationSpinner.getSelectedItem() == null) {
            operationSpinner.requestFocus();
            errorMessage = "Please select operation.";

        } else if (vehicleSpinner.getSelectedItem() == null) {
            vehicleSpinner.requestFocus();
            errorMessage = "Please select vehicle.";

        } else if (fieldSpinner.getSelectedItem() == null) {
            fieldSpinner.requestFocus();
            errorMessage = "Please select field.";

        } else if (cropSeasonSpinner.getSelectedItem() == null) {
            cropSeasonSpinner.requestFocus();
            errorMessage = "Please select crop season.";
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            showMessage(errorMessage);
            res = false;

        } else {

            String operationName = operationSpinner.getSelectedItem().toString();
            String vehicleName = vehicleSpinner.getSelectedItem().toString();
            String fieldName = fieldSpinner.getSelectedItem().toString();
            String seasonName = cropSeasonSpinner.getSelectedItem().toString();

            //Populate the trackInfo
            String trackInfo = "Track name: " + trackName + "\n";
            trackInfo += "Field name: " + fieldName + "\n";
            trackInfo += "Vehicle name: " + vehicleName + "\n";
            String strWidth = widthView.getText().toString();
            trackInfo += "Vehicle width: " + strWidth + "\n";

            trackInfo += "Operation: " + operationName + "\n";
            String strTrackDate = trackDateView.getText().toString();
            trackInfo += "Track date: " + strTrackDate + "\n";
            String strWorkerName = workerNameView.getText().toString();
            trackInfo += "Worker: " + strWorkerName + "\n";

            trackInfo += "Crop Season: " + seasonName + "\n";

            String strMaxSpeed = maxSpeedView.getText().toString();
            trackInfo += "Max speed: " + strMaxSpeed + "\n";

            String strDuration = durationView.getText().toString();
            trackInfo += "Duration: " + strDuration + "\n";

            if (email) {
                shareReport(true, trackInfo);
            } else {
                shareReport(false, trackInfo);
            }

            // True only means sharing was started. The snapshot and the send happen later in
            // shareReport's callback.
            res = true;
        }
        return  res;
    }

    /**
     * Task share preview route map to facebook or email.
     */
    public void shareReport(final boolean email, final String text) {
        // The snapshot arrives asynchronously. The callback paints it at the origin and then the
        // layout's drawing cache over it, into a bitmap sized like the layout, and shares the
        // result with text.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    View mapLayout = findViewById(R.id.mapLayout);
                    mapLayout.setDrawingCacheEnabled(true);

                    Bitmap mapBackground = mapLayout.getDrawingCache();
                    Bitmap resultBitmap = Bitmap.createBitmap(mapBackground.getWidth(), mapBackground.getHeight(), mapBackground.getConfig());
                    Canvas canvas = new Canvas(resultBitmap);

                    canvas.drawBitmap(snapshot, new Matrix(), null);
                    canvas.drawBitmap(mapBackground, 0, 0, null);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // insertImage stores the bitmap in the shared gallery with the title "null"
                    // and returns its content Uri as text. If it returns null, parsing throws and
                    // the outer catch reports a failed share.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), resultBitmap, "null", null);

                    Uri imgUri = Uri.parse(path);

                    intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    if (email) {
                        // Among the apps that accept this intent, it picks a Gmail handler: a
                        // package ending in ".gm" or an activity name containing "gmail". The last
                        // match wins. With no match the intent stays implicit.
                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                        ResolveInfo best = null;
                        for (ResolveInfo info : resolveInfos)
                            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
                        if (best != null)
                            intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                    } else {
                        // The Facebook app's share activity is named directly, so startActivity
                        // throws when that app is absent. The catch below reports that.
                        intent.setClassName("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
                    }

                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        if (email) {
                            showMessage("Please make gmail app enable");
                        } else {
                            showMessage("Please install facebook app");
                        }

                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    showMessage("Sharing the report failed");
                    e.printStackTrace();
                }
            }
        };

        // map is set only in onMapReady, so sharing needs the map to be ready.
        map.snapshot(callback);
    }
}
