/*
 * Base for request threads. A subclass builds a plain map, passes it through makeParameters to add
 * the shared device and login fields, and posts the result as form or multipart data. Both post
 * methods send the body to bindResult, which fills the caller's JsonResultModel. bindResult also
 * copies any returned header or userphonekey into the shared Version held by CommonServiceLocator,
 * persists it, and then passes the JSON to the subclass hook. makeParameters reads that Version,
 * so the locator must be initialized first.
 */
package jp.elbeza.android.common.util;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.elbeza.android.common.Variables;
import jp.elbeza.android.common.model.Header;
import jp.elbeza.android.common.model.JsonResultModel;
import jp.elbeza.android.common.model.Version;
import jp.elbeza.android.common.service.RpcThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RPC送信スレッドの親クラス<br>
 * 
 * <pre>
 * 子クラスはmoduleNameを設定し、run()の中で
 *  makeParameters() でパラメータを作成し、
 *  postRpcData() / postMultipartData() で送信する。
 * 結果(success, ecode, message, time...)は渡されたJsonResultModelに設定される。
 * </pre>
 */
public abstract class BaseThread extends Thread {

	/**
	 * ログタグ
	 */
	private static final String TAG = BaseThread.class.getSimpleName();

	/**
	 * デバイス種別 (Android)
	 */
	private static final String DEVICE_TYPE_ANDROID = "A";

	/**
	 * RPCのモジュール名 (例 "/rpc/talk/msg/get")
	 */
	protected String moduleName;

	/**
	 * 呼び出し側から渡されたパラメータ。値は渡されたまま保持する。
	 */
	protected Map<String, Object> parameter = new HashMap<String, Object>();

	/**
	 * パラメータの追加
	 * @param key キー
	 * @param value 値 (null可)
	 */
	public void addParam(String key, Object value) {
		// Stored in a HashMap, so a repeated key replaces the earlier value.
		parameter.put(key, value);
	}

	/**
	 * 送信パラメータの作成
	 * @param cmd 送信する値
	 * @return 送信パラメータ (Map&lt;String, String&gt;)
	 */
	@SuppressWarnings("rawtypes")
	protected Map makeParameters(Map cmd) {
		return makeParameters(cmd, false);
	}

	/**
	 * 送信パラメータの作成<br>
	 * cmdの値を文字列にし (nullは送らない)、cmdに無い共通パラメータを加える。
	 * どちらの形でも値は平文で送る。
	 * @param cmd 送信する値
	 * @param flag 未使用
	 * @return 送信パラメータ (Map&lt;String, String&gt;)
	 */
	@SuppressWarnings("rawtypes")
	protected Map makeParameters(Map cmd, boolean flag) {
		Map<String, String> params = new HashMap<String, String>();

		Iterator keyIter = cmd.keySet().iterator();
		while (keyIter.hasNext()) {
			Object key = keyIter.next();
			Object value = cmd.get(key);
			// A null value is skipped rather than sent as "null". Because the key is still present
			// in cmd, putCommonParam will not fill it either, so a common key set to null in cmd
			// is left out entirely.
			if (value != null) {
				params.put(String.valueOf(key), String.valueOf(value));
			}
		}

		CommonServiceLocator locator = CommonServiceLocator.getInstance();
		Version version = locator.getVersion();
		// Header may be null; the four header-derived values below then go out as empty strings
		// through putCommonParam.
		Header header = version.getHeader();

		putCommonParam(params, cmd, "appid", String.valueOf(Variables.APPID));
		putCommonParam(params, cmd, "marketid", String.valueOf(Variables.MARKETID));
		putCommonParam(params, cmd, "clientVersionCode", String.valueOf(version.versionCode));
		putCommonParam(params, cmd, "uuid", locator.getAppUUID());
		putCommonParam(params, cmd, "ucid", locator.getUcid());
		putCommonParam(params, cmd, "deviceType", DEVICE_TYPE_ANDROID);
		putCommonParam(params, cmd, "userphonekey", version.userphonekey);
		putCommonParam(params, cmd, "cheader", header == null ? null : header.getEncryptCheader());
		putCommonParam(params, cmd, "mid", header == null ? null : header.getEncryptMid());
		putCommonParam(params, cmd, "ktime", header == null ? null : header.getEncryptKtime());
		putCommonParam(params, cmd, "userkey", header == null ? null : header.getUserkey());

		return params;
	}

