/*
 * Builds the profile screen once, when it is created: it sets the toolbar title and fills the name
 * and e-mail views from MyApp's stored profile, and nothing later refreshes them.
 */
package com.welraren.activity.Startup;

import android.os.Bundle;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.user.UserProfile;

/**
 * Shows the stored account. AccountResponseHandler keeps the account's e-mail as the remark.
 */
public class ProfileActivity extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupToolbar(getString(R.string.title_profile));

        // Read at creation only, so a profile changed while this screen is open shows on the next
        // visit.
        UserProfile profile = MyApp.getUserProfile();
        ((TextView) findViewById(R.id.textProfileName)).setText(profile.getFullName());
        ((TextView) findViewById(R.id.textProfileEmail)).setText(profile.getRemark());
    }
}
