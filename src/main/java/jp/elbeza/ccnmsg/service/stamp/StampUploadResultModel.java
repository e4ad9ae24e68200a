/*
 * Mirrors the upload response body, which upload() maps whole; uppercase fields match its keys.
 */
package jp.elbeza.ccnmsg.service.stamp;

/**
 * スタンプアップロード時のレスポンスモデル
 *
 */
public class StampUploadResultModel {

    public int executeid;
    public String ORGIMG_PATH;
    public String THUMB_PATH;
    public String STAMP_KEY;
}
