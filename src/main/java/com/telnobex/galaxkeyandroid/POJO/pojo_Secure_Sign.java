/*
 * A signing document entry with title, description, owner, signing method, status, document
 * reference, file name and its list of signatories. The constructor parses a timestamp string into
 * a Date. That Date drives both the ordering and the reformatted text returned by getDate.
 */
package com.telnobex.galaxkeyandroid.POJO;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class pojo_Secure_Sign implements Comparable<pojo_Secure_Sign>
{
    private String title, desc, status, docreference, signmethod, docowner, docfilename;
    private Date dateTime;
    private ArrayList<pojo_Signatories> arlst_Signatories;

    /**
     * The dt argument is not kept; only the parsed Date survives. As a result, getDate can only
     * give back the reformatted value.
     */
    public pojo_Secure_Sign(String title, String desc, String docowner, String dt, String signmethod, String status, String docreference, ArrayList<pojo_Signatories> arlst_Signatories, String docfilename)
    {
        this.title = title ;
        this.desc = desc ;
        this.docowner = docowner;
        try {
            // The pattern expects year-month-day and 24-hour time with seconds. On a mismatch, or
            // on a null dt, the exception is printed and dateTime stays null.
            dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dt.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        this.signmethod = signmethod;
        this.status = status;
        this.docreference = docreference;
        // Keeps the caller's list reference, so later changes to that list show through
        // getSignatories.
        this.arlst_Signatories = arlst_Signatories;
        this.docfilename = docfilename;
    }

    public String getTitle()
    {
        return this.title ;
    }

    public String getDesc()
    {
        return this.desc ;
    }

    public String getDocOwner()
    {
        return this.docowner ;
    }

    public Date getDateObj()
    {
        return this.dateTime ;
    }

    public String getDate()
    {
        // Rewrites the parsed time with a month abbreviation, which is taken from the default
        // locale. For example, an input of 2021-03-04 09:15:00 comes out as 04 Mar 2021 09:15:00.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        String dateAsString = formatter.format(this.dateTime);
        return dateAsString;
    }

    public String getSignmethod()
    {
        return this.signmethod ;
    }

    public String getStatus()
    {
        return this.status ;
    }

    public String getDocRef()
    {
        return this.docreference ;
    }

    public ArrayList<pojo_Signatories> getSignatories()
    {
        return this.arlst_Signatories ;
    }

    public String getDocFileName()
    {
        return this.docfilename ;
    }

    @Override
    public int compareTo(@NonNull pojo_Secure_Sign sign) {
        // Sorts in ascending order, oldest first, the reverse of the inbox ordering. A null date
        // on either side returns 0.
        if(this.dateTime != null && sign.getDateObj() != null)
            return this.dateTime.compareTo(sign.getDateObj());
        else
            return 0;
    }

}
