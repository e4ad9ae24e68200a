/*
 * Shows a full-screen alarm over the lock screen for one push, built from the message string and
 * PushMetaData carried by the launching intent. onCreate registers a receiver for later push
 * broadcasts, builds a black frame holding the centred popup, and then calls updateMessageDisplay.
 * That method sets the text and, for categories starting with "m." that carry a thumbnail URL,
 * starts an IconUpdateThread. The thread downloads the image off the UI thread and swaps it into
 * the view on the UI thread, keeping the newest Bitmap in icon so the next swap or onDestroy can
 * recycle it.
 */
package jp.elbeza.ccnmsg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.GCMIntentService;
import jp.elbeza.ccnmsg.GCMIntentService.PushMetaData;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.view.CircularImageView;

/**
 * プッシュアラーム表示
 */
public class PushAlarmActivity extends Activity{
	/**
	 * Extra keys shared by the launching intent and by the broadcast the receiver handles.
	 */
	public static final String ALARM_MESSAGE = "message";
	public static final String PUSH_META_DATA = "meta";
	/**
	 * Replaced whenever a new intent or broadcast arrives. Its category c selects the behaviour:
	 * "m." for a chat message, "g." for a group, and "out" for account removal.
	 */
	private PushMetaData push_meta;
	/**
	 * The Bitmap currently shown in the icon view, kept only so that it can be recycled when it is
	 * replaced or when the activity is destroyed.
	 */
	private Bitmap icon = null;

	/**
	 * push_meta is overwritten before the category check, so a non-"m." push leaves the screen
	 * unchanged but still changes where a later go tap leads.
	 */
	private BroadcastReceiver messageUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// アイコン画像再取得
			push_meta = (PushMetaData) intent.getSerializableExtra(PUSH_META_DATA);
			if(push_meta != null && push_meta.c.startsWith("m.")){
		        // The text is rebuilt from the push pattern and default message rather than read
		        // from a message extra.
		        final String message = GCMIntentService.extractPushMessage(getBaseContext(), push_meta.pattern, push_meta.def_msg);
		        updateMessageDisplay(message);
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugManager.logd("PushAlarmActivity... onNewIntent");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugManager.logd("PushAlarmActivity... onCreate");

		Bundle extra = getIntent().getExtras();
		// Without extras there is no message or metadata to show, so the activity closes at once
		// and registers nothing.
		if(extra == null){//エラー処理
			finish();
		}
		else{
			// ブロードキャスト通知登録
			IntentFilter filter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.message_add_push");
			// From API 33 the receiver is registered as not exported, so only this app can deliver
			// the broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(messageUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(messageUpdatedReceiver, filter);
			}

			// 画面全体にかぶさるウインドウ作成
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			// The black frame fills the window, and the inflated popup sits centred in it at its
			// own wrapped size.
			FrameLayout main_bg = new FrameLayout(getBaseContext());
			main_bg.setBackgroundColor(Color.BLACK);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER;

			LayoutInflater li = LayoutInflater.from(this);
			View pop_view = li.inflate(R.layout.pop_n_push_alarm_view, null);
			main_bg.addView(pop_view, flp);

			// The content must be set before updateMessageDisplay, because that method finds its
			// text view with findViewById.
			setContentView(main_bg);

			push_meta = (PushMetaData)extra.getSerializable(PUSH_META_DATA);

			final String message = extra.getString(ALARM_MESSAGE);
			updateMessageDisplay(message);

			//アカウント解除表示の場合は移動ボタンを隠す
			if(push_meta.c.equals("out")){
				// For an "out" push, hiding go leaves close as the only way out, and the app is
				// marked logged out as soon as the alarm appears.
				pop_view.findViewById(R.id.i_btn_go).setVisibility(View.GONE);

				// ログアウト状態にする
				((CocoNextApplication) getApplication()).setAsLoggedOut();
			}
		}
	}

	/**
	 * Each call with a chat category and a thumbnail starts a new download thread, so several can
	 * run at once and whichever finishes last decides the icon.
	 */
	private void updateMessageDisplay(final String message){
		TextView i_txt_alarm_message = (TextView) findViewById(R.id.i_txt_alarm_message);
		if(i_txt_alarm_message != null){
			i_txt_alarm_message.setText(message);
		}

        if(push_meta.c.startsWith("m.") && push_meta.thumb != null){
        	new IconUpdateThread().start();
        }
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// 登録されていない場合は例外になるので無視する
		try {
			unregisterReceiver(messageUpdatedReceiver);
		} catch (IllegalArgumentException e) {
		}
		// The Bitmap is recycled only if one is held and it was not already recycled; clearing the
		// field then drops the reference.
		if(this.icon != null && this.icon.isRecycled() == false)
			this.icon.recycle();
		this.icon = null;
	}

    /**
     * Go opens CoverActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is reused and
     * the activities above it close. It adds a start mode and room id for "m." and "g." categories
     * and no extras for any other category.
     */
    public void handleButtons(View v){
    	switch(v.getId()){
    	case R.id.i_btn_go:
			Intent go = new Intent(getBaseContext(), CoverActivity.class);
			go.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			if(push_meta.c.startsWith("m.")){
				go.putExtra("ba_start_mode", CoverActivity.StartMode.CHATROOM);
				go.putExtra("ba_tid", push_meta.tid);
			}
			else if(push_meta.c.startsWith("g.")){
				go.putExtra("ba_start_mode", CoverActivity.StartMode.GROUPROOM);
				go.putExtra("ba_group_id", push_meta.g);
			}
			// Execution continues into the close case, so the alarm finishes right after starting
			// the navigation.
			startActivity(go);
			// ★ここにbreakは置かないこと。
    	case R.id.i_btn_close:
    		finish();
    	}
    }

    /**
     * Reads push_meta.thumb when run starts, not when the thread is created. A failed decode or an
     * IOException leaves the current icon as it is, and the stream is always closed in finally.
     */
    private class IconUpdateThread extends Thread{
    	public void run() {
    		InputStream is = null;
    		try {
    			URL url = new URL(push_meta.thumb);
    			is = url.openConnection().getInputStream();
    			final Bitmap new_icon = BitmapFactory.decodeStream(is);
    			if (new_icon == null)
    				return;

    			// The view and the icon field are changed only on the UI thread, which is also
    			// where onDestroy runs, so the two never change icon at the same time.
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    	    			CircularImageView i_img_alarm_icon = (CircularImageView) findViewById(R.id.i_img_alarm_icon);
    	    			if(i_img_alarm_icon != null){
    						i_img_alarm_icon.setImageBitmap(new_icon);
    						i_img_alarm_icon.setEnableCircularClipping(true);

    						// 元のBitmapは破棄
    						if(PushAlarmActivity.this.icon != null && PushAlarmActivity.this.icon.isRecycled() == false)
    							PushAlarmActivity.this.icon.recycle();
    						PushAlarmActivity.this.icon = new_icon;
    	    			}
    				}
    			});
    		} catch (IOException e) {
    		}
    		finally{
    			if(is != null){
    				try {
						is.close();
					} catch (IOException e) {
					}
    			}
    		}
    	}
    }

}
