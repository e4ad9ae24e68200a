/*
 * Performs one group-related RPC against the server, chosen by the module path given to the
 * constructor and dispatched in run(). Each handler copies its inputs from the inherited parameter
 * map into a command map, turns that map into request parameters and posts it, as multipart when
 * an image is supplied. On success it parses the JSON reply with Gson or org.json. The caller must
 * fill parameter before the thread runs. The result model, together with the parsed value or
 * null/false when the call or parsing failed, goes to completeListener if one is set.
 */
package jp.elbeza.ccnmsg.service.group;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

import org.json.JSONObject;

/**
 * グループに関する通信
 */
public class GroupThread extends CocoThread {

	// モジュール種類 
	public static final String MODULE_LIST          		= "/rpc/talk/group/list";
	public static final String MODULE_DETAILVIEW			= "/rpc/talk/group/detailview";
	public static final String MODULE_ADDMEMBER     		= "/rpc/talk/group/addmember";
	public static final String MODULE_MAKEGROUP         	= "/rpc/talk/group/makegroup";
	public static final String MODULE_MAKEGROUPWITHPHOTO   = "/rpc/talk/group/makegroupwithphoto";
	public static final String MODULE_ATTENDGROUP       	= "/rpc/talk/group/attendgroup";
	public static final String MODULE_DELETEMEMBER      	= "/rpc/talk/group/deletemember";
	public static final String MODULE_EDITGROUP         	= "/rpc/talk/group/editgroup";
	public static final String MODULE_EDITGROUPWITHPHOTO   = "/rpc/talk/group/editgroupwithphoto";
	
	// パラメータ
	public static final String PARAM_LASTCHECK				= "lastcheck";
	public static final String PARAM_GROUPID         	= "groupid";
	public static final String PARAM_GROUPNAME          	= "groupname";
	public static final String PARAM_IMAGES       			= "images";
	public static final String PARAM_USERKEYLIST      		= "userkeyList";
	public static final String PARAM_ATTENDTYPE       		= "attendtype";
	public static final String PARAM_STATUS       			= "status";
	
	/**
	 * コンストラクタ
	 * @param module モジュール名
	 */
	public GroupThread(final String module) {
		
		// moduleName decides which handler run() calls, and it is also sent to the server in every
		// command map.
		super.moduleName = module;
	}
	
	@Override
	public void run() {

		// Each photo variant shares the handler of its plain form; a module not listed here does
		// nothing and notifies no listener.
		if(MODULE_LIST.equals(moduleName)) {
			
			list();
		} else if(MODULE_DETAILVIEW.equals(moduleName)) {
			
			detailview();
		} else if(MODULE_ADDMEMBER.equals(moduleName)) {
			
			addmember();
		} else if(MODULE_MAKEGROUP.equals(moduleName)) {
			
			makegroup();
		} else if(MODULE_MAKEGROUPWITHPHOTO.equals(moduleName)) {
			
			makegroup();
		} else if(MODULE_ATTENDGROUP.equals(moduleName)) {
			
			attendgroup();
		} else if(MODULE_DELETEMEMBER.equals(moduleName)) {
			
			deletemember();
		} else if(MODULE_EDITGROUP.equals(moduleName)) {
			
			editgroup();
		} else if(MODULE_EDITGROUPWITHPHOTO.equals(moduleName)) {

			editgroup();
		}
	}
	
