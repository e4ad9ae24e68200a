package jp.elbeza.ccnmsg.service.setting;

/**
 * 
 * アップロード後のレスポンス.
 * 
 */
public class UploadResponseModel {

    /**
     * 原图路径.
     */
    public String ORGIMG_PATH;

    /**
     * 缩略图.
     */
    public String THUMB_PATH;

}
