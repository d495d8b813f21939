/*
 * Answers two yes-or-no questions about the storage card that holds the licence key. Each answer
 * comes from a fresh look at the device, so callers can ask again after a card is inserted or
 * removed.
 */
package com.welraren.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.welraren.license.DeviceIdentity;

/**
 * Tells whether the storage card that holds the licence key file is there, and whether a key is
 * stored on it. It only looks; activation and its checks stay with LicenseActivator.
 */
public class CardChecker
{
	/**
	 * The external storage is mounted and the app's folder on it, where the key file lives, can be
	 * had.
	 */
	public static boolean isCardPresent(Context context)
	{
		// getExternalFilesDir returns null when the storage cannot be used, so the second test
		// rules out a card that cannot be used.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null;
	}

	/**
	 * The card is present and a key file with a key in it is stored on it.
	 */
	public static boolean isCardEnabled(Context context)
	{
		// Presence is checked first, so the key file is read only when the card can be used.
		return isCardPresent(context) && !TextUtils.isEmpty(DeviceIdentity.readSerialKey(context));
	}
}
