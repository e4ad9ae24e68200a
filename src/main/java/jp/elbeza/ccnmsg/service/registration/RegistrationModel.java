package jp.elbeza.ccnmsg.service.registration;

/**
 * Each bracketed tag names the module that uses the field; [all] fields go with every request.
 */
public class RegistrationModel {

    // [all] 国コード
    public int countryCode;
    // [all] アプリ認証コード
    public String authCode;
    // [all] 電話ID
    public String userphonekey;

    // [user/registmember] ニックネーム
    public String nickName;

    // [user/requestsendsms] 電話番号
    public String phoneNo;

    // [user/registmemberwithphoto] 画像ファイル名
    public String photoName;

    // 利用開始区分
    public int findFriendFlg;
    // キャリア
    public int carrier;
}
