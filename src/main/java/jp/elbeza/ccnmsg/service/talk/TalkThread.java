/*
 * Runs one talk-related RPC per thread instance: the constructor stores a module path, and run()
 * dispatches on it to a handler that copies the needed entries from the inherited parameter map
 * into a command map, posts it, parses selected JSON fields with Gson on success, and hands the
 * result model plus the parsed object to completeListener. The leave, invite, config and
 * message-removal handlers pass null as the parsed object. The two upload handlers send raw bytes
 * as multipart data instead of copying entries into the command map. The parameter map must be
 * filled before run() executes, since each handler reads it directly. Parse exceptions are
 * swallowed, so a successful result model can arrive with a null or partly filled object.
 */
package jp.elbeza.ccnmsg.service.talk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.UploadResponseModel;

import org.json.JSONObject;

/**
 * トークRPC取得スレッド.
 * 
 */

public class TalkThread extends CocoThread {

	/** トーク取得 */
	public static final String MODULE_TALK_LIST = "/rpc/talk/thread/get";

	/** トーク作成 */
	public static final String MODULE_THREAD_CREATE = "/rpc/talk/thread/create";

	/** トークを退出する */
	public static final String MODULE_THREAD_LEAVE = "/rpc/talk/thread/leave";

	/** トークに友達を招待する */
	public static final String MODULE_THREAD_INVITE = "/rpc/talk/thread/invite";

	/** トーク設定を変更する */
	public static final String MODULE_THREAD_CONFIG = "/rpc/talk/thread/config";

	/** トークメッセージを取得する */
	public static final String MODULE_MESSAGE_LIST = "/rpc/talk/msg/get";

	/** トークにメッセージを追加する */
	public static final String MODULE_MESSAGE_ADD = "/rpc/talk/msg/add";

	/** トークのメッセージを一括削除する */
	public static final String MODULE_MESSAGE_REMOVE = "/rpc/talk/msg/remove";

	/** トーク画像をアップロードする */
	public static final String MODULE_UPLOAD_IMAGE = "/rpc/app/imagegateway/uploadtalkimage";

	/** 動画をアップロードする */
	public static final String MODULE_UPLOAD_VIDEO = "/rpc/app/imagegateway/uploadmovie";

	// POST PARAM 名
	public static final String PARAM_MD = "md";
	/**
	 * These keys are used on both sides: each handler copies parameter.get(KEY) into the command
	 * map under the same key, so a key the caller never set is put into the command map as null
	 * rather than left out.
	 */
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_MIDS = "mids";
	public static final String PARAM_TIT = "tit";
	public static final String PARAM_TXT = "txt";
	public static final String PARAM_TID = "tid";
	public static final String PARAM_MTYPE = "mtype";
	public static final String PARAM_MDATA = "mdata";
	public static final String PARAM_LD = "ld";
	public static final String PARAM_MXM = "mxm";
	public static final String PARAM_SENDERS = "senders";
	public static final String PARAM_PTYPE = "ptype";
	public static final String PARAM_BTYPE = "btype";
	public static final String PARAM_ASC = "asc";
	public static final String PARAM_RTIME = "rtime";
	public static final String PARAM_LIMIT = "limit";
	/**
	 * Unlike the other keys, images and video are read from the parameter map as byte arrays and
	 * sent as multipart bodies, not copied into the command map.
	 */
	public static final String PARAM_IMAGES = "images";
	public static final String PARAM_VIDEO = "video";

	/**
	 * コンストラクタ.
	 */
	public TalkThread(String moduleName) {
		// moduleName alone selects the handler in run(); a value matching none of the MODULE_
		// constants makes run() return without posting anything or notifying the listener.
		this.moduleName = moduleName;
	}

