/*
 * A non-cancellable dialog, opened from FieldNewActivity, that creates a farm under a chosen
 * client and can also create a client inline. bindViews wires the buttons and reloads the client
 * spinner from ModelClient.getAll, and it is called again after each new client so the client
 * appears. submit checks the name and client, then either saves the farm locally or uploads it and
 * saves it under the server id. On every saved path it calls the activity's loadFarms before
 * dismissing. submit relies on the clients list and the spinner sharing positions to map the
 * selection to a uid.
 */
package com.welraren.activity.Field;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.ModelClient;
import com.welraren.model.ModelFarm;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.util.NetworkUtils;
import com.welraren.util.TimeUtils;
import com.welraren.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewFarmDialog extends Dialog implements View.OnClickListener {

    protected EditText farmNameInput;
    protected Spinner clientSpinner;
    protected ImageButton newClientButton;
    protected Button startButton;
    protected Button cancelButton;
    /**
     * Filled by loadClients in the same order as the spinner labels, and indexed by submit with
     * the spinner position.
     */
    List<ModelClient> clients;
    /**
     * Kept so the farm spinner in the activity can be refreshed after a save.
     */
    FieldNewActivity fieldActivity;

    public NewFarmDialog(FieldNewActivity context) {
        super(context);
        fieldActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_new_farm);
        // Back presses and outside taps do not close the dialog; only cancel or a completed save
        // dismisses it.
        setCancelable(false);

        // Passes the dialog itself, because its views live in the content view set just above.
        bindViews(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buttonMyCancel) { //cancel button
            dismiss();
        } else if (v.getId() == R.id.buttonMyStart) { //save button
            submit();
        } else if (v.getId() == R.id.buttonNewClient) {
            // Empty input is ignored. Offline, or when the request returns null or no id pair, the
            // client is stored with the timestamp as its id and uploaded false. On success, the server id is
            // used instead.
            DialogUtils.showEditStringDialog(getContext(), "New Client", "Please type client name", "Client name", "", new DialogUtils.InputCallback() {
                @Override
                public void onInput(String input) {
                    if (!TextUtils.isEmpty(input)) {
                        // Used as the client's local id when the client is not uploaded.
                        final String timestamp = TimeUtils.getTimeStamp();
                        if (!NetworkUtils.isNetworkAvailable()) {
                            ModelClient modelClient = new ModelClient(MyApp.getUserProfile().getAccountId(), timestamp, input);
                            modelClient.setUploaded(false);
                            modelClient.save();
                            // Re-binding reloads the client list so the new client appears in the
                            // spinner.
                            bindViews(NewFarmDialog.this);
                            ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
                        } else {
                            new JsonRequestTask(getContext(), HttpClientHelper.baseUrl + HttpClientHelper.uploadPath, ApiParams.clientParams(timestamp, input), true, new JsonRequestTask.JsonCallback() {
                                @Override
                                public void onResult(JSONObject response) {
                                    // No response, or one without the id pair, keeps the client
                                    // locally as not uploaded.
                                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseClientUpdate(response);
                                    if (idPair == null) {
                                        ModelClient modelClient = new ModelClient(MyApp.getUserProfile().getAccountId(), timestamp, input);
                                        modelClient.setUploaded(false);
                                        modelClient.save();
                                        bindViews(NewFarmDialog.this);
                                        ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
                                    } else {
                                        ModelClient modelClient = new ModelClient(MyApp.getUserProfile().getAccountId(), idPair.getNewId(), input);
                                        modelClient.setUploaded(true);
                                        modelClient.save();
                                        bindViews(NewFarmDialog.this);
                                        ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_upload), true);
                                    }
                                }
                            }).execute();
                        }
                    }
                }
            });
        }
    }

    private void submit() {
        // Clears any earlier error before validating again.
        farmNameInput.setError(null);

        final String input = farmNameInput.getText().toString();

        if (TextUtils.isEmpty(input)) {
            farmNameInput.setError(getContext().getString(R.string.error_field_required));
            farmNameInput.requestFocus();
            return;
        }
        // An empty spinner, meaning no clients exist yet, returns null here, so the user is asked
        // to create a client instead of the farm being saved.
        if (this.clientSpinner.getSelectedItem() == null || TextUtils.isEmpty(clientSpinner.getSelectedItem().toString())) {
            ToastUtils.show(getContext(), "Please create new client", true);
            return;
        }
        final int index = this.clientSpinner.getSelectedItemPosition();
        // Returns silently if the spinner position and the clients list are out of step, for
        // example position -1 when nothing is selected.
        if (index < 0 || index >= clients.size()) return;
        final String clientId = clients.get(index).getUid();
        // Becomes the farm's id when saved locally; a successful upload uses the server's id
        // instead.
        final String timestamp = TimeUtils.getTimeStamp();
        if (!NetworkUtils.isNetworkAvailable()) {
            // Offline, the farm is saved with uploaded false, then the activity's farm list is
            // refreshed and the dialog closes.
            ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
            ModelFarm modelFarm = new ModelFarm(MyApp.getUserProfile().getAccountId(), timestamp, input, clientId);
            modelFarm.setUploaded(false);
            modelFarm.save();
            fieldActivity.loadFarms();
            dismiss();
        } else {
            // The dialog stays open while the request runs; dismissal happens only in the
            // callback.
            new JsonRequestTask(getContext(), HttpClientHelper.baseUrl + HttpClientHelper.uploadPath, ApiParams.farmParams(timestamp, input, clientId), true, new JsonRequestTask.JsonCallback() {
                @Override
                public void onResult(JSONObject response) {
                    // A null response, or one without the id pair, is handled like being offline:
                    // the farm is saved locally as not uploaded.
                    UpdateDataParser.IdPair idPair = UpdateDataParser.parseFarmUpdate(response);
                    if (idPair == null) {
                        ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_save), true);
                        ModelFarm modelFarm = new ModelFarm(MyApp.getUserProfile().getAccountId(), timestamp, input, clientId);
                        modelFarm.setUploaded(false);
                        modelFarm.save();
                        fieldActivity.loadFarms();
                        dismiss();
                    } else {
                        // On success, the farm is stored under the server's id rather than the
                        // timestamp.
                        ModelFarm modelFarm = new ModelFarm(MyApp.getUserProfile().getAccountId(), idPair.getNewId(), input, clientId);
                        modelFarm.setUploaded(true);
                        modelFarm.save();
                        ToastUtils.show(getContext(), getContext().getResources().getString(R.string.msg_success_upload), true);
                        fieldActivity.loadFarms();
                        dismiss();
                    }
                }
            }).execute();
        }


    }

    /**
     * Looks the views up through the given dialog; calling it again rewires the same views and
     * reloads the clients, so the spinner shows the refreshed list.
     */
    private void bindViews(final Dialog view) {
        cancelButton = (Button) view.findViewById(R.id.buttonMyCancel);
        cancelButton.setOnClickListener(this);
        startButton = (Button) view.findViewById(R.id.buttonMyStart);
        startButton.setOnClickListener(this);

        clientSpinner = (Spinner) view.findViewById(R.id.spinnerClient);
        newClientButton = (ImageButton) view.findViewById(R.id.buttonNewClient);
        newClientButton.setOnClickListener(this);

        farmNameInput = (EditText) view.findViewById(R.id.editFarm);
        loadClients();
    }

    /**
     * clients is replaced on each call so it stays aligned with the adapter labels. An empty table
     * gives an empty spinner, which submit treats as having no client.
     */
    private void loadClients() {
        List<String> labels = new ArrayList<>();
        clients = ModelClient.getAll();
        for (ModelClient client : clients) {
            labels.add(client.getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientSpinner.setAdapter(dataAdapter);

    }

}
