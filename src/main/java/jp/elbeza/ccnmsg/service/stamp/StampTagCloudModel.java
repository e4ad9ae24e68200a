/*
 * One tag-cloud entry, a tag and its count, built by cloudtags.
 */
package jp.elbeza.ccnmsg.service.stamp;

/**
 * タグのcloudを扱うためのモデル
 *
 */
public class StampTagCloudModel {

    public int cnt;
    public String tag;
}
