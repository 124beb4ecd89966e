/*
 * A mutable holder for one email draft: string fields for the addresses, text, attachments,
 * validity window, send time, owner and classification, plus two int fields. Each getter or setter
 * reads or writes exactly one field, with no validation, parsing or copying. Unset strings stay
 * null and unset ints stay 0.
 */
package com.telnobex.galaxkeyandroid.POJO;

public class Draft {
    /**
     * Attachments are held as one string rather than a list. getAttachments and setAttachments
     * read and write strAttachments.
     */
    private String subject, from, to, cc,message,strAttachments;
    /**
     * brf and editfor are only reachable through getBRF/setBRF and getEditFor/setEditFor, and they
     * read 0 until set.
     */
    private int brf, editfor ;

    /**
     * The validity and sent times are kept as plain strings and are never parsed here.
     */
    private String owner, gxkid ,validfrom, validtill, senton, classification, classificationFromEmailChain, logginUserId;

    public void setAttachments (String strAttachments) {
        this.strAttachments = strAttachments;
    }

    public String getAttachments (){
        return strAttachments;
    }

    /**
     * The value is stored in the field spelled logginUserId.
     */
    public void setLoggedinUserId(String logginUserId) {
        this.logginUserId = logginUserId;
    }

    public String getLoggedinUserId() {
        return logginUserId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCC() {
        return cc;
    }

    public void setCC(String cc) {
        this.cc = cc;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBRF() {
        return brf;
    }

    public void setBRF(int brf) {
        this.brf = brf;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGxkid() {
        return gxkid;
    }

    public void setGxkid(String gxkid) {
        this.gxkid = gxkid;
    }

    public String getValidfrom() {
        return validfrom;
    }

    public void setValidfrom(String validfrom) {
        this.validfrom = validfrom;
    }

    public String getValidtill() {
        return validtill;
    }

    public void setValidtill(String validtill) {
        this.validtill = validtill;
    }

    public String getSenton() {
        return senton;
    }

    public void setSenton(String senton) {
        this.senton = senton;
    }

    public int getEditFor() {
        return editfor;
    }

    public void setEditFor(int editfor) {
        this.editfor = editfor;
    }

    public String getClassification(){
        return classification;
    }

    public void setClassification(String classification){
        this.classification = classification;
    }

    /**
     * Reads classificationFromEmailChain, a separate field from classification, so setting one
     * never changes the other.
     */
    public String getClassificationChain(){
        return classificationFromEmailChain;
    }

    public void setClassificationChain(String classificationFromEmailChain){
        this.classificationFromEmailChain = classificationFromEmailChain;
    }
}
