/*
 * Sends the push device token to the server on its own thread. processDtoken stores the token in
 * parameter and starts the thread, and run copies the token into the request map before posting.
 */
package jp.elbeza.android.common.util;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.model.JsonResultModel;

import org.json.JSONObject;

/**
 * GCMのデバイスID(dtoken)をサーバーに送るスレッド<br>
 * レスポンスは使わない。
 */
public class DtokenThread extends BaseThread {

	private static final String MODULE_RESETDTOKEN = "/rpc/userauth/resetdtoken";

	private static final String PARAM_DEVICETOKEN = "deviceToken";

	public DtokenThread() {
		this.moduleName = MODULE_RESETDTOKEN;
	}

	/**
	 * デバイスIDを送信する (別スレッドで実行)
	 * @param registrationId デバイスID
	 */
	public void processDtoken(String registrationId) {
		// A Thread can be started only once, so each send needs a new DtokenThread, as
		// doSuccessLogin creates one.
		addParam(PARAM_DEVICETOKEN, registrationId);
		start();
	}

	@Override
	public void run() {
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// A null token is dropped by makeParameters, and the request then goes out without
		// deviceToken.
		cmd.put(PARAM_DEVICETOKEN, parameter.get(PARAM_DEVICETOKEN));

		postRpcData(HttpUtils.makeUrl(moduleName, false, false), makeParameters(cmd, false), new JsonResultModel());
	}

	@Override
	protected void bindCommonMessageList(JsonResultModel rm, JSONObject json) {
	}
}
