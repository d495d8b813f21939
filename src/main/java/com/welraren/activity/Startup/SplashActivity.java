/*
 * Decides at start whether to skip straight on to the map, and otherwise runs the login and
 * registration forms. A click calls login or register, which check the fields in screen order and
 * stop at the first invalid one. The valid values go to sendAccountRequest, which posts them to
 * the account path and, on the reply, either moves on to the map or shows a failure message. The
 * int passed along tells the shared reply handler which of the two calls answered.
 */
package com.welraren.activity.Startup;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.model.account.AccountResponseHandler;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Launcher. With an account stored it goes straight on to the map; otherwise it offers login
 * (e-mail, password) and registration (first and last name too).
 */
public class SplashActivity extends CustomActivity implements View.OnClickListener {

    protected EditText firstNameEdit;
    protected EditText lastNameEdit;
    protected EditText emailEdit;
    protected EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves the layout unset and the fields null, so nothing below may run
        // when an account is stored.
        if (MyApp.getUserProfile().hasAccount()) {
            startActivityAndFinish(MaterialMapActivity.class);
            return;
        }
        setContentView(R.layout.activity_splash);

        firstNameEdit = (EditText) findViewById(R.id.editFirstName);
        lastNameEdit = (EditText) findViewById(R.id.editLastName);
        emailEdit = (EditText) findViewById(R.id.editEmail);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.buttonRegister).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
                login();
                break;
            case R.id.buttonRegister:
                register();
                break;
        }
    }

    private void login() {
        // The validators fill these holders, and their values are read only after every check has
        // passed.
        ValueHolder<String> email = new ValueHolder<>();
        ValueHolder<String> password = new ValueHolder<>();
        // The || short-circuits, so with a bad e-mail the password is not checked at all.
        if (!validateEmail(emailEdit, email) || !validateRequired(passwordEdit, password))
            return;
        sendAccountRequest(HttpClientHelper.loginPath,
                ApiParams.loginParams(email.getValue(), password.getValue()), 0);
    }

    private void register() {
        ValueHolder<String> firstName = new ValueHolder<>();
        ValueHolder<String> lastName = new ValueHolder<>();
        ValueHolder<String> email = new ValueHolder<>();
        ValueHolder<String> password = new ValueHolder<>();
        if (!validateRequired(firstNameEdit, firstName) || !validateRequired(lastNameEdit, lastName)
                || !validateEmail(emailEdit, email) || !validateRequired(passwordEdit, password))
            return;
        sendAccountRequest(HttpClientHelper.registrationPath, ApiParams.registrationParams(firstName.getValue(),
                lastName.getValue(), email.getValue(), password.getValue()), 1);
    }

    // whichCall: 0 = login reply, 1 = registration reply (AccountResponseHandler.handle)
    private void sendAccountRequest(String path, List params, final int whichCall) {
        // The callback runs when the request task delivers its JSON; a successful handle moves on
        // to the map through startActivityAndFinish.
        new JsonRequestTask(this, HttpClientHelper.baseUrl + path, params, true,
                new JsonRequestTask.JsonCallback() {
            @Override
            public void onResult(JSONObject json) {
                if (AccountResponseHandler.handle(json, whichCall)) {
                    startActivityAndFinish(MaterialMapActivity.class);
                } else {
                    // whichCall picks the message as well, so any value other than 0 shows the
                    // registration failure text.
                    showMessage(getString(whichCall == 0 ? R.string.msg_failed_login : R.string.msg_failed_registration));
                }
            }
        }).execute();
    }
}
