/*
 * One recent-activity entry; getRecentActivities builds a list of these from the response's data
 * array, matching fields by name.
 */
package jp.elbeza.ccnmsg.service.stamp;

/**
 * 最近のアクティビティを扱うためのモデル
 *
 */
public class StampRecentActivityModel {
    private static final String TAG = StampRecentActivityModel.class.getSimpleName();

    public String nickname;
    public String userkey;
    public String thumb;
    public int code;
    public String target;
    public String skey;
    public long time;
}
