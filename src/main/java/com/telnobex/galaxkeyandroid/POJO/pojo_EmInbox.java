/*
 * One inbox message built from stored column values. The constructor also turns the date string
 * into a Date so that messages can be ordered by time. The original string is still what getDate
 * returns, and several constructor values are kept in fields that have no getter.
 */
package com.telnobex.galaxkeyandroid.POJO;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;

public class pojo_EmInbox implements Comparable<pojo_EmInbox>{

    private String from, recpts, dt,sub, path, type, mail_mode, logged_in_user, mail_gxk, gxkid;
    private Date dateTime;
    private int mail_id, mail_read;
    private boolean isRevoked;

    /**
     * All arguments are stored as given. The date is parsed afterwards, and a parse failure does
     * not stop construction.
     */
    public pojo_EmInbox(int mail_id, String logged_in_user, String mail_mode, String gxkid, String from, String recpts, String sub, String dt, String path, String type, int mail_read, String mail_gxk, boolean isRevoked){

        this.from = from;
        this.recpts= recpts;
        this.dt = dt;
        this.sub = sub;
        this.gxkid = gxkid;
        this.path = path;
        this.type = type;
        this.mail_id = mail_id ;
        this.logged_in_user = logged_in_user;
        this.mail_mode = mail_mode;
        this.mail_read = mail_read;
        this.mail_gxk = mail_gxk;
        this.isRevoked = isRevoked;
        try {
            // The pattern expects day/month/four-digit year, then a 24-hour hour:minute, in the
            // default time zone. If the text doesn't match, or dt is null (toString throws), the
            // exception is caught and printed, and dateTime stays null.
            dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dt.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getFrom(){
        return this.from;
    }

    public String getRecpts(){
        return this.recpts;
    }

    public String getDate(){
        return this.dt;
    }

    public Date getDateObj(){
        return this.dateTime;
    }

    public String getSubject(){
        return this.sub;
    }

    public String getGxkId(){
        return this.gxkid;
    }

    public String getPath(){
        return this.path;
    }

    public String getType(){
        return this.type;
    }

    public String getMail_mode(){
        return this.mail_mode;
    }

    public boolean getIsRevoked(){
        return this.isRevoked;
    }

    // Newest first
    @Override
    public int compareTo(@NonNull pojo_EmInbox inbox) {
        // A null dateTime on either side returns 0, so a message whose date failed to parse counts
        // as equal to every other message.
        if(this.dateTime != null && inbox.getDateObj() != null)
            return inbox.getDateObj().compareTo(this.dateTime);
        else
            return 0;
    }
}
