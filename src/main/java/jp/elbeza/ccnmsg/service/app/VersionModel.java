package jp.elbeza.ccnmsg.service.app;

/**
 * Version info returned by the version check RPC.
 */
public class VersionModel {

    public int version;

    /**
     * 업데이트 URL
     */
    public String updateUrl;

    /**
     * 리뷰어 버전 플래그
     */
    public boolean isReview;

    /**
     * 리뷰어 버전
     */
    public int reviewVersion;


}
