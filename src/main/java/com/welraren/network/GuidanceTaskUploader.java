/*
 * Uploads a finished guidance task and then its marker sub-points, and writes the server's new ids
 * back into the local models. uploadGuidanceTask posts the task as a form sync record and, on a
 * reply, moves the task and its markers to the task id the server assigned. uploadSubPoints sends
 * the marker JSON plus image files as a multipart request and renames each marker by its returned
 * id. Both report through UploadCallback on the main thread once the reply has been handled.
 */
package com.welraren.network;

import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.UpdateDataParser;
import com.welraren.util.NetworkUtils;
import com.welraren.util.ObjectUtils;
import com.welraren.views.ToastUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuidanceTaskUploader {

    CustomActivity activity;

    public GuidanceTaskUploader(CustomActivity context) {
        activity = context;
    }

    public void uploadGuidanceTask(final ModelTask task, final boolean isInsert, final UploadCallback callback) {
        // With no network, the task is saved as not uploaded and onSuccess is still called, so
        // callers continue the same way as after an upload.
        if (!NetworkUtils.isNetworkAvailable()) {
            task.setUploaded(false);
            task.save();
            ToastUtils.show(activity, activity.getString(R.string.msg_success_upload), true);
            callback.onSuccess();
        } else {
            // isInsert is passed both to choose INSERT or UPDATE in the body and as the
            // showProgress flag of the request task.
            JsonRequestTask requestTask = new JsonRequestTask(activity, HttpClientHelper.baseUrl + HttpClientHelper.uploadPath,
                    ApiParams.guidanceTaskParams(task, isInsert), isInsert, new JsonRequestTask.JsonCallback() {
                @Override
                public void onResult(JSONObject json) {
                    if (json == null) {
                        ToastUtils.show(activity, activity.getString(R.string.msg_failed_upload), true);
                        callback.onFailure();
                    } else {
                        // Takes the first old/new id pair from the fp_guidance_task part of the
                        // reply; null means the reply held no usable pair.
                        UpdateDataParser.IdPair updatePair = UpdateDataParser.parseFirstPair(json, "fp_guidance_task", "old_guidance_task_id", "new_guidance_task_id");
                        if (updatePair != null) {
                            // Markers are given the new task id and saved first, then the task
                            // itself takes the new id, upload status "2" and the uploaded flag.
                            List<ModelUserMarker> markers = task.getMarkers();
                            if (!ObjectUtils.isEmpty(markers)) {
                                for (ModelUserMarker marker : markers) {
                                    marker.setTaskId(updatePair.getNewId());
                                    marker.save();
                                }
                            }

                            task.setTaskId(updatePair.getNewId());
                            task.setUploadStatus("2");
                            task.setUploaded(true);
                            task.save();

                            ToastUtils.show(activity, activity.getString(R.string.msg_success_upload), true);
                            callback.onSuccess();
                        } else {
                            // The task is saved without any id or status change before failure is
                            // reported.
                            task.save();
                            ToastUtils.show(activity, activity.getString(R.string.msg_failed_upload), true);
                            callback.onFailure();
                        }
                    }
                }
            });
            requestTask.execute();
        }
    }

    public void uploadSubPoints(final ModelTask task, boolean isInsert, final UploadCallback callback) {
        JSONArray subPoints = task.getSubPoints(isInsert);
        // An empty list finishes at once with onSuccess and makes no request.
        if (subPoints.length() < 1) {
            callback.onSuccess();
        } else {
            // The activity's own progress is shown because this request task keeps showProgress
            // false and shows no dialog of its own; it is hidden first thing in the result
            // handler.
            activity.showProgress("Uploading...");

            MultipartUploadTask markerTask = new MultipartUploadTask(activity, HttpClientHelper.baseUrl + HttpClientHelper.uploadPath,
                    ApiParams.customMarkerSyncJson(subPoints, isInsert), task.getSubPointsImageMap(isInsert),
                    new MultipartUploadTask.MultipartCallback() {
                        @Override
                        public void onResult(JSONObject json) {
                            activity.hideProgress();
                            if (json == null) {
                                ToastUtils.show(activity, activity.getString(R.string.msg_failed_upload), true);
                                callback.onFailure();
                            } else {
                                List<UpdateDataParser.IdPair> markerUpdateList = UpdateDataParser.parsePairList(json, "fp_guidance_task_custom_marker_update_data",
                                        "old_g_task_marker_id", "new_g_task_marker_id");
                                if (!ObjectUtils.isEmpty(markerUpdateList)) {
                                    for (UpdateDataParser.IdPair updatePair : markerUpdateList) {
                                        String oldId = updatePair.getOldId();
                                        // Each returned old id is looked up among this task's
                                        // markers, and ids with no match are skipped. Success is
                                        // reported even when the list is empty.
                                        ModelUserMarker marker = ModelUserMarker.getMarker(task, oldId);
                                        if (marker != null) {
                                            marker.setUid(updatePair.getNewId());
                                            marker.setUploadStatus("2");
                                            marker.save();
                                        }
                                    }
                                }

                                ToastUtils.show(activity, activity.getString(R.string.msg_success_upload), true);
                                callback.onSuccess();
                            }
                        }
                    });
            markerTask.execute();
        }

    }


    public interface UploadCallback {

        public void onSuccess();

        public void onFailure();
    }

}
