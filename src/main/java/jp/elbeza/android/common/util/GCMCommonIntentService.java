/*
 * Base class for a GCM receiving service: the GCM library calls these callbacks, and the subclass
 * supplies only processGcmMessage for incoming messages. On registration the new ID goes into the
 * static registrationId field and is then written to preferences under REG_KEY. If a user is
 * logged in, it is also handed to DtokenThread. The unregister, deleted-message and error
 * callbacks only write logs.
 */
package jp.elbeza.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * GCM受信用IntentServiceの親クラス<br>
 * 
 * <pre>
 * 利用時は、このクラスを継承したサービスを作成すること
 * intentのアクションは以下
 *  <action android:name="com.google.android.c2dm.intent.REGISTRATION" />
 *  <action android:name="com.google.android.c2dm.intent.RECEIVE" />
 *  
 * 利用時の注意点
 * superの引数にはSENDER_IDが渡されるので、GCMサーバーから取得した送信者IDを設定しておくこと。
 * manifestにサービスの定義とパーミッションの定義が必要。
 * 
 * manifestの記載例
 *   <!-- 通知を受信するための権限を宣言 -->
 *   <permission android:name="（パッケージ名）.permission.C2D_MESSAGE" android:protectionLevel="signature" />
 *   <!-- GCMのライブラリ内で通知を受信するための権限を宣言 -->
 *   <uses-permission android:name="（パッケージ名）.permission.C2D_MESSAGE" />
 *
 *   <application android:icon="@drawable/icon" android:label="@string/app_name">
 *   ...
 *   
 *   	<receiver android:name="（BroadcastReceiverクラス）" android:permission="com.google.android.c2dm.permission.SEND">
 *   	  <intent-filter>
 *   	    <action android:name="com.google.android.c2dm.intent.REGISTRATION" />
 *   	    <action android:name="com.google.android.c2dm.intent.RECEIVE" />
 *   
 *   	    <category android:name="（パッケージ名）" />
 *   	  </intent-filter>
 *   	</receiver>
 *   	
 *   	<!-- GCM受信用サービス -->
 *   	<service android:name="（このクラスを継承したサービス）" />
 *   </application>
 * </pre>
 */
public abstract class GCMCommonIntentService extends GCMBaseIntentService {

	/**
	 * ログタグ
	 */
	private static final String TAG = "GCMIntentServiceGCMIntentService";

	/**
	 * registerationIdキー
	 */
	public static final String REG_KEY = "registration_id";

	/**
	 * GCMの送信者ID<br>
	 * コンストラクタでsuperの引数として使用される。<br>
	 */
	protected static String SENDER_ID = "";

	/**
	 * デバイスID
	 */
	protected static String registrationId;

	/**
	 * コンストラクタ
	 */
	public GCMCommonIntentService() {
		// SENDER_ID is read when the service object is constructed, so a subclass or app code must
		// assign it before the system creates the service; later changes do not affect an instance
		// that already exists.
		super(SENDER_ID);
	}

	/**
	 * デバイスIDのゲッター
	 * @return デバイスID
	 */
	public static String getRegistrationId() {
		return registrationId;
	}

	/**
	 * デバイスIDのセッター
	 * @param regId デバイスID
	 */
	public static void setRegistrationId(String regId) {
		registrationId = regId;
	}

	/**
	 * デバイスIDを保存する<br>
	 * 設定が取得できない場合はデフォルトのSharedPreferencesに保存する
	 */
	public static void bindRegistrationId(Context context) {
		SharedPreferences shrdPref = CommonServiceLocator.getInstance().getConfig();
		// Prefers the preferences object supplied by CommonServiceLocator and falls back to the
		// app's default SharedPreferences only when that is null.
		if (shrdPref == null) shrdPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = shrdPref.edit();
		// Writes the static field, not a parameter, so setRegistrationId must run first;
		// onRegistered keeps that order.
		editor.putString(REG_KEY, registrationId);
		try {
			// Any exception from the commit is caught and ignored, so the caller gets no sign that
			// the save failed.
			CommonUtil.preferenceCommit(editor);
		} catch (Exception e) {}
	}

	/**
	 * 通常はGCMライブラリからコールされる。<br>
	 * ログイン中であればdtokenを送信し、デバイスIDを保存する。<br>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param registrationId
	 *            デバイスID
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {

		// 識別IDの保存
		LogUtil.printLog(TAG, "Device registered to GCM : gcmService = " + this);
		LogUtil.printLog(TAG, "Device registered to GCM : regId = " + registrationId);
		// The ID is sent only while logged in, but it is stored below either way, so a later login
		// can read it from the static field or from preferences.
		if (CommonServiceLocator.getInstance().isLogined()) {
			new DtokenThread().processDtoken(registrationId);
		}
		// The parameter shadows the static field here, so the static setter is what updates the
		// shared value before bindRegistrationId reads it.
		setRegistrationId(registrationId);
		bindRegistrationId(context);
	}

	/**
	 * GCMデバイスの登録解除時。ログ出力のみ行う。<br>
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		LogUtil.printLog(TAG, "gcm / Device unregistered");
		// The server-registration flag changes only what is logged; the method does nothing else
		// in either case.
		final boolean _registered = GCMRegistrar.isRegisteredOnServer(context);
		if (!_registered) {
			LogUtil.printLog(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * GCM受信時。processGcmMessageに処理を委譲する<br>
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Every received message goes straight to the subclass on the service's worker thread,
		// with no filtering here.
		processGcmMessage(context, intent);
	}

	/**
	 * 受信メッセージの処理。<br>
	 * 実装は子の役目。
	 * @param context コンテキスト
	 * @param intent intent
	 */
	protected abstract void processGcmMessage(Context context, Intent intent);

	@Override
	protected void onDeletedMessages(Context context, int total) {
		LogUtil.printLog(TAG, "gcm / Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		LogUtil.printLog(TAG, "gcm / Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		LogUtil.printLog(TAG, "gcm / Received recoverable error: " + errorId);
		// Returns the base class's decision unchanged, so the retry behaviour stays the GCM
		// library's.
		return super.onRecoverableError(context, errorId);
	}

}
