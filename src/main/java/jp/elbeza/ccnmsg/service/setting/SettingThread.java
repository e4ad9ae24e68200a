/*
 * Runs one settings RPC per instance, chosen by the module path passed to the constructor. run
 * compares that path with the MODULE_ constants and calls one private handler. The handler copies
 * the needed values from the inherited parameter map into a new request map tagged with
 * moduleName, posts it through the CocoThread helpers with a fresh CocoResultModel, and turns the
 * JSON reply into a typed value. It then passes the result model and that value to
 * completeListener when one is set. parameter and the listener must therefore be in place before
 * run, and an unlisted path sends nothing and calls back nothing.
 */
package jp.elbeza.ccnmsg.service.setting;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingThread extends CocoThread {

    /**
     * RPC paths; each is both the key run dispatches on and the value every handler sends as the
     * moduleName request field. The geo send and near paths share one handler, so they differ only
     * in this value.
     */
    public static final String MODULE_FAQ = "/rpc/setting/faq";
    public static final String MODULE_NOTICE = "/rpc/setting/info/notice";
    public static final String MODULE_CHANGEMYPHOTO = "/rpc/setting/profile/changemyphoto";
    public static final String MODULE_CHANGENICKNAME = "/rpc/setting/profile/changenickname";
    public static final String MODULE_CHANGEPENNAME = "/rpc/setting/profile/changepenname";
    public static final String MODULE_CHANGECOMMENT = "/rpc/setting/profile/changecomment";
    public static final String MODULE_CHANGEPUSHSET = "/rpc/setting/push/changepushset";
    public static final String MODULE_CHANGEAUTOADD = "/rpc/setting/friend/changeautoregist";
    public static final String MODULE_SETSEARCHID = "/rpc/setting/profile/setsearchid";
    public static final String MODULE_CHANGESEARCHAVAILABLE = "/rpc/setting/profile/changesearchavailable";
    public static final String MODULE_VERSIONINFO = "/rpc/app/version/versioninfo";
    public static final String MODULE_TALKBGIMAGELIST = "/rpc/setting/talkbgimagelist";
    public static final String MODULE_CHANGEMAILPWD = "/rpc/setting/account/changemailpwd";
    public static final String MODULE_CHECKMAILPWD = "/rpc/setting/account/checkmailpwd";
    public static final String MODULE_DELETEMYPHOTO = "/rpc/setting/profile/deletemyphoto";
    public static final String MODULE_GEOSEND = "/rpc/friends/geo/send";
    public static final String MODULE_GEONEAR = "/rpc/friends/geo/near";
    public static final String MODULE_BIGSIZEIMAGE = "/rpc/setting/profile/bigsizeimage";
    public static final String MODULE_NOTIFY = "/rpc/setting/etc/notify";

    //Prameter
    public static final String PARAM_MINFAQNO = "minfaqno";
    /**
     * Parameter keys serve twice: a handler reads each value from parameter under the key and
     * sends it under the same name. A caller must therefore store values under exactly these
     * strings, spelling included.
     */
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_ALLTYPE = "allType";
    public static final String PARAM_ALLTIME = "allTime";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_LISTNUM = "listnum";
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_DEVICETYPE = "deviceType";
    public static final String PARAM_NICKANAME = "nickaname";
    public static final String PARAM_PENNAME = "penName";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_PUSHYN = "pushyn";
    public static final String PARAM_PUSHSOUND = "pushsound";
    public static final String PARAM_INAPPPUSHYN = "inapppushyn";
    public static final String PARAM_INAPPPUSHSOUND = "inapppushsound";
    public static final String PARAM_INAPPPUSHVIBRATION = "inapppushvibration";
    public static final String PARAM_PUSHNGSTART = "pushngstart";
    public static final String PARAM_PUSHNGEND = "pushngend";
    public static final String PARAM_AUTOMEADD = "automeadd";
    public static final String PARAM_SEARCHID = "searchid";
    public static final String PARAM_EXECUTEID = "executeid";
    public static final String PARAM_APPID = "appid";
    public static final String PARAM_LASTBGINDEX = "lastbgindex";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PWD = "pwd";
    public static final String PARAM_SEARCHAVAILABLE = "searchavailable";
    public static final String PARAM_X = "x";
    public static final String PARAM_Y = "y";
    public static final String PARAM_GEOID = "geoid";
    public static final String PARAM_TARGETUSERKEY = "targetUserkey";
    public static final String PARAM_REASONTYPE = "reasonType";
    public static final String PARAM_CHANGE_ALL_SOUND = "allChangePushsound";

    /**
     * Holds the raw image bytes for changemyphoto; the handler casts the value to byte[], so any
     * other type fails there with a ClassCastException.
     */
    public static final String PARAM_IMAGES = "images";
    public static final String PARAM_PNG_DATA = "data";

    /**
     * Stores the module path in the inherited moduleName field; it is the only input run uses to
     * choose the request.
     */
    public SettingThread(String module) {
        moduleName = module;
    }

    /**
     * Matching is exact and case-sensitive on moduleName; a null or unknown path matches no
     * branch, so run ends without a network call and the listener is never invoked.
     */
    @Override
    public void run() {
        if (MODULE_FAQ.equals(moduleName)) {
            faq();
        } else if (MODULE_NOTICE.equals(moduleName)) {
            notice();
        } else if (MODULE_CHANGEMYPHOTO.equals(moduleName)) {
            changemyphoto();
        } else if (MODULE_CHANGENICKNAME.equals(moduleName)) {
            changenickname();
        } else if (MODULE_CHANGEPENNAME.equals(moduleName)) {
            changepenname();
        } else if (MODULE_CHANGECOMMENT.equals(moduleName)) {
            changecomment();
        } else if (MODULE_CHANGEPUSHSET.equals(moduleName)) {
            changepushset();
        } else if (MODULE_CHANGEAUTOADD.equals(moduleName)) {
            changeautoadd();
        } else if (MODULE_SETSEARCHID.equals(moduleName)) {
            // ID検索対応
            setsearchid();
        } else if (MODULE_CHANGESEARCHAVAILABLE.equals(moduleName)) {
            // ID検索対応
            changesearchavailable();
        } else if (MODULE_VERSIONINFO.equals(moduleName)) {
            clientlastversion();
        } else if (MODULE_CHANGEMAILPWD.equals(moduleName)) {
            changemailpwd();
        } else if (MODULE_CHECKMAILPWD.equals(moduleName)) {
            checkmailpwd();
        } else if (MODULE_DELETEMYPHOTO.equals(moduleName)) {
            deletemyphoto();
        } else if (MODULE_GEOSEND.equals(moduleName)) {
            // Both geo paths run geo; the server tells them apart only by the moduleName field the
            // handler sends.
            geo();
        } else if (MODULE_GEONEAR.equals(moduleName)) {
            geo();
        } else if (MODULE_TALKBGIMAGELIST.equals(moduleName)) {
            talkbgimagelist();
        } else if (MODULE_BIGSIZEIMAGE.equals(moduleName)) {
            bigsizeimage();
        } else if (MODULE_NOTIFY.equals(moduleName)) {
            notifyUser();
        }

    }

    /**
     * FAQ
     */
    private void faq() {
        // Fetches FAQ data; the whole reply object, not a sub-field, is mapped onto FaqData.
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        // Both values are copied unchecked; whatever parameter.get returns for an unset key is
        // sent as it is.
        generalParameters.put(PARAM_MINFAQNO, parameter.get(PARAM_MINFAQNO));
        generalParameters.put(PARAM_COUNT, parameter.get(PARAM_COUNT));

        CocoResultModel result = new CocoResultModel();

        // The same result object is passed in and then queried with isSuccess, so the post call
        // records the outcome there while returning the reply JSON.
        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        FaqData data = null;

        final Gson gson = new Gson();

        // Parsing is tried only on success; on failure, or if Gson throws, data stays null and the
        // listener still fires, so a null FaqData alone does not say whether the request or the
        // parsing failed.
        if (result.isSuccess()) {
            try {
                // The reply is turned back into text with toString because this Gson call parses a
                // String, not an org.json object.
                data = gson.fromJson(jsonData.toString(), FaqData.class);
            } catch (Exception e) {
                // do nothing
            }
        }

        // The callback is made from run itself, so it executes on whatever thread runs this
        // object; with no listener the reply is simply dropped.
        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * お知らせ
     */
    private void notice() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_ALLTYPE, parameter.get(PARAM_ALLTYPE)); // 一斉配信対応
        generalParameters.put(PARAM_ALLTIME, parameter.get(PARAM_ALLTIME)); // 一斉配信対応
        // type, page and listnum travel alongside the two broadcast fields; none is validated
        // here, so paging ranges are left to the server.
        generalParameters.put(PARAM_TYPE, parameter.get(PARAM_TYPE));
        generalParameters.put(PARAM_PAGE, parameter.get(PARAM_PAGE));
        generalParameters.put(PARAM_LISTNUM, parameter.get(PARAM_LISTNUM));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        NoticeModel data = null;

        final Gson gson = new Gson();

        if (result.isSuccess()) {
            try {
                data = gson.fromJson(jsonData.toString(), NoticeModel.class);
            } catch (Exception e) {
                // Unlike faq, a parse failure is printed, but data still stays null and the
                // listener is still called.
                e.printStackTrace();
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * プロフィール写真変更
     */
    private void changemyphoto() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);

        CocoResultModel result = new CocoResultModel();

        // This handler alone uses the single-argument makeParameters overload and sends through
        // postMultipartData instead of postRpcData.
        final Map<String, Object> multipartParams = super.makeParameters(generalParameters);
        // The image bytes come from parameter under PARAM_IMAGES and go out as an IMAGE part; a
        // missing entry passes a null array straight on.
        final byte[] data = (byte[]) parameter.get(PARAM_IMAGES);

        final JSONObject jsonData = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, data, "", multipartParams, result);

        // changeresult defaults to false, so the listener gets false on a failed request, a
        // missing field and an explicit server false alike; check result to tell them apart.
        boolean changeresult = false;

        if (result.isSuccess()) {
            try {
                // Any exception, including one from a null reply on an apparent success, is
                // swallowed and leaves false.
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }
    }

    /**
     * 自分のニックネーム変更
     */
    private void changenickname() {
        String url = super.getUrl();

        Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_NICKANAME, parameter.get(PARAM_NICKANAME));

        CocoResultModel result = new CocoResultModel();

        // The reply body is never read; the listener always receives null data, so only result
        // reports whether the nickname change went through.
        super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, null);
        }
    }

    /**
     * 自分のペンネーム変更
     */
    private void changepenname() {
        String url = super.getUrl();

        Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_PENNAME, parameter.get(PARAM_PENNAME));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean changeresult = false;

        // changeresult is read only on success; a missing field, or one that is neither a boolean
        // nor the text true or false, throws inside getBoolean, is swallowed and leaves false.
        if (result.isSuccess()) {
            try {
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }
    }

    /**
     * 自分のコメント変更
     */
    private void changecomment() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        // The comment text is forwarded as given; no length or content limit is checked here.
        generalParameters.put(PARAM_COMMENT, parameter.get(PARAM_COMMENT));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean changeresult = false;

        if (result.isSuccess()) {
            try {
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }

    }

    /**
     * プッシュ設定変更
     */
    private void changepushset() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_PUSHYN, parameter.get(PARAM_PUSHYN));
        generalParameters.put(PARAM_PUSHSOUND, parameter.get(PARAM_PUSHSOUND));
        generalParameters.put(PARAM_INAPPPUSHYN, parameter.get(PARAM_INAPPPUSHYN));
        generalParameters.put(PARAM_INAPPPUSHSOUND, parameter.get(PARAM_INAPPPUSHSOUND));
        generalParameters.put(PARAM_INAPPPUSHVIBRATION, parameter.get(PARAM_INAPPPUSHVIBRATION));
        generalParameters.put(PARAM_PUSHNGSTART, parameter.get(PARAM_PUSHNGSTART));
        generalParameters.put(PARAM_PUSHNGEND, parameter.get(PARAM_PUSHNGEND));
        // All eight push settings, the all-sound switch included, are copied on every call, so an
        // unset key is still sent, carrying whatever parameter.get returns for it.
        generalParameters.put(PARAM_CHANGE_ALL_SOUND, parameter.get(PARAM_CHANGE_ALL_SOUND));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean changeresult = false;

        if (result.isSuccess()) {
            try {
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }
    }

    /**
     * 自動友だち追加変更
     */
    private void changeautoadd() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        // automeadd is the only setting sent; the reply is handled like the other change handlers,
        // false on any failure.
        generalParameters.put(PARAM_AUTOMEADD, parameter.get(PARAM_AUTOMEADD));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean changeresult = false;

        if (result.isSuccess()) {
            try {
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }
    }

    // ID検索対応
    private void setsearchid() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_SEARCHID, parameter.get(PARAM_SEARCHID));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        String resultdetail = null;

        // Unlike the other handlers, this tests for a reply object rather than isSuccess, so
        // resultdetail is read even when result reports failure. If the field is absent, the
        // exception is printed and null is passed on.
        if (jsonData != null) {
            try {
                resultdetail = jsonData.getString("resultdetail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, resultdetail);
        }

    }

    // ID検索対応
    private void changesearchavailable() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        // searchavailable is forwarded as given, with no type check.
        generalParameters.put(PARAM_SEARCHAVAILABLE, parameter.get(PARAM_SEARCHAVAILABLE));

        CocoResultModel result = new CocoResultModel();

        // The reply is ignored; the listener gets null and must rely on result alone.
        super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, null);
        }
    }

    /**
     * 客户端最新版本信息
     */
    private void clientlastversion() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_APPID, parameter.get(PARAM_APPID));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        VersionInfoModel data = null;

        final Gson gson = new Gson();

        if (result.isSuccess()) {
            try {
                // Only the data field is parsed, not the whole reply as in faq; a missing field or
                // a Gson error leaves data null.
                data = gson.fromJson(jsonData.getString("data"), VersionInfoModel.class);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * 聊天背景のリスト
     */
    private void talkbgimagelist() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_LASTBGINDEX, parameter.get(PARAM_LASTBGINDEX));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        TalkRoomBgModel[] data = null;

        final Gson gson = new Gson();

        if (result.isSuccess()) {
            try {
                // The list comes from the talkbgimgdata field and is parsed as a TalkRoomBgModel
                // array; on any failure the listener receives null rather than an empty array.
                data = gson.fromJson(jsonData.getString("talkbgimgdata"), TalkRoomBgModel[].class);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * Change mail password.
     */
    private void changemailpwd() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_EMAIL, parameter.get(PARAM_EMAIL));
        // Email and password go into the request map like any other field; the reply body is not
        // read and the listener gets null.
        generalParameters.put(PARAM_PWD, parameter.get(PARAM_PWD));

        CocoResultModel result = new CocoResultModel();

        super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, null);
        }
    }

    /**
     * Check mail password.
     */
    private void checkmailpwd() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_EMAIL, parameter.get(PARAM_EMAIL));
        generalParameters.put(PARAM_PWD, parameter.get(PARAM_PWD));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean data = false;

        if (result.isSuccess()) {
            try {
                // existaccount is the payload here; only JSONException is caught, and a missing
                // field leaves false, the same value a server false gives.
                data = jsonData.getBoolean("existaccount");
            } catch (JSONException e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * MODULE_DELETEMYPHOTO.
     */
    private void deletemyphoto() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);

        CocoResultModel result = new CocoResultModel();

        // No parameters beyond moduleName are sent, and the listener receives null data.
        super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, null);
        }

    }

    /**
     * MODULE_GEOSEND / MODULE_GEONEAR
     */
    private void geo() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_X, parameter.get(PARAM_X));
        generalParameters.put(PARAM_Y, parameter.get(PARAM_Y));
        // x, y and geoid are sent for both geo paths; the whole reply is mapped onto
        // GeoResultModel, or null on failure.
        generalParameters.put(PARAM_GEOID, parameter.get(PARAM_GEOID));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        GeoResultModel data = null;

        final Gson gson = new Gson();

        if (result.isSuccess()) {
            try {
                data = gson.fromJson(jsonData.toString(), GeoResultModel.class);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * プロフィール写真取得
     */
    private void bigsizeimage() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_TARGETUSERKEY, parameter.get(PARAM_TARGETUSERKEY));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        String data = null;

        if (result.isSuccess()) {
            try {
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case leaves data null instead of throwing.
                if (!jsonData.isNull("srcPhotoPath")) {
                    data = jsonData.getString("srcPhotoPath");
                }
            } catch (final Exception e) {
                e.printStackTrace();
                data = null;
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, data);
        }
    }

    /**
     * 通報する.
     */
    private void notifyUser() {
        final String url = super.getUrl();

        final Map<String, Object> generalParameters = new HashMap<String, Object>();
        generalParameters.put("moduleName", moduleName);
        generalParameters.put(PARAM_TARGETUSERKEY, parameter.get(PARAM_TARGETUSERKEY));
        // Target user key and reason type are sent as given; the outcome is the boolean
        // changeresult, false on any failure, as in the profile change handlers.
        generalParameters.put(PARAM_REASONTYPE, parameter.get(PARAM_REASONTYPE));

        CocoResultModel result = new CocoResultModel();

        final JSONObject jsonData = super.postRpcData(url, super.makeParameters(generalParameters, false), result);

        boolean changeresult = false;

        if (result.isSuccess()) {
            try {
                changeresult = jsonData.getBoolean("changeresult");
            } catch (Exception e) {
                // do nothing
            }
        }

        if (this.completeListener != null) {
            this.completeListener.onCompleteAction(result, changeresult);
        }
    }

}
