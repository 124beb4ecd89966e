/*
 * Holds the flags for one address as plain fields with paired accessors. Nothing here computes or
 * validates a value.
 */
package com.telnobex.galaxkeycorelib;

// Status of a single email address of a GXK

public class GXKEmailStatus {
	String mStrEmailId = "";
	/**
	 * Each Boolean field starts false, so its getter returns null only after a setter has been
	 * given null.
	 */
	Boolean mBisGalexkeyRegistered = false;
	Boolean mBshouldInvite = false;
	Boolean mBshouldNotify = false;
	Boolean mBshouldFwdBlock = false;
	Boolean mBshouldRplyBlock = false;
	/**
	 * Starts at 0 and is only ever changed through setUserBRF.
	 */
	int mIuserBRF =0;
	
	public void setEmailId(String emailId){
		this.mStrEmailId = emailId;
	}
	public String getEmailId(){
		return this.mStrEmailId ;
	}
	/**
	 * Writes the same field that getIsRegistered reads, even though the two method names differ.
	 */
	public void setTelnobexRegistered(Boolean IsGalexkeyRegistered){
		this.mBisGalexkeyRegistered = IsGalexkeyRegistered;
	}
	public Boolean getIsRegistered(){
		return this.mBisGalexkeyRegistered;
	}
	public void setShouldInvite(Boolean shouldInvite){
		this.mBshouldInvite = shouldInvite;
	}
	public Boolean getShouldInvite(){
		return this.mBshouldInvite;
	}
	public void setShouldNotify(Boolean shouldNotify){
		this.mBshouldNotify = shouldNotify;
	}
	public Boolean getShouldNotify(){
		return this.mBshouldNotify;
	}
	public void setShouldFwdBlock(Boolean shouldFwdBlock){
		this.mBshouldFwdBlock = shouldFwdBlock;
	}
	public Boolean getShouldFwdBlock(){
		return this.mBshouldFwdBlock;
	}
	public void setShouldRplyBlock(Boolean shouldRplyBlock){
		this.mBshouldRplyBlock = shouldRplyBlock;
	}
	public Boolean getShouldRplyBlock(){
		return this.mBshouldRplyBlock;
	}
	public void setUserBRF(int userBRF){
		this.mIuserBRF = userBRF;
	}
	/**
	 * Reads the value stored by setUserBRF.
	 */
	public int getmUserBRF(){
		return this.mIuserBRF;
	}

}
