/*
 * Performs one friends RPC per thread, chosen by the module path given to the constructor. run
 * matches moduleName against the MODULE_ constants and calls one request method. Each method
 * builds a command map from moduleName plus entries of the inherited parameter map, then posts it.
 * On success it decodes the reply with Gson into a FriendModel or a list of them, or reads a
 * Boolean. The result model and the decoded value, which may be null, then go to completeListener
 * if one is set. parameter has to be filled before the thread runs.
 */
package jp.elbeza.ccnmsg.service.friends;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONObject;

public class FriendThread extends CocoThread
{
	/**
	 * These paths serve both as the value of moduleName and as the keys that run dispatches on.
	 */
	public static final String MODULE_LIST = "/rpc/friends/list";
	public static final String MODULE_RECOMMENDLIST = "/rpc/friends/recommendlist";
	public static final String MODULE_SEARCHFRIEND = "/rpc/friends/searchfriend";
	public static final String MODULE_SEARCHBYQRCODE = "/rpc/friends/searchbyqrcode";
	public static final String MODULE_UPDATEFRIENDINFO = "/rpc/friends/updatefriendinfo";
	public static final String MODULE_CHANGEFRIENDSTATE = "/rpc/friends/changefriendstate";
	public static final String MODULE_CHANGERECOMMENDSTATE = "/rpc/friends/changerecommendstate";
	public static final String MODULE_INVITECODE = "/rpc/friends/invitecode";
	public static final String MODULE_BLOCKLIST = "/rpc/friends/blocklist";
	public static final String MODULE_CHECKFRIENDVERSION = "/rpc/friends/checkfriendversion";
	
	/**
	 * Each key is used in both the inherited parameter map and the posted command, and a request
	 * copies the entry under the same key from one to the other.
	 */
	public static final String PARAM_RKEY = "rkey";
	public static final String PARAM_FRIENDSTATE = "friendstate";
	public static final String PARAM_USERKEYARR = "userkeyarr";
	public static final String PARAM_ENC = "enc";
	public static final String PARAM_FRIENDLIST = "friendList";
	public static final String PARAM_LASTCHECK = "lastcheck";
	public static final String PARAM_SEARCHID = "searchId";

	/**
	 * Any string is accepted. A string that matches no MODULE_ constant makes run return without
	 * sending a request or calling the listener.
	 */
	public FriendThread(String module)
	{
		super();
		moduleName = module;
	}

	@Override
	public void run()
	{
		if (MODULE_LIST.equals(moduleName)) {
			list();	
		} else if (MODULE_RECOMMENDLIST.equals(moduleName)) {
			recommendlist();	
		} else if (MODULE_SEARCHFRIEND.equals(moduleName)) {
			searchfriend();	
		} else if (MODULE_SEARCHBYQRCODE.equals(moduleName)) {
			searchbyqrcode();	
		} else if (MODULE_UPDATEFRIENDINFO.equals(moduleName)) {
			updatefriendinfo();	
		} else if (MODULE_CHANGEFRIENDSTATE.equals(moduleName)) {
			changefriendstate();
		} else if (MODULE_CHANGERECOMMENDSTATE.equals(moduleName)) {
			changefriendstate();
		} else if (MODULE_INVITECODE.equals(moduleName)) {
			invitecode();
		} else if (MODULE_BLOCKLIST.equals(moduleName)) {
			blocklist();
		} else if (MODULE_CHECKFRIENDVERSION.equals(moduleName)) {
			checkfriendversion();
		}
	}
	
	
	