	@Override
	public void run() {
		// Calling equals on the constant means a null moduleName falls through every branch
		// instead of throwing.
		if (MODULE_TALK_LIST.equals(moduleName)) {
			// トークリスト取得
			talkList();

		} else if (MODULE_THREAD_CREATE.equals(moduleName)) {
			// トーク作成
			create();

		} else if (MODULE_THREAD_LEAVE.equals(moduleName)) {
			// トーク退出
			leave();

		} else if (MODULE_THREAD_INVITE.equals(moduleName)) {
			// トーク招待
			invite();

		} else if (MODULE_THREAD_CONFIG.equals(moduleName)) {
			// トーク設定変更
			config();

		} else if (MODULE_MESSAGE_LIST.equals(moduleName)) {
			// トークメッセージ
			msgList();

		} else if (MODULE_MESSAGE_ADD.equals(moduleName)) {
			// メッセージ追加
			msgAdd();

		} else if (MODULE_MESSAGE_REMOVE.equals(moduleName)) {
			// メッセージ削除
			msgRemove();

		} else if (MODULE_UPLOAD_IMAGE.equals(moduleName)) {
			// トーク画像をアップロード
			uploadtalkimage();

		} else if (MODULE_UPLOAD_VIDEO.equals(moduleName)) {
			// 動画をアップロード
			uploadMovie();
		}
	}

	private void talkList() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// Only md is forwarded for the talk list request.
		cmd.put(PARAM_MD, parameter.get(PARAM_MD));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		// Every handler except the two uploads calls makeParameters with false; the uploads use
		// the one-argument form.
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		JSONObject jsonData = super.postRpcData(url, params, resultModel);

		// JSONパース
		ArrayList<TalkModels.TalkRoomModel> result = null;
		Gson gson = new Gson();
		// On failure result stays null; on success with a missing or malformed threads field the
		// exception is dropped, so the listener also gets null next to a successful resultModel.
		if (resultModel.isSuccess()) {
			// threads is read as a JSON string and parsed again by Gson into a list; the anonymous
			// TypeToken subclass keeps the generic element type that a plain class literal would
			// lose.
			try {
				// レスポンスの解析
				result = gson.fromJson(jsonData.getString("threads"), new TypeToken<ArrayList<TalkModels.TalkRoomModel>>() {
				}.getType());
			} catch (Exception e) {
				// 何もしない
			}
		}

