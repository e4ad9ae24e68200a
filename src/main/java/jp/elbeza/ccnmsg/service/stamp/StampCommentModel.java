/*
 * A serializable record of one comment on a stamp: the commenting user's key, thumbnail, nickname,
 * text and time.
 */
package jp.elbeza.ccnmsg.service.stamp;

import java.io.Serializable;

public class StampCommentModel implements Serializable{
	private static final long serialVersionUID = -3463957792066216811L;
	private static final String TAG = StampCommentModel.class.getSimpleName();

	public String userkey;
	public String thumb;
	public String nickname;
	public String comment;
	public long time;
}
