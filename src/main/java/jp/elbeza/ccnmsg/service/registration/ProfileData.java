/*
 * Serializable profile holder that RegistrationThread.register fills from the server reply with
 * Gson; its copy constructor duplicates the editable profile fields.
 */
package jp.elbeza.ccnmsg.service.registration;

import java.io.Serializable;

public class ProfileData implements Serializable {

    /**
     * マイアイコン名
     */
    public static final String MY_PROFILE_ICON_FILE_NAME = "profile.jpg";

    // ニックネーム
    public String nickname;
    // 画像サムネイルパス
    public String photothumburl;
    // 画像パス
    public String photourl;
    // (一口コメント)
    public String penName;
    public String comment;
    public String cpw;
    public String defgroupTid;
    public QrCodeData qrcode;

    public String searchId;

    public String email;

    /**
     * Starts as true for objects made through a constructor.
     */
    public boolean allow_id_search = true;

    public ProfileData() {
    }

    /**
     * Copies nickname, photo URLs, penName, searchId, allow_id_search, comment and email. cpw,
     * defgroupTid and qrcode stay null in the copy, and a null argument throws
     * NullPointerException.
     */
    public ProfileData(ProfileData profileData) {
        this();

        nickname = profileData.nickname;
        photothumburl = profileData.photothumburl;
        photourl = profileData.photourl;
        penName = profileData.penName;
        searchId = profileData.searchId;
        allow_id_search = profileData.allow_id_search;
        comment = profileData.comment;
        email = profileData.email;

    }
}