		// The listener is optional, and it receives the result model whether or not the request
		// succeeded, so callers must check it before trusting the second argument.
		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}

	private void create() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TIT, parameter.get(PARAM_TIT));
		cmd.put(PARAM_TYPE, parameter.get(PARAM_TYPE));
		cmd.put(PARAM_MXM, parameter.get(PARAM_MXM));
		// Title, type, mxm and senders are forwarded as given; nothing here checks or defaults
		// them.
		cmd.put(PARAM_SENDERS, parameter.get(PARAM_SENDERS));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		JSONObject jsonData = super.postRpcData(url, params, resultModel);

		// JSONパース
		TalkModels.TalkRoomModel result = null;
		Gson gson = new Gson();
		if (resultModel.isSuccess()) {
			// A single thread object is expected under thread and is parsed directly into
			// TalkRoomModel.
			try {
				// レスポンスの解析
				result = gson.fromJson(jsonData.getString("thread"), TalkModels.TalkRoomModel.class);
			} catch (Exception e) {
				// 何もしない
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}

	private void leave() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		super.postRpcData(url, params, resultModel);

		// The response body is ignored here and null is passed as the payload, so resultModel is
		// the only outcome the caller sees; invite, config and msgRemove end the same way.
		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, null);
		}
	}

	private void invite() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));
		cmd.put(PARAM_SENDERS, parameter.get(PARAM_SENDERS));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		super.postRpcData(url, params, resultModel);

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, null);
		}
	}

	private void config() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));
		cmd.put(PARAM_PTYPE, parameter.get(PARAM_PTYPE));
		cmd.put(PARAM_BTYPE, parameter.get(PARAM_BTYPE));
		// Only the settings the caller put in the parameter map carry values; absent ones are sent
		// as null.
		cmd.put(PARAM_RTIME, parameter.get(PARAM_RTIME));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		super.postRpcData(url, params, resultModel);

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, null);
		}
	}

	private void msgList() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));
		cmd.put(PARAM_LD, parameter.get(PARAM_LD));
		cmd.put(PARAM_ASC, parameter.get(PARAM_ASC));
		// ld, asc and limit are forwarded unchanged, with no defaults set here.
		cmd.put(PARAM_LIMIT, parameter.get(PARAM_LIMIT));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		JSONObject jsonData = super.postRpcData(url, params, resultModel);

		// JSONパース
		TalkModels.TalkMsgResult result = null;
		Gson gson = new Gson();
		if (resultModel.isSuccess()) {
			// The result object is created before parsing, so on success the listener always gets
			// a non-null TalkMsgResult; if messages parses but messagereadinfo throws, messages
			// stays set and messagereadinfo is never assigned.
			result = new TalkModels.TalkMsgResult();
			try {
				// レスポンスの解析
				JSONObject resJsonData = jsonData.getJSONObject("mexResponse");
				// Both lists sit under the nested mexResponse object and are each read as a string
				// and parsed again with a TypeToken.
				result.messages = gson.fromJson(resJsonData.getString("messages"), new TypeToken<ArrayList<TalkModels.TalkMessageModel>>() {
				}.getType());
				result.messagereadinfo = gson.fromJson(resJsonData.getString("messagereadinfo"),
						new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {
						}.getType());
			} catch (Exception e) {
				// 何もしない
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}

	private void msgAdd() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));
		cmd.put(PARAM_LD, parameter.get(PARAM_LD));
		cmd.put(PARAM_TXT, parameter.get(PARAM_TXT));
		cmd.put(PARAM_MDATA, parameter.get(PARAM_MDATA));
		cmd.put(PARAM_MTYPE, parameter.get(PARAM_MTYPE));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		JSONObject jsonData = super.postRpcData(url, params, resultModel);

		// JSONパース
		TalkModels.TalkMsgResult result = null;
		Gson gson = new Gson();
		if (resultModel.isSuccess()) {
			// The sent message is parsed from msg first and the refreshed lists from
			// mex.mexResponse after it, so a missing mex still leaves msg filled in.
			result = new TalkModels.TalkMsgResult();
			try {
				// レスポンスの解析
				result.msg = gson.fromJson(jsonData.getString("msg"), TalkModels.TalkMessageModel.class);

				// messageを取得
				JSONObject resMexData = jsonData.getJSONObject("mex");
				JSONObject resJsonData = resMexData.getJSONObject("mexResponse");
				result.messages = gson.fromJson(resJsonData.getString("messages"), new TypeToken<ArrayList<TalkModels.TalkMessageModel>>() {
				}.getType());
				result.messagereadinfo = gson.fromJson(resJsonData.getString("messagereadinfo"),
						new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {
						}.getType());
			} catch (Exception e) {
				// 何もしない
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}

	private void msgRemove() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_TID, parameter.get(PARAM_TID));
		cmd.put(PARAM_MIDS, parameter.get(PARAM_MIDS));

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd, false);

		// RPCから情報取得
		super.postRpcData(url, params, resultModel);

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, null);
		}
	}

	private void uploadtalkimage() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		// Only moduleName goes into the form parameters; the payload is the byte array taken from
		// the parameter map.
		Map params = super.makeParameters(cmd);

		// RPCから情報取得
		byte[] imageData = (byte[]) parameter.get(PARAM_IMAGES);
		// A value under images that is not a byte array makes the cast above throw outside any
		// catch, so neither the request nor the listener call happens.
		JSONObject jsonData = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, imageData, "", params, resultModel);

		//JSONパース
		UploadResponseModel result = null;
		Gson gson = new Gson();
		if (resultModel.isSuccess()) {
			try {
				//レスポンスの解析
				jsonData = jsonData.getJSONObject("data");
				// The response nests images inside data, and its value is parsed as a single
				// UploadResponseModel, not a list.
				result = gson.fromJson(jsonData.getString("images"), UploadResponseModel.class);
			} catch (Exception e) {
				//何もしない
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}

	private void uploadMovie() {
		// 処理モジュール取得
		String url = super.getUrl();

		// パラメータ設定
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);

		// 返却値
		CocoResultModel resultModel = new CocoResultModel();
		Map params = super.makeParameters(cmd);

		// RPCから情報取得
		byte[] movieData = (byte[]) parameter.get(PARAM_VIDEO);
		// Same flow as the image upload, but with the MOVIE multipart type and the bytes from the
		// video key.
		JSONObject jsonData = super.postMultipartData(url, RpcThread.MultipartType.MOVIE, movieData, "", params, resultModel);

		//JSONパース
		String result = null;
		Gson gson = new Gson();
		if (resultModel.isSuccess()) {
			try {
				//レスポンスの解析
				jsonData = jsonData.getJSONObject("data");
				// The value is read directly as a String here; a missing value throws and is
				// swallowed, leaving result null.
				result = jsonData.getString("mp4");
			} catch (Exception e) {
				//何もしない
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(resultModel, result);
		}
	}
}
