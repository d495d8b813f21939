/*
 * Derives a device identifier and stores the license serial key. getDeviceId2 joins five values:
 * the telephony device ID, a digit string built from build-field lengths, the Android ID, the
 * Wi-Fi address and the Bluetooth address. It then MD5-hashes the result into an uppercase hex
 * string. A source that throws adds an empty string instead of stopping the method. readSerialKey
 * and saveSerialKey both locate their file through getKeyFile, so a key written by one is read
 * back by the other.
 */
package com.welraren.license;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welraren.MyApp;
import com.welraren.util.DebugLog;
import com.welraren.util.ErrorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdentity
{
    public static String getAndroidId()
    {
        return Settings.Secure.getString( MyApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    @SuppressLint( "MissingPermission" )
    public static String getDeviceId2()
    {
        String m_szDevIDShort;
        String m_szAndroidID;
        String m_szWLANMAC;
        String m_szBTMAC ;
        String m_szLongID = "";

        try
        {
            TelephonyManager tm = (TelephonyManager) MyApp.getContext().getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
            // If this call throws, m_szLongID keeps its empty initial value, so the concatenation
            // further down still runs.
            m_szLongID = tm.getDeviceId();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        try
        {
            // Each build field adds one digit, its length mod 10, after the fixed "35" prefix,
            // giving 15 characters in all. For example, a BRAND of "google" (6 characters) adds
            // the digit 6.
            m_szDevIDShort = "35" + ( Build.BOARD.length() % 10 ) + ( Build.BRAND.length() % 10 ) +
                    ( Build.CPU_ABI.length() % 10 ) + ( Build.DEVICE.length() % 10 ) +
                    ( Build.DISPLAY.length() % 10 ) + ( Build.HOST.length() % 10 ) +
                    ( Build.ID.length() % 10 ) + ( Build.MANUFACTURER.length() % 10 ) +
                    ( Build.MODEL.length() % 10 ) + ( Build.PRODUCT.length() % 10 ) +
                    ( Build.TAGS.length() % 10 ) + ( Build.TYPE.length() % 10 ) + ( Build.USER.length() % 10 );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            m_szDevIDShort = "";
        }

        try
        {
            m_szAndroidID = Settings.Secure.getString( MyApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID );
        }
        catch(Exception ex)
        {
            m_szAndroidID = "";
            ex.printStackTrace();
        }

        try
        {
            WifiManager wm = (WifiManager) MyApp.getContext().getSystemService( Context.WIFI_SERVICE );
            m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        }
        catch(Exception ex)
        {
            m_szWLANMAC = "";
            ex.printStackTrace();
        }

        try
        {
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            m_szBTMAC = m_BluetoothAdapter.getAddress();
            System.out.println( "m_szBTMAC " + m_szBTMAC );
        }
        catch(Exception ex)
        {
            m_szBTMAC = "";
            ex.printStackTrace();
        }

        // LicenseActivator.isLicenseValid looks for the SHA-1 of this hash inside a server value.
        // Changing the order or any part of this string therefore changes what that check expects.
        m_szLongID = m_szLongID + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;

        System.out.println( "m_szLongID " + m_szLongID );

        MessageDigest m = null;
        try
        {
            m = MessageDigest.getInstance( "MD5" );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        // MD5 always yields 16 bytes, so the loop below builds exactly 32 hex characters.
        m.update( m_szLongID.getBytes(), 0, m_szLongID.length() );
        byte p_md5Data[] = m.digest();

        String m_szUniqueID = new String();

        for( int i=0; i < p_md5Data.length; i++ )
        {
            // Masking to 0..255 undoes sign extension. Values up to 0xF get a leading zero so
            // every byte takes two characters; for example, 0x0A becomes "0a" and, after
            // toUpperCase, "0A".
            int b = ( 0xFF & p_md5Data[i] );
            // if it is a single digit
            if( b <= 0xF )
            {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString( b ); // add number to string
        }
        m_szUniqueID = m_szUniqueID.toUpperCase();

        return m_szUniqueID;
    }

    /**
     * Reads the file containing the serial key
     * @param context context used to locate the key file
     * @return key from file or null
     */
    public static String readSerialKey(Context context){
        File path = getKeyFile( context );
        DebugLog.logMarked("CheckSD", "getSerialKey: Path = "+path.toString());
        String str = null;
        try
        {
            FileInputStream fileInputStream = new FileInputStream(path.toString());
            // The buffer is sized by available() and filled in one read. str stays null when the
            // file is missing or unreadable, and becomes empty after saveSerialKey("") has cleared
            // the file.
            byte[] input = new byte[fileInputStream.available()];

            fileInputStream.read(input);
            str = new String(input);
            DebugLog.logMarked("CheckSD", "str length = " + str.length());
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Saves the serial key to file
     * @param sn Serial key to be stored
     * @param context context used to locate the key file
     * @return true if the key was written
     */
    public static boolean saveSerialKey(String sn, Context context){

        DebugLog.logMarked("CheckSD", "Save Serial key in database");
        ErrorLog.logError("CheckSD", "saveSerialKey");

        boolean success = true;
        try{
            File path = getKeyFile(context);

            // FileOutputStream truncates any existing key, so saving an empty string clears the
            // stored key.
            FileOutputStream fos = new FileOutputStream(path);

            fos.write(sn.getBytes());
            fos.close();
        }catch (Exception ex){
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    private static File getKeyFile(Context context){

        // Reader and writer both go through this method, so they always address the same
        // DroidGuide/DroidGuide.key file, and its directory is created on demand.
        File path = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),"DroidGuide");
        if (!path.mkdirs()) {
            path.mkdir();
            Log.e("", "Directory not created");
        }

        return new File(path.getAbsolutePath(), "DroidGuide.key");
    }
}
