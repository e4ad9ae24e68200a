/*
 * Holds version state, a login key and a Header, and compares stored values to decide whether an
 * update is offered or required. Both checks return false while versionCode is 0.
 */
package jp.elbeza.android.common.model;

public class Version extends Vo {

	public int versionCode;

	public String versionName;

	public float appVersion;
	public int minAppVersion;

	public String appVersionName;
	public String packageName;
	
	public boolean versionCheckCompleteFlag;
	public String userphonekey;
	private Header  header;
	
	public boolean supportAutoLogin;
	
	private String externalPath;

	public void setExternalPath(String externalPath) {
		this.externalPath = externalPath;
	}

	public String getExternalPath() {
		return externalPath;
	}	
	
	public Version(){
		super();
	}

	/**
	 * Example: versionCode 5 with appVersion 5.5 compares 5.5 > 5.0 and gives true, while
	 * appVersion 5.0 gives false.
	 */
	public boolean isUpdatableAppVersion(){
		boolean bReturn = false;
		if(versionCode != 0){
           if(appVersion > (float)versionCode){
        	   bReturn = true;
           }
		} 
		return bReturn;
	}

	/**
	 * Integer comparison: minAppVersion 7 with versionCode 5 gives true, and 5 with 5 gives false.
	 */
	public boolean isStrictlyUpdateAppVersion(){
		boolean bReturn = false;
		if(versionCode != 0){
	       if(minAppVersion > versionCode){
	    	   bReturn = true;
	       }	
		}
		return bReturn;
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}
	
	/**
	 * Only drops references; the Header object keeps its values, unlike in resetHeaderData.
	 */
	public void logout(){
		this.userphonekey = null;
		this.header = null;
	}
	
	public void resetHeaderData(){
		if(header != null){	
			this.header.bindData(null, null, null, null);
		}		
		this.header = null;
	}
}
