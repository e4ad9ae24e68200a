/*
 * Shows the splash screen at launch, counts launches, and turns an invite link or a start-mode
 * extra into a pending Intent, and for links also a pending FriendThread, to run after login.
 * onResume starts push registration and runs first-install setup. Unless the screen is locked, it
 * then checks maintenance, logs in and posts a delayed message to SplashHandler, which polls the
 * application's login status. When logged in, the handler either fetches event info, which ends in
 * onHandleFinish, or calls continueProcess to launch the pending Intent or start the pending
 * thread. processIntent and pendingProcessThread are the state that onCreate, the handler and the
 * login callbacks share.
 */
package jp.elbeza.ccnmsg.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.CocoNextApplication.LoginResultListener;
import jp.elbeza.ccnmsg.CocoNextApplication.LoginStatus;
import jp.elbeza.ccnmsg.GCMIntentService;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.event.EventThread;
import jp.elbeza.ccnmsg.service.event.EventThread.EventInfoThreadHander;
import jp.elbeza.ccnmsg.service.event.EventThread.EventInfoThreadHander.OnHandleFinishListener;
import jp.elbeza.ccnmsg.service.event.EventThread.Module;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.registration.RegistrationThread;
import jp.elbeza.ccnmsg.utility.EventManger;

/**
 *起動時画面
 */
public class CoverActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements LoginResultListener, OnHandleFinishListener
{
	private static final String TAG = CoverActivity.class.getSimpleName();

	/// ログイン完了後にスレッド継続処理を行う拡張用pending Thread object
	private volatile CocoThread pendingProcessThread = null; 
	/**
	 * Follow-up work for after login. An Intent with no action is started as an activity, while
	 * one with INTENT_ACTION_REDIRECT only starts pendingProcessThread. When this is null, the
	 * handler takes the event-info path instead.
	 */
	private volatile Intent    processIntent        = null; 
	
	private SplashHandler mSplashHandler;	

	/**
	 * Marker action that makes continueProcess start pendingProcessThread instead of launching an
	 * activity.
	 */
	private static final String INTENT_ACTION_REDIRECT = "jp.elbeza.ccnmessenger.action.REDIRECT";
	
	/** スレッドスタート種別 */
	public enum StartMode
	{
		/** 通常起動 */
		NONE,
		/** 指定のトークへ移動 */
		CHATROOM,
		/** 指定のグループトークへ移動 */
		GROUPROOM,
	}
	
