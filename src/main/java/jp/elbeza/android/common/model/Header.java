/*
 * Mutable holder for four string values: encryptMid, encryptKtime, encryptCheader and userkey.
 * There are no setters, so the constructor and bindData always set all four together.
 */
package jp.elbeza.android.common.model;

public class Header{

	private String encryptMid;
	private String encryptKtime;
	private String encryptCheader;
	private String userkey;
	
	public Header(String encryptMid, String encryptKtime, String encryptCheader, String userkey){
		this.encryptMid = encryptMid;
		this.encryptKtime = encryptKtime;
		this.encryptCheader = encryptCheader;
		this.userkey = userkey;
	}

	/**
	 * Passing nulls, as Version.resetHeaderData does, blanks this instance for every object
	 * holding the same reference.
	 */
	public void bindData(String encryptMid, String encryptKtime, String encryptCheader, String userkey){
		this.encryptMid = encryptMid;
		this.encryptKtime = encryptKtime;
		this.encryptCheader = encryptCheader;
		this.userkey = userkey;
	}

	public String getUserkey() {
		return userkey;
	}
	public String getEncryptMid() {
		return encryptMid;
	}
	public String getEncryptKtime() {
		return encryptKtime;
	}
	public String getEncryptCheader() {
		return encryptCheader;
	}


	

}
