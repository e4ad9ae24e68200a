/*
 * Runs one stamp-related RPC per instance: the constructor stores an endpoint path in moduleName,
 * and run() dispatches on that path to a private method. Each method copies the inputs it needs
 * from the inherited parameter map into a cmd map tagged with moduleName, turns it into request
 * parameters with makeParameters, posts it, and on a successful CocoResultModel deserializes one
 * JSON field with Gson into a model. The result and that model, which may be null, go together to
 * completeListener if one is set, so callers check result before trusting the model. Inputs must
 * be in parameter before run() executes.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stamp rpc util<br>
 * 
 *
 */
public class StampThread extends CocoThread {

	/**
	 * The name must equal one of the MODULE_ constants; any other value makes run() return without
	 * a request and without calling the listener.
	 */
	public StampThread(String name) {
		moduleName = name;
	}

	/**
	 * Keys for entries in the inherited parameter map; most double as request field names, since
	 * each method copies the value under the same key into cmd. PARAM_ROWNUM and PARAM_ROW_NUM
	 * hold the same string, so both address one entry.
	 */
	public static final String PARAM_TXID = "txid";
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_ROWNUM = "rowNum";
	public static final String PARAM_RANKTYPE = "rankType";
	public static final String PARAM_ROWINDEX = "rowIndex";
	public static final String PARAM_COMMENT = "comment";

	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_ROW_NUM = "rowNum";
	public static final String PARAM_SKEY = "skey";
	public static final String PARAM_TP = "tp";
	public static final String PARAM_PARAMS = "params";
	public static final String PARAM_IMAGES = "images";
	public static final String PARAM_EXECUTEID = "executeid";
	public static final String PARAM_LIST_NUM = "listnum";
	public static final String PARAM_TIME = "time";
	public static final String PARAM_AFTER = "after";
	public static final String PARAM_SEARCH = "search";
    /**
     * Only the exact value "Y" under this key routes MODULE_LIST to listWithCommentCount in run().
     */
    public static final String PARAM_WITH_COMMENT_COUNT = "cmtcountYn";

	// RPC-MODULE定義
	public static final String MODULE_LIST = "/rpc/stamp/zipranking";
	/**
	 * Each path is both the value run() compares moduleName against and the moduleName entry sent
	 * in every request.
	 */
	public static final String MODULE_INFO = "/rpc/stamp/info";
	public static final String MODULE_CHANGETYPE = "/rpc/stamp/changetype";
	public static final String MODULE_CACHEDMYLIST = "/rpc/stamp/cachedmylist";
	public static final String MODULE_UPLOADSTAMP = "/rpc/app/imagegateway/uploadstamp";
	public static final String MODULE_RECOMMEND = "/rpc/stamp/todayrecolist";
	public static final String MODULE_FRIEND_STAMP_LIST = "/rpc/stamp/frstamplist";
	public static final String MODULE_SUMTAGS = "/rpc/stamp/sumtags";
	public static final String MODULE_CLOUDTAGS = "/rpc/stamp/cloudtags";
	public static final String MODULE_FINDTAGS = "/rpc/stamp/findtags";
	public static final String MODULE_COMMENT_LIST = "/rpc/stamp/cmtlist";
	public static final String MODULE_COMMENT_WRITE = "/rpc/stamp/cmtwrite";
	public static final String MODULE_COMMENT_DELETE = "/rpc/stamp/cmtdelete";
	public static final String MODULE_STAMP_NOTILIST = "/rpc/stamp/notilist";