	/**
	 * 共通パラメータの追加。cmdに同じキーがあればそちらを優先する。
	 */
	@SuppressWarnings("rawtypes")
	private void putCommonParam(Map<String, String> params, Map cmd, String key, String value) {
		if (!cmd.containsKey(key)) {
			// A null common value is sent as an empty string, so each common key is always present
			// unless cmd supplied it.
			params.put(key, value == null ? "" : value);
		}
	}

	/**
	 * RPC送信 (POST)
	 * @param url URL
	 * @param params 送信パラメータ (makeParametersの結果)
	 * @param rm 結果を設定するモデル
	 * @return レスポンスのJSON。レスポンスが無い、またはJSONでない場合はnull
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject postRpcData(String url, Map params, JsonResultModel rm) {
		String body = HttpUtils.postData(url, params);
		return bindResult(body, rm);
	}

	/**
	 * RPC送信 (multipart/form-data)
	 * @param url URL
	 * @param type 送信データ種別
	 * @param data 送信データ
	 * @param filename 送信ファイル名
	 * @param params 送信パラメータ (makeParametersの結果)
	 * @param rm 結果を設定するモデル
	 * @return レスポンスのJSON。レスポンスが無い、またはJSONでない場合はnull
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject postMultipartData(String url, RpcThread.MultipartType type, byte[] data, String filename, Map params, JsonResultModel rm) {
		String body = HttpUtils.postMultipartData(url, type, data, filename, params);
		return bindResult(body, rm);
	}

	/**
	 * 共通メッセージの処理。レスポンスを解析した後に呼ばれる。
	 * @param rm 結果モデル
	 * @param json レスポンスのJSON
	 */
	protected abstract void bindCommonMessageList(JsonResultModel rm, JSONObject json);

	/**
	 * レスポンスを解析して結果モデルに設定する<br>
	 * header, userphonekey があればログイン情報として保存する。
	 */
	private JSONObject bindResult(String body, JsonResultModel rm) {
		JSONObject json = null;
		// A null body and an unparsable body both end in the failure branch below.
		if (body != null) {
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				LogUtil.printError(TAG, "invalid response : " + moduleName, e);
			}
		}

		if (json == null) {
			rm.setSuccess(false);
			rm.setEcode(Variables.Error.ERR_SERVER_REQ_FAIL);
			rm.setMessage(Variables.Error.ERR_SERVER_REQ_FAIL_MSG);
			return null;
		}

		// Each field falls back to a default, so a JSON object with none of these keys yields
		// success false, ecode 0 and a null message.
		rm.setSuccess(json.optBoolean("success", false));
		rm.setEcode(json.optInt("ecode", 0));
		rm.setMessage(optString(json, "message"));
		rm.setTime(json.optLong("time", 0L));
		rm.setModuleName(optString(json, "moduleName"));
		rm.setResEncrypted(json.optBoolean("resEncrypted", false));
		rm.setElapsedTime(json.optInt("elapsedTime", 0));
		rm.setTargetUserkey(optString(json, "targetUserkey"));

		CommonServiceLocator locator = CommonServiceLocator.getInstance();
		Version version = locator.getVersion();
		boolean loginDataChanged = false;

		JSONObject headerJson = json.optJSONObject("header");
		if (headerJson != null) {
			// A header in the response replaces the shared one, and the same object is also set on
			// the result model.
			Header header = new Gson().fromJson(headerJson.toString(), Header.class);
			rm.setHeader(header);
			version.setHeader(header);
			loginDataChanged = true;
		}
		String userphonekey = optString(json, "userphonekey");
		// optString turns both an absent key and JSON null into null, so only a present non-null
		// value, including an empty string, overwrites the stored key.
		if (userphonekey != null) {
			version.userphonekey = userphonekey;
			loginDataChanged = true;
		}
		// Preferences are written at most once per response, even when both header and
		// userphonekey changed.
		if (loginDataChanged) {
			locator.saveLoginState();
		}

		// The hook runs only for a parsed response and after the login data is stored; a null or
		// invalid body returns earlier without calling it.
		bindCommonMessageList(rm, json);

		return json;
	}

	/**
	 * 文字列の取得。キーが無い、またはnullの場合はnull
	 */
	private static String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null; other values come back as text,
		// so a number 5 becomes "5".
		return json.isNull(key) ? null : json.optString(key);
	}
}
