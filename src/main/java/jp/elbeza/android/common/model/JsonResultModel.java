/*
 * Plain value object for the common part of a server result: success flag, message, ecode, module
 * name, mturl, an encrypted flag, a Header and timing values. It only stores what setters are
 * given, with no checks, and unset fields keep Java defaults (false, 0, null).
 */
package jp.elbeza.android.common.model;

public class JsonResultModel extends Vo {

	/**
	 * Protected so subclasses can use these directly; the private fields below are reachable only
	 * through the accessors.
	 */
	protected boolean success;
	protected String message;
	protected int ecode;
	protected String moduleName;
	protected String mturl;
	protected boolean resEncrypted;
	private Header  header;
	private int elapsedTime;
	private long time;
	private String targetUserkey;
	private long receiveClientTime;

	public long getReceiveClientTime() {
		return receiveClientTime;
	}

	public void setReceiveClientTime(long receiveClientTime) {
		this.receiveClientTime = receiveClientTime;
	}
	public String getTargetUserkey() {
		return targetUserkey;
	}

	public void setTargetUserkey(String targetUserkey) {
		this.targetUserkey = targetUserkey;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(int elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * Keeps the reference as given, so Header.bindData or Version.resetHeaderData on the same
	 * object changes what getHeader returns.
	 */
	public void setHeader(Header header) {
		this.header = header;
	}

	public boolean isResEncrypted() {
		return resEncrypted;
	}


	public void setResEncrypted(boolean resEncrypted) {
		this.resEncrypted = resEncrypted;
	}

	public String getMturl() {
		return mturl;
	}
	public void setMturl(String mturl) {
		this.mturl = mturl;
	}

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public int getEcode() {
		return ecode;
	}
	public void setEcode(int ecode) {
		this.ecode = ecode;
	}

	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
