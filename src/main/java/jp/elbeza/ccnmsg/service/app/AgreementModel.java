/*
 * Public-field holder for an id, two contents, two URLs and a version name and code.
 */
package jp.elbeza.ccnmsg.service.app;

/**
 * 이용약관, 개인정보취급방침
 */
public class AgreementModel {

	public int tacid;

	public String stContent;

	public String ptContent;

	public String verName;

	public int vercode;

	public String sturl;
	public String pturl;


}
