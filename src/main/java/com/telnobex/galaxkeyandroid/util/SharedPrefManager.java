/*
 * Static accessors for a single "session" preferences file that holds the signed-in user's
 * identity, profile name, username and password. Identity, profile name and username are stored as
 * plain strings. Only the password is encrypted, with Symm using the device's ANDROID_ID as the
 * key, and kept as Base64 text. Every getter returns "" when its key is absent, and every setter
 * commits synchronously.
 */
package com.telnobex.galaxkeyandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeycorelib.Symm;

import java.nio.charset.Charset;

public class SharedPrefManager {

    private static String PREF_NAME = "session";

    private SharedPreferences sharedPreferences;
    private static String LI_EMAILID = "identity";
    /**
     * The encrypted password is stored under this key name.
     */
    private static String LI_PASS = "telnobex";
    private static String LI_PROFILENAME = "profilename";
    private static String LI_USERNAME = "username";
    private static SharedPreferences getPrefs() {
        return TelnobexApp.context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getProfileName() {
        return getPrefs().getString(LI_PROFILENAME, "");
    }
    
    public static void setProfileName(String setval) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LI_PROFILENAME, setval);
        editor.commit();
    }
    
    public static String getEmailID() {
        return getPrefs().getString(LI_EMAILID, "");
    }
    
    public static void setEmailID(String setval) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LI_EMAILID, setval);
        editor.commit();
    }

    public static String getUsername() {
        return getPrefs().getString(LI_USERNAME, "");

    }

    public static void setUsername(String setval) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(LI_USERNAME, setval);
        editor.commit();
    }

    /**
     * No try/catch here: an exception from Base64 decoding or decryption propagates to the caller
     * instead of becoming "".
     */
    public static String getPassword() {
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        String strEmail = getPrefs().getString(LI_PASS, "");
        if (!TextUtils.isEmpty(strEmail)) {
            byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT), androidId);
            return new String(encryptedEmail);
        }

        return "";

    }

    /**
     * A null or empty setval stores "" without encrypting. getPassword treats "" as empty and
     * skips decryption.
     */
    public static void setPassword(String setval) {
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(setval)) {
            Symm mCrypt = new Symm();
            byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(LI_PASS, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
            editor.commit();
        } else {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(LI_PASS, "");
            editor.commit();
        }
    }
}
