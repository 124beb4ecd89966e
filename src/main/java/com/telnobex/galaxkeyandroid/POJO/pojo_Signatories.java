/*
 * An immutable signatory entry with a name, a position in the signing order and a signed state.
 */
package com.telnobex.galaxkeyandroid.POJO;

public class pojo_Signatories {

    /**
     * hassigned is a String, not a boolean, and it is returned exactly as stored.
     */
    private String signatoryname, hassigned;
    /**
     * Has no access modifier, so other classes in this package can read and write it directly.
     */
    int signatoryorder ;

    public pojo_Signatories(String signatoryname, int signatoryorder, String hassigned) {
        this.signatoryname = signatoryname;
        this.signatoryorder = signatoryorder;
        this.hassigned = hassigned;
    }

    public String getSignatoryName() {
        return this.signatoryname;
    }

    public int getSignatoryOrder() {
        return signatoryorder;
    }

    public String getHassigned() {
        return hassigned;
    }
}
