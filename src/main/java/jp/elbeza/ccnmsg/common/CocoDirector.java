package jp.elbeza.ccnmsg.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.elbeza.android.common.model.Version;
import jp.elbeza.android.common.security.AesCryptUtil;
import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.friends.UpdateFriendModel;
import jp.elbeza.ccnmsg.service.group.GroupDbManager;
import jp.elbeza.ccnmsg.service.group.GroupModel;
import jp.elbeza.ccnmsg.service.group.GroupThread;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.NewsData;
import jp.elbeza.ccnmsg.service.setting.NoticeModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.service.setting.VersionInfoModel;
import jp.elbeza.ccnmsg.service.stamp.FriendStampListModel;
import jp.elbeza.ccnmsg.service.stamp.StampDbManager;
import jp.elbeza.ccnmsg.service.stamp.StampModel;
import jp.elbeza.ccnmsg.service.stamp.TaggedStampListModel;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkThread;
import jp.elbeza.ccnmsg.utility.CocoUtil;
import jp.elbeza.ccnmsg.utility.Flurry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CocoDirector {

	/* 변수들 */
	private CocoNextApplication application;
	private FriendsDbManager mFriendsDbManager = null;
	private TalkListDbManager mTalkListDbManager = null;
	private GroupDbManager mGroupDbManager = null;
	
	/**
	 * Eager singleton. The Context is only available after setApplication, so every accessor that
	 * touches context must run after that call.
	 */
	private static final CocoDirector instance = new CocoDirector();
	private Context context;
	private ArrayList<FriendModel> friends_list;
	private String myUserkey = null;
	private VersionInfoModel versionInfo = null;
	private ArrayList<NewsData> news_list;
	private ArrayList<Integer> readList = null;
	private int news_counts_per_page = 0;
	private int screen_width;
	private int screen_height;
	private String inviteUrl = null;
	private Object all_purpose_global_object;
	private FriendStampListModel friendStamps;
	
	private ArrayList<TaggedStampListModel> public_featured_list = null;	// recommended stamp tagged list
	private long public_featured_getTime = 0;

	private ArrayList<StampModel> public_new_list = null;					// new stamp tagged list
	private long public_new_getTime = 0;
	
	private ArrayList<StampModel> public_popular_list = null;					// popular stamp tagged list
	private long public_popular_getTime = 0;
	
	/**
	 * 생성자
	 */
	private CocoDirector() {
	}

	public static CocoDirector getInstance() {
		return instance;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The DB handles are closed on finalization as well as in clearDirector.
		closeAllDb();
	}	
	
	public void setApplication(CocoNextApplication app) {
		this.application = app;
		this.context = app.getBaseContext();
	}
	public CocoNextApplication getApplication() {
		return this.application;
	}

	public void setScreenSize(int w, int h) {
		screen_width = w;
		screen_height = h;
	}
	
	/**
	 * Wipes all preferences, internal files and DB files, so the user key, profile and passcode
	 * are all lost. The cached DB handles are closed first so the database files can be deleted.
	 */
	public void clearDirector() {
		//  현재의 디렉터는 더 이상 사용되어서는 안된다.
		closeAllDb();
		friends_list = null;
		myUserkey = null;
		// commit runs synchronously, so the preferences are already empty before the files are
		// removed.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		CocoUtil.deleteAllFiles(context.getFilesDir());
		CocoUtil.deleteAllDbFiles(context);
	}	
	
	/**
	 * 모든 Database의 핸들을 닫아준다.
	 */
	private void closeAllDb() {
		if (mFriendsDbManager != null)
			mFriendsDbManager.close();
		mFriendsDbManager = null;
		
		if (mTalkListDbManager != null)
			mTalkListDbManager.close();
		mTalkListDbManager = null;

		if (mGroupDbManager != null)
			mGroupDbManager.close();
		mGroupDbManager = null;
	}

	/**
	 * FriendsDB 핸들러를 반환한다.
	 * @return
	 */
	public FriendsDbManager getFriendsDbManager() {
		if (mFriendsDbManager == null)
			mFriendsDbManager = new FriendsDbManager(context);
		return mFriendsDbManager;
	}

	/**
	 * TalkListDb 핸들러를 반환한다.
	 * @return
	 */
	public TalkListDbManager getTalkListDbManager() {
		if (mTalkListDbManager == null)
			mTalkListDbManager = new TalkListDbManager(context);
		return mTalkListDbManager;
	}

	/**
	 * GroupDb 핸들러를 반환한다.
	 * @return
	 */
	public GroupDbManager getGroupDbManager() {
		if (mGroupDbManager == null) {
			mGroupDbManager = new GroupDbManager(context);
		}
		return mGroupDbManager;
	}

	
	/**
	 * 현재 로그인된 본인의 Userkey를 반환한다.
	 * userkey는 캐시하며 SharedPreference에 최초 로그인시 저장한다.
	 * @return
	 */
	public String getMyUserkey() {
		// The user key is read from memory, then from preferences, and finally from the version
		// header, which is then persisted. A null header key is stored and re-read as missing next
		// time.
		if (myUserkey == null) {
			myUserkey = PreferenceManager.getDefaultSharedPreferences(context).getString("jp.elbeza.ccnmsg.pref.userkey", null);
		}
		if (myUserkey == null) {
			myUserkey = CommonServiceLocator.getInstance().getVersion().getHeader().getUserkey();
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("jp.elbeza.ccnmsg.pref.userkey", myUserkey);
			editor.commit();
		}
		return myUserkey;
	}

	/**
	 * retrieves the original profile data from shared preference.
	 * @return
	 */
	public ProfileData getProfileData() {
		ProfileData data = null;
		String profile_data = PreferenceManager.getDefaultSharedPreferences(context).getString("jp.elbeza.ccnmsg.pref.profile", null);
		// A missing profile is reported with the caller's stack trace so the path that read it too
		// early can be found. null is returned.
		if (profile_data == null) {
			StringBuilder messageBuilder = new StringBuilder("profile data is null\n");
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			 for (StackTraceElement stackTraceElement : stackTraceElements) {
				 messageBuilder.append(stackTraceElement.toString());
				 messageBuilder.append("\n");
			}
			 Flurry.error(Flurry.ErrorEvent.ERROR_PROFILE_IS_NULL, messageBuilder.toString());
		}
		else {
			try {
				// Malformed JSON also yields null, and the parser's stack trace is reported.
				data = new Gson().fromJson(profile_data, ProfileData.class);
			} catch (JsonSyntaxException e) {
				StringBuilder messageBuilder = new StringBuilder(e.getMessage() + "\n");
				StackTraceElement[] stackTraceElements = e.getStackTrace();
				 for (StackTraceElement stackTraceElement : stackTraceElements) {
					 messageBuilder.append(stackTraceElement.toString());
					 messageBuilder.append("\n");
				}
				 Flurry.error(Flurry.ErrorEvent.ERROR_PROFILE_JSON_PARSE, messageBuilder.toString());
			}
		}
		return data;
	}
	
	
	/**
	 * stores the profile data in shared preference as json.
	 * @param data
	 */
	public void saveProfileData(ProfileData data) {
		if (data != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("jp.elbeza.ccnmsg.pref.profile", new Gson().toJson(data).toString());
			editor.commit();
		}
	}

	/**
	 * removes original and latest profile photo files in local storage.
	 */
	public void removeProfilePhotos() {
		context.deleteFile("profile_large.jpg");
		context.deleteFile("profile.jpg");
	}
	
	
	/**
	 * Returns null when the file does not exist or cannot be opened. The caller closes the stream.
	 */
	public FileInputStream getProfilePhotoFileInput(boolean large) {
		FileInputStream is = null;
		try {
			if (large) {
				is = context.openFileInput("profile_large.jpg");
			}
			else {
				is = context.openFileInput("profile.jpg");
			}
		}
		catch (Exception e) {}
		
		return is;
	}
	
	/**
	 * Returns null on failure. MODE_PRIVATE overwrites any existing file.
	 */
	public FileOutputStream getProfilePhotoFileOutput(boolean large) {
		FileOutputStream os = null;
		try {
			if (large) {
				os = context.openFileOutput("profile_large.jpg", Context.MODE_PRIVATE);
			}
			else {
				os = context.openFileOutput("profile.jpg", Context.MODE_PRIVATE);
			}
		}
		catch (Exception e) {}
		
		return os;
	}
	
	/**
	 * internal function. set data.
	 * @param data
	 */
	public void setVersionInfo(VersionInfoModel data) {
		this.versionInfo = data;
	}
	
	
	/**
	 * retrieves version information from server.
	 * @param listener
	 * @return version information
	 */
	public VersionInfoModel getVersionInfo(final CocoCompleteListener listener) {
		// When nothing is cached yet, this returns null immediately and the fetch result arrives
		// later through the listener. Once a result is cached it is returned with no network call.
		if (this.versionInfo == null) {
			SettingThread t = new SettingThread("/rpc/app/version/versioninfo");
			t.setCompleteListener(new CocoCompleteListener() {
				
				@Override
				public void onComplete(CocoResultModel result, Object obj) {
					VersionInfoModel versionInfo = (VersionInfoModel) obj;
					boolean can_run_app = true;
					if (result.isSuccess()) {
						if (versionInfo != null) {
							 CocoDirector.getInstance().setVersionInfo(versionInfo);
							 Version clientVersion = CommonServiceLocator.getInstance().getVersion();
							 // When the client's versionCode is below the server minimum, the
							 // forced-update screen is shown and the listener is never called, so
							 // callers must not wait on it.
							 if (versionInfo.minVersion > clientVersion.versionCode) {
								 can_run_app = false;
								 
								 Intent aIntent = new Intent(CocoDirector.this.context, ForceLogoutActivity.class);
								 aIntent.putExtra("title", context.getString(R.string.m_popup_forceupdate_title));
								 aIntent.putExtra("message", context.getString(R.string.m_popup_forceupdate_defaultmessage));
								 aIntent.putExtra("uri", versionInfo.marketUrl);
								 aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								 context.startActivity(aIntent);
							 }
						}
					}
					if (can_run_app) {
						if (listener != null)
							listener.onComplete(result, obj);
					}
				}
			});	
			t.start();
		}
		// On the first call this is still null, because the fetch runs on another thread.
		return this.versionInfo;
	}
	
	
	/**
	 * internal function.<br>
	 * retrieves the recommended friend list from server.<br>
	 * @param listener
	 */
	public void getRecommendedList(final CocoCompleteListener listener) {
		FriendThread t = new FriendThread("/rpc/friends/recommendlist");
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if (listener != null) {
					listener.onComplete(result, obj);
				}
			}
		});
		t.start();
	}

	
	/**
	 * 'Add new friend' function.<br>
	 * you need to use this function to add a new friend.<br>
	 * if the target is in the recommended list, its recommend state is changed to friend,
	 * otherwise the friend info is updated on the server.
	 * @param target
	 * @param listener
	 */
	public void addNewFriend(final FriendModel target, final CocoCompleteListener listener) {
		// A null target does nothing, and the listener is never called.
		if (target != null) {
			
			// find if it's in the recommendation list.
			CocoDirector.this.getRecommendedList(new CocoCompleteListener() {
				@Override
				public void onComplete(CocoResultModel result, Object obj) {
					ArrayList<FriendModel> recommendList = (ArrayList<FriendModel>) obj;
					// The recommended list is fetched fresh on every add to choose which endpoint
					// to call, which relies on FriendModel.equals.
					boolean found_in_list = true;
					if (recommendList == null) {
						found_in_list = false;
					}
					else {
						found_in_list = false;
						for (FriendModel recomm: recommendList) {
							if (recomm.equals(target)) {
								found_in_list = true;
								break;
							}
						}
					}
					if (found_in_list) {
						doActualAddNewFriendRecommend(target, listener);
					}
					else {
						doActualAddNewFriendNoRecommend(target, listener);
					}
				}
			});
		}
	}
	private void doActualAddNewFriendRecommend(final FriendModel target, final CocoCompleteListener listener) {
		String[] userkey_list = new String[1];
		userkey_list[0] = target.userkey;
		
		JSONArray json = null;
		String jsondata = new Gson().toJson(userkey_list);
		try {
			json = new JSONArray(jsondata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FriendThread t = new FriendThread("/rpc/friends/changerecommendstate");
		t.addParam("friendstate", "F");
		t.addParam("userkeyarr", json);
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				// Relation 10 is the value this class uses for a plain friend, as in unhideFriend
				// and the default in changeFriendState.
				if ( (result.isSuccess()) && ((Boolean)obj) ){
					Flurry.rec(Flurry.Event.FRIEND_ADD);
					// DB를 쓴다.
					target.relation = 10;
					CocoDirector.this.addNewFriendsToDb(target);

					// 새 친구 있을 때 친구탭에 알림 표시하는 코드.
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(CocoDirector.this.context).edit();
					// This flag lights the new-contact indicator on the friends tab.
					e.putBoolean("jp.elbeza.ccnmsg.pref.flag_new_contact", true).commit();

					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
					CocoDirector.this.context.sendBroadcast(intent);
				}
				else {
					// A server reply of false is turned into a failure for the listener.
					result.setSuccess(false);
				}
				
				if (listener != null)
					listener.onComplete(result, obj);			
			}
		});
		t.start();
		
	}
	private void doActualAddNewFriendNoRecommend(final FriendModel target, final CocoCompleteListener listener) {
		
		UpdateFriendModel[] data = new UpdateFriendModel[1];
		data[0] = new UpdateFriendModel();
		data[0].userkey = target.userkey;
		
		JSONArray json = null;
		String jsondata = new Gson().toJson(data);
		try {
			json = new JSONArray(jsondata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.friend_list_get", 0);
		FriendThread t = new FriendThread("/rpc/friends/updatefriendinfo");
		t.addParam("friendList", json);
		// lastcheck sends the last friend-list sync time, so the server can return all friends
		// changed since then, not only the target.
		t.addParam("lastcheck", lastGet);		
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				ArrayList<FriendModel> new_friends = (ArrayList<FriendModel>) obj;
				// A failed request changes nothing here. On success addNewFriendsToDb accepts null,
				// and result.getTime() is then stored.
				if (result.isSuccess()) {
					Flurry.rec(Flurry.Event.FRIEND_ADD);
							
					CocoDirector.this.addNewFriendsToDb(new_friends);
					
					// 새 친구 있을 때 친구탭에 알림 표시하는 코드.
					SharedPreferences.Editor e = pref.edit();
					// The sync mark advances to server time, so the next call asks only for later
					// changes.
					e.putLong("jp.elbeza.ccnmsg.pref.friend_list_get", result.getTime());
					e.putBoolean("jp.elbeza.ccnmsg.pref.flag_new_contact", true);
					e.commit();
					
					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
					CocoDirector.this.context.sendBroadcast(intent);
				}
				
				if (listener != null)
					listener.onComplete(result, obj);			
			}
		});
		t.start();
	}

	/**
	 * set friend list.<br>
	 * internal function. 친구 업데이트 산하에서 단독으로 쓰여서는 안된다.
	 * @param list
	 */
	public void setFriendsList(ArrayList<FriendModel> list) {
		// The caller's list is kept as the cache and also written to the DB.
		friends_list = list;
		FriendsDbManager db = getFriendsDbManager();
		db.addFriendsListData(list);
	}
	
	/**
	 * update friends list.<br>
	 * internal function. 단독으로 쓰여서는 안되며 친구리스트 업데이트 결과로서 쓰여야 한다.
	 * @param list
	 */
	public void updateFriendsList(ArrayList<FriendModel> list) {
		FriendsDbManager db = getFriendsDbManager();
		db.addFriendsListData(list);
		
		// The cache is dropped rather than merged, so the next getFriendsList reloads the complete
		// set from the DB.
		friends_list = null;		// List 불러와질 때 db를 쿼리해서 받아오도록 한다.
	}

	/**
	 * adds new friends to the db and the cached list, marking them as new.
	 * @param list
	 */
	private void addNewFriendsToDb(ArrayList<FriendModel> list) {
		if (list != null) {
			FriendsDbManager db = getFriendsDbManager();
			db.addFriendsListData(list);
			
			// When the cache is null it stays null, so the next getFriendsList reloads the full
			// list from the DB.
			for (FriendModel friend : list) {
				// Entries are marked is_new_friend in memory only, after the DB write.
				friend.is_new_friend = true;
			}
			if (friends_list != null) {
				friends_list.addAll(list);
			}
		}
	}
	public void addNewFriendsToDb(FriendModel friend) {
		FriendsDbManager db = getFriendsDbManager();
		db.addFriendsData(friend);
		
		friend.is_new_friend = true;
		if (friends_list != null) {
			friends_list.add(friend);
		}
	}

	
	
	/**
	 * 친구 리스트를 가져온다. 캐시가 없으면 DB에서 읽는다.<br>
	 * it is purely local function.
	 * @return
	 */
	public ArrayList<FriendModel> getFriendsList() {
		if (this.friends_list != null) {
			return this.friends_list;
		}
		else {
			FriendsDbManager db = getFriendsDbManager();
			this.friends_list = db.getFriendsList();
			return this.friends_list;
		}
	}

	
	/**
	 * clears the local cache of the friend list.<br>
	 * so if there are any local DB update, this should be called to clear cache.<br>
	 * @param notify
	 */
	public void clearFriendsList(boolean notify) {
		this.friends_list = null;
		
		if (notify) {
			Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
			context.sendBroadcast(intent);
		}		
	}

	/**
	 * 친구정보를 찾는다.
	 * it is purely local function.
	 * @param userkey
	 * @return
	 */
	public FriendModel findFriend(String userkey) {
		FriendsDbManager db = getFriendsDbManager();
		return db.getOnlyFriendData(userkey);
	}

	/**
	 * 친구정보를 찾는다.
	 * it is purely local function.
	 * @param userkey
	 * @return
	 */
	public FriendModel findAllFriend(String userkey) {
		FriendsDbManager db = getFriendsDbManager();
		return db.getFriendData(userkey);
	}	
	
	/**
	 * DB에 저장된 친구의 관계를 반환한다.
	 * @param userkey
	 * @return
	 */
	public int getRelation(String userkey) {
		FriendsDbManager db = getFriendsDbManager();
		return db.getRelation(userkey);
	}
	
	/**
	 * 차단버튼을 눌렀을 때 처리하는 Tx를 한다.
	 * @param user
	 * @param listener
	 */
	public void blockSingleFriend(FriendModel user, CocoCompleteListener listener) {
		ArrayList<FriendModel> users = new ArrayList<FriendModel>();
		users.add(user);
		
		// 친구관계인지, 추천 바로 차단인지 구분하자
		FriendsDbManager db = getFriendsDbManager();
		// Someone who is or was a friend goes through changefriendstate; a recommended-only user
		// goes through changerecommendstate.
		boolean isOrWasFriend = db.isInFriendList(user.userkey);
		changeFriendState(users, "B", isOrWasFriend, listener);
	}

	
	/**
	 * 차단유저 리스트에서 '차단해제' 버튼을 눌렀을 때 처리하는 Tx를 한다.
	 * @param user
	 * @param listener
	 */
	public void unblockSingleFriend(FriendModel user, CocoCompleteListener listener) {
		ArrayList<FriendModel> users = new ArrayList<FriendModel>();
		users.add(user);
		
		FriendsDbManager db = getFriendsDbManager();
		boolean isOrWasFriend = db.isInFriendList(user.userkey);
		String state;
		// Unblocking restores a past friend with "F". A recommended user gets "UB", which maps to
		// the default relation 10 below.
		if (isOrWasFriend) {	// back to friend
			state = "F";
		}
		else {	// unblock a recommended user
			state = "UB";
		}
		changeFriendState(users, state, isOrWasFriend, listener);
	}
	
	
	/**
	 * 1) 왕창 차단 
	 * 추천리스트에서 왕창 차단 버튼을 눌렀을 때 처리하는 Tx를 한다.
	 * @param user
	 */
	public void banSingleFriend(FriendModel user, CocoCompleteListener listener) {
		ArrayList<FriendModel> users = new ArrayList<FriendModel>();
		users.add(user);
		changeFriendState(users, "BD", true, listener);
	}
	
	
	/**
	 * 2) 탭해제
	 * FF유저 리스트에서 즐겨찾기 해제 버튼을 눌렀을 때 처리하는 Tx를 한다.
	 * @param user
	 * @param listener
	 */
	public void unfavoriteSingleFriend(FriendModel user, CocoCompleteListener listener) {
		ArrayList<FriendModel> users = new ArrayList<FriendModel>();
		users.add(user);
		changeFriendState(users, "F", true, listener);
	}
	
	/**
	 * 3) 탭추가
	 * 일반친구 리스트에서 즐겨찾기 버튼을 눌렀을 때 처리하는 Tx를 한다.
	 * @param user
	 * @param listener
	 */
	public void favoriteSingleFriend(FriendModel user, CocoCompleteListener listener) {
		ArrayList<FriendModel> users = new ArrayList<FriendModel>();
		users.add(user);
		changeFriendState(users, "FF", true, listener);
	}
	
	/**
	 * it is server side request.
	 * 서버로 친구등급 변경을 요청한다.
	 * @param state
	 */
	public void changeFriendState(final ArrayList<FriendModel> users, final String state, final boolean isOrWasFriend, final CocoCompleteListener listener) {
		// An empty or null list makes no request and never calls the listener.
		if (users != null && users.size() > 0) {
			String[] userkey_list = new String[users.size()];
			for (int i = 0; i < users.size(); i++) {
				userkey_list[i] = users.get(i).userkey;
			}
			JSONArray json = null;
			String jsondata = new Gson().toJson(userkey_list);
			try {
				json = new JSONArray(jsondata);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FriendThread t;
			if (isOrWasFriend) {
				t = new FriendThread("/rpc/friends/changefriendstate");
			}
			else {
				t = new FriendThread("/rpc/friends/changerecommendstate");
			}
			t.addParam("friendstate", state);
			t.addParam("userkeyarr", json);
			t.setCompleteListener(new CocoCompleteListener() {
				@Override
				public void onComplete(CocoResultModel result, Object obj) {
					// The listener is called whether or not the request succeeded. obj must be a
					// Boolean whenever isSuccess is true.
					if ( (result.isSuccess()) && ((Boolean)obj) ){
						// Mapping from state to local relation: B gives 0, FF gives 20 (favorite),
						// BD gives -1, and anything else (F, UB) gives 10.
						int relation = 10;
						if (state.equals("B")) {
							relation = 0;
						}
						else if (state.equals("FF")) {
							relation = 20;
						}
						else if (state.equals("BD")) {
							relation = -1;
						}
						FriendsDbManager db = CocoDirector.this.getFriendsDbManager();
						for (FriendModel user : users) {
							db.updateFriendsRelation(user, relation);
						}
						
						// DB를 썼으니 clear해 주어야 한다.
						if (isOrWasFriend)
							CocoDirector.this.clearFriendsList(true);
					}
					
					if (listener != null)
						listener.onComplete(result, obj);			
				}
			});
			t.start();
		}
	}
	
	
	/**
	 * 해당 친구를 숨긴친구로 설정한다.
	 * every change happens here is applied to only local.
	 * 서버로는 쏘지 않는다.
	 * @param friend
	 */
	public boolean hideFriend(FriendModel friend) {
		// Relation 99 means hidden. It is applied locally only and overwrites the relation 10 or
		// 20 the friend had before.
		return getFriendsDbManager().updateFriendsRelation(friend, 99);
	}

	/**
	 * 해당 친구에서 숨김을 해제한다.
	 * every change happens here is applied to only local.
	 * 서버로는 쏘지 않는다.
	 * @param friend
	 */
	public boolean unhideFriend(FriendModel friend) {
		// Unhiding always restores 10, so an earlier favorite state (20) is lost.
		return getFriendsDbManager().updateFriendsRelation(friend, 10);
	}


	/**
	 * 숨긴친구 리스트를 가져온다.
	 * it is purely local function.
	 * @return
	 */
	public ArrayList<FriendModel> getHiddenFriendsList() {
		FriendsDbManager db = getFriendsDbManager();
		return db.getHiddenFriendsList();
	}

	/**
	 * 친구의 별명을 변경한다.
	 * it is purely local function.
	 * @param userkey
	 * @param newNickname
	 */
	public boolean changeFriendNickname(String userkey, String newNickname) {
		FriendsDbManager db = getFriendsDbManager();
		return db.updateFriendsNickname(userkey, newNickname);
	}

	
	
	/**
	 * 그룹탈퇴
	 * leaves the current group.
	 * @param group
	 * @param listener
	 */
	public void leaveGroup(final GroupModel group, final CocoCompleteListener listener) {
		JSONArray json = null;
		// The removal request lists only this user's key, so the server drops this user from the
		// group.
		String[] sendercodes = {getMyUserkey()};
		String jsondata = new Gson().toJson(sendercodes);
		try {
			json = new JSONArray(jsondata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GroupThread t = new GroupThread("/rpc/talk/group/deletemember");
		t.addParam("groupid", group.groupid);
		t.addParam("userkeyList", json);
		
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if ( (result.isSuccess()) && ((Boolean)obj) ){
					
					// Local cleanup follows in this order: the group row, the thread's message DB
					// file, and the talk-list row. The broadcast is sent only after all of these,
					// so receivers see the final state.
					CocoDirector.this.deleteGroup(group);				
					
					// delete thread history.
					TalkMsgDbManager.deleteDbFile(CocoDirector.this.context, group.tid);
					
					TalkListDbManager tdb = CocoDirector.this.getTalkListDbManager();
					tdb.deleteTalkData(group.tid);						
					
					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
					intent.putExtra("ba_tid", group.tid);
					CocoDirector.this.context.sendBroadcast(intent);
				}
								
				if (listener != null)
					listener.onComplete(result, obj);			
			}
		});	
		
		t.start();
	}
	
	public void deleteGroup(GroupModel group) {
		GroupDbManager gdb = CocoDirector.this.getGroupDbManager();
		gdb.removeGroup(group.groupid);			
		
		// notify group list
		Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.group_updated");
		intent.putExtra("ba_group_id", group.groupid);
		intent.putExtra("ba_command", "g.o");
		this.context.sendBroadcast(intent);	
	}
	
	/////////////////////////////////////////////////////////////////////////
	////// storage functions
	
	/**
	 * 배경디렉터리를 준다.
	 * @return
	 */
	public File getBackgroundFolder() {
		return context.getDir("bgs", Context.MODE_PRIVATE);
	}
	
	/**
	 * 스탬프 디렉터리를 준다.
	 * @return
	 */
	public File getStampFolder() {
		return context.getDir("stamps", Context.MODE_PRIVATE);
	}

	/**
	 * This assumes a stored profile exists; getProfileData returns null otherwise.
	 */
	public void saveEmailAddress(String email) {
		ProfileData data = getProfileData();
		data.email = email;
		saveProfileData(data);
	}

	
	/////////////////////////////////////////////
	//// passcode methods
	public final boolean passcodeLocked() {
		boolean result = false;
		
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The passcode lock is on whenever the key is present, whatever its value.
		result = pref.contains("jp.elbeza.ccnmsg.pref.passcode");
		
		return result;		
	}
	public final boolean checkPasscode(String newcode) {
		String enc_saved_code;
		enc_saved_code = PreferenceManager.getDefaultSharedPreferences(context).getString("jp.elbeza.ccnmsg.pref.passcode", null);
		if (enc_saved_code == null)
			return false;
		
		// The passcode is stored only in its encrypted form, so comparing the two encrypted
		// strings checks it. This depends on encPrivateKey giving the same output for the same
		// input.
		newcode = AesCryptUtil.encPrivateKey(newcode);
		return enc_saved_code.equals(newcode);
	}
	
	public void savePasscode(String code) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		code = AesCryptUtil.encPrivateKey(code);						
		editor.putString("jp.elbeza.ccnmsg.pref.passcode", code);
		editor.commit();
	}
	
	
	////////////////////////////////////////
	//// thread methods
	/**
	 * 
	 * 친구에게 톡을 거는 함수.
	 * 그동안 톡을 걸은 적이 있다면 기존 스레드를 리턴하며 해당 스레드를 열면 된다.
	 * no history. need to create new thread.
	 * @param friend
	 * @return the existing thread object if there is one in the db, else null.
	 */
	public TalkModels.TalkRoomModel startSingleTalkThread(FriendModel friend, CocoCompleteListener listener) {
		ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
		friends.add(friend);
		return startNormalTalkThread(friends, listener);
	}

	/**
	 * 
	 * 선택된 친구리스트에게 톡을 거는 함수.<br>
	 * (N, V) 다이렉트 톡 타입.<br>
	 * (Y, V) 그룹톡 타입.<br>
	 * no history. need to create new thread.
	 * @param friends
	 * @param listener 새로만들어진 스레드의 오브젝트를 전달시켜주는 리스너.
	 * @return if there's an existing direct talk with the single friend, returns that. else returns null.
	 */
	public TalkModels.TalkRoomModel startNormalTalkThread(ArrayList<FriendModel> friends, CocoCompleteListener listener) {
		String type = "";
		String title = "";
		
		// Only a one-to-one talk reuses an existing room. A group talk always creates a new thread
		// of type "Y".
		if (friends.size() == 1) {
			TalkListDbManager tdb = getTalkListDbManager();
			TalkModels.TalkRoomModel model = tdb.findSingleTalkDataWithTarget(friends.get(0).userkey);
			if (model != null) {		// if direct talk already exists, then just returns that.
				return model;
			}			
			type = "N";
		}
		else {
			type = "Y";
		}
		
		// Index 0 is always this user, followed by the selected friends in order.
		String[] senderlist = new String[friends.size() + 1];
		senderlist[0] = getMyUserkey();
		
		for (int i=0; i < friends.size(); i++) {
			FriendModel f = friends.get(i);
			senderlist[i+1] = f.userkey;
			title += f.nickname + ", ";
		}
		// The trailing ", " is dropped and the title is capped at 40 chars. For "A, B, " the
		// length 6-2=4 gives "A, B". An empty friends list gives -2 and makes substring throw.
		int title_size = title.length() - 2;
		if (title_size > 40)
			title_size = 40;
		title = title.substring(0, title_size);
		
		createTalkThread(title, type, friends, listener);
		return null;
	}

	private void createTalkThread(final String title, final String type, final ArrayList<FriendModel> friends, final CocoCompleteListener listener) {
		final int numOfFriends = friends.size();
		String[] data = new String[numOfFriends + 1];
		data[0] = getMyUserkey();
		for (int i=0; i < numOfFriends; i++) {
			FriendModel f = friends.get(i);
			data[i+1] = f.userkey;
		}
		
		JSONArray json = null;
		String jsondata = new Gson().toJson(data);
		try {
			json = new JSONArray(jsondata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TalkThread t = new TalkThread("/rpc/talk/thread/create");
		t.addParam("tit", title);
		t.addParam("type", type);
		// The value 100 is sent as given.
		t.addParam("mxm", 100);
		t.addParam("senders", json);
		
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if ( (result.isSuccess()) && (obj != null) ){
					TalkModels.TalkRoomModel data = (TalkModels.TalkRoomModel)obj;
					
					ProfileData profile = CocoDirector.getInstance().getProfileData();
					String myUserkey = CocoDirector.this.getMyUserkey();
					TalkListDbManager tdb = getTalkListDbManager();

					// The server response is overwritten with the local title, status "V" and
					// participant details built from local profile and friend data, because the
					// room is stored before any thread fetch.
					data.tit = title;
					data.sta = "V";
					
					
					// make talk detail manually.
					new TalkModels.TalkRoomModel.ParticipantDetail();
					data.szdetail = new ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>();
					TalkModels.TalkRoomModel.ParticipantDetail detail = new TalkModels.TalkRoomModel.ParticipantDetail();
					// getProfileData returns null when the profile is missing or unparsable, which
					// would throw here.
					detail.comment = profile.comment;
					detail.nickname = profile.nickname;
					detail.photoThumbPath = profile.photothumburl;
					detail.uidenc = myUserkey;
					data.szdetail.add(detail);
					for (int i=0; i < numOfFriends; i++) {
						FriendModel f = friends.get(i);
						TalkModels.TalkRoomModel.ParticipantDetail detail2 = new TalkModels.TalkRoomModel.ParticipantDetail();
						detail2.comment = f.comment;
						detail2.nickname = f.nickname;
						detail2.photoThumbPath = f.photothumburl;
						detail2.uidenc = f.userkey;
						data.szdetail.add(detail2);
					}					
					tdb.addTalkData(data);
					
					// server time 으로 갱신해주기.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor e = pref.edit();
					// The threads_get mark moves to server time so this new room is not fetched
					// again as an update.
					e.putLong("jp.elbeza.ccnmsg.pref.threads_get", result.getTime());
					e.commit();
							
					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
					intent.putExtra("ba_tid", data.tid);
					context.sendBroadcast(intent);
					
				}
				
				if (listener != null)
					listener.onComplete(result, obj);			
			}
		});
		t.start();
	}	

	/**
	 * 히스토리 전부지워.
	 * deletes all talk message db files and clears the talk list history.
	 */
	public void deleteAllTalkHistory() {
		TalkMsgDbManager.deleteDbFiles(context);
		
		TalkListDbManager tdb = CocoDirector.this.getTalkListDbManager();
		tdb.clearAllTalkHistory();
		
		Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * fetches updated talk threads from server and stores them.
	 * @param lastMsgTid tid of the thread whose last message is given, may be null
	 * @param lastMsg
	 * @param expectedTid
	 */
	public static void checkThreadFromServer(final Context context, final String lastMsgTid, final String lastMsg, final String expectedTid) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.threads_get", 0);
		
		TalkThread t = new TalkThread("/rpc/talk/thread/get");
		t.addParam("md", lastGet);
	
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if ( (result.isSuccess()) ){
					ArrayList<TalkModels.TalkRoomModel> talkList = (ArrayList<TalkModels.TalkRoomModel>)obj;
					if (talkList != null) {
						TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
						// A separate FriendsDbManager is opened here because this method is static
						// and takes its own context. It is closed after the loop and is distinct
						// from the director's cached handle.
						FriendsDbManager friendsDbManager = new FriendsDbManager(context);
						List<FriendModel> friendsInDb = friendsDbManager.getFriendsList();
						if (friendsInDb == null)
							friendsInDb = new ArrayList<FriendModel>();
						for (TalkModels.TalkRoomModel vo: talkList) {
							tdb.updateTalkData(vo);
							// The caller's message text overrides the stored last message, but
							// only for the thread it refers to. The 0 passed as the time value
							// comes from the shown call.
							if ( (lastMsgTid != null) && ( vo.tid.equals(lastMsgTid)) ) {
								tdb.updateLastTalkMsg(vo.tid, lastMsg, 0);
							}
							
							if (vo.szdetail != null) {
								String myUserkey = CocoDirector.getInstance().getMyUserkey();
								
								for (TalkModels.TalkRoomModel.ParticipantDetail detail: vo.szdetail) {
									// skip myself
									if (!TextUtils.equals(detail.uidenc, myUserkey)) {												
										// Check if the userkey in the detail is not in the friend db already
										boolean alreadyFriend = false;
										for (FriendModel friendModel: friendsInDb) {
											if (TextUtils.equals(detail.uidenc, friendModel.userkey)) {
												alreadyFriend = true;
												break;
											}
										}
										
										if (!alreadyFriend) {
											// store the unknown participant as a non-friend
											FriendModel newFriend = new FriendModel();
											newFriend.nickname = detail.nickname;
											newFriend.comment = detail.comment;
											newFriend.local_nickname = detail.local_nickname;
											newFriend.photourl = detail.photoPath;
											newFriend.photothumburl = detail.photoPath;
											newFriend.userkey = detail.uidenc;
											// Relation 100 marks participants who are known only
											// from a talk room, not as real friends.
											newFriend.relation = 100;
											
											friendsDbManager.addFriendsData(newFriend);
										}
									}									
								}
							}								
						}
						// This close is reached only when talkList is non-null, so the handle is
						// never opened without being closed.
						friendsDbManager.close();
						
						// server time 으로 갱신해주기.
						SharedPreferences.Editor e = pref.edit();
						// The threads_get mark advances to server time only after every room has
						// been written. A failure before this point means the next call fetches
						// from the old mark again.
						e.putLong("jp.elbeza.ccnmsg.pref.threads_get", result.getTime());
						e.commit();
								
						Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
						boolean isExpectedTidIncluded = false;
						if (expectedTid != null) {
							for (TalkModels.TalkRoomModel room: talkList) {
								if (room.tid.equals(expectedTid)) {
									isExpectedTidIncluded = true;
									break;
								}
							}
						}
						// A tid named by the caller takes precedence. Otherwise a tid goes into
						// the broadcast only when exactly one room changed; a broadcast without a
						// tid means several rooms changed.
						if (isExpectedTidIncluded) {
							intent.putExtra("ba_tid", expectedTid);
						}
						// 한개면 그 tid를 보낸다.
						else {
							if (talkList.size() == 1) {
								intent.putExtra("ba_tid", talkList.get(0).tid);
							}
						}
						context.sendBroadcast(intent);
					}
				}
			}
		});	
		t.start();
	}	
	
	
	/**
	 * message update notification 시 수신.<br>
	 * fetches unread messages of the thread from server.
	 * @param tid
	 */
	public static void checkUnreadMessageFromServer(final Context context, final String tid) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.msg_get" + tid, 0);
		
		TalkThread t = new TalkThread("/rpc/talk/msg/get");
		t.addParam("tid", tid);
		t.addParam("ld", lastGet);
		t.addParam("asc", true);
		t.addParam("limit", 100);
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				// On success msgResult is dereferenced without a null check, so the thread must
				// supply a non-null result whenever it reports success.
				TalkModels.TalkMsgResult msgResult = (TalkModels.TalkMsgResult)obj;
				
				if (result.isSuccess()) {
					String myUserKey = CocoDirector.getInstance().getMyUserkey();
					// save it in DB.
					TalkModels.TalkMessageModel lastOtherMessage = null;
					TalkModels.TalkMessageModel lastMessage = null;
					if (msgResult.messages != null && msgResult.messages.size() > 0) {
						
						TalkMsgDbManager db = new TalkMsgDbManager(context, tid);
						for (TalkModels.TalkMessageModel vo: msgResult.messages) {
							db.addTalkMsgData(vo);
							lastMessage = vo;
							
							String senderEnc = vo.sndenc;
							// Only messages from other users count toward lastOtherMessage.
							// Messages sent by this user still update lastMessage.
							if (senderEnc.equals(myUserKey) == false) {
								lastOtherMessage = vo;
							}
						}
						db.close();
					}
					
					// update the last_talk_msg and last_read_Time of current talk thread.
					TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
					// Runs even when no new messages arrived, so read counts still update.
					// lastOtherMessage stays null if every fetched message was sent by this user.
					tdb.updateReadInfo(tid, msgResult.messagereadinfo, lastOtherMessage);	// 이게 있어야 메시지함에 read된 메시지로써 숫자가 업데이트 된다.
					
					if (lastMessage != null) {
						
						// display the message content.
						String lastMsg = CocoDirector.getInstance().getThreadDisplayMessage(lastMessage);
						// updateLastTalkMsg returns false when the thread is not yet in the local
						// list. In that case the thread list is fetched from the server and seeded
						// with this message, and that fetch sends the thread_updated broadcast
						// instead of this method.
						if ( !tdb.updateLastTalkMsg(lastMessage.tid, lastMsg, lastMessage.md)) {		
							CocoDirector.checkThreadFromServer(context, lastMessage.tid, lastMsg, tid);
						}
						else {
							Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
							intent.putExtra("ba_tid", tid);
							context.sendBroadcast(intent);							
						}

						SharedPreferences.Editor e = pref.edit();
						// The next fetch for this thread resumes after the rd value of the last
						// message received. The key is per thread because the tid is appended to
						// it.
						e.putLong("jp.elbeza.ccnmsg.pref.msg_get" + tid, lastMessage.rd);
						e.commit();
					}
					DebugManager.logd("sending... " + "jp.elbeza.ccnmsg.broadcast.message_updated");
					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.message_updated");
					intent.putExtra("ba_tid", tid);					
					intent.putExtra("ba_read_info", msgResult.messagereadinfo);
					context.sendBroadcast(intent);
				}
			}			
		});	
		t.start();
	}	
	
	/**
	 * 톡쓰레드 리스트에 표시되는 메시지를 결정한다.
	 * @param msg
	 * @return
	 */
	public String getThreadDisplayMessage(TalkModels.TalkMessageModel msg) {
		String last_txt = msg.txt;
		boolean isHidden = false;
		// A message whose mdata has a positive rtime is shown with the hidden placeholder,
		// whatever its type. Unparsable mdata or a missing rtime counts as not hidden.
		if (msg.mdata != null) {
			try {
				JSONObject mdata = new JSONObject(msg.mdata);
				if (mdata != null) {
					if (mdata.getInt("rtime") > 0)
						isHidden = true;
				}
			} catch (JSONException e) {
			}
		}
		if (isHidden) {
			last_txt = context.getString(R.string.l_talk_def_msg_hidden);
		}
		else {
			// Other mtype values show the raw txt.
			switch (msg.mtype) {
			case 2:		// stamp
				last_txt = context.getString(R.string.l_talk_def_msg_stamp);
				break;
			case 6:		// contact
				last_txt = context.getString(R.string.l_talk_def_msg_contact);
				break;
			case 4:		// photo
				last_txt = context.getString(R.string.l_talk_def_msg_photo);
				break;
			case 9:		// video
				last_txt = context.getString(R.string.l_talk_def_msg_video);
				break;
			}
		}
		return last_txt;
	}
	

	/**
	 * 지금까지 저장된 푸시 설정 데이터를 로컬에서 가져온다.
	 * usually from deserialization
	 */
	public static PushSettingData getPushSettingData(Context context) {
		PushSettingData data;
		
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput("push.dat"));
			data = (PushSettingData) ois.readObject();
			ois.close();
		} catch (Exception e) {
			// A missing or unreadable push.dat, or one from an incompatible class version, falls
			// back to the defaults.
			data = new PushSettingData();
		}
		
		return data;
	}
	
	/**
	 * 푸시 설정 데이터를 로컬에 저장한다.
	 * optionally applies the push sound to all talk rooms.
	 */
	public void savePushSettingData(PushSettingData data, boolean modify_all_talk_db) {
		try {
			// The alarm tone is applied to every room before the file is written. Any exception is
			// swallowed, so a failed save is silent.
			if (modify_all_talk_db) {
				TalkListDbManager tdb = getTalkListDbManager();
				tdb.setTalkRoomAlarmTone(data.pushsound);
			}
			
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput("push.dat", Context.MODE_PRIVATE));
			oos.writeObject(data);
			oos.close();
		}
		catch (Exception e) {}
	}	
	
	/**
	 * it is the theortical max values only to serve as initial loading news items. do not use this for fetching history.
	 * @return
	 */
	public int getNewsCountsPerPage() {
		// Computed once and cached. screen_height must be set through setScreenSize before the
		// first call, or the count collapses to 2.
		if (news_counts_per_page == 0) {
			int pixHeight = context.getResources().getDimensionPixelSize(R.dimen.cv_dp_40);
			// One extra item beyond what fits on screen height lets the first page scroll. With a
			// screen height of 1280 px and an item height of 80 px this gives 1280/80+2 = 18
			// items.
			news_counts_per_page = (this.screen_height) / pixHeight + 2;		// to make two items scrollable
		}
		return news_counts_per_page;
	}
	
	/**
	 * retrieves the news list from server.
	 * @param list_size size of current list
	 * @param listener
	 */
	public void fetchNewsList(int list_size, final CocoCompleteListener listener) {
		int perPage = getNewsCountsPerPage();
		
		// Converts the current list length to the next page to request. With perPage 10: size 0
		// gives (-1+10)/10+1 = 1, size 10 gives 19/10+1 = 2, size 15 gives 24/10+1 = 3.
		int page = ((list_size - 1) + perPage) / perPage + 1;
		
		SettingThread t = new SettingThread("/rpc/setting/info/notice");
		t.addParam("allType", true);
		t.addParam("allTime", true);
		t.addParam("type", 0);
		t.addParam("page", page);
		t.addParam("listnum", perPage);
		
		t.setCompleteListener(listener);
		t.start();
	}
	
	/**
	 * returns the cached news list, or fetches the first page and returns null.
	 * @param listener
	 */
	public ArrayList<NewsData> getNewsList(final CocoCompleteListener listener) {
		if (news_list != null  &&  news_list.size() > 0) {
			return news_list;
		}
		else {
			CocoDirector.getInstance().fetchNewsList(0, new CocoCompleteListener() {
				@Override
				public void onComplete(CocoResultModel result, Object obj) {
					if (result.isSuccess()) {
						NoticeModel notice = (NoticeModel)obj;
						if (notice != null) {
							CocoDirector.getInstance().setInviteUrl(notice.inviteUrl);
							CocoDirector.this.addNewTag(notice.list);
							CocoDirector.getInstance().news_list = notice.list;
						}
						if (listener != null) {
							listener.onComplete(result, CocoDirector.getInstance().news_list);
						}
					}
				}
			});			
			return null;
		}
	}
	
	/**
	 * returns read history of newslist.
	 * act as memory cache. profile read-list 데이터 리턴.
	 * @return
	 */
	public ArrayList<Integer> getNewsReadList() {
		if (readList != null) {
			return readList;
		}
		else {
			try {
				// The stream is never closed on this path. A read failure leaves readList at null,
				// and it is then replaced by an empty list.
				ObjectInputStream ois = new ObjectInputStream(context.openFileInput("newsreadlist.dat"));
				readList = (ArrayList<Integer>) ois.readObject();
			} catch (Exception e) {}
			if (readList == null) {
				readList = new ArrayList<Integer>();
			}
			return readList;
		}
	}	
	/**
	 * saves the readList of newslist.
	 * profile read-list 데이터 세이브.
	 * @param list
	 */
	public void saveNewsReadList(ArrayList<Integer> list) {
		if (list != null) {
			try {
				ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput("newsreadlist.dat", Context.MODE_PRIVATE));
				oos.writeObject(list);
			
				// The cache is updated only after writeObject succeeds.
				readList =  list;
				oos.close();
			}
			catch (Exception e) {}
		}
	}	
	
	/**
	 * 2주 내의 아이템에 대하여 읽지 않았으면 new 태그 값을 설정한다.
	 * @param list
	 */
	public void addNewTag(ArrayList<NewsData> list) {
		if (list != null) {
			// Called for its side effect of loading readList from disk, so the contains check
			// below never sees a null list.
			getNewsReadList();
			long now = System.currentTimeMillis();
			for (NewsData news: list) {
				// 1209600000 ms is fourteen days. Items older than that keep whatever ui_new value
				// they already carry.
				if (now - news.starttime < 1209600000) {	// two weeks 1000* 60 * 60 * 24 * 14 = 1209600000
					news.ui_new = !readList.contains(news.seq);				
				}
			}
		}
	}
	
	public void gatherNonAuthData() {
		// nothing to do
	}
	
	/**
	 * something to do only for initial state such as login/register.
	 */
	public void doInitialClientSetting() {
		// copy basics stamps to my stamp db
		AssetManager asset = context.getAssets();
		StampDbManager sdb = new StampDbManager(context);
		
		String penName = null;
		ProfileData profile = CocoDirector.getInstance().getProfileData();
		if (profile != null) {
			penName = profile.penName;
		}
		String myUserkey = CocoDirector.getInstance().getMyUserkey();
		
		try {
			String[] defaultStamps = asset.list("photostamp/stamps");
			// read binary and write new data.
			 byte[] buf = new byte[2048];
			 int copied = 0;
			 int read = 0;
			 for (int i=0; i < defaultStamps.length; i++) {
				 String stampName = "photostamp/stamps/" + defaultStamps[i];
				 StampModel stamp = new StampModel();
				 stamp.tp = "P";
				 
				 
				 // change to uppercase.
				 stamp.skey = UUID.randomUUID().toString().toUpperCase();
				 stamp.penName = penName;
				 stamp.midpub = myUserkey;
					 
		    	 InputStream is = asset.open(stampName);	
		    	 FileOutputStream fos = new FileOutputStream(new File(context.getDir("stamps", Context.MODE_PRIVATE), stamp.skey));
		    	 while ( (read = is.read(buf, 0, 2048)) != -1) {
		    		 fos.write(buf, 0, read);
		    	 }
		         fos.close();		    	
		    	 sdb.addToMyStamp(stamp, 0);
		    	 copied++;
	         }
		} catch (IOException e) {
		}
		sdb.close();
		
		// 최초 소셜 맴버방 생성하기.
		MrConnect.createNewMrConnectThread(context);
	}
	

	public void setAllPurposeGlobalObject(Object obj) {
		this.all_purpose_global_object = obj;
	}
	public Object getAllPurposeGlobalObject() {
		return all_purpose_global_object;
	}
	
	
	public void setInviteUrl(String url) {
		this.inviteUrl = url;
	}
	public String getInviteUrl() {
		return inviteUrl;
	}
	
	

	
	/**
	 * 강제 버전업 알림창을 화면에 띄운다.
	 * 전역적용.
	 */
	public void showForceUpdateDialog() {
		// Without cached version info this only starts a fetch, and that fetch shows the dialog
		// itself when the version is too old.
		if (this.versionInfo == null) {
			this.getVersionInfo(null);
		}
		else {
			Intent aIntent = new Intent(context, ForceLogoutActivity.class);
			aIntent.putExtra("title", context.getString(R.string.m_popup_forceupdate_title));
			aIntent.putExtra("message", context.getString(R.string.m_popup_forceupdate_defaultmessage));
			aIntent.putExtra("uri", versionInfo.marketUrl);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aIntent);			
		}
	}
	
	/**
	 * checkes if system is in maintenance mode.
	 * 전역적용.
	 */
	public void checkMaintenance() {
		new Thread() { 
			public void run() {
				String MTNC_HOST = context.getString(R.string.MTNC_HOST);
						
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(MTNC_HOST);

				try {
					HttpResponse responseGet = client.execute(get);
					StatusLine statusLine = responseGet.getStatusLine();
					// Maintenance is signalled by a 200 response. Any other status, or a network
					// failure, means normal operation and nothing is shown.
					if (statusLine.getStatusCode() == 200) {
						HttpEntity resEntityGet = responseGet.getEntity();
						String jsonStr = EntityUtils.toString(resEntityGet);				
						JSONObject json = new JSONObject(jsonStr);
	
						// The language code selects the message. If the code has no entry, the
						// "en" entry is used, and a missing "en" entry throws JSONException, which
						// is caught.
						String langKey = Locale.getDefault().getLanguage();		// ko,ja,zh
						if (!json.has(langKey))
							langKey = "en";
						JSONObject obj = json.getJSONObject(langKey);
						
						String message = obj.getString("txt");
						
						Intent aIntent = new Intent(context, ForceLogoutActivity.class);
						aIntent.putExtra("title", context.getString(R.string.m_popup_maintenance_title));
						aIntent.putExtra("message", message);
						aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(aIntent);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * show maintenance dialog on current screen.
	 * 전역 적용
	 */
	public void showMaintenanceDialog() {
		Intent aIntent = new Intent(context, ForceLogoutActivity.class);
		aIntent.putExtra("title", context.getString(R.string.m_popup_maintenance_title));
		aIntent.putExtra("message", context.getString(R.string.m_popup_maintenance_defaultmessage));
		aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(aIntent);			
	}
	
	/**
	 * show toast as it is app-scope.
	 * 전역적용.
	 * @param message
	 */
	public void showCommonToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	public void showCommonToast(int msgId) {
		Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * gets local talk room background image.
	 * set null to tid if it is all talk rooms.
	 * @param tid
	 * @return
	 */
	public Bitmap getTalkRoomCustomBg(String tid) {
		String filename;
		// A null tid refers to the global background shared by all rooms.
		if (tid == null) {
			filename = "global_cbg.jpg";
		}
		else {
			filename = tid + "_cbg.jpg";
		}
		Bitmap bg_bitmap = null;
		
		try {
			// A missing file gives null. The input stream is not closed here.
			bg_bitmap = BitmapFactory.decodeStream( new FileInputStream(new File(context.getDir("bgs", Context.MODE_PRIVATE), filename)) );
		} catch (FileNotFoundException e) {
		}
		
		return bg_bitmap;
	}
	
	/**
	 * saves background image file.
	 * set null to tid if it is all talk rooms
	 * @param tid talk thread id
	 * @param tempFile source file
	 */
	public void saveTalkRoomCustomBg(String tid, File tempFile) {
		String filename;
		if (tid == null) {
			filename = "global_cbg.jpg";
		}
		else {
			filename = tid + "_cbg.jpg";
		}
		try {
			FileInputStream is = new FileInputStream(tempFile);	
			FileOutputStream fos = new FileOutputStream(new File(context.getDir("bgs", Context.MODE_PRIVATE), filename));
			byte[] buffer = new byte[2048];
			while (true) {
				int read = is.read(buffer, 0, 2048);
				if (read == -1)
					break;
				if (read != 0)
					fos.write(buffer, 0, read);
			 }
			is.close();
			fos.close();
		} catch (FileNotFoundException e) {
			DebugManager.logd("saveTalkRoomCustomBg... FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			DebugManager.logd("saveTalkRoomCustomBg... IOException");
			e.printStackTrace();
		}
	}
	
	/**
	 * removes the user customed background image.
	 * @param tid it is the tid of talk room, or null for all talk room
	 */
	public void removeTalkRoomCustomBg(String tid) {
		String filename;
		if (tid == null) {
			filename = "global_cbg.jpg";
		}
		else {
			filename = tid + "_cbg.jpg";
		}
		File bg_file = new File(context.getDir("bgs", Context.MODE_PRIVATE), filename);
		bg_file.delete();
	}
	
	/**
	 * removes all background images.
	 */
	public void removeAllTalkRoomCustomBgs() {
		File dir = context.getDir("bgs", Context.MODE_PRIVATE);
		if (dir != null) {
			// listFiles can return null on an I/O error. Only per-room and global background files
			// ending in _cbg.jpg are deleted.
			for( File file: dir.listFiles()) {
				if (file.getName().endsWith("_cbg.jpg")) {
					file.delete();
				}
			}					
		}
	}
	
	/** 
	 * get stored featured stamplist tags
	 * @return recommended stamp tagged list
	 */
	public ArrayList<TaggedStampListModel> getPublicFeaturedList() {
		ArrayList<TaggedStampListModel> list = null;
		
		if (public_featured_list != null) {
			// A zero fetch time means the list counts as unset, so it is dropped even if it is
			// present.
			if (public_featured_getTime == 0) {
				public_featured_list = null;
			}
			else {
				long now = System.currentTimeMillis();
				// Cached stamp lists expire 300000 ms (five minutes) after their stored time. The
				// time is compared against the device clock, so a server time that is far off the
				// local clock shortens or stretches this window.
				if (now - public_featured_getTime > 300000L) {
					public_featured_getTime = 0;
					public_featured_list = null;
				}
				// On expiry the field has just been set to null, so null is returned and the
				// caller is expected to fetch again.
				list = public_featured_list;
			}
		}
		return list;
	}
	
	/**
	 * saves recommended stamplist tags
	 * @param list
	 * @param getTime server response time
	 */
	public void setPublicFeaturedList(ArrayList<TaggedStampListModel> list, long getTime) {
		public_featured_list = list;
		public_featured_getTime = getTime;
	}	
	
	/** 
	 * get stored newstamplist tags
	 * @return
	 */
	public ArrayList<StampModel> getPublicNewList() {
		ArrayList<StampModel> list = null;
		
		if (public_new_list != null) {
			if (public_new_getTime == 0) {
				public_new_list = null;
			}
			else {
				long now = System.currentTimeMillis();
				if (now - public_new_getTime > 300000L) {
					public_new_getTime = 0;
					public_new_list = null;
				}
				list = public_new_list;
			}
		}
		return list;
	}
	
	/**
	 * saves newstamplist tags
	 * @param list
	 * @param getTime server response time
	 */
	public void setPublicNewList(ArrayList<StampModel> list, long getTime) {
		public_new_list = list;
		public_new_getTime = getTime;
	}

	
	/** 
	 * get stored popular stamplist
	 * @return
	 */
	public ArrayList<StampModel> getPublicPopularList() {
		ArrayList<StampModel> list = null;
		
		if (public_popular_list != null) {
			if (public_popular_getTime == 0) {
				public_popular_list = null;
			}
			else {
				long now = System.currentTimeMillis();
				if (now - public_popular_getTime > 300000L) {
					public_popular_getTime = 0;
					public_popular_list = null;
				}
				list = public_popular_list;
			}
		}
		return list;
	}
	
	/**
	 * saves popular stamplist
	 * @param list
	 * @param getTime server response time
	 */
	public void setPublicPopularList(ArrayList<StampModel> list, long getTime) {
		public_popular_list = list;
		public_popular_getTime = getTime;
	}	
	
	/** 
	 * gets friends stamp accumulation info list
	 * @return FriendStampListModel
	 */
	public FriendStampListModel getFriendStampsList() {
		FriendStampListModel model = null;
		if (friendStamps != null) {
			long now = System.currentTimeMillis();
			// Same five-minute expiry as the public stamp lists, measured from the model's own
			// time field.
			if (now - friendStamps.time > 300000L) {
				friendStamps = null;
			}
			model = friendStamps;
		}
		return model;
	}	
	
	/**
	 * saves friends stamp accumulation info list
	 * @param list
	 */
	public void setFriendStampsList(FriendStampListModel list) {
		friendStamps = list;
	}		
}
