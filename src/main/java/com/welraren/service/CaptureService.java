/*
 * Runs as a started service with three looping background threads that share the running flag. One
 * thread asks the license activator for a result on a changing interval, one relaunches the
 * Bluetooth or serial GPS provider service every 10 seconds according to the GPS source setting,
 * and one uploads locally stored records every minute. Each start request goes through onStart to
 * startCapture, which builds the token store and activator and starts the threads the first time.
 * The activator reports back through captureListener, which stores the result in AppState.count,
 * changes the capture interval and reposts the foreground notification.
 */
package com.welraren.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.AppConfig;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.gps.bluetooth.provider.BluetoothGpsProviderService;
import com.welraren.gps.serialgps.SerialGpsProviderService;
import com.welraren.license.LicenseActivator;
import com.welraren.license.TokenStore;
import com.welraren.model.ModelClient;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.ModelVehicle;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.util.CardChecker;
import com.welraren.util.DebugLog;
import com.welraren.util.LatLngJson;
import com.welraren.util.LogUtil;
import com.welraren.util.ObjectUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureService extends Service {
    /**
     * Created anew in startCapture; the capture thread reads the stored token and the buying flag
     * from it on each pass.
     */
    private TokenStore sessionStore;
    /**
     * Created anew in startCapture with captureListener attached, and the capture thread calls
     * activate on whichever instance the field holds at that pass.
     */
    private LicenseActivator captureController;
    /**
     * Milliseconds the capture thread sleeps between passes: 10000 until a result arrives, then
     * 60000 after an active result and 10000 after any other result or after missing info.
     */
    private int captureInterval = 10000;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears boot and screen-off
     * broadcasts only while this service exists.
     */
    private ServiceReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception, so the service can only be run through start
        // requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Boot-completed and screen-off broadcasts both reach ServiceReceiver, which starts
        // MyService and this service when either is not running; screen-off is delivered only to
        // receivers registered at runtime like this one.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        receiver = new ServiceReceiver();
        registerReceiver(receiver, intentFilter);

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // startCapture runs on every start request, not just the first.
        startCapture();
    }

    LicenseActivator.ActivationListener captureListener = new LicenseActivator.ActivationListener() {
        @Override
        public void onResult(int result) {
            DebugLog.logMarked("CaptureService", "Code --> " + result);
            // code 5 is handled the same way as code 1
            if (result == 5) {
                result = 1;
            }
            // AppState.count keeps the normalized result for the rest of the app, so a 5 is stored
            // as 1.
            AppState.count = result;
            // Any result other than 1 resets the mode to GPS_DEMO, so later mode checks launch
            // neither the Bluetooth nor the serial provider.
            if (AppState.count != 1) {
                MyApp.getSettings().setGpsSource(AppSettings.GPS_DEMO);
            }
            // Every result, active or not, reposts the foreground notification, so the service
            // enters the foreground only once the first result has arrived.
            updateForegroundNotification(result == 1);

            if (result == 1) {
                CaptureService.this.captureInterval = 60000;
            } else {
                CaptureService.this.captureInterval = 10000;
            }
        }

        @Override
        public void onMissingInfo() {
            // Missing information only shortens the retry interval; AppState.count, the GPS source
            // and the notification keep their previous values.
            CaptureService.this.captureInterval = 10000;
        }
    };

    /**
     * Loops until the service is destroyed. With a card enabled it activates on every pass;
     * otherwise it activates only while no token is stored or a purchase is in progress.
     */
    Thread captureThread = new Thread() {
        @Override
        public void run() {
            // Looper.prepare attaches a Looper to this thread, which Android classes such as
            // Handler need when they are created on it by the code called here.
            Looper.prepare();
            while (running) {
                try {
                    if (CardChecker.isCardEnabled(CaptureService.this)) {
                        captureController.activate();
                    } else {
                        String email = sessionStore.getToken();
                        boolean isUnlocking = sessionStore.isBuying();
                        // TextUtils.isEmpty treats a null token like an empty one, so an absent
                        // token also leads to activation.
                        if (TextUtils.isEmpty(email) || isUnlocking) {
                            captureController.activate();
                        }
                    }
                    // captureInterval is read fresh before each sleep, so a value set by the
                    // listener takes effect on the next pass.
                    Thread.sleep(captureInterval);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isInterrupted()) {
                        captureThread.start();
                    }
                }
            }
        }
    };

    Thread gpsProviderThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            while (running) {
                try {
                    // The source setting is reread on every pass, so a change in settings switches
                    // which provider is launched within about 10 seconds; GPS_DEMO and any other
                    // value launch nothing.
                    if (MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH) {
                        BluetoothGpsProviderService.launch(MyApp.getContext());
                    } else if (MyApp.getSettings().getGpsSource() == AppSettings.GPS_SERIAL) {
                        SerialGpsProviderService.launch(MyApp.getContext());
                    }
                    Thread.sleep(10 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isInterrupted()) {
                        gpsProviderThread.start();
                    }
                }
            }
        }
    };

    // Uploads pending data to the server every minute unless an upload is already running.
    Thread uploadThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            while(running){
                try {
                    // The flag is set and cleared inside uploadData itself, which runs
                    // synchronously on this thread.
                    if(!uploading){
                        DebugLog.logMarked("CaptureService", "Upload data to server.");
                        uploadData();
                    }

                    // wait 60 sec before trying to upload data again
                    Thread.sleep(60 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();

                    if(isInterrupted()){
                        gpsProviderThread.start();
                    }
                }
            }
        }
    };

    /**
     * Called from onStart on every start request. Each Thread object can be started only once, so
     * a later request keeps the threads already started. The token store and activator are created
     * before any thread starts, because the threads use them.
     */
    public void startCapture() {
        // Each start request replaces the store and activator; the running capture thread picks up
        // the new objects on its next pass because it reads the fields each time.
        sessionStore = new TokenStore(getApplicationContext());
        captureController = new LicenseActivator(getApplicationContext(), false);
        captureController.setListener(captureListener);
        // With AppConfig.strict set, the capture thread is never started, so no activation
        // happens, this service never writes AppState.count and no foreground notification is
        // posted.
        if (!AppConfig.strict && captureThread.getState() == Thread.State.NEW) {
            captureThread.start();
        }

        // The upload thread's state guards both threads because they are started together, and
        // checking NEW keeps a later start request from calling start on a thread already running.
        if (uploadThread.getState() == Thread.State.NEW) {
            uploadThread.start();
            gpsProviderThread.start();
        }

        // This launch runs on every start request, so the chosen provider is launched at once
        // instead of waiting for the GPS thread's next 10-second pass.
        if (MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH) {
            BluetoothGpsProviderService.launch(MyApp.getContext());
        } else if (MyApp.getSettings().getGpsSource() == AppSettings.GPS_SERIAL) {
            SerialGpsProviderService.launch(MyApp.getContext());
        }
    }

    /**
     * True while uploadData runs; only the upload thread reads and writes it.
     */
    boolean uploading = false;
    // cleared at destroy, which also wakes the threads, so their loops end
    volatile boolean running = true;

    /**
     * Uploads unsent records with parents before children: clients, farms, crop seasons, vehicles,
     * fields, then tasks. For each accepted record, the server's new id is written into the
     * children's foreign keys before the parent's uid changes. Children uploaded later in the same
     * pass therefore send server ids. A null response, or one without the id pair, leaves the
     * record unsent for the next pass. An exception ends the pass, but records saved before it stay
     * marked uploaded.
     */
    private void uploadData() {
        // A new HTTP helper is made for each pass, and every record is posted to the same baseUrl
        // plus uploadPath endpoint, told apart only by its parameters.
        HttpClientHelper httpClient = new HttpClientHelper();

        // put a lock on the thread, prevent from uploading again
        uploading = true;

        LogUtil.info("Uploading...", "Start");
        JSONObject response;

        try {
            List<ModelClient> modelClients = ModelClient.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelClients)) {
                for (ModelClient modelClient : modelClients) {
                    // Each record is posted on its own, so a record with no id pair in its
                    // response is skipped and the loop goes on with the rest.
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.clientParams(modelClient.getUid(), modelClient.getName()));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseClientUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelClient updated");
                        // update the Farm table
                        List<ModelFarm> modelFarms = modelClient.getFarms();
                        if (!ObjectUtils.isEmpty(modelFarms)) {
                            for (ModelFarm modelFarm : modelFarms) {
                                modelFarm.setClientId(idPair.getNewId());
                                modelFarm.save();
                            }
                        }
                        modelClient.setUid(idPair.getNewId());
                        modelClient.setUploaded(true);
                        modelClient.save();
                    }
                }
            }

            List<ModelFarm> modelFarms = ModelFarm.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelFarms)) {
                for (ModelFarm modelFarm : modelFarms) {
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.farmParams(modelFarm.getUid(), modelFarm.getName(), modelFarm.getClientId()));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseFarmUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelFarm updated");
                        // update the Field table
                        List<ModelField> modelFields = modelFarm.getFields();
                        if (!ObjectUtils.isEmpty(modelFields)) {
                            for (ModelField modelField : modelFields) {
                                modelField.setFarmId(idPair.getNewId());
                                modelField.save();
                            }
                        }
                        modelFarm.setUid(idPair.getNewId());
                        modelFarm.setUploaded(true);
                        modelFarm.save();
                    }
                }
            }

            List<ModelCropSeason> modelCropSeasons = ModelCropSeason.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelCropSeasons)) {
                for (ModelCropSeason modelCropSeason : modelCropSeasons) {
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.cropSeasonParams(modelCropSeason.getUid(), modelCropSeason.getCropId(),
                                    modelCropSeason.getYear(), modelCropSeason.getActivityStart(), modelCropSeason.getActivityEnd()));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseCropSeasonUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelCropSeason updated");
                        // When the crop season selected in settings is this record, the setting is
                        // moved to the server id so the selection still matches the record after
                        // its uid changes below.
                        if (TextUtils.equals(MyApp.getSettings().getCropSeasonId(), modelCropSeason.getUid())) {
                            MyApp.getSettings().setCropSeasonId(idPair.getNewId());
                        }
                        // update the task table
                        List<ModelTask> modelTasks = modelCropSeason.getTasks();
                        if (!ObjectUtils.isEmpty(modelTasks)) {
                            for (ModelTask modelTask : modelTasks) {
                                modelTask.setCropSeasonId(idPair.getNewId());
                                modelTask.save();
                            }
                        }

                        modelCropSeason.setUid(idPair.getNewId());
                        modelCropSeason.setUploaded(true);
                        modelCropSeason.save();
                    }
                }
            }

            List<ModelVehicle> modelVehicles = ModelVehicle.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelVehicles)) {
                for (ModelVehicle modelVehicle : modelVehicles) {
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.vehicleParams(modelVehicle.getUid(),
                                    modelVehicle.getName(), modelVehicle.getTypeId(), modelVehicle.getGroupId(),
                                    modelVehicle.getIcon().substring(modelVehicle.getIcon().lastIndexOf("/") + 1),
                                    modelVehicle.getUnitCost(), "" + modelVehicle.getWidth(), modelVehicle.getIsDel()));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseVehicleUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelVehicle updated");
                        // Same settings update as for crop seasons, applied to the selected
                        // vehicle.
                        if (TextUtils.equals(MyApp.getSettings().getVehicleId(), modelVehicle.getUid())) {
                            MyApp.getSettings().setVehicleId(idPair.getNewId());
                        }
                        // update the task table
                        List<ModelTask> modelTasks = modelVehicle.getTasks();
                        if (!ObjectUtils.isEmpty(modelTasks)) {
                            for (ModelTask modelTask : modelTasks) {
                                modelTask.setVehicleId(idPair.getNewId());
                                modelTask.save();
                            }
                        }
                        modelVehicle.setUid(idPair.getNewId());
                        modelVehicle.setUploaded(true);
                        modelVehicle.save();
                    }
                }
            }

            List<ModelField> modelFields = ModelField.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelFields)) {
                for (ModelField modelField : modelFields) {
                    String geometryData = modelField.getGeometryData();
                    // The stored geometry is an encoded polyline; it is decoded here only to build
                    // the point list, while the encoded string itself goes into the labels object.
                    List<LatLng> latLngList = LatLngJson.decodePolyline(geometryData);
                    JSONObject labelsObject = new JSONObject();
                    JSONArray geometryArray = new JSONArray();
                    geometryArray.put(geometryData);
                    labelsObject.put("geometry", geometryArray);
                    // labelsObject ends up as {"geometry":[encoded
                    // string],"type":"POLYGON","id":""}.
                    labelsObject.put("type", "POLYGON");
                    labelsObject.put("id", "");
                    JSONArray latArray = new JSONArray();
                    // Each decoded point becomes {"lat":..., "lng":...} in decode order, so the
                    // array follows the order of the encoded boundary.
                    for (LatLng latLng : latLngList) {
                        JSONObject mainObject = new JSONObject();
                        mainObject.put("lat", latLng.latitude);
                        mainObject.put("lng", latLng.longitude);
                        latArray.put(mainObject);
                    }
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.fieldParams(modelField.getUid(), modelField.getName(), modelField.getFarmId(),
                                    modelField.getBoundaryArea(), labelsObject, latArray, modelField.getIsDel()));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseFieldUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelField updated");
                        // Same settings update for the selected field.
                        if (TextUtils.equals(MyApp.getSettings().getFieldId(), modelField.getUid())) {
                            MyApp.getSettings().setFieldId(idPair.getNewId());
                        }
                        // update the task table
                        List<ModelTask> modelTasks = modelField.getTasks();
                        if (!ObjectUtils.isEmpty(modelTasks)) {
                            for (ModelTask modelTask : modelTasks) {
                                modelTask.setFieldId(idPair.getNewId());
                                modelTask.save();
                            }
                        }
                        modelField.setUid(idPair.getNewId());
                        modelField.setUploaded(true);
                        modelField.save();
                    }
                }
            }

            List<ModelTask> modelTasks = ModelTask.getAllForUpload();
            if (!ObjectUtils.isEmpty(modelTasks)) {
                for (ModelTask modelTask : modelTasks) {
                    response = httpClient.postFormWithLog(HttpClientHelper.baseUrl+HttpClientHelper.uploadPath,
                            ApiParams.guidanceTaskParams(modelTask, true));
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseGuidanceTaskUpdate(response);
                    if (idPair != null) {
                        LogUtil.info("Uploading...", "ModelTask updated");
                        // Markers get the task's server id as their task foreign key, as the
                        // children of the other record types do.
                        List<ModelUserMarker> modelUserMarkers = modelTask.getMarkers();
                        if (!ObjectUtils.isEmpty(modelUserMarkers)) {
                            for (ModelUserMarker modelUserMarker : modelUserMarkers) {
                                modelUserMarker.setTaskId(idPair.getNewId());
                                modelUserMarker.save();
                            }
                        }
                        // Tasks keep the server id in taskId rather than uid, and their upload
                        // status string is set together with the uploaded flag.
                        modelTask.setTaskId(idPair.getNewId());
                        modelTask.setUploadStatus("2");
                        modelTask.setUploaded(true);
                        modelTask.save();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // This runs after the catch, so a failed pass still clears the flag and the next pass a
        // minute later can upload again.
        uploading = false;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Interrupting wakes the threads from sleep; with running already false, each loop exits
        // after its catch block.
        captureThread.interrupt();
        uploadThread.interrupt();
        gpsProviderThread.interrupt();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void updateForegroundNotification(boolean isActive) {
        String message = isActive ? "Security card was ENABLED" : "Security card was DISABLED";

        Intent notificationIntent = new Intent();
        // The content intent has no component or action; only the reorder-to-front flag is set on
        // it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

        // The icon follows the same active flag as the message text.
        int icon = isActive ? R.drawable.ic_notify : R.drawable.ic_notify_disabled;

        Notification notification = new NotificationCompat.Builder(getBaseContext())
                .setContentTitle("DroidGuide Status")
                .setTicker("Welcome DroidGuide")
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();
        // The fixed id 1337 makes each call replace the same ongoing notification instead of
        // adding another, while startForeground keeps the service in the foreground.
        startForeground(1337, notification);
    }
}