	@Override
	public void run() {
		if (StampThread.MODULE_LIST.equals(moduleName)) {
            // The cast requires a String or null under this key; any other type throws
            // ClassCastException before a request is made.
            String isIncludeCommentCount = (String) parameter.get(PARAM_WITH_COMMENT_COUNT);
            // Example: "Y" selects listWithCommentCount, while null, "", "y" or "N" all fall
            // through to list().
            if (!TextUtils.isEmpty(isIncludeCommentCount)
                    && TextUtils.equals("Y", isIncludeCommentCount)) {
                listWithCommentCount();
            } else {
                list();
            }
        } else if (StampThread.MODULE_INFO.equals(moduleName)) {
			info();
		} else if (StampThread.MODULE_CHANGETYPE.equals(moduleName)) {
			changetype();
		} else if (StampThread.MODULE_CACHEDMYLIST.equals(moduleName)) {
			cachedmylist();
		} else if (StampThread.MODULE_UPLOADSTAMP.equals(moduleName)) {
			upload();
		} else if (StampThread.MODULE_RECOMMEND.equals(moduleName)) {
			recommend();
		} else if (StampThread.MODULE_FRIEND_STAMP_LIST.equals(moduleName)) {
			frstamplist();
		} else if (StampThread.MODULE_SUMTAGS.equals(moduleName)) {
			sumtags();
		} else if (StampThread.MODULE_CLOUDTAGS.equals(moduleName)) {
			cloudtags();
		} else if (StampThread.MODULE_FINDTAGS.equals(moduleName)) {
			findtags();
		} else if (StampThread.MODULE_COMMENT_LIST.equals(moduleName)) {
			getCommentList();
		} else if (StampThread.MODULE_COMMENT_WRITE.equals(moduleName)) {
			writeComment();
		} else if (StampThread.MODULE_COMMENT_DELETE.equals(moduleName)) {
			deleteComment();
		} else if (StampThread.MODULE_STAMP_NOTILIST.equals(moduleName)) {
			getRecentActivities();
		}
	}

	/**
	 * list<br>
	 * スタンプランキング一覧の取得
	 */
	private void list() {
		// parameter取得
		String url = super.getUrl();

		// Absent parameters are copied as null values, which HashMap accepts; the cmtcountYn entry
		// is forwarded here too even though run() chose the plain list.
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_RANKTYPE, parameter.get(StampThread.PARAM_RANKTYPE));
		cmd.put(StampThread.PARAM_ROWINDEX, parameter.get(StampThread.PARAM_ROWINDEX));
		cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
        cmd.put(StampThread.PARAM_WITH_COMMENT_COUNT, parameter.get(StampThread.PARAM_WITH_COMMENT_COUNT));
        CocoResultModel result = new CocoResultModel();
		// list, listWithCommentCount, info, changetype and cachedmylist call makeParameters with
		// false; the methods after them use the one-argument form.
		Map<String, Object> params = super.makeParameters(cmd, false);
		// postRpcData records the outcome in result; entity is only read after result.isSuccess()
		// confirms the call succeeded.
		JSONObject entity = super.postRpcData(url, params, result);

