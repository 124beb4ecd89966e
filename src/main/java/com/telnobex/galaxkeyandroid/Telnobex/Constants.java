/*
 * Holds key strings shared by the package; ENCRYPTION_KEY encrypts audit entry XML.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

// Shared constant values
public class Constants {

    public static final String PAIRING_KEY = "<PAIRING_KEY>";
    public static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";

    public static final String AD_KEY = "<AD_KEY>";

}
