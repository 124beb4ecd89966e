/*
 * A record of one request for permission to forward a message: the ids, the requester, the
 * recipients, the sender, a status and a date, all kept as strings except the int user id. The
 * values are fixed at construction and are only read afterwards.
 */
package com.telnobex.galaxkeyandroid.POJO;

public class pojo_ReqForwardPermission
{
    private int USER_ID ;
    private String GXK_ID, REQ_ID, REQUESTER, RECIPIENTS, SENDER, STATUS, DATE ;

    /**
     * The no-argument form leaves every string null and USER_ID at 0. No setters exist, so such an
     * instance stays empty.
     */
    public pojo_ReqForwardPermission() {
    }

    /**
     * The parameters are stored in the order given, so callers must pass the arguments in this
     * exact positional order.
     */
    public pojo_ReqForwardPermission(int USER_ID, String GXK_ID, String REQ_ID, String REQUESTER, String RECIPIENTS, String SENDER, String STATUS, String DATE)
    {
        this.USER_ID = USER_ID ;
        this.GXK_ID = GXK_ID ;
        this.REQ_ID = REQ_ID ;
        this.REQUESTER = REQUESTER ;
        this.RECIPIENTS = RECIPIENTS ;
        this.SENDER = SENDER ;
        this.STATUS = STATUS ;
        this.DATE = DATE ;
    }

    public int getUSERID()
    {
        return this.USER_ID ;
    }

    public String getGXK_ID()
    {
        return this.GXK_ID ;
    }

    public String getREQ_ID()
    {
        return this.REQ_ID ;
    }

    public String getREQUESTER()
    {
        return this.REQUESTER ;
    }

    public String getRECIPIENTS()
    {
        return this.RECIPIENTS ;
    }

    public String getSENDER()
    {
        return this.SENDER ;
    }

    public String getSTATUS()
    {
        return this.STATUS ;
    }

    /**
     * Returns the date text as stored; it is never parsed.
     */
    public String getDATE()
    {
        return this.DATE ;
    }
}
