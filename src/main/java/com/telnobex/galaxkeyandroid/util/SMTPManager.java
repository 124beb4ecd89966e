/*
 * Stores SMTP settings for each account in a private SharedPreferences file named after that
 * account's email address. Each string setter encrypts its value's UTF-8 bytes with
 * Symm.AESEncrypt, using the device's ANDROID_ID as the key, and saves the Base64 text under a
 * fixed key. Each string getter reverses those steps and returns "" when the key is absent or any
 * step throws. The sign-in flag is the exception: it is stored as a plain boolean. Every call
 * reopens the file through getPrefs, which also overwrites the shared static PREF_NAME.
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

public class SMTPManager {

    /**
     * Each getPrefs call overwrites this static with the email it was passed, so it only names the
     * account touched most recently, across all instances.
     */
    private static String PREF_NAME;

    private SharedPreferences sharedPreferences;
    private static TelnobexApp app;
    /**
     * These are key names inside each account's file. Every value except SIGNIN is saved as Base64
     * text of encrypted bytes.
     */
    public String IDENTITY = "identity";
    public String EMAIL = "email";
    public String PASSWORD = "password";
    public String HOST = "host";
    public String PORT = "post";
    public String SECURITYTYPE = "sectype";
    public String SIGNIN = "signin";
    
    /**
     * The same email always maps to the same file, and different emails get separate files.
     * MODE_PRIVATE keeps each file readable only by this app.
     */
    private static SharedPreferences getPrefs(String email) {
        PREF_NAME = email;
        return TelnobexApp.context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the account's file, including SIGNIN, so getSIGNIN then returns true
     * and the string getters return "". commit writes synchronously, and any failure is only
     * printed.
     */
    public void deleteConfig(String email) {
        try
        {
            getPrefs(email).edit().clear().commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    /**
     * Stores the account's own email, encrypted, under IDENTITY in the file named after that same
     * email.
     */
    public void setIDENTITY(String email) {
        try
        {
            SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(email.getBytes(Charset.forName("UTF-8")), androidId);
        // Base64 turns the ciphertext bytes into text that SharedPreferences can hold. The getters
        // decode it with the same DEFAULT flag.
        editor.putString(IDENTITY, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Base64 text, decodes it and decrypts it with the current ANDROID_ID. Returns "" if
     * nothing is stored or if decoding or decryption throws.
     */
    public String getIDENTITY(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(IDENTITY, "");
            // An absent key yields the default "", which skips decryption entirely.
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                // new String uses the platform default charset, which on Android is UTF-8 and so
                // matches the setters' encoding.
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Same scheme as setIDENTITY, except the file is chosen by email while the stored value is
     * setval, so the two can differ. A null setval throws inside the try and is only printed.
     */
    public void setEMAIL(String email,String setval)
    {
        try
        {
            SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
        editor.putString(EMAIL, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same decode-then-decrypt path as getIDENTITY, reading the EMAIL key.
     */
    public String getEMAIL(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(EMAIL, "");
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Encrypts the password and stores it under PASSWORD for this account. Exceptions are printed,
     * not rethrown.
     */
    public void setPASSWORD(String email,String setval)
    {
        try
        {
            SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
        editor.putString(PASSWORD, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decrypted password, or "" when none is stored or decryption fails.
     */
    public String getPASSWORD(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(PASSWORD, "");
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
       /**
        * Stores the encrypted host text under HOST in the account's file.
        */
       public void setHOST(String email,String setval)
    {
        try
        {
            SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
        editor.putString(HOST, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getHOST(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(HOST, "");
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
      /**
       * The port is stored as encrypted text rather than a number, so getPORT hands it back as a
       * String.
       */
      public void setPORT(String email,String setval)
    {
        try
        {
            SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
        editor.putString(PORT, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the value stored under PORT, or returns "" when it is absent.
     */
    public String getPORT(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(PORT, "");
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
        
      /**
       * This setter has no try/catch, unlike the others. An exception from getPrefs, from
       * encryption or from a null setval reaches the caller.
       */
      public void setSECURITYTYPE(String email,String setval)
    {
        SharedPreferences.Editor editor = getPrefs(email).edit();
        String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Symm mCrypt = new Symm();
        byte[] encryptedEmail = mCrypt.AESEncrypt(setval.getBytes(Charset.forName("UTF-8")), androidId);
        editor.putString(SECURITYTYPE, Base64.encodeToString(encryptedEmail, Base64.DEFAULT));
        editor.commit();
    }

    /**
     * Decrypts the security type stored under SECURITYTYPE, falling back to "".
     */
    public String getSECURITYTYPE(String email) {
        try {
            String androidId = Settings.Secure.getString(TelnobexApp.context.getContentResolver(), 
                         Settings.Secure.ANDROID_ID);
            Symm mCrypt = new Symm();
            String strEmail = getPrefs(email).getString(SECURITYTYPE, "");
            if(!TextUtils.isEmpty(strEmail))
            {
                byte[] encryptedEmail = mCrypt.AESDecrypt(Base64.decode(strEmail, Base64.DEFAULT),androidId);
                return new String(encryptedEmail);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * The sign-in state is stored as a plain boolean and is not encrypted.
     */
    public void setSIGNIN(String email,boolean isLogin) {
        try {
            SharedPreferences.Editor editor = getPrefs(email).edit();
            editor.putBoolean(SIGNIN, isLogin);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    public boolean getSIGNIN(String email) {
        // Returns true when the account's file has no SIGNIN entry, for example before setSIGNIN
        // is first called or after deleteConfig.
        return getPrefs(email).getBoolean(SIGNIN, true);
    }
        
}
