/*
 * Process-wide singleton that holds the app configuration, the shared Version with its login
 * header and userphonekey, the login flag, a per-install UUID and the push registration state.
 * setApplication must come first and onCreateApplication must run before any request thread,
 * because it fills Variables and loads config; most methods dereference application or config.
 * Login data arrives from BaseThread responses and from login events, and every change is written
 * back through saveLoginState. doElbezaAutoLogin runs the version check on a worker thread that
 * reports through its listener.
 */
package jp.elbeza.android.common.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.android.common.Variables;
import jp.elbeza.android.common.model.Header;
import jp.elbeza.android.common.model.JsonResultModel;
import jp.elbeza.android.common.model.Version;
import jp.elbeza.android.common.service.VersionCheckCompleteListener;

import org.json.JSONObject;

/**
 * 共通ライブラリのサービスロケーター<br>
 * 
 * <pre>
 * アプリの設定値、バージョン、ログイン情報(header, userphonekey)、GCMの状態を持つ。
 * 利用時は setApplication() の後に onCreateApplication() を呼ぶこと。
 * </pre>
 */
public class CommonServiceLocator {

	/**
	 * ログタグ
	 */
	private static final String TAG = CommonServiceLocator.class.getSimpleName();

	/**
	 * 設定ファイル名
	 */
	private static final String CONFIG_NAME = "jp.elbeza.android.common.config";

	/**
	 * 保存キー
	 */
	private static final String KEY_HEADER = "header";
	private static final String KEY_USERPHONEKEY = "userphonekey";
	private static final String KEY_LOGINED = "logined";
	private static final String KEY_APP_UUID = "app_uuid";

	/**
	 * 自動ログインのモジュール
	 */
	private static final String MODULE_AUTOLOGIN = "/rpc/userauth/autologin";

	/**
	 * ネットワーク未接続のエラーコード
	 */
	private static final int ECODE_NO_NETWORK = -1111;

	/**
	 * Created eagerly, so getInstance never returns null; its fields are read from request threads
	 * as well as from the main thread.
	 */
	private static final CommonServiceLocator instance = new CommonServiceLocator();

	private Application application;

	private SharedPreferences config;

	private final Version version = new Version();

	private boolean logined;

	private String appUUID;

	/**
	 * A placeholder until onCreateApplication builds the full string from the package info.
	 */
	private String userAgent = "Android";

	/**
	 * コンストラクタ (Contextは使わない)
	 */
	private CommonServiceLocator() {
	}

	public static CommonServiceLocator getInstance() {
		return instance;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * アプリ起動時の初期化<br>
	 * 設定値をVariablesに保存し、バージョン情報と保存されたログイン情報を読み込む。
	 */
	public void onCreateApplication(String appId, String phase, String rpcHost, String rpcSslHost,
			String rpcHostBilling, String rpcHostBillingCharge, String marketId, String marketAppId1) {

		// parseInt throws NumberFormatException on a non-numeric id, which stops initialization
		// here; a bad marketId fails later, after the hosts are already set.
		Variables.APPID = Integer.parseInt(appId);
		// Any phase other than "release", compared ignoring case, counts as a non-release build.
		Variables.PHASE_RELEASE = "release".equalsIgnoreCase(phase);
		Variables.RPC_HOST = rpcHost;
		Variables.RPC_SSLHOST = rpcSslHost;
		Variables.RPC_HOST_BILLING = rpcHostBilling;
		Variables.RPC_HOST_BILLING_CHARGE = rpcHostBillingCharge;
		Variables.MARKETID = Integer.parseInt(marketId);
		Variables.MARKET_APPID_1 = marketAppId1;

		Context context = application.getApplicationContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version.versionCode = info.versionCode;
			version.versionName = info.versionName;
			version.packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.printError(TAG, "package not found", e);
		}
		// If the package lookup failed, packageName and versionName keep whatever Version held
		// before, and string concatenation renders a null as "null".
		userAgent = version.packageName + "/" + version.versionName
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

		// 保存されたログイン情報の読み込み
		config = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		String headerJson = config.getString(KEY_HEADER, null);
		// The header is restored from the same Gson JSON form that saveLoginState writes, so the
		// two must stay in step.
		version.setHeader(headerJson == null ? null : new Gson().fromJson(headerJson, Header.class));
		version.userphonekey = config.getString(KEY_USERPHONEKEY, null);
		logined = config.getBoolean(KEY_LOGINED, false);

		// アプリUUIDは初回のみ生成して保存する
		appUUID = config.getString(KEY_APP_UUID, null);
		// The UUID is read back on every start; a new one is generated and committed only when
		// none is stored, for example on first launch or after app data is cleared.
		if (appUUID == null) {
			appUUID = UUID.randomUUID().toString();
			CommonUtil.preferenceCommit(config.edit().putString(KEY_APP_UUID, appUUID));
		}
	}

