/*
 * Runs the shake-to-find-nearby-friends screen. Once a usable location fix arrives the two images
 * start swinging, and an accelerometer shake then sends that location under a fresh random geo id.
 * onResume resets the per-session flags and starts sensor and location updates; onPause stops them
 * and cancels any pending step of the exchange. After a shake, shake_wait_handler sends the
 * location and waits REQUEST_TIMEOUT for a matching broadcast. Whichever of geoDataReceiver or the
 * timeout first sets the shared stop flag queries nearby users, and mGeoSearchCompleteListener
 * shows the first match or a not-found dialog.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.dialog.NotificationDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.setting.GeoResultModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.utility.Flurry;

/**
  * 右メニュー詳細 > 近くにいる仲間を探す
  */
public class FragmentSearchShake extends CommonBaseFragment
implements SensorEventListener, LocationListener {
	
	public static FragmentSearchShake newInstance() {
		return new FragmentSearchShake();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.scr_n_sec_search_shake;
	}

	@Override
	protected void handleButtons(View view, int id) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// シェイク受信のブロードキャストを受信する
		IntentFilter filter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.shake_received");
		// Registered here and unregistered in onDestroy, so a broadcast can also arrive while the
		// fragment is paused; geoDataReceiver accepts it only if it carries the current shake's
		// geo id.
		getActivity().registerReceiver(geoDataReceiver, filter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 画像を左右対称に設定する
		ImageView i_img_left = (ImageView) findViewById(R.id.i_img_left);
		// Scaling x by -1 mirrors the image about x=0, which moves it to negative coordinates;
		// translating by the drawable's intrinsic width shifts it back into view. An image matrix
		// only takes effect when the ImageView uses the MATRIX scale type.
		int width = i_img_left.getDrawable().getIntrinsicWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(-1, 1);
		matrix.postTranslate(width, 0);
		i_img_left.setImageMatrix(matrix);
		
		// 加速度センサーの初期化
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Null on a device without an accelerometer; onResume then skips registration and no shake
		// is ever detected.
		accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// LocationManagerの初期化
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 変数初期化
		shakeStarted = false;
		// Reset on every resume so a returning user can shake again; geoDataReceived in particular
		// makes requestShakeEvent ignore every later shake once a match has been handled.
		geoDataReceived = false;
		retries = 0;
		lastRequestTime = 0;
		stop = false;
		
		// 加速度取得の処理開始
		if (accelerormeterSensor != null) {
			// The game rate delivers events more often than onSensorChanged uses them, since it
			// samples only after more than 100 ms.
			sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		
		// 位置情報取得
		if (locationManager != null) {
			// GPSが有効になっているかをチェックする
			boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The settings dialog below appears only when both GPS and network providers are off;
			// either one alone is enough to go on.
			boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// GPSが無効になっているならば、GPS設定の有効化を促すダイアログを出す
			if (!gps_enabled && !network_enabled) {
				// GPS設定を有効化するように促すダイアログを提示する
				String title = null;
				String message = getString(R.string.m_search_gps_not_on_go_to_setting);
				
				// OKでGPS設定画面へのリンク動作をし、キャンセルで何もしない汎用のダイアログです。
				new SimpleConfirmDialog(title, message,
						// OKボタンを押した際のイベント
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// GPS設定画面へのリンク動作をする
								Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
								// Coming back from the settings screen resumes the fragment, so
								// onResume checks the providers again.
								startActivity(intent);
							}
						},
						// Cancelボタンを押した際のイベント
						new DialogInterface.OnClickListener() {
							// ここで何も実装しなければ、ダイアログを閉じるだけです。
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}
				// 作ったダイアログを表示する
				).show(getFragmentManager(), null);
			}
			// 有効になっているならば次へ
			else {
				if (gps_enabled) {
					// Updates come at most every 5000 ms and 50 m; when both providers are on,
					// both feed onLocationChanged and the latest fix with non-zero accuracy is
					// kept.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 50, this);
				}
				
				if (network_enabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 50, this);
				}
				
				// 前回取得した位置情報を持ってきて初期位置とする
				String provider = locationManager.getBestProvider(new Criteria(), false);
				// enabledOnly is false, so the chosen provider may be a disabled one; its cached
				// fix, if any, still seeds the location so a shake works before a fresh update
				// arrives.
				Location loc = locationManager.getLastKnownLocation(provider);
				if (loc != null) {
					onLocationChanged(loc);
				}
				// 取得していないので画面にお知らせする
				else {
					Toast.makeText(getActivity(), R.string.m_search_getting_location, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 加速度取得の処理停止
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		// 位置情報の取得を終了する
		if (locationManager != null) {
			// The pending message 1 is removed next so no send or timeout step runs while paused;
			// the next shake after onResume starts a new exchange.
			locationManager.removeUpdates(this);
		}
		// シェイクタイムアウト処理を終了する
		shake_wait_handler.removeMessages(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// GeoBroadcastの受信をやめる
		Activity activity = getActivity();
		if (activity != null) {
			activity.unregisterReceiver(geoDataReceiver);
		}
	}
	
	private void startShakeAnimation() {
		// Guarded so repeated location updates do not restart the animation; shakeStarted is reset
		// in onResume.
		if (!shakeStarted) {
			shakeStarted = true;
			// 左側を回転する
			ImageView i_img_left = (ImageView) findViewById(R.id.i_img_left);
			// The left image swings from 0 to -45 degrees around its bottom-left corner (pivot
			// 0.0, 1.0 of its own size) and the right one mirrors this around its bottom-right
			// corner; REVERSE with INFINITE repeat swings each back and forth, 500 ms per
			// direction.
			RotateAnimation ra = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			ra.setRepeatCount(Animation.INFINITE);
			ra.setRepeatMode(Animation.REVERSE);
			ra.setDuration(500);
			i_img_left.startAnimation(ra);
	
			// 右側を回転する
			ImageView i_img_right = (ImageView) findViewById(R.id.i_img_right);
			RotateAnimation ra2 = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			ra2.setRepeatCount(Animation.INFINITE);
			ra2.setRepeatMode(Animation.REVERSE);
			ra2.setDuration(500);
			i_img_right.startAnimation(ra2);
		}
	}

	//--------------------------------------------------
	// 加速度データ更新まわり
	//--------------------------------------------------

	private static final int SHAKE_THRESHOLD = 800;
	private static final long SHAKE_INTERVAL  = 500;

	private SensorManager sensorManager;
	private Sensor accelerormeterSensor;
	/**
	 * lastTime starts at 0, so the first sample sees a huge gap and a near-zero speed and only
	 * seeds lastX, lastY and lastZ.
	 */
	private long lastTime;
	private float speed;
	private float lastX;
	private float lastY;
	private float lastZ;
	private float x;
	private float y;
	private float z;
	private boolean shakeStarted = false;
	private static final int DATA_X = 0;
	private static final int DATA_Y = 1;
	private static final int DATA_Z = 2;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		Sensor sensor = event.sensor;

		if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long currentTime = System.currentTimeMillis();
			long gabOfTime = (currentTime - lastTime);
			// Samples at most about every 100 ms; events in between are dropped, and lastTime
			// moves only when a sample is taken.
			if (gabOfTime > 100) {
				
				lastTime = currentTime;
				x = event.values[DATA_X];
				y = event.values[DATA_Y];
				z = event.values[DATA_Z];
				// Only the change of the sum x+y+z counts, divided by the elapsed ms and
				// multiplied by 10000, then compared with SHAKE_THRESHOLD. Example: the sum moving
				// from 9.8 to 19.8 over 110 ms gives 10 / 110 * 10000 ≈ 909, above 800, so a shake
				// is reported; the same change over 200 ms gives 500 and is ignored. Opposite
				// changes on two axes cancel out.
				speed = Math.abs(x + y + z - lastX - lastY - lastZ)
						/ (gabOfTime) * 10000;
				
				if (speed > SHAKE_THRESHOLD) {
					requestShakeEvent();
				}
				
				// Stored after the check so the next sample is compared with this one.
				lastX = event.values[DATA_X];
				lastY = event.values[DATA_Y];
				lastZ = event.values[DATA_Z];
			}
		}
		
	}
	
	
	//--------------------------------------------------
	// ロケーション取得まわり
	//--------------------------------------------------

	private LocationManager locationManager;
	private Location location;
	/**
	 * REQUEST_TIMEOUT is the wait after a successful send before the handler queries anyway;
	 * REQUEST_INTERVAL is the minimum ms between accepted shakes; the handler pass on which
	 * retries reaches REQUEST_RETRY_COUNT queries instead of sending.
	 */
	private static final long REQUEST_TIMEOUT = 5000;
	private static final long REQUEST_INTERVAL = 10000;
	private static final int REQUEST_RETRY_COUNT = 2;
	private int retries = 0;
	private long lastRequestTime = 0;
	/**
	 * Shared by shake_wait_handler and geoDataReceiver and checked under the fragment's monitor;
	 * for the current shake, whichever sets it first runs the near query and the other returns.
	 */
	private boolean stop = false;

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the fragment and
	 * every message 1 runs there. With retries reset to 0, the message from requestShakeEvent
	 * makes retries 1 and sends the location; the delayed message queued after a successful send
	 * makes it 2 and queries nearby users. If the send fails, no timeout is queued and only a
	 * matching broadcast can still lead to a query.
	 */
	private Handler shake_wait_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			retries++;
			// 規定回数を超えていたならば近くのユーザーを問い合わせる
			if (retries >= REQUEST_RETRY_COUNT) {
				// このハンドラより、geoDataReceiverのほうが先に呼ばれたならば、このハンドラの処理は動いてはいけない
				synchronized (FragmentSearchShake.this) {
					if (stop) {
						return;
					}
					stop = true;	
				}
				// location is non-null here because requestShakeEvent starts the exchange only
				// after a fix is stored. Longitude goes as x and latitude as y, plus the shake's
				// geo id.
				SettingThread t = new SettingThread("/rpc/friends/geo/near");
				t.addParam("x", location.getLongitude());
				t.addParam("y", location.getLatitude());
				t.addParam("geoid", geo_uuid);
				t.setCompleteListener(mGeoSearchCompleteListener);
				t.start();
			}
			// 位置情報を送信して、応答を待つ
			else {
				SettingThread t = new SettingThread("/rpc/friends/geo/send");
				t.addParam("x", location.getLongitude());
				t.addParam("y", location.getLatitude());
				t.addParam("geoid", geo_uuid);
				t.setCompleteListener(new CocoCompleteListener() {
					@Override
					public void onComplete(CocoResultModel result, Object source) {
						// 通信成功した場合のみタイムアウト待ちを開始する
						if (result.isSuccess()) {
							GeoResultModel model = (GeoResultModel)source;
							// Schedules the fallback query; geoDataReceiver removes this message
							// when a matching broadcast comes first.
							shake_wait_handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);
						}
					}
				});
				t.start();
			}
		}
	};

	/**
	 * Replaced by a new random value on each accepted shake; broadcasts with any other value,
	 * including one from an earlier shake, are ignored.
	 */
	private String geo_uuid = null;
	/**
	 * Once true, further shakes are ignored until the next onResume.
	 */
	private boolean geoDataReceived = false;
	private BroadcastReceiver geoDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// このハンドラより、shake_wait_handlerのほうが先に呼ばれたならば、このハンドラの処理は動いてはいけない
			synchronized (FragmentSearchShake.this) {
				// Claims stop only for a broadcast carrying the current shake's geo id, so one
				// with a different id does not block the timeout path for this shake.
				if (stop || intent == null || geo_uuid == null
						|| !geo_uuid.equals(intent.getStringExtra("ba_locationinfo"))) {
					return;
				}
				stop = true;	
			}
			// Besides repeating the id checks, the query also requires a stored location and that
			// no match has been handled before.
			if (intent != null && !geoDataReceived) {
				String geo_id = intent.getStringExtra("ba_locationinfo");
				if (geo_id != null && geo_uuid != null && location != null) {
					if (geo_uuid.equals(geo_id)) {
						geoDataReceived = true;
						if (shake_wait_handler != null) {
							// Cancels the pending timeout so the handler does not run a second
							// near query.
							shake_wait_handler.removeMessages(1);
						}

						// サーバーに近くのユーザーを問い合わせる
						SettingThread t = new SettingThread("/rpc/friends/geo/near");
						t.addParam("x", location.getLongitude());
						t.addParam("y", location.getLatitude());
						t.addParam("geoid", geo_uuid);
						t.setCompleteListener(mGeoSearchCompleteListener);
						t.start();
					}
				}
			}
		}
	};

	/**
	 * Both branches post their UI work through runOnUiThread and drop the result when the fragment
	 * has no activity; a failed request shows nothing.
	 */
	private CocoCompleteListener mGeoSearchCompleteListener = new CocoCompleteListener() {

		@Override
		public void onComplete(CocoResultModel result, Object source) {
			if (result.isSuccess()) {
				GeoResultModel res = (GeoResultModel)source;
				if (res != null && res.data != null && res.data.length > 0) {
					Flurry.rec(Flurry.Event.SEARCH_SHAKE_FOUND);
					// Only the first entry of the result array is shown, even if several users
					// come back.
					final FriendModel searched = res.data[0];

					// 見つかったので、結果画面へ遷移
					final FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction transaction = fm.beginTransaction();
								Fragment frag = FragmentSearchResult.newInstance(searched);
								transaction.replace(R.id.i_lay_content, frag);
								transaction.addToBackStack(null);
								// commitAllowingStateLoss lets the replace go through even after
								// the activity has saved its state; the change may then be lost if
								// that state is restored.
								transaction.commitAllowingStateLoss();
							}
						});
					}
				}
				// 見つからなかった
				else {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NotificationDialogFragment.showMe(getChildFragmentManager(), R.string.m_search_user_not_found);
							}
						});
					}
				}
			}
		}
	};
	
	//--------------------------------------------------
	// コールバック
	//--------------------------------------------------
	/**
	 * シェイクを検知した際に位置情報の送信を開始する
	 */
	private void requestShakeEvent() {
		// 受信済みの場合はなにもしない
		if (geoDataReceived) return;
		// 位置情報の取得が完了してない場合はなにもしない
		if (location == null) return;
		
		// 10秒以内にこの処理は通さない
		long time = System.currentTimeMillis();
		// lastRequestTime is 0 after onResume, so the first shake passes. Example: a shake at T is
		// accepted; one at T+4000 gives 4000 < 10000 and is dropped; one at T+10000 is accepted
		// and gets a new geo id.
		if ((time - lastRequestTime) < REQUEST_INTERVAL) return;
		lastRequestTime = time;
		retries = 0;
		stop = false;
		
		geo_uuid = UUID.randomUUID().toString();
		// Removes a timeout left from the previous shake so it cannot query with the new id before
		// the new send has completed.
		shake_wait_handler.removeMessages(1);
		// 位置情報の送信処理を開始する
		shake_wait_handler.sendEmptyMessage(1);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Fixes reporting an accuracy of exactly 0 are skipped; Location reports 0 when it has no
		// accuracy.
		if (location.getAccuracy() != 0) {
			this.location = location;
			TextView i_txt_location = (TextView) findViewById(R.id.i_txt_location);
			DebugManager.showTextView(i_txt_location, "(" + location.getLatitude() + ", " + location.getLongitude() + ")");
			// The animation begins only once a location is stored, which is also when
			// requestShakeEvent starts accepting shakes.
			startShakeAnimation();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	//--------------------------------------------------
	// ユーティリティ
	//--------------------------------------------------
	private void recordFlurry() {
		Flurry.rec(Flurry.Event.SEARCH_SHAKE);
		// Kept in the activity's own preferences; the key defaults to true, so
		// SEARCH_SHAKE_FIRSTTIME is recorded only until the flag has been written as false with a
		// synchronous commit.
		SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
		boolean is_first_time = pref.getBoolean("jp.elbeza.ccnmsg.pref.is_first_search_shake", true);
		if (is_first_time) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("jp.elbeza.ccnmsg.pref.is_first_search_shake", false);
			editor.commit();
			Flurry.rec(Flurry.Event.SEARCH_SHAKE_FIRSTTIME);
		}
	}
}