		StampRankListModel stampList = null;
		Gson gson = new Gson();
		if (result.isSuccess()) {
			// Any exception, from a missing data key to a Gson mismatch, is swallowed, so the
			// listener can see a successful result with a null stampList.
			try {
				String data = entity.getString("data");
				stampList = gson.fromJson(data, StampRankListModel.class);
			} catch (Exception e) {
			}
		}
		// The listener is optional; without one the request still runs and its outcome is dropped.
		if (completeListener != null)
			completeListener.onCompleteAction(result, stampList);

	}

    /**
     * listWithCommentCount<br>
     * スタンプランキング一覧とコメントカウントの取得
     */
    private void listWithCommentCount() {

        String url = super.getUrl();
        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        cmd.put(StampThread.PARAM_RANKTYPE, parameter.get(StampThread.PARAM_RANKTYPE));
        cmd.put(StampThread.PARAM_ROWINDEX, parameter.get(StampThread.PARAM_ROWINDEX));
        cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
        cmd.put(StampThread.PARAM_WITH_COMMENT_COUNT, parameter.get(StampThread.PARAM_WITH_COMMENT_COUNT));
        CocoResultModel result = new CocoResultModel();
        Map<String, Object> params = super.makeParameters(cmd, false);

        JSONObject entity = super.postRpcData(url, params, result);
        // Created before the request, so the listener receives a non-null wrapper even on failure,
        // with its fields left null.
        StampRankListWithCommentCountModel listModel = new StampRankListWithCommentCountModel();
        Gson gson = new Gson();
        if (result.isSuccess()) {
                try {
                    StampRankListModel model = gson.fromJson(entity.getString("data"), StampRankListModel.class);
                    // Gson returns null for empty or null JSON text; the empty replacement keeps
                    // stampRankListModel non-null once parsing got this far.
                    if (model == null) {
                        model = new StampRankListModel();
                    }
                    // Assigned before the counts are parsed, so a missing or malformed
                    // cmtcountlist key still leaves the ranking in place; the counts come from a
                    // top-level key beside data, not from inside it.
                    listModel.stampRankListModel = model;

                    listModel.cmtcountlist = gson.fromJson(entity.getString("cmtcountlist"), StampRankListWithCommentCountModel.Cmtcountlist[].class);
                } catch (Exception e) {
                }

        }
        if (completeListener != null)
            completeListener.onCompleteAction(result, listModel);
    }

	/**
	 * info<br>
	 * スタンプ情報の取得
	 */
	private void info() {
		// parameter取得
		String url = super.getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// The stamp is identified solely by skey.
		cmd.put(StampThread.PARAM_SKEY, parameter.get(StampThread.PARAM_SKEY));
		CocoResultModel result = new CocoResultModel();
		Map<String, Object> params = super.makeParameters(cmd, false);
		JSONObject entity = super.postRpcData(url, params, result);

		// Gson fills StampModel by field name, so the JSON keys must match fields such as id or
		// isFavorite rather than the column names fromCursor uses.
		StampModel stamp = null;
		if (result.isSuccess()) {
			try {
				String data = entity.getString("data");
				Gson gson = new Gson();
				stamp = gson.fromJson(data, StampModel.class);


			} catch (Exception e) {
			}
		}
		if (completeListener != null)
			completeListener.onCompleteAction(result, stamp);
	}

	/**
	 * changetype<br>
	 * 　スタンプの属性を変更する<br>
	 */
	private void changetype() {
		// parameter取得
		String url = super.getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// tp and params pass through unchanged; the response data is expected as a JSON array, one
		// StampChangeModel per element.
		cmd.put(StampThread.PARAM_TP, parameter.get(StampThread.PARAM_TP));
		cmd.put(StampThread.PARAM_PARAMS, parameter.get(StampThread.PARAM_PARAMS));
		CocoResultModel result = new CocoResultModel();
		Map<String, Object> params = super.makeParameters(cmd, false);
		JSONObject entity = super.postRpcData(url, params, result);

		StampChangeModel[] stamps = null;
		if (result.isSuccess()) {
			try {
				String data = entity.getString("data");
				Gson gson = new Gson();
				stamps = gson.fromJson(data, StampChangeModel[].class);

			} catch (Exception e) {
			}
		}
		if (completeListener != null)
			completeListener.onCompleteAction(result, stamps);

	}

	/**
	 * cachedmylist<br>
	 * 　キャッシュ保存しているスタンプ一覧の取得<br>
	 */
	private void cachedmylist() {
		// parameter取得
		String url = super.getUrl();

		// Only moduleName is sent; the list depends on nothing in parameter.
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		CocoResultModel result = new CocoResultModel();
		Map<String, Object> params = super.makeParameters(cmd, false);
		JSONObject entity = super.postRpcData(url, params, result);

		ArrayList<StampChangeModel.StampModifiedModel> list = null;
		if (result.isSuccess()) {
			try {
				String data = entity.getString("data");
				Gson gson = new Gson();
				// A TypeToken subclass keeps the element type, so Gson builds StampModifiedModel
				// objects rather than untyped maps.
				Type listType = new TypeToken<ArrayList<StampChangeModel.StampModifiedModel>>() {
				}.getType();
				list = gson.fromJson(data, listType);

			} catch (Exception e) {
			}
		}
		if (completeListener != null)
			completeListener.onCompleteAction(result, list);

	}

	/**
	 * upload<br>
	 * 　スタンプのアップロード<br>
	 */
	private void upload() {
		// parameter取得
		String url = super.getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_EXECUTEID, parameter.get(StampThread.PARAM_EXECUTEID));
		cmd.put(StampThread.PARAM_UUID, parameter.get(StampThread.PARAM_UUID));
		CocoResultModel result = new CocoResultModel();
		Map<String, Object> params = super.makeParameters(cmd);
		// The image must be stored as a byte[] under images; it travels as the multipart body,
		// while executeid and uuid go in params.
		byte[] image = (byte[]) parameter.get(StampThread.PARAM_IMAGES);
		JSONObject entity = super.postMultipartData(url, RpcThread.MultipartType.IMAGE, image, "", params, result);

		StampUploadResultModel stamp = null;
		if (result.isSuccess()) {
			try {
				Gson gson = new Gson();
				// The whole response object is mapped, not a nested data field, so its top-level
				// keys must match StampUploadResultModel's fields.
				stamp = gson.fromJson(entity.toString(), StampUploadResultModel.class);

			} catch (Exception e) {
			}
		}
		if (completeListener != null)
			completeListener.onCompleteAction(result, stamp);

	}

	/**
	 * recommend<br>
	 * 　推薦スタンプリストの取得<br>
	 */
	private void recommend() {
		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// page and listnum are forwarded; no rowNum is sent for recommendations.
		cmd.put(StampThread.PARAM_PAGE, parameter.get(StampThread.PARAM_PAGE));
		cmd.put(StampThread.PARAM_LIST_NUM, parameter.get(StampThread.PARAM_LIST_NUM));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		List<StampRecommendListModel> recommendList = null;

		Type listType = new TypeToken<List<StampRecommendListModel>>() {
		}.getType();

		if (result.isSuccess()) {
			Gson gson = new Gson();
			// Unlike the catch-all blocks above, this try handles only JsonSyntaxException and
			// JSONException; any other exception leaves run() before the listener is called.
			try {
				// Recommendations come from the top-level list key, unlike the data key read
				// elsewhere.
				String list = entity.getString("list");
				recommendList = gson.fromJson(list, listType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, recommendList);
		}
	}

	/**
	 * frstamplist<br>
	 * 　フレンドのスタンプリストの取得<br>
	 */
	private void frstamplist() {
		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		// The request carries txid, page and rowNum from parameter; the reply's data object
		// becomes one FriendStampListModel.
		cmd.put(StampThread.PARAM_TXID, parameter.get(StampThread.PARAM_TXID));
		cmd.put(StampThread.PARAM_PAGE, parameter.get(StampThread.PARAM_PAGE));
		cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		FriendStampListModel friendStampList = null;

		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {

				String data = entity.getString("data");
				friendStampList = gson.fromJson(data, FriendStampListModel.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, friendStampList);
		}
	}

	/**
	 * sumtags<br>
	 * 　スタンプの登録タグを取得<br>
	 */
	private void sumtags() {
		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		// Like cloudtags, this sends only moduleName and expects data to be a JSON array, here of
		// TaggedStampListModel.
		ArrayList<TaggedStampListModel> tagedStampList = null;
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {

				String data = entity.getString("data");
				Type listType = new TypeToken<ArrayList<TaggedStampListModel>>(){}.getType();
				tagedStampList = gson.fromJson(data, listType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, tagedStampList);
		}
	}

	/**
	 * cloudtags<br>
	 * 　タグcloudの一覧を取得<br>
	 */
	private void cloudtags() {
		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		// Each array element becomes one StampTagCloudModel with tag and cnt.
		ArrayList<StampTagCloudModel> tagCloudList = null;
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {

				String data = entity.getString("data");
				Type listType = new TypeToken<ArrayList<StampTagCloudModel>>(){}.getType();
				tagCloudList = gson.fromJson(data, listType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, tagCloudList);
		}

	}

	/**
	 * findtags<br>
	 * 　スタンプの登録タグから検索<br>
	 */
	private void findtags() {
		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_TXID, parameter.get(StampThread.PARAM_TXID));
		cmd.put(StampThread.PARAM_PAGE, parameter.get(StampThread.PARAM_PAGE));
		cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
		// search is sent alongside the same txid, page and rowNum inputs as frstamplist; data is
		// parsed as one StampTagSearchModel object.
		cmd.put(StampThread.PARAM_SEARCH, parameter.get(StampThread.PARAM_SEARCH));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		StampTagSearchModel stampTagSearchModel = null;
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {

				String data = entity.getString("data");
				stampTagSearchModel = gson.fromJson(data, StampTagSearchModel.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, stampTagSearchModel);
		}
	}

	/**
	 * getCommentList<br>
	 * コメントリストの取得
	 */
	private void getCommentList() {

		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_SKEY, parameter.get(StampThread.PARAM_SKEY));
		// Besides skey, rowNum, time and after are forwarded exactly as stored, including null
		// when absent.
		cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
		cmd.put(StampThread.PARAM_TIME, parameter.get(StampThread.PARAM_TIME));
		cmd.put(StampThread.PARAM_AFTER, parameter.get(StampThread.PARAM_AFTER));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		List<StampCommentModel> commentList = null;

		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {

				String data = entity.getString("data");
				Type listType = new TypeToken<List<StampCommentModel>>(){}.getType();
				// A JsonSyntaxException from Gson is caught below and leaves commentList null.
				commentList = gson.fromJson(data, listType);

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (completeListener != null) {
			completeListener.onCompleteAction(result, commentList);
		}
	}

	/**
	 * writeComment<br>
	 * コメントの作成
	 */
	private void writeComment() {

		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_SKEY, parameter.get(StampThread.PARAM_SKEY));
		cmd.put(StampThread.PARAM_COMMENT, parameter.get(StampThread.PARAM_COMMENT));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		// The response body is discarded; only result reaches the listener, with a null model.
		super.postRpcData(url, params, result);

		if (completeListener != null) {
			completeListener.onCompleteAction(result, null);
		}
	}

	/**
	 * deleteComment<br>
	 * コメントの削除
	 */
	private void deleteComment() {

		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_SKEY, parameter.get(StampThread.PARAM_SKEY));
		// A comment is addressed by skey together with time; as with writeComment, the listener
		// gets only result and a null model.
		cmd.put(StampThread.PARAM_TIME, parameter.get(StampThread.PARAM_TIME));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		super.postRpcData(url, params, result);

		if (completeListener != null) {
			completeListener.onCompleteAction(result, null);
		}
	}

	/**
	 * Fetches recent activity entries using the time and rowNum inputs and delivers them as a list
	 * of StampRecentActivityModel.
	 */
	private void getRecentActivities() {

		String url = getUrl();

		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("moduleName", moduleName);
		cmd.put(StampThread.PARAM_TIME, parameter.get(StampThread.PARAM_TIME));
		cmd.put(StampThread.PARAM_ROW_NUM, parameter.get(StampThread.PARAM_ROW_NUM));
		CocoResultModel result = new CocoResultModel();

		Map<String, Object> params = makeParameters(cmd);
		JSONObject entity = super.postRpcData(url, params, result);

		List<StampRecentActivityModel> activities = null;

		Gson gson = new Gson();
		// Unlike the other methods, the parse runs regardless of result.isSuccess(); a missing
		// data key lands in the JSONException branch and leaves activities null.
		try {

			String data = entity.getString("data");
			Type listType = new TypeToken<List<StampRecentActivityModel>>(){}.getType();
			activities = gson.fromJson(data, listType);

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (completeListener != null) {
			completeListener.onCompleteAction(result, activities);
		}
	}
}
