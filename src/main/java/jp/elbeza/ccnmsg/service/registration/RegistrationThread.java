/*
 * Runs one user registration or authentication RPC per thread. The constructor fixes the module
 * path, and run compares it with the MODULE_ constants to call the matching private method. Each
 * method copies the keys it needs from the inherited parameter map into a cmd map, builds request
 * parameters with makeParameters and posts them. It reads the reply only when the result model
 * reports success, then passes the result model and an item to completeListener if one is set. The
 * parameter map must be filled before run starts, because every method reads it.
 */
package jp.elbeza.ccnmsg.service.registration;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONObject;

/**
 * User登録処理スレッド
 */
public class RegistrationThread extends CocoThread {
    /** jsonデータのキー群 */
    public static final String PARAM_CLIENTVERSIONCODE = "clientVersionCode";
    /**
     * Each key is used both to read a value from the inherited parameter map and to name that
     * value in the request.
     */
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_UCID = "ucid";
    public static final String PARAM_DEVICETYPE = "deviceType";
    public static final String PARAM_DEVICETOKEN = "deviceToken";
    public static final String PARAM_APPID = "appid";
    public static final String PARAM_COUNTRYCODE = "countryCode";
    public static final String PARAM_PHONENO = "phoneNo";
    public static final String PARAM_AUTHCODE = "authCode";
    public static final String PARAM_HISTID = "histid";
    public static final String PARAM_RETIREDUSERKEY = "retireduserkey";

    public static final String PARAM_FINDFRIENDFLG = "findFriendFlg";
    public static final String PARAM_CARRIER = "carrier";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_LOGINID = "loginid";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_USERPHONEKEY = "userphonekey";
    public static final String PARAM_IMAGES = "images";

    /** モジュール */
    public static final String MODULE_REGISTER = "/rpc/user/registmember";
    public static final String MODULE_REGISTER_WITH_PHOTO = "/rpc/user/registmemberwithphoto";
    public static final String MODULE_REQUESTSENDSMS = "/rpc/user/requestsendsms";
    public static final String MODULE_SENDPHONEAUTHCODE = "/rpc/user/sendphoneauthcode";
    public static final String MODULE_LOGINBYEMAILADDRESS = "/rpc/userauth/loginbyemailaddress";
    public static final String MODULE_SAVEPRIVATEPASSWORD = "/rpc/user/saveprivatepassword";
    public static final String MODULE_RETIREMEMBER = "/rpc/user/retire/retiremember";
    public static final String MODULE_RESETDTOKEN = "/rpc/userauth/resetdtoken";

    /**
     * Only stores the module path. The request values come from the inherited parameter map, which
     * must be set before the thread runs.
     */
    public RegistrationThread(String module) {
        this.moduleName = module;
    }

    // --------------------------------------------------------------- //
    // Override
    // --------------------------------------------------------------- //
    @Override
    public void run() {
        // Matching is by exact string. A module outside this chain makes run return without
        // posting and without calling the listener.
        if (MODULE_LOGINBYEMAILADDRESS.equals(moduleName)) {
            login();
        } else if (MODULE_REGISTER.equals(moduleName)) {
            // Both registration modules share one method, which picks plain or multipart posting
            // by whether an image is present.
            register();
        } else if (MODULE_REGISTER_WITH_PHOTO.equals(moduleName)) {
            register();
        } else if (MODULE_REQUESTSENDSMS.equals(moduleName)) {
            requestsendsms();
        } else if (MODULE_SENDPHONEAUTHCODE.equals(moduleName) == true) {
            sendphoneauthcode();
        } else if (MODULE_SAVEPRIVATEPASSWORD.equals(moduleName) == true) {
            saveprivatepassword();
        } else if (MODULE_RESETDTOKEN.equals(moduleName)) {
            resetdtoken();
        }else if (MODULE_RETIREMEMBER.equals(moduleName) == true) {
            retiremember();
        }
    }

    // --------------------------------------------------------------- //
    // Private
    // --------------------------------------------------------------- //

    /**
     * ログイン
     */
    private void login() {
        // Each request names its module path in the moduleName entry of cmd, alongside the URL
        // returned by getUrl.
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_CLIENTVERSIONCODE, parameter.get(PARAM_CLIENTVERSIONCODE));
        cmd.put(PARAM_UUID, parameter.get(PARAM_UUID));
        cmd.put(PARAM_UCID, parameter.get(PARAM_UCID));
        cmd.put(PARAM_DEVICETYPE, parameter.get(PARAM_DEVICETYPE));
        cmd.put(PARAM_APPID, parameter.get(PARAM_APPID));
        cmd.put(PARAM_LOGINID, parameter.get(PARAM_LOGINID));
        cmd.put(PARAM_PASSWORD, parameter.get(PARAM_PASSWORD));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        // The returned JSON is parsed only after the result model passed in here reports success.
        JSONObject jsonData = super.postRpcData(url, parameters, resultModel);

        LoginResultModel item = null;

