/*
 * Stores the activation token and a purchased flag in PreferenceStore under two fixed keys. Each
 * accessor recreates the store first if the field is null.
 */
package com.welraren.license;

import android.content.Context;

import com.welraren.util.PreferenceStore;

public class TokenStore
{
	Context context;
	PreferenceStore prefs;
	
	public TokenStore(Context context) {
		this.context = context;
		this.prefs = new PreferenceStore(context);
	}

	public String getToken(){
		if(prefs == null){
			this.prefs = new PreferenceStore(context);
		}
		return prefs.getString("saved_token");
	}
	
	public boolean isBuying(){
		if(prefs == null){
			this.prefs = new PreferenceStore(context);
		}
		return prefs.getBoolean("saved_buying");
	}
	
	public void setToken(String token){
		if(prefs == null){
			this.prefs = new PreferenceStore(context);
		}
		// LicenseActivator writes an empty string here when the server has no record, and getToken
		// reads that value back.
		prefs.putString2("saved_token", token);
	}
	
	public void setBuying(boolean isBuying){
		if(prefs == null){
			this.prefs = new PreferenceStore(context);
		}
		prefs.putBoolean2("saved_buying", isBuying);
	}
}