	/**
	 * グループ一覧を取得する
	 */
	private void list() {

		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		// lastcheck is passed through as given; a missing key puts null into the command map.
		cmd.put(PARAM_LASTCHECK, parameter.get(PARAM_LASTCHECK));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// 結果をParseする
		GroupModel res_data[] = null;
		Gson gson = new Gson();
		if(resultModel.isSuccess()) {
			
			try {
				
				// The data member is taken as text and mapped by Gson to an array; a parse error
				// is swallowed and leaves res_data null.
				res_data = gson.fromJson(json.getString("data"), GroupModel[].class);
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			// The listener receives the result model even on failure, so it should check that
			// model before using the data, which may be null.
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
	
	/**
	 * グループの詳細(メンバー一覧)を取得する
	 */
	private void detailview() {
		
		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_LASTCHECK, parameter.get(PARAM_LASTCHECK));
		cmd.put(PARAM_GROUPID, parameter.get(PARAM_GROUPID));
		
		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// 結果をParseする
		ArrayList<FriendModel> res_data = null;
		Gson gson = new Gson();
		if(resultModel.isSuccess()) {

			try {
				
				// TypeToken keeps the generic element type, which a plain class literal would lose
				// to erasure, so Gson builds FriendModel items.
				res_data = gson.fromJson(json.getString("data"), 
						new TypeToken<ArrayList<FriendModel>>(){}.getType());

			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
	
	/**
	 * メンバー追加(グループトーク)
	 */
	private void addmember() {
		
		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_GROUPID, parameter.get(PARAM_GROUPID));
		cmd.put(PARAM_USERKEYLIST, parameter.get(PARAM_USERKEYLIST));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// 結果をParseする
		boolean res_data = false;
		if(resultModel.isSuccess()) {
			
			try {
				
				// changeresult is read only after a successful call; a missing or non-boolean
				// value leaves false, the same as a failed call.
				res_data = json.getBoolean("changeresult");
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
	
	/**
	 * グループ作成(画像も一緒に)
	 */
	private void makegroup() {
		
		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_GROUPNAME, parameter.get(PARAM_GROUPNAME));
		cmd.put(PARAM_USERKEYLIST, parameter.get(PARAM_USERKEYLIST));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = null;
		// The presence of the images key selects a multipart image upload; its value must be a
		// byte array or the cast throws.
		if(parameter.containsKey(PARAM_IMAGES)) {

			byte[] image = (byte[])parameter.get(PARAM_IMAGES);
			json = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, image, "", params, resultModel);
		} else {
			
			json = super.postRpcData(url, params, resultModel);
		}
		
		// 結果をParseする
		GroupModel res_data = null;
		Gson gson = new Gson();
		if(resultModel.isSuccess()) {

			try {
				
				// The whole reply object is mapped to GroupModel, so its field names must match
				// the JSON keys.
				res_data = gson.fromJson(json.toString(), GroupModel.class);
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}

	/**
	 * グループ 参加・辞退
	 */
	private void attendgroup() {
		
		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_GROUPID, parameter.get(PARAM_GROUPID));
		cmd.put(PARAM_ATTENDTYPE, parameter.get(PARAM_ATTENDTYPE));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// 結果をParseする
		boolean res_data = false;
		if(resultModel.isSuccess()) {
			
			try {
				
				// attendresult reports whether joining or declining worked; false also covers a
				// failed call and parse errors.
				res_data = json.getBoolean("attendresult");
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
	
	/**
	 * メンバー削除(グループトーク)
	 */
	private void deletemember() {
		
		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_GROUPID, parameter.get(PARAM_GROUPID));
		cmd.put(PARAM_USERKEYLIST, parameter.get(PARAM_USERKEYLIST));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// 結果をParseする
		boolean res_data = false;
		if(resultModel.isSuccess()) {
			
			try {
				
				// Same changeresult handling as in addmember.
				res_data = json.getBoolean("changeresult");
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
	
	/**
	 * グループ編集(Thumbnailも取得)
	 */
	private void editgroup() {

		// サーバURL
		String url = super.getUrl();
		// パラメータ
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("moduleName", moduleName);
		cmd.put(PARAM_GROUPID, parameter.get(PARAM_GROUPID));
		cmd.put(PARAM_GROUPNAME, parameter.get(PARAM_GROUPNAME));
		cmd.put(PARAM_USERKEYLIST, parameter.get(PARAM_USERKEYLIST));
		// status is sent along with name and members; keys absent from parameter are put as null
		// values.
		cmd.put(PARAM_STATUS, parameter.get(PARAM_STATUS));

		CocoResultModel resultModel = new CocoResultModel();
		// 通信
		Map params = super.makeParameters(cmd, false);
		JSONObject json = null;
		// Same image switch as in makegroup: multipart upload when an image byte array is
		// supplied, plain RPC otherwise.
		if(parameter.containsKey(PARAM_IMAGES)) {

			byte[] image = (byte[])parameter.get(PARAM_IMAGES);
			json = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, image, "", params, resultModel);
		} else {
			
			json = super.postRpcData(url, params, resultModel); 
		}

		// 結果をParseする
		GroupEditResultModel res_data = null;
		Gson gson = new Gson();
		if(resultModel.isSuccess()) {

			try {
				
				// Gson fills url, thumb and editresult from the top-level reply; fields missing
				// there keep null or false.
				res_data = gson.fromJson(json.toString(), GroupEditResultModel.class);
			} catch (Exception e) { }
		}

		// イベント通知
		if(completeListener != null) {
			
			completeListener.onCompleteAction(resultModel, res_data);
		}
	}
}
