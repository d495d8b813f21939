/*
 * Runs license activation for this device and reports the outcome as an ActivationListener code.
 * activate gathers the Android ID, the user's name and remark, and the hashed device ID. With no
 * stored key it requests one from the server. With a stored key it verifies it with the server
 * when a network is available, or with isLicenseValid when not. The server callbacks store the key
 * through DeviceIdentity and the token through TokenStore, so later activate calls see the new
 * state. Results arrive only if setListener was called before activate.
 */
package com.welraren.license;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.welraren.MyApp;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;
import com.welraren.network.JsonRequestTask;
import com.welraren.user.UserProfile;
import com.welraren.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivator
{
	public interface ActivationListener {
        // state: 0 not licensed, 1 valid, 3 need off, 4 device change required, 5 new key stored
        void onResult(int state);
        /**
         * Called instead of onResult when the remark, name or device ID needed by the server is
         * empty.
         */
        void onMissingInfo();
    }

	private Context context;
	private TokenStore tokenStore;

	private ActivationListener listener;
	/**
	 * Passed unchanged to every JsonRequestTask built here; what it does is decided by that class.
	 */
	private boolean offlineAllowed = false; 

	public LicenseActivator(Context context, boolean offlineAllowed){
		DebugLog.logMarked( "CardUtils", "STORE DATA INTO FILE");
		
		this.context = context;
		this.tokenStore = new TokenStore(context);
        this.offlineAllowed = offlineAllowed;
	}

	public void setListener(ActivationListener listener){
		this.listener = listener;
	}

	public void activate(){
		// The Android ID serves as the serial number. Without it no request is made and the result
		// is 0.
		final String serialNumber = DeviceIdentity.getAndroidId();
		if(TextUtils.isEmpty(serialNumber)){
			if(listener != null) listener.onResult(0);
			return;
		}

		// get user name and remarks
		UserProfile user = MyApp.getUserProfile();
		String remark = user.getRemark();
		String name = user.getFullName();
		String phoneId = DeviceIdentity.getDeviceId2();
		
		// getFullName always includes a space, so name is never empty here; in practice this check
		// guards remark and phoneId.
		if(TextUtils.isEmpty(remark) || TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneId)){
			if(listener != null) listener.onMissingInfo();
			return;
		}
		
		String serialKey = DeviceIdentity.readSerialKey(context);
		String token = tokenStore.getToken();
		
		DebugLog.logMarked( "CardUtils", "TOKEN FROM DATABASE -> " + (TextUtils.isEmpty(token) ? "empty" : "present"));
		
		// no stored serial key - request one from the server
			if(TextUtils.isEmpty(serialKey)){
				// Both branches send the same key request. Without a token it is sent
				// unconditionally; with a token it is sent only when a listener is set.
				if(TextUtils.isEmpty(token)){	
					JsonRequestTask requestTask = buildKeyRequest(name, remark, serialNumber, phoneId);
					
					requestTask.execute();
				}else{
					// have token
					if(listener != null){
	                    buildKeyRequest(name, remark, serialNumber, phoneId).execute();
					}
				}
			}else{
				// With no active network, the stored key and token are checked offline instead of
				// asking the server.
				if(isNetworkAvailable(context)){
					// verify the stored key with the server
					JsonRequestTask requestTask = buildVerifyRequest(name, remark, serialNumber, phoneId, serialKey, token);

					requestTask.execute();
				}else{
					// offline: verify the stored key locally
					if(listener != null)
	                {
	                    // The stored key is passed as isLicenseValid's token argument and the
	                    // stored token as its serverKey argument.
	                    if(isLicenseValid( serialNumber,serialKey,token )) {
	                        listener.onResult(1);
	                    }

	                    else {
	                        listener.onResult(0);
	                    }
	                }
				}
			}
	}


	/**
	 * Builds, but does not run, a request to the checkout path with the device parameters. If the
	 * reply has success plus non-empty key and tokenId, it stores the key file, the token and the
	 * buying flag, then reports 5; any other reply reports 0. A missing field throws
	 * JSONException, which also reports 0.
	 */
	private JsonRequestTask buildKeyRequest(String name, String remark, String serialNumber, String phoneId){

	    return new JsonRequestTask(context, HttpClientHelper.guideUrl + HttpClientHelper.checkoutResponsePath,
	    		ApiParams.deviceParams(name, remark, phoneId, serialNumber),
                offlineAllowed,
	    		new JsonRequestTask.JsonCallback(){
					@Override
					public void onResult(JSONObject json){
						 try {
							boolean success = json.getBoolean("success");
							if (success) {
								String key = json.getString("key");
								DebugLog.logMarked( "CardUtils", "key --> " + (TextUtils.isEmpty(key) ? "empty" : "received"));
								String token = json.getString("tokenId");
								DebugLog.logMarked( "CardUtils", "token --> " + (TextUtils.isEmpty(token) ? "empty" : "received"));
								
								if(TextUtils.isEmpty(key)
										|| TextUtils.isEmpty(token)){
									// not valid key
									if(listener != null){
										listener.onResult(0);
									}
								}else{
									// save serial key since it is not empty
									DebugLog.logMarked( "CardUtils", "key --> received");
									// The key is saved before 5 is reported, so the next activate
									// finds it and takes the verify path.
									DeviceIdentity.saveSerialKey(key, context);
									tokenStore.setToken(token);
									tokenStore.setBuying(true);
									
									if(listener != null){
										listener.onResult(5);
									}
								}
								
								
							}else{
								if(listener != null){
									listener.onResult(0);
								}
							}
						} catch (JSONException e) {
							if(listener != null)
                            {
                                listener.onResult(0);
                            }
							e.printStackTrace();
						}catch(NullPointerException e){
							// Reached, for example, when json itself is null; this is treated as
							// not licensed, the same as a malformed reply.
							if(listener != null)
                            {
                                listener.onResult(0);
                            }
							e.printStackTrace();
						};
					}
		});
	}
	
	
	/**
	 * Builds a request to the check-key path carrying the stored key (saved_token) and the token.
	 * On success, an empty msg reports 1, while a non-empty msg is stored as the new token and
	 * reports 5. On failure, need_off gives 3, need_change_device gives 4, and the no-record
	 * message wipes the token, the buying flag and the key file before reporting 0; any other
	 * message gives 0.
	 */
	private JsonRequestTask buildVerifyRequest(String name, String remark, String serialNumber, 
			String phoneId, String saved_token, String token){

	    return new JsonRequestTask(context,HttpClientHelper.guideUrl +  HttpClientHelper.checkKeyPath,
                     ApiParams.activationParams(name, remark, phoneId, serialNumber, saved_token, token),
                     offlineAllowed,new JsonRequestTask.JsonCallback(){
					@Override
					public void onResult(JSONObject json){
						 try {
							boolean success = json.getBoolean("success");
							// getString throws when msg is absent, so such a reply goes to the
							// JSONException branch and the local check.
							String message = json.getString("msg");
							
							if (success) {
								if(TextUtils.isEmpty(message)){
									// active mode
									if(listener != null){
										listener.onResult(1);
									}									
								}else{
									// changed key
									tokenStore.setToken(message);
									if(listener != null){
										listener.onResult(5);
									}
								}
								
							}else{
								// not activated key
								if(TextUtils.equals(message, "need_off")){
									if(listener != null){
										listener.onResult(3);
									}
								}else if(TextUtils.equals(message, "need_change_device")){
									// activation different devices
									if(listener != null){
										listener.onResult(4);
									}
								}else if(TextUtils.equals(message, "doesn`t exist record")){
									// remove activation credentials
									tokenStore.setToken("");
									tokenStore.setBuying(false);
									// The key file is truncated to empty, so readSerialKey then
									// returns an empty string and the next activate requests a
									// fresh key.
									DeviceIdentity.saveSerialKey("", context);
									if(listener != null){
										listener.onResult(0);
									}
								}else{
									if(listener != null){
										listener.onResult(0);
									}
								}
							}
						} catch (JSONException e) {
							if(listener != null)
							{
								// A malformed reply falls back to the same local check used when
								// offline.
								if(isLicenseValid( serialNumber,saved_token,token ))
								{
									listener.onResult(1);
								}
								else {
									listener.onResult(0);
								}
							}
							e.printStackTrace();
						}catch(NullPointerException e){
							if(listener != null)
							{
								if(isLicenseValid( serialNumber,saved_token,token ))
								{
									listener.onResult(1);
                                }
								else {
									listener.onResult(0);
								}
							}
							e.printStackTrace();
						};
					}
		});
	}

    /**
     * Returns true only when token contains the SHA-1 hex of serialNumber and serverKey contains
     * the SHA-1 hex of the current device ID. Any empty input or hashing failure gives false. The
     * device ID is recomputed on each call, so a change in any of its sources makes the check
     * fail.
     */
    private boolean isLicenseValid( String serialNumber, String token, String serverKey )
    {
        boolean isPro = false;
        DebugLog.logMarked( "CardUtils", "before key -> " + ( TextUtils.isEmpty( token ) ? "empty" : "present" ) );
        String phoneId = DeviceIdentity.getDeviceId2();
        DebugLog.logMarked( "CardUtils", "Serial number -> " + serialNumber );
        DebugLog.logMarked( "CardUtils", "Key -> " + ( TextUtils.isEmpty( token ) ? "empty" : "present" ) );
        DebugLog.logMarked( "CardUtils", "Token -> " + ( TextUtils.isEmpty( serverKey ) ? "empty" : "present" ) );
        DebugLog.logMarked( "CardUtils", "phoneId -> " + phoneId );
        if( !TextUtils.isEmpty( serverKey ) && !TextUtils.isEmpty( serialNumber ) && !TextUtils.isEmpty( token ) )
        {
            try
            {
                String temp_sn = sha1( serialNumber );
                DebugLog.logMarked( "CardUtils", "temp_sn -> " + temp_sn );
                String temp_key = sha1( phoneId );
                DebugLog.logMarked( "CardUtils", "temp_key -> " + temp_key );
                boolean j =  token.contains( temp_sn );
                boolean k = serverKey.contains( temp_key );
                isPro = j && k;
            }
            catch( NoSuchAlgorithmException ex )
            {
                ex.printStackTrace();
            }
            catch( UnsupportedEncodingException ex )
            {
                ex.printStackTrace();
            }
        }
        return isPro;
    }

    /**
     * Each byte becomes two lowercase hex digits, so SHA-1's 20 bytes give 40 characters. For
     * example, byte -1 masks to 255 and gives "ff", and 5 gets a leading zero to give "05".
     */
    private static String toHex( byte[] bytes )
    {
        StringBuilder buff = new StringBuilder();
        for( byte b : bytes )
        {
            int val = b;
            val = val & 0xff; // remove higher bits, sign
            if( val < 16 )
            {
                buff.append( '0' );
            }
            buff.append( Integer.toString( val, 16 ) );
        }
        return buff.toString();
    }

    public static String sha1( String s ) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
        // ISO-8859-1 is named explicitly, so the hashed bytes do not depend on the device's
        // default charset.
        byte[] bytes = s.getBytes( "iso-8859-1" );
        digest.update( bytes, 0, bytes.length );
        byte[] hash = digest.digest();
        return toHex( hash );
    }

    /**
     * Check if there is any connectivity
     * @param context context used to get the connectivity service
     * @return boolean value
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection, so the method returns false without
        // calling isAvailable.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }
}
