/*
 * An immutable contact entry holding a display name, an address, a picture Uri and an id, all
 * fixed by the constructor. It sorts by display name.
 */
package com.telnobex.galaxkeyandroid.POJO;

import android.net.Uri;

public class pojo_Contacts implements Comparable<pojo_Contacts>
{
    private String DISPLAY_NAME, ADDRESS;
    private Uri PIC_URI;
    private long CONTACT_ID;

    public pojo_Contacts(String DISPLAY_NAME, String ADDRESS, Uri PIC_URI, long CONTACT_ID)
    {
        this.DISPLAY_NAME = DISPLAY_NAME ;
        this.ADDRESS = ADDRESS ;
        this.PIC_URI = PIC_URI ;
        this.CONTACT_ID = CONTACT_ID ;
    }

    public String get_DISPLAY_NAME()
    {
        return this.DISPLAY_NAME ;
    }

    public String get_ADDRESS()
    {
        return this.ADDRESS ;
    }

    public long get_CONTACT_ID()
    {
        return this.CONTACT_ID ;
    }

    public Uri get_PIC_URI()
    {
        return this.PIC_URI ;
    }

    @Override
    public int compareTo(pojo_Contacts contacts) {
        if(this.DISPLAY_NAME != null && contacts.get_DISPLAY_NAME() != null)
            return contacts.get_DISPLAY_NAME().compareTo(this.DISPLAY_NAME);
        else
            return 0;
    }
}
