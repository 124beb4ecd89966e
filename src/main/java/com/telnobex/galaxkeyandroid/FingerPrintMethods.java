/*
 * Wraps the AndroidKeyStore steps the fingerprint login needs, keeping the KeyStore and Cipher
 * between calls. generateKey loads the store and creates the key under a fixed alias. cipherInit
 * then loads that key into a fresh AES/CBC/PKCS7 cipher for encryption, and getCipher returns it
 * for the fingerprint prompt. generateKey has to run before cipherInit, since it is what sets
 * keyStore.
 */
package com.telnobex.galaxkeyandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Key and cipher behind the fingerprint login: an AES key in the AndroidKeyStore that can only be
 * used after the user authenticates, and the cipher handed to FingerprintManager as its
 * CryptoObject. Needs Android 6.0 (callers check the version first).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintMethods {

    String DEBUG_STRING = getClass().getName();

    private static final String KEY_NAME = "TelnobexFingerprintKey";

    private KeyStore keyStore;
    private Cipher cipher;

    /**
     * Creates (or replaces) the key. Failures are logged; cipherInit then returns false.
     */
    public void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // AndroidKeyStore takes a null load parameter, and the store has to be loaded before
            // it can be used.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(null, DEBUG_STRING, e);
        }
    }

    /**
     * Initializes the cipher for encryption with the key. Returns false when the key is missing or
     * was invalidated (for example a fingerprint was added or removed since it was made).
     */
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyStore.load(null);
            // Without a prior successful generateKey, keyStore is null or the key is absent. The
            // resulting exception is logged below and false is returned.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // An invalidated key is an expected case, so it returns false without logging.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(null, DEBUG_STRING, e);
            return false;
        }
    }

    public Cipher getCipher() {
        return cipher;
    }
}
