/*
 * Holds the from, to, CC, subject and body of one email as plain strings, set and read through
 * paired accessors with no validation or defaults, so any field left unset reads back as null.
 */
package com.telnobex.galaxkeyandroid.TelnobexClasses;

public class EmailClass {

    /**
     * Fields are package-private, so code in the same package can read or write them without the
     * accessors.
     */
    String mStrFromEmailAddress;
    String mStrToEmailAddress;
    String mStrCCEmailAddress;
    String mStrSubject;
    String mStrEmailBody;

    public void setFrom(String strFrom)
    {
        this.mStrFromEmailAddress = strFrom;
    }
    public String getFrom()
    {
        return mStrFromEmailAddress;
    }

    public void setTo(String strTo)
    {
        this.mStrToEmailAddress = strTo;
    }
    public String getTo()
    {
        return mStrToEmailAddress;
    }

    public void setCC(String strCC)
    {
        this.mStrCCEmailAddress = strCC;
    }
    public String getCC()
    {
        return mStrCCEmailAddress;
    }

    public void setSubject(String strSubject)
    {
        this.mStrSubject = strSubject;
    }
    public String getSubject()
    {
        return mStrSubject;
    }

    public void setEmailBody(String strEmailBody)
    {
        this.mStrEmailBody = strEmailBody;
    }
    public String getEmailBody()
    {
        return mStrEmailBody;
    }

}
