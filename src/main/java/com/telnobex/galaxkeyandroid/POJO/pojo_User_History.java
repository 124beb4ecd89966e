/*
 * An immutable pair of a login email and an int login mode, read through getUser and getUserMode.
 */
package com.telnobex.galaxkeyandroid.POJO;

public class pojo_User_History {

    private String login_email;
    int login_mode;

    public pojo_User_History(String login_email, int login_mode) {
        this.login_email = login_email;
        this.login_mode = login_mode;
    }

    public String getUser() {
        return login_email;
    }

    public int getUserMode() {
        return login_mode;
    }
}