        Gson gson = new Gson();
        if (resultModel.isSuccess()) {
            try {
                // If jsonData is null or does not fit LoginResultModel, the exception is swallowed
                // and item stays null. Listeners must therefore handle a null login result even
                // when the call succeeds.
                item = gson.fromJson(jsonData.toString(), LoginResultModel.class);
            } catch (Exception e) {
                // json解析エラーは諦める。
            }
        }

        // The listener is called on every path through this method, success or not; with no
        // listener set, the result is dropped.
        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * 登録 (画像がある場合はマルチパート送信)
     */
    private void register() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_CLIENTVERSIONCODE, parameter.get(PARAM_CLIENTVERSIONCODE));
        cmd.put(PARAM_UUID, parameter.get(PARAM_UUID));
        cmd.put(PARAM_UCID, parameter.get(PARAM_UCID));
        cmd.put(PARAM_DEVICETYPE, parameter.get(PARAM_DEVICETYPE));
        cmd.put(PARAM_APPID, parameter.get(PARAM_APPID));
        cmd.put(PARAM_NICKNAME, parameter.get(PARAM_NICKNAME));

        CocoResultModel resultModel = new CocoResultModel();

        JSONObject jsonData = null;
        Map<String, String> parameters = super.makeParameters(cmd, false);
        // Only the presence of the images key decides the branch, so a key holding null still
        // takes the multipart path.
        if (parameter.containsKey(PARAM_IMAGES)) {
            // The images value must be a byte array, or the cast throws ClassCastException before
            // anything is posted.
            byte[] images = (byte[]) parameter.get(PARAM_IMAGES);
            // The image bytes are sent with RpcThread.MultipartType.IMAGE as the part type,
            // together with the same parameters the plain path would send.
            jsonData = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, images, "", parameters, resultModel);
        } else {
            jsonData = super.postRpcData(url, parameters, resultModel);
        }

        ProfileData item = null;

        Gson gson = new Gson();
        if (resultModel.isSuccess()) {
            try {
                // Gson maps the reply onto ProfileData by matching JSON keys to field names. A
                // parse failure or a null reply leaves item null.
                item = gson.fromJson(jsonData.toString(), ProfileData.class);
            } catch (Exception e) {
                // json解析エラーは諦める。
            }
        }

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * SMS送信要求
     */
    private void requestsendsms() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        // Unlike login and register, this request sends no client version, device type or app id,
        // only the uuid, country code and phone number.
        cmd.put(PARAM_UUID, parameter.get(PARAM_UUID));
        cmd.put(PARAM_COUNTRYCODE, parameter.get(PARAM_COUNTRYCODE));
        cmd.put(PARAM_PHONENO, parameter.get(PARAM_PHONENO));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        super.postRpcData(url, parameters, resultModel);

        // Nothing is read from the reply, so the item passed on is always null and callers learn
        // the outcome from the result model alone.
        RegistrationResultModel item = null;

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * 電話認証コード送信
     */
    private void sendphoneauthcode() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_AUTHCODE, parameter.get(PARAM_AUTHCODE));
        cmd.put(PARAM_UUID, parameter.get(PARAM_UUID));
        cmd.put(PARAM_PHONENO, parameter.get(PARAM_PHONENO));
        cmd.put(PARAM_HISTID, parameter.get(PARAM_HISTID));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        super.postRpcData(url, parameters, resultModel);

        // As with the SMS request, the reply body is ignored and the item is null.
        RegistrationResultModel item = null;

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * プライベートパスワード保存
     */
    private void saveprivatepassword() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_UUID, parameter.get(PARAM_UUID));
        cmd.put(PARAM_EMAIL, parameter.get(PARAM_EMAIL));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        JSONObject jsonData = super.postRpcData(url, parameters, resultModel);

        // Stays 0 when the call fails, the reply is null, or resetresult is missing or cannot be
        // read as an integer. So 0 alone cannot tell a real value from a failure.
        int item = 0;

        if (resultModel.isSuccess()) {
            try {
                item = jsonData.getInt("resetresult");
            } catch (Exception e) {
                // json解析エラーは諦める
            }
        }

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * 退会
     */
    private void retiremember() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_RETIREDUSERKEY, parameter.get(PARAM_RETIREDUSERKEY));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        JSONObject jsonData = super.postRpcData(url, parameters, resultModel);

        // Reports false unless the call succeeds and retiredresult reads as a boolean; a missing
        // key or a null reply also yields false.
        boolean item = false;

        if (resultModel.isSuccess()) {
            try {
                item = jsonData.getBoolean("retiredresult");
            } catch (Exception e) {
                // json解析エラーは諦める
            }
        }

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

    /**
     * デバイストークンのリセット
     */
    private void resetdtoken() {
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(PARAM_DEVICETOKEN, parameter.get(PARAM_DEVICETOKEN));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        // The reply is discarded and the listener always gets a null item.
        super.postRpcData(url, parameters, resultModel);

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, null);
    }

}
