/*
 * Plain holder that Gson fills from the login reply in RegistrationThread.login. Field names must
 * match the JSON keys, and the nested LoginData carries the profile and push settings.
 */
package jp.elbeza.ccnmsg.service.registration;

import jp.elbeza.ccnmsg.service.stamp.StampModel;

public class LoginResultModel {
    public static class LoginData {
        public String comment;
        public String nickname;
        public String pushngend;
        public String pushngstart;
        public String pushsound;
        public boolean pushyn;
        public boolean hidemessage;
        public boolean automeadd;
        public String userphonekey;
        public String srcPhotoPath;
        public String photoPath;
        public String photoThumbPath;
        public String penName;
        public boolean searchAvailable;
        public String searchId;
    };

    /**
     * Stays false when the key is absent from the reply.
     */
    public boolean loginresult;
    public String cid;
    public String cpw;
    public LoginData data;
    public QrCodeData qrcode;
    public StampModel[] stamp;
}
