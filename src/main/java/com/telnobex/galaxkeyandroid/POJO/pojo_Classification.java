/*
 * A settable record for one classification entry: name, description, an index, a long id and four
 * boolean flags. Each setter and getter touches a single field, with no checks and no derived
 * values.
 */
package com.telnobex.galaxkeyandroid.POJO;

public class pojo_Classification {

    /**
     * Has no initializer, so it reads 0 until setiIndex is called.
     */
    private int iIndex;

    private String strName;
    public void setStrName(String strName) {
        this.strName = strName;
    }

    private String strDescription;
    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    /**
     * bDefault, bInternal and bFE are set to false explicitly, and bAllowDown gets the same false
     * default implicitly, so all four flags start false.
     */
    private boolean bDefault = false;
    public void setbDefault(boolean bDefault){
        this.bDefault = bDefault;
    }

    private boolean bInternal = false;
    public void setbInternal(boolean bInternal){
        this.bInternal = bInternal;
    }

    private boolean bFE = false;
    public void setbFE(boolean bFE){
        this.bFE = bFE;
    }

    private boolean bAllowDown;
    public void setbAllowDown(boolean bAllowDown){
        this.bAllowDown = bAllowDown;
    }

    /**
     * The id is a long, unlike the int index, and it reads 0 until setlId is called.
     */
    private long lId;
    public void setlId(long lId){
        this.lId = lId;
    }

    public String getStrName() {
        return this.strName;
    }

    public String getStrDescription() {
        return this.strDescription;
    }

    public boolean isbDefault() {
        return this.bDefault;
    }

    public boolean isbInternal() {
        return this.bInternal;
    }

    public boolean isbFE() {
        return this.bFE;
    }

    public boolean isbAllowDown() {
        return this.bAllowDown;
    }

    public long getlId() {
        return this.lId;
    }

    public int getiIndex() {
        return iIndex;
    }

    public void setiIndex(int iIndex) {
        this.iIndex = iIndex;
    }
}
