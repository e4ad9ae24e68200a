/*
 * Groups two plain records keyed by skey and uuid: one for an uploaded stamp, one for a changed
 * stamp with its type, times and counts.
 */
package jp.elbeza.ccnmsg.service.stamp;

public class StampChangeModel {
	public static class StampUploadModel {
		public String skey;
		public String thumb;
		public String image;
		public String uuid;
	}

	public static class StampModifiedModel {
		public String skey;
		public String thumb;
		public String tp;
		public long rtime;
		public String url;
		public String ninfo;
		public String uuid;
		public int ncnt;
		public int eno;
	}

}