	/**
	 * Sends only moduleName and receives the friend list under data.
	 */
	private void  list()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		
		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		ArrayList<FriendModel> friendModelList = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				// Decoding errors are swallowed, so a successful result can still arrive with a
				// null list. Listeners must check both the result and the list.
				String jsonData = json.getString("data");
				// The anonymous TypeToken subclass keeps the generic type ArrayList<FriendModel>
				// at runtime. Without it, erasure would leave Gson building untyped maps instead
				// of FriendModel objects.
				friendModelList = gson.fromJson(jsonData, new TypeToken<ArrayList<FriendModel>>(){}.getType());
			} catch (Exception e) {
			}
		}	
		
		// Runs on whichever thread executes run, after success or failure alike, so any UI work in
		// the listener has to be moved to the main thread.
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModelList);		
	}
	
	
	/**
	 * Follows the same flow as list, but against the recommend list path.
	 */
	private void  recommendlist()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		
		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		ArrayList<FriendModel> friendModelList = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				String jsonData = json.getString("data");
				friendModelList = gson.fromJson(jsonData, new TypeToken<ArrayList<FriendModel>>(){}.getType());
			} catch (Exception e) {
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModelList);		
	}

	private void  searchfriend()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		// searchId is copied from the parameter map unchanged.
		command.put(PARAM_SEARCHID, this.parameter.get(PARAM_SEARCHID)); 

		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		FriendModel friendModel = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				String jsonData = json.getString("data");
				// data is decoded as a single object. If it is absent or cannot be read as a
				// FriendModel, the exception is swallowed and friendModel stays null.
				friendModel = gson.fromJson(jsonData, FriendModel.class);
			} catch (Exception e) {
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModel);		}	


	/**
	 * Sends the enc and rkey values from a QR code and receives the matching user as one
	 * FriendModel.
	 */
	private void  searchbyqrcode()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		command.put(PARAM_ENC, this.parameter.get(PARAM_ENC));
		command.put(PARAM_RKEY, this.parameter.get(PARAM_RKEY));

		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		FriendModel friendModel = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				String jsonData = json.getString("data");
				friendModel = gson.fromJson(jsonData, FriendModel.class);
			} catch (Exception e) {				
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModel);	
		}
	
	/**
	 * Sends the same enc and rkey pair as searchbyqrcode, but to the invite-code path, and decodes
	 * the reply the same way.
	 */
	private void  invitecode()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		command.put(PARAM_ENC, this.parameter.get(PARAM_ENC));
		command.put(PARAM_RKEY, this.parameter.get(PARAM_RKEY));

		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		FriendModel friendModel = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				String jsonData = json.getString("data");
				friendModel = gson.fromJson(jsonData, FriendModel.class);
			} catch (Exception e) {				
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModel);		}		
	
	
	
	private void  updatefriendinfo()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		// friendList and lastcheck are sent together, and the reply is decoded as a list of
		// FriendModel records.
		command.put(PARAM_FRIENDLIST, this.parameter.get(PARAM_FRIENDLIST)); 
		command.put(PARAM_LASTCHECK, this.parameter.get(PARAM_LASTCHECK)); 
		
		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		ArrayList<FriendModel> friendModelList = null;
		
		Gson gson = new Gson();
		if (resultModel.isSuccess())
		{
			try {
				String jsonData = json.getString("data");
				friendModelList = gson.fromJson(jsonData, new TypeToken<ArrayList<FriendModel>>(){}.getType());
			} catch (Exception e) {				
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, friendModelList);		}	


	/**
	 * Sends the friendstate value and userkeyarr, and reads back a single boolean under
	 * updateresult.
	 */
	private void  changefriendstate()
	{
		String url = super.getUrl();
		
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("moduleName", moduleName);
		command.put(PARAM_FRIENDSTATE, this.parameter.get(PARAM_FRIENDSTATE)); 
		command.put(PARAM_USERKEYARR, this.parameter.get(PARAM_USERKEYARR));
		
		CocoResultModel resultModel = new CocoResultModel();

		Map params = super.makeParameters(command, false);
		JSONObject json = super.postRpcData(url, params, resultModel);
		
		// Boxed so that null can mean no answer. A failure, or a reply without a readable
		// updateresult, leaves it null. For example, {"updateresult":true} yields TRUE, while a
		// reply that lacks the key throws inside the try and yields null.
		Boolean updated = null;
		if (resultModel.isSuccess())
		{
			try {
				updated = json.getBoolean("updateresult");
			} catch (Exception e) {				
			}
		}	
		
		if (completeListener != null)
			completeListener.onCompleteAction(resultModel, updated);		
	}
	

/**
 * Fetches the blocked users as a list of FriendModel, with the same error handling as list.
 */
private void  blocklist()
{
	String url = super.getUrl();
	
	Map<String, Object> command = new HashMap<String, Object>();
	command.put("moduleName", moduleName);
	
	CocoResultModel resultModel = new CocoResultModel();

	Map params = super.makeParameters(command, false);
	JSONObject json = super.postRpcData(url, params, resultModel);
	
	ArrayList<FriendModel> friendModelList = null;
	
	Gson gson = new Gson();
	if (resultModel.isSuccess())
	{
		try {
			String jsonData = json.getString("data");
			friendModelList = gson.fromJson(jsonData, new TypeToken<ArrayList<FriendModel>>(){}.getType());
		} catch (Exception e) {
		}
	}	
	
	if (completeListener != null)
		completeListener.onCompleteAction(resultModel, friendModelList);		
}

/**
 * Sends lastcheck and decodes the FriendModel records returned under data as a list.
 */
private void  checkfriendversion()
{
	String url = super.getUrl();
	
	Map<String, Object> command = new HashMap<String, Object>();
	command.put("moduleName", moduleName);
	command.put(PARAM_LASTCHECK, this.parameter.get(PARAM_LASTCHECK));
	
	CocoResultModel resultModel = new CocoResultModel();

	Map params = super.makeParameters(command, false);
	JSONObject json = super.postRpcData(url, params, resultModel);
	
	ArrayList<FriendModel> friendModelList = null;
	
	Gson gson = new Gson();
	if (resultModel.isSuccess())
	{
		try {
			String jsonData = json.getString("data");
			friendModelList = gson.fromJson(jsonData, new TypeToken<ArrayList<FriendModel>>(){}.getType());
		} catch (Exception e) {
		}
	}	
	
	if (completeListener != null)
		completeListener.onCompleteAction(resultModel, friendModelList);		
}

}
