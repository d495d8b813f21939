/*
 * Copies the account id, email, first name and last name from a server response into the shared
 * user profile and saves it. It returns true only when the flag is nonzero and every field is read
 * without an exception.
 */
package com.welraren.model.account;

import com.welraren.MyApp;
import com.welraren.user.UserProfile;

import org.json.JSONObject;

public class AccountResponseHandler {
	public static boolean handle(JSONObject response, int whichCall) {
		boolean success = false;

		try {
			if (response.getInt("flag") != 0) {
				JSONObject accountDetails;
				// whichCall 0 reads the login_detail object and any other value reads
				// register_details, and the email is stored as the profile's remark.
				if (whichCall == 0) {
					accountDetails = response.getJSONObject("login_detail");
				} else {
					accountDetails = response.getJSONObject("register_details");
				}
				UserProfile profile = MyApp.getUserProfile();
				profile.setAccountId(accountDetails.getString("account_id"));
				profile.setRemark(accountDetails.getString("email"));
				profile.setFirstName(accountDetails.getString("firstname"));
				profile.setLastName(accountDetails.getString("lastname"));
				profile.save();
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}
}
