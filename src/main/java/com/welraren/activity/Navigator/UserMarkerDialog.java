/*
 * Dialog that shows one user marker's name, note and photo, and lets the user change the note and
 * attach a camera photo. newInstance stores the marker and context in static fields, and
 * onCreateView binds the views and fills them from that marker. The note field cannot be typed
 * into, so a new note comes through the edit dialog and is written only when OK is pressed. A
 * photo is written to the marker as soon as the camera returns. Both changes pass through
 * markNotUploaded before the marker is saved.
 */
package com.welraren.activity.Navigator;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welraren.R;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelUserMarker;
import com.welraren.util.ImageLoader;
import com.welraren.util.TimeUtils;

import java.io.File;

public class UserMarkerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Held statically, not in fragment arguments, so every instance shares the marker from the
     * latest newInstance call and the context of the latest dialog's activity.
     */
    private static ModelUserMarker userMarker;
    private static Context activityContext;

    protected View rootView;
    protected TextView markerNameView;
    protected EditText noteInput;
    protected ImageButton cameraButton;
    protected ImageView photoView;

    protected Button cancelButton;
    protected Button okButton;
    protected ImageButton editNoteButton;

    private String photoPath;

    ImageLoader imageLoader = new ImageLoader();

    /**
     * Call this before the dialog is shown, because onCreateView reads the marker straight away.
     * The marker is not placed in the fragment arguments, so after recreation the dialog relies on
     * the id saved in onSaveInstanceState.
     */
    public static UserMarkerDialog newInstance(ModelUserMarker marker, Context context) {
        UserMarkerDialog dialog = new UserMarkerDialog();
        UserMarkerDialog.userMarker = marker;
        activityContext = context;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera app was in front: the path and marker come back from the
        // saved state, and the context is the new activity.
        activityContext = getActivity();
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
            if (userMarker == null)
                userMarker = ModelUserMarker.findById(ModelUserMarker.class, savedInstanceState.getLong("markerId"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
        // The marker id is stored so that onCreate can look the marker up again by id if the
        // static field is empty.
        outState.putLong("markerId", userMarker.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.z_dialog_user_marker, container, false);
        bindViews(rootView);
        showMarkerData();
        return rootView;
    }

    /**
     * The label is the prefix plus the marker name, so a marker named 7 shows "Marker-7". With no
     * image path the photo view is hidden, and onActivityResult makes it visible again once a
     * photo is taken.
     */
    private void showMarkerData() {
        markerNameView.setText("Marker-" + userMarker.getName());
        noteInput.setText(userMarker.getNote());
        if (TextUtils.isEmpty(userMarker.getImage())) {
            photoView.setVisibility(View.GONE);
        } else {
            imageLoader.display(photoView, userMarker.getImage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Dialog dialog = super.onCreateDialog(savedInstance);
        // The no-title feature has to be requested before the window gets its content, which is
        // why it is done here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonCancel) {
            dismiss();
        } else if (view.getId() == R.id.buttonCamera) {
            // The photo goes into a folder under external storage; mkdirs creates it if absent and
            // does nothing if it exists. The file is named by the current timestamp, so each
            // capture gets a new file.
            String photoDirectory = Environment.getExternalStorageDirectory().toString()
                    + File.separator + "DroidGuide";
            new File(photoDirectory).mkdirs();

            photoPath = photoDirectory + File.separator + TimeUtils.timestamp() + ".jpg";
            Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // FileProvider turns the path into a content Uri under this authority so the camera
            // app can write to it. With EXTRA_OUTPUT set, the image is written to photoPath
            // instead of being returned in the result intent, which is why onActivityResult reads
            // photoPath and not data. Request code 11 is matched there.
            Uri photoUri = FileProvider.getUriForFile(activityContext, "com.welraren.provider", new File(photoPath));
            iCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(iCamera, 11);
        } else if (view.getId() == R.id.buttonOK) {
            // An empty note is not saved, so clearing the text leaves the stored note as it was.
            // The dialog is dismissed in either case.
            String newNote = noteInput.getText().toString();
            if (!TextUtils.isEmpty(newNote)) {
                userMarker.setNote(newNote);
                userMarker.save();
            }
            dismiss();
        } else if (view.getId() == R.id.buttonEdit) {
            DialogUtils.showEditStringDialog(activityContext,
                    activityContext.getString(R.string.string_notes),
                    activityContext.getString(R.string.hint_notes),
                    activityContext.getString(R.string.string_notes),
                    "",
                    new DialogUtils.InputCallback() {
                        @Override
                        public void onInput(String str) {
                            // Only the text field changes here; the marker's note is set when OK
                            // is pressed. The upload status changes on the marker in memory right
                            // away and reaches storage on the next save.
                            markNotUploaded();
                            noteInput.setText(str);
                        }
                    });
        }
    }

    private void bindViews(View rootView) {
        cancelButton = (Button)rootView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);

        okButton = (Button)rootView.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(this);

        markerNameView = (TextView)rootView.findViewById(R.id.textMarkerName);
        noteInput = (EditText)rootView.findViewById(R.id.editNote);
        // TYPE_NULL with no key listener stops the keyboard from editing the note, so in this
        // dialog the note changes only through the edit button.
        noteInput.setInputType(InputType.TYPE_NULL);
        noteInput.setKeyListener(null);

        cameraButton = (ImageButton)rootView.findViewById(R.id.buttonCamera);
        cameraButton.setOnClickListener(this);
        photoView = (ImageView)rootView.findViewById(R.id.imagePhoto);
        editNoteButton = (ImageButton)rootView.findViewById(R.id.buttonEdit);
        editNoteButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, including those for other request codes. A
        // cancelled capture leaves photoPath set but the marker's image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                photoView.setVisibility(View.VISIBLE);
                imageLoader.display(photoView, photoPath);
                userMarker.setImage(photoPath);
                markNotUploaded();
                userMarker.save();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only the status "2" is changed, to "1"; any other status, null included, is left as it is,
     * since TextUtils.equals accepts null.
     */
    private void markNotUploaded() {
        if (TextUtils.equals(userMarker.getUploadStatus(), "2")) {
            userMarker.setUploadStatus("1");
        }
    }
}
