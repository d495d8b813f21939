/*
 * Holds the user's account and profile fields and stores the whole object in the app preferences
 * under USER_KEY. getInstance loads that object, or returns a new empty profile when the lookup
 * throws NullPointerException. Changes to name, remark or email stay in memory until save is
 * called, while setSerialNumber and clear save at once. The last sync date is kept under its own
 * preference key, outside the stored object.
 */
package com.welraren.user;

import android.text.TextUtils;

import com.welraren.MyApp;
import com.welraren.PrefKeys;

public class UserProfile
{
    private static String USER_KEY = "map_user";
    private String token;
    private String firstName;
    private String lastName;
    /**
     * Defaults to empty rather than null, so LicenseActivator treats a remark that was never set
     * as missing info.
     */
    private String remark = "";
    private String serialNumber;

	private String email;

    public static UserProfile getInstance(){
		UserProfile user;
		try{
            user = (UserProfile) MyApp.getPrefs().getObject(USER_KEY, UserProfile.class );
		}catch(NullPointerException e){
			user = new UserProfile();
		}

		return user;
    }

	public void clear(){
		// Only the token, serial number and sync date are reset; name, remark and email are kept
		// in the saved object.
		token = "";
		serialNumber = "";
		setLastSyncDate("");
		save();
	}

    public String getToken(){
        return token;
    }

    public void setAccountId(String accountId) {
        // The account ID is stored in the token field, so getToken, getAccountId and hasAccount
        // all read the same value.
        this.token = accountId;
    }

    public String getAccountId() {
        return token;
    }

    public String getLastSyncDate() {
        return MyApp.getPrefs().getString(PrefKeys.KEY_LAST_SYNC_DATE);
    }

    public void setLastSyncDate(String date) {
        MyApp.getPrefs().putString2(PrefKeys.KEY_LAST_SYNC_DATE, date);
    }

    public String getFullName() {
        // The result always contains the space. A missing part appears as the text null; for
        // example, a first name of Ann with no last name gives "Ann null".
        return firstName + " " + lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

	public String getEmail(){
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        save();
    }

	public void save() {
		MyApp.getPrefs().putObject(USER_KEY, this);
	}

	public boolean hasAccount() {
		return !TextUtils.isEmpty(token);
	}

}
