/*
 * Process-wide mutable sign-in settings in static fields; SIGNIN defaults to true and SECURITYTYPE
 * to "NONE".
 */
package com.telnobex.galaxkeyandroid;

class Config {

    public static  String IDENTITY;
    public static  String PASSWORD;
    public static   String HOST;
    public static   boolean SIGNIN = true;
    public static String EMAIL;
    public static  String SECURITYTYPE = "NONE";
    public static  String PORT;

}
