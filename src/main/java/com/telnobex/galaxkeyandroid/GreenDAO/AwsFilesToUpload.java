/*
 * Plain data record for one file awaiting upload: a login and password value, a bucket name, an
 * email address, an object key and the file's location on disc, identified by a Long id.
 * DaoSession registers this type with AwsFilesToUploadDao, which stores and loads it. The class
 * itself only holds and returns values, with no checks or defaults.
 */
package com.telnobex.galaxkeyandroid.GreenDAO;

public class AwsFilesToUpload {

    private Long id; // For primary key
    private String awsLoginId;
    private String awsPassword;
    private String bucketName;
    private String emailId;
    private String Key;
    private String locationOnDisc;



    /**
     * Leaves every field null, the id included.
     */
    public AwsFilesToUpload() {
    }

    public AwsFilesToUpload(Long id) {
        this.id = id;
    }

    /**
     * Copies each argument straight into its field without validation, so any of them may be null.
     */
    public AwsFilesToUpload(Long id, String awsLoginId, String awsPassword, String bucketName, String emailId, String Key, String locationOnDisc) {
        this.id = id;
        this.awsLoginId = awsLoginId;
        this.awsPassword = awsPassword;
        this.bucketName = bucketName;
        this.emailId = emailId;
        this.Key = Key;
        this.locationOnDisc = locationOnDisc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAwsLoginId() {
        return awsLoginId;
    }

    public void setAwsLoginId(String awsLoginId) {
        this.awsLoginId = awsLoginId;
    }

    public String getAwsPassword() {
        return awsPassword;
    }

    public void setAwsPassword(String awsPassword) {
        this.awsPassword = awsPassword;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getKey() {
        return Key;
    }

    /**
     * Writes the capitalised Key field that getKey returns.
     */
    public void setKey(String key) {
        this.Key = key;
    }

    public String getLocationOnDisc() {
        return locationOnDisc;
    }

    public void setLocationOnDisc(String locationOnDisc) {
        this.locationOnDisc = locationOnDisc;
    }
}