	/**
	 * Reset on each onCreate; set when a resume stops early on the lock, so the next resume skips
	 * the maintenance check.
	 */
	private boolean was_locked;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_splash);		
		
		// Runs on every onCreate, so a recreated activity also counts as a launch.
		countUpStartingCount();
		
		String scheme = getIntent().getScheme();
		// Only an intent whose scheme equals the app's custom scheme counts as an invite link. Its
		// rkey and enc query parameters are passed to the invite-code request, which is not
		// started here.
		if (scheme != null && scheme.equals(this.getString(R.string.app_custom_shceme)))
		{
			Uri invite_uri = getIntent().getData();
			if (invite_uri != null)
			{
				invite_uri.getHost();
				invite_uri.getPath();
				
				try 
				{
					String rkey = invite_uri.getQueryParameter("rkey");
					String enc  = invite_uri.getQueryParameter("enc");
					
					
					// The redirect action defers the request: continueProcess starts the thread
					// only after login has succeeded.
					processIntent = new Intent(INTENT_ACTION_REDIRECT);
					
					pendingProcessThread = new FriendThread("/rpc/friends/invitecode");
					pendingProcessThread.addParam("rkey", rkey);
					pendingProcessThread.addParam("enc", enc );
					
					//招待情報の取得完了時にアラートを表示する。
					pendingProcessThread.setCompleteListener(new CocoCompleteListener()
					{
						@Override
						public void onComplete(CocoResultModel result, Object aid) 
						{
							// aid carries the found FriendModel. Success with a friend stores it,
							// sets the new-contact flag and shows the invite dialogs, and the main
							// screen opens when the dialog button is pressed. Any other result
							// opens the main screen at once.
							if( (result.isSuccess()) && (aid != null))
							{
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
								SharedPreferences.Editor ed =pref.edit();
								ed.putBoolean("jp.elbeza.ccnmsg.pref.flag_new_contact",true);
								ed.commit();
								
								// 検索結果をDBに格納
								FriendModel searched = (FriendModel)aid;
								CocoDirector.getInstance().addNewFriendsToDb(searched);
								
								//ダイアログを表示
								EventManger.showInviteFriendEventDialog(CoverActivity.this,getSupportFragmentManager());
								new SimpleNotificationDialog(null, getString(R.string.m_friend_invited_bylink) , new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										//メイン画面へとぶ
										Intent intent = new Intent(getBaseContext(),MainScreenWithPager.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										CoverActivity.this.finish();
									}
								}).show(getSupportFragmentManager() , null);
							}
							else
							{
								//処理失敗
								Intent intent = new Intent(getBaseContext(),MainScreenWithPager.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								CoverActivity.this.finish();
							}
							
						}
					});
				}
				catch (Exception e) 
				{
					
				}
			}
		}
		
		
		
		// A missing start mode counts as NONE, which keeps whatever processIntent the link branch
		// set, possibly null. CHATROOM and GROUPROOM replace it with a main-screen intent, so a
		// start mode takes precedence over an invite link.
		StartMode mode = (StartMode)getIntent().getSerializableExtra("ba_start_mode");
		if(mode == null){
			mode = StartMode.NONE;
		}
		
		switch (mode) 
		{
			// 個人Room起動
			case CHATROOM:
			{
				String tid = getIntent().getStringExtra("ba_tid");
				// A chat-room start without a tid sets nothing here, so the launch behaves like a
				// normal start.
				if(tid != null){
					processIntent = new Intent(getBaseContext(), MainScreenWithPager.class);
					processIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					processIntent.putExtra("ba_start_mode" , mode);
					processIntent.putExtra("ba_tid"        , tid);
				}
				break;
			}
			
			// グループトーク　Room起動
			case GROUPROOM:
			{
				// The group id defaults to 0 when the extra is absent, and the intent is built
				// anyway.
				long gid = getIntent().getLongExtra("ba_group_id", 0L);
				processIntent = new Intent(getBaseContext(), MainScreenWithPager.class);
				processIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				processIntent.putExtra("ba_start_mode",mode);
				processIntent.putExtra("ba_group_id",gid);
				break;
			}
			
			default:
				break;
		}
		
		
		//画面サイズ情報取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CocoDirector.getInstance().setScreenSize(metrics.widthPixels, metrics.heightPixels);
		
		//起動してきたことを初期化
		was_locked = false;
	}

	
	protected void onResume() 
	{
		super.onResume();

		//プッシュ機能有効化
		String senderId = getString(R.string.GCMID);
		GCMIntentService.setSenderId(senderId);

		// GCMサービス起動
		final CommonServiceLocator locator = CommonServiceLocator.getInstance();
		locator.startGCM();

		// 初回起動時の処理を実行
		doFirstInstalledProcess();

		// ロック中は以降の処理を行わない
		if (this.isLocked())
		{
			// Marks that this resume stopped on the lock, so the resume after unlocking skips the
			// maintenance check.
			was_locked = true;
			return;
		}
		
		//ロック状態から戻ってきた場合はメンテ確認を行わない
		if (!was_locked)
		{
			//メンテ状態を確認
			CocoDirector.getInstance().checkMaintenance();
		}
		

		// 認証以外のAPIの為のデータ収集
		CocoDirector.getInstance().gatherNonAuthData();

		// ログインの実行
		((CocoNextApplication)getApplication()).login(null);

		// ログイン処理に余裕を与えるため、少し待ってからハンドラで状態を確認する
		mSplashHandler = new SplashHandler(this, this);
		// The value 1 is used for every post and removal of SplashHandler messages. The first
		// status check runs one second after login is requested.
		mSplashHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if (mSplashHandler != null) {
			// Drops any pending status check, including the 500 ms re-polls, while paused; the
			// next onResume posts a fresh one.
			mSplashHandler.removeMessages(1);
		}
	}

	/**
	 * プログレス・タスクハンドラ。
	 * アプリケーション起動時のスプラッシュを維持しつつログインの完了を待ち、必要に応じてバックグランドタスクの続きを行う。
	 * リークの関係でstatic.
	 */
	private static class SplashHandler extends Handler 
	{
		/**
		 * Held weakly so a queued delayed message does not keep a finished activity alive; once
		 * the reference is cleared, handleMessage does nothing.
		 */
		private WeakReference<CoverActivity> mCoverActivityReference;
		private LoginResultListener mLoginResultListener;

		public SplashHandler(CoverActivity coverActivity, LoginResultListener loginResultListener) 
		{
			mCoverActivityReference = new WeakReference<CoverActivity>(coverActivity);
			mLoginResultListener = loginResultListener;
		}

		public void handleMessage(Message msg) 
		{
			CoverActivity coverActivity = mCoverActivityReference.get();
			if (coverActivity != null) 
			{
				CocoNextApplication application = (CocoNextApplication) coverActivity.getApplication();
				LoginStatus status = application.getLoginStatus();
				// NO_STATUS and LOGIN_FAILED retry login with the listener, so the result comes
				// back through onLoginCompleted. WAITING re-polls every 500 ms, LOGGED_IN and
				// NO_SUCH_USER move on, and any other status does nothing.
				switch (status) 
				{
					case NO_STATUS: 
					case LOGIN_FAILED: 
					{
						// ログインが失敗していた場合、もう一度トライする
						application.login(mLoginResultListener);
						break;
					}
					case WAITING: 
					{
						// 待機
						sendEmptyMessageDelayed(1, 500);
						break;
					}
					case LOGGED_IN: 
					{
						if (coverActivity.processIntent == null) 
						{ 
							// 継続処理が無い場合はイベント情報を取得
							EventInfoThreadHander hander = new EventInfoThreadHander(coverActivity, coverActivity);
							EventThread eventThread = new EventThread(Module.INFO, hander);
							eventThread.start();
						} 
						else 
						{ 
							// 継続処理がある場合は途中経過を実行
							coverActivity.continueProcess();
						}
						break;
					}
					case NO_SUCH_USER: 
					{
						//ユーザーが無いので登録画面へ
						coverActivity.processIntent = new Intent(coverActivity, IntroActivity.class);
						coverActivity.continueProcess();
						break;
					}
					default: 
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public void onLoginCompleted(LoginStatus status) 
	{
		// ログイン完了時に呼ばれる
		if (status != LoginStatus.LOGIN_FAILED)
		{
			// Any non-failure status triggers an immediate check, and the handler chooses the next
			// step from the application's status rather than from this argument.
			mSplashHandler.sendEmptyMessage(1);
		}
		else 
		{
			// ログインが失敗したかもしれないが、プロファイルが有るなら中へはいる
			doLoginFailedProcess();
		}
	}

	// ------------------------------------------------
	
	// ログイン失敗した
	private void doLoginFailedProcess() 
	{
		// プロファイルが取れた
		ProfileData profile = CocoDirector.getInstance().getProfileData();
		// With stored profile data the user still enters the main screen, and an intent that is
		// already pending is kept. Without a profile only a toast appears, posted through
		// runOnUiThread.
		if ( profile != null ) 
		{
			if ( processIntent == null ) 
			{
				processIntent = new Intent(getBaseContext(), MainScreenWithPager.class);
				processIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			// 継続処理へ
			continueProcess();
		}
		//取得失敗
		else 
		{
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					Toast.makeText(getBaseContext(), R.string.e_E_login_failed, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 *初回起動の場合に実行する（SharedPreferenceを使って管理）
	 */
	private void doFirstInstalledProcess()
	{
		SharedPreferences pref = getSharedPreferences("jp.elbeza.ccnmsg.pref_db.last_version", Context.MODE_PRIVATE);
		// A null stored version marks a first launch. The current versionName is saved right away,
		// so this block runs once until that preference is removed.
		String currVersion = pref.getString("jp.elbeza.ccnmsg.pref.last_version", null);
		String rawVersion = null;

		// 現在のアプリのバージョンを取得
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			rawVersion = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		//保存済みのバージョンが無ければ初回起動として扱う
		if (currVersion == null)
		{
			pref.edit().putString("jp.elbeza.ccnmsg.pref.last_version", rawVersion).commit();

			// ======================================
			// 背景画像をコピーしておく。
			// ======================================
			AssetManager asset = getAssets();
			File backgroundFolderPath = CocoDirector.getInstance().getBackgroundFolder();

			try 
			{
				String bglist[] = asset.list("backgrounds"); 

				// Copies each bundled file under assets/backgrounds into the background folder in
				// 2048-byte chunks, skipping names that already exist. The first exception ends
				// the whole loop and is only logged.
				for(int i = 0; i < bglist.length; i++)
				{
					InputStream is = asset.open("backgrounds" + "/" + bglist[i]);
					File out = new File(backgroundFolderPath, bglist[i]); 

					// なければコピー
					if ( !out.exists() ) 
					{
						FileOutputStream fos = new FileOutputStream(out);
						byte[] tmp = new byte[2048];
						int len;
						while ( (len = is.read(tmp)) > 0 ) 
						{
							fos.write(tmp, 0, len);
						}

						fos.close();
						is.close();
					}
				}
			} 
			catch (Exception e) 
			{
				// ASSETSから読み出し失敗．無視
				e.printStackTrace();
			}

			// 最後にGCMレジストレーションIDをリセットする
			final CommonServiceLocator locator = CommonServiceLocator.getInstance();
			// getRegistToken is called before the registration id is read and sent to the
			// device-token reset endpoint on a separate thread.
			locator.getRegistToken();
			RegistrationThread thread = new RegistrationThread("/rpc/userauth/resetdtoken");
			thread.addParam("deviceToken", locator.getGcmRegistrationId());
			thread.start();
			
		}  
	}

	// 中断した処理を再度繋げる
	private void continueProcess()
	{
		if ( processIntent == null ) 
		{
			// 何もしない
			return;
		}

		// An intent without an action is launched and the splash finishes. A redirect intent
		// starts the pending thread, whose listener does the navigation. The field is cleared
		// first, so the thread starts at most once even if this runs again.
		String action = processIntent.getAction();
		if ( action == null ) 
		{
			startActivity(processIntent);
			finish();
		} 
		else if ( action.equals(INTENT_ACTION_REDIRECT) ) 
		{
			CocoThread thread = pendingProcessThread;
			pendingProcessThread = null;
			if ( thread != null ) 
			{
				thread.start();
			}
		}
	}
	
	// アプリが立ち上がった回数を書き込む
	private void countUpStartingCount()
	{
		//アプリ立ち上がり数をカウントアップ
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The count defaults to 0, so the first launch stores 1.
		int startingCount = preferences.getInt("jp.elbeza.ccnmsg.pref.starting_count", 0);
		++startingCount;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("jp.elbeza.ccnmsg.pref.starting_count", startingCount);
		editor.commit();
	}

	/* (非 Javadoc)
	 * @see jp.elbeza.ccnmsg.service.event.EventThread.EventInfoThreadHander.OnHandleFinishListener#onHandleFinish()
	 */
	@Override
	public void onHandleFinish() 
	{
		// Called when event-info handling finishes on the path with no pending work; opens the
		// main screen and closes the splash.
		Intent intent = new Intent(this, MainScreenWithPager.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);
		finish();
	}
}