	public void onTerminateApplication() {
		saveLoginState();
	}

	/**
	 * ログイン情報(header, userphonekey, ログイン状態)を保存する
	 */
	void saveLoginState() {
		// Before onCreateApplication has run, config is null and saves are dropped, including
		// those triggered by a BaseThread response.
		if (config == null) {
			return;
		}
		Header header = version.getHeader();
		SharedPreferences.Editor editor = config.edit();
		// Putting a null string for a key removes it from the preferences, so a cleared header is
		// also cleared on disk.
		editor.putString(KEY_HEADER, header == null ? null : new Gson().toJson(header));
		editor.putString(KEY_USERPHONEKEY, version.userphonekey);
		editor.putBoolean(KEY_LOGINED, logined);
		CommonUtil.preferenceCommit(editor);
	}

	public Version getVersion() {
		return version;
	}

	public SharedPreferences getConfig() {
		return config;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getAppUUID() {
		return appUUID;
	}

	/**
	 * 端末ID (ANDROID_ID)。取得できない場合はnull
	 */
	public String getUcid() {
		return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * リソースセットID (アプリID)
	 */
	public String getRscId() {
		return String.valueOf(Variables.APPID);
	}

	public boolean isLogined() {
		return logined;
	}

	public boolean isSupportAutoLogin() {
		return version.supportAutoLogin;
	}

	public void setSupportAutoLogin(boolean supportAutoLogin) {
		version.supportAutoLogin = supportAutoLogin;
	}

	/**
	 * ログイン成功時。ログイン状態を保存し、GCMのデバイスIDをサーバーに送る。<br>
	 * デバイスIDがまだ無い場合はGCM登録を始める (登録後にonRegisteredから送られる)。
	 */
	public void doSuccessLogin() {
		// The login flag is persisted first, independent of the push step below.
		logined = true;
		saveLoginState();

		String registrationId = getGcmRegistrationId();
		if (!TextUtils.isEmpty(registrationId)) {
			// DtokenThread starts its own thread, so this call returns without waiting for the
			// request.
			new DtokenThread().processDtoken(registrationId);
		} else {
			startGCM();
		}
	}

	public void doLogout() {
		version.logout();
		logined = false;
		saveLoginState();
	}

	/**
	 * ログイン情報を消し、プッシュ登録を解除する
	 */
	public void unregistProcess() {
		// Does the same three steps as doLogout, then clears the push id in three places: the GCM
		// library, the cache in GCMCommonIntentService, and the copy in config.
		version.logout();
		logined = false;
		saveLoginState();

		GCMRegistrar.unregister(application.getApplicationContext());
		GCMCommonIntentService.setRegistrationId(null);
		// config is used here without a null check, so onCreateApplication must have run.
		CommonUtil.preferenceCommit(config.edit().remove(GCMCommonIntentService.REG_KEY));
	}

	/**
	 * 自動ログインのヘッダーエラー時の再試行。再試行はしない。
	 * @return false
	 */
	public boolean retryReqHeader(String message) {
		LogUtil.printLog(TAG, "header error : " + message);
		return false;
	}

	/**
	 * GCMの登録を開始する。登録済みならデバイスIDを保持する。
	 */
	public void startGCM() {
		Context context = application.getApplicationContext();
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		String registrationId = GCMRegistrar.getRegistrationId(context);
		// Registration is requested only when the library holds no id; an existing id is just
		// cached.
		if (TextUtils.isEmpty(registrationId)) {
			GCMRegistrar.register(context, GCMCommonIntentService.SENDER_ID);
		} else {
			GCMCommonIntentService.setRegistrationId(registrationId);
		}
	}

	/**
	 * GCMライブラリのデバイスIDを保存する
	 * @return デバイスID (未登録なら空文字)
	 */
	public String getRegistToken() {
		Context context = application.getApplicationContext();
		String registrationId = GCMRegistrar.getRegistrationId(context);
		// Only a non-empty id is cached and passed to bindRegistrationId; the id is returned in
		// either case.
		if (!TextUtils.isEmpty(registrationId)) {
			GCMCommonIntentService.setRegistrationId(registrationId);
			GCMCommonIntentService.bindRegistrationId(context);
		}
		return registrationId;
	}

	/**
	 * 保存されたGCMのデバイスID
	 */
	public String getGcmRegistrationId() {
		String registrationId = GCMCommonIntentService.getRegistrationId();
		// The in-memory id takes priority and the stored REG_KEY value is the fallback; when
		// config is not yet set, the in-memory value is returned as it is.
		if (TextUtils.isEmpty(registrationId) && config != null) {
			registrationId = config.getString(GCMCommonIntentService.REG_KEY, "");
		}
		return registrationId;
	}

	/**
	 * 自動ログイン (バージョンチェックを含む)<br>
	 * ワーカースレッドで実行し、結果をリスナーに一度だけ返す。<br>
	 * ネットワーク未接続時は ecode -1111 を返す。
	 * @param listener 完了リスナー
	 * @param flag 未使用
	 */
	public void doElbezaAutoLogin(VersionCheckCompleteListener listener, boolean flag) {
		// Each call starts a new thread and a new request, and each thread calls its listener
		// once.
		new AutoLoginThread(listener).start();
	}

	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Having no active network and having one that is not connected both count as offline.
		return activeNetInfo != null && activeNetInfo.isConnected();
	}

	/**
	 * 自動ログインの送信スレッド<br>
	 * 保存されたuserphonekey、uuid、ucidは共通パラメータとして送られる。
	 */
	private static class AutoLoginThread extends BaseThread {

		private VersionCheckCompleteListener listener;

		AutoLoginThread(VersionCheckCompleteListener listener) {
			this.listener = listener;
			// moduleName is set here because run builds the URL from it and BaseThread logs it on
			// a parse error.
			this.moduleName = MODULE_AUTOLOGIN;
		}

		@Override
		public void run() {
			CommonServiceLocator locator = CommonServiceLocator.getInstance();
			JsonResultModel rm = new JsonResultModel();

			// When offline, no request is made; only success and ecode are set, and the other
			// fields keep the model's defaults.
			if (!locator.isNetworkConnected()) {
				rm.setSuccess(false);
				rm.setEcode(ECODE_NO_NETWORK);
			} else {
				Map<String, Object> cmd = new HashMap<String, Object>();
				// The module name is sent as a parameter as well as being part of the URL.
				cmd.put("moduleName", moduleName);

				JSONObject json = postRpcData(HttpUtils.makeUrl(moduleName, false, false), makeParameters(cmd, false), rm);
				if (json != null) {
					Version version = locator.getVersion();
					// Each field keeps its previous value when the response lacks it; appVersion
					// is narrowed from double to float.
					version.appVersion = (float) json.optDouble("appVersion", version.appVersion);
					version.minAppVersion = json.optInt("minAppVersion", version.minAppVersion);
					// Set whenever any JSON came back, even if that JSON reports success false.
					version.versionCheckCompleteFlag = true;
				}
			}

			// Called on this worker thread, once per run, on both the offline path and the request
			// path.
			listener.onCompleteVersionCheck(rm);
		}

		/**
		 * Auto-login handles no common messages, so rm stays as bindResult filled it.
		 */
		@Override
		protected void bindCommonMessageList(JsonResultModel rm, JSONObject json) {
		}
	}
}
