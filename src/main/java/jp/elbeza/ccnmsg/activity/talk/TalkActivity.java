/*
 * Runs one chat room screen: it loads the room record and its messages from local databases, shows
 * them through an inner list adapter, and hands sending to a delegate chosen by room id. The
 * in-memory msg_list is shared by the adapter, a one-second ticker that drops removed and expired
 * rows, the broadcast receiver that merges sent and updated messages, and the date-separator
 * rebuild, and each of these touches it from the UI thread. Countdown messages get an absolute
 * deadline once read, and their ids are queued and deleted from the room database in onDestroy.
 * onResume and onPause pair up the receiver, the screenshot watcher, the 30-second unread-sync
 * timer and the sound pool.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.GCMIntentService;
import jp.elbeza.ccnmsg.GCMIntentService.PushMetaData;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.dialog.SimpleListDialog;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting.BubbleColorTheme;
import jp.elbeza.ccnmsg.activity.talk.bubble.BubbleFactory;
import jp.elbeza.ccnmsg.activity.talk.bubble.IBubbleContentView;
import jp.elbeza.ccnmsg.activity.talk.bubble.TT_TalkBubble;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.common.MrConnect;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMessageModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMsgReadInfo;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMsgResult;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;
import jp.elbeza.ccnmsg.view.FontSizeChanger;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements android.view.View.OnClickListener,
	SimpleListDialog.OnListItemClickListener
{
	/*
	 * 送信テキストサイズ初期値
	 */
	private float mCurrentSendTextSize = 14.0f;
	
	/**
	 * Timer task that runs on the Timer's own thread and passes the room id and context to
	 * CocoDirector.checkUnreadMessageFromServer each time it fires. The context is held through a
	 * SoftReference so the scheduled task does not keep a strong hold on the activity.
	 */
	private static class CheckUnreadMessageTask extends TimerTask
	{
		private SoftReference<Context> mContextReference;
		private String mTid;
		private Handler mHandler;
		
		public CheckUnreadMessageTask(Context context, String tid)
		{
			mContextReference = new SoftReference<Context>(context);
			mTid = tid;
		}
		
		@Override
		public void run()
		{
			Context context = mContextReference.get();
			
			CocoDirector.checkUnreadMessageFromServer(context, mTid);
		}
	}
	
	/*
	 * All kinds of system defaults
	 */
	private static final String TAG = TalkActivity.class.getSimpleName();
	/**
	 * Page size for both the first history load in getTalkHistory and each page fetched when the
	 * adapter reaches a loader row.
	 */
	private static final int MESSAGES_PER_PAGE = 30;
	/**
	 * Intent extra key for the room id. newIntent writes it, and onCreate finishes the screen when
	 * it is absent.
	 */
	private static final String BUNDLE_PARAM_TID = "bundle_param_tid";
	
	public TalkTimelineAdapter	adapter;
	
	public TalkModels.TalkRoomModel	talk_data;
	public MessageList 				msg_list;
	public SendMessageDelegater		mSendMessageDelegater;
	public TalkMsgDbManager			mTalkMsgDbManager;
	
	public ListView		messageTimeline;
	public Bitmap		bg_bitmap;
	
	public boolean							screener_on;
	public BubbleColorTheme					bg_theme;
	public TalkRoomUiSetting.BgListItem		bg_data;
	
	public DisplayImageOptions			imageOptions;

	/**
	 * A new receiver is created and registered in onResume and unregistered in onPause, so room
	 * broadcasts are applied only while the screen is in front.
	 */
	private MessageSentAndThreadUpdateReceiver	mMessageSentAndThreadUpdateReceiver;
	
	private SoundPool		mSoundEffects;
	/**
	 * Sample ids from the SoundPool, loaded in onResume: index 0 is send, 1 is open and 2 is
	 * knock. playSound takes one of these indexes.
	 */
	private int[]	sounds	= new int[3];
	private GestureDetector		gDetector;
	
	/**
	 * Watches the screenshot folder. It is created lazily on the first onResume, started there,
	 * and stopped in onPause and onDestroy.
	 */
	private FileObserver	mScreenCaptureDetector = null;
	/**
	 * Non-null only between startCheckUnreadMessageTask and clearCheckUnreadMessageTask. A
	 * cancelled java.util.Timer cannot be reused, so each resume makes a new one.
	 */
	private Timer			mCheckUnreadMessageTaskTimer;
	
	// 動画撮影の結果にデータが無い場合に送信するURI
	private Uri	mTemporaryVideoUri;
	// トークルームのタイトル表示
	private TextView	mTitleTextView;
	
	/**
	 * Used after a sent-message broadcast. It refreshes the adapter and always jumps to the newest
	 * row, unlike updateAndScrollDownList, which first checks where the user is.
	 */
	private Runnable justScrollDownList = new Runnable() {
		@Override
		public void run()
		{
			if(adapter != null) adapter.notifyDataSetChanged();
			
			messageTimeline.setSelection(msg_list.size() - 1);
		}
	};
	
	private Runnable updateAndScrollDownList = new Runnable() {
		@Override
		public void run()
		{
			// Auto-scroll happens only when the last visible row is within the final three. For a
			// 50-row list, a last visible row of 47 scrolls to row 49, while 46 leaves the view as
			// it is and shows the jump button instead.
			if(messageTimeline.getLastVisiblePosition() >= msg_list.size() - 3){
				messageTimeline.setSelection(msg_list.size() - 1);
				findViewById(R.id.i_btn_scroll_to_last).setVisibility(View.GONE);
			}
			else{
				// 新しくもらったメッセージで自動スクロールダウンできなかった場合、
				Button i_btn_scroll_to_last = (Button)findViewById(R.id.i_btn_scroll_to_last);
				i_btn_scroll_to_last.setVisibility(View.VISIBLE);
				
				// The jump button previews the newest entry. Entries with mtype 0, which include
				// the date rows made by getTimeSeperator, get the system label instead of a sender
				// name.
				TalkMessageModel msg = msg_list.get(msg_list.size() - 1);
				
				if(msg.mtype == 0){
					i_btn_scroll_to_last.setText("↓ " + getString(R.string.l_talk_def_msg_system));
				} else {
					String sender_name = "";
					// The sender name prefers the local nickname, then the participant's own
					// nickname. It stays empty when the sender is not among the room's
					// participants.
					TalkRoomModel.ParticipantDetail target_part = getParticipantInfo(msg.sndenc);
					if (target_part != null) {
						if (target_part.local_nickname != null)
							sender_name = target_part.local_nickname;
						else if (target_part.nickname != null)
							sender_name = target_part.nickname;
					}
					String msg_str = CocoDirector.getInstance().getThreadDisplayMessage(msg);
					i_btn_scroll_to_last.setText("↓ " + sender_name + " : " + msg_str);
				}
			}
		}
	};
	
	/**
	 * Tracks whether the bottom row is on screen and hides the jump button once it is.
	 */
	private AbsListView.OnScrollListener normal_scroller = new AbsListView.OnScrollListener(){
		
		private int scrollState;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			this.scrollState = scrollState;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// 手動で画面ドラッグを無視
			if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// last_bubble_showing is recalculated only while the list is not idle. Scroll
				// callbacks that arrive while idle, such as those from setSelection, leave the
				// flag as the last touch scroll set it.
				last_bubble_showing = firstVisibleItem + visibleItemCount >= totalItemCount;
			}
			
			// 一番下までスクロールしたら非表示にしておく
			if(last_bubble_showing)
				findViewById(R.id.i_btn_scroll_to_last).setVisibility(View.GONE);
		}
	};
	
	/**
	 * Posted by the layout listener so the list jumps to the newest row after the layout pass that
	 * shrank it.
	 */
	private Runnable scrollToLast = new Runnable() {
		@Override
		public void run()
		{
			messageTimeline.setSelection(msg_list.size() - 1);
		}
	};
	
	/**
	 * True while the newest row is visible. It starts true because getTalkHistory selects the last
	 * row, and it decides whether the list follows a shrinking root view.
	 */
	private boolean last_bubble_showing = true;
	
	/**
	 * Run on the UI thread when the screenshot watcher sees a new file, so the delegate can post
	 * the screen-captured notice.
	 */
	private Runnable postScreenCaptured = new Runnable(){
		@Override
		public void run()
		{
			mSendMessageDelegater.sendScreenCaptued();
		}
	};
	
	/**
	 * Message ids queued for deletion from the room database: expired countdowns, system and
	 * screen-capture notices, and replaced temp rows. onDestroy deletes them in one call.
	 */
	private ArrayList<String>	toBeDeletedMids = null;
	
	/**
	 * Built lazily in onPullDownMenu. hidePullDownMenu, onBackPressed and onActivityResult check
	 * it for null before use.
	 */
	private TalkPullDownMenu	mTalkPullDownMenu = null;
	private InputMethodManager	imm = null;
	
	
	/*
	 * The following are request codes for SimpleListDialog
	 */
	private static final int REQUEST_CODE_SIMPLE_LIST_BUBBLE_EDIT = 1000;
	/**
	 * Request codes for SimpleListDialog. onListItemClick branches on them to tell which dialog
	 * answered.
	 */
	private static final int REQUEST_CODE_SIMPLE_LIST_REPORT = 1100;
	private static final int REQUEST_CODE_SIMPLE_LIST_TOGGLE_SEND_OPTION = 1200;
	private static final int REQUEST_CODE_CAPTURE_VIDEO = 1300;
	
	/**
	 * The bubble whose edit menu is open. showBubbleEditButton sets it, and the dialog choice is
	 * passed back to it in onListItemClick.
	 */
	private IBubbleContentView selectedBubble;
	private DialogInterface.OnClickListener bubbleEditButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			selectedBubble.doEditButtonAction(which);
		}
	};
	
	// 1秒ごとに入るタイマー。
	private static final long TICK_INTERVAL = 1000;
	private static final float SPEED_LIMIT = 1000.0f;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so each
	 * tick runs there. Messages with what 1 are reposted every tick until onDestroy removes them.
	 */
	private Handler ticker = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if(adapter != null){
				synchronized(adapter){
					long now = System.currentTimeMillis();
					
					// Each removal decrements i so the entry that shifts into the same slot is
					// still checked. Removed-status rows go at once. Visible rows whose ui_rtime
					// holds a deadline of 1000 or more go once it is past, but date separators
					// never do.
					for(int i = 0; i < msg_list.size(); ++ i){
						TalkMessageModel m = msg_list.get(i);
						if(m != null && TalkMessageModel.STA_REMOVED.equals(m.sta)){
							msg_list.remove(i--);
						}else if(m != null && m.sta != null && m.sta.equals("V")){
							// A ui_rtime below 1000 is still an unstarted countdown in seconds, so
							// only larger values are compared with the clock. For example, a
							// deadline of 1,010,000 is removed on the first tick after now passes
							// it.
							if(!m.ui_date_sep && m.ui_rtime >= 1000L){
								if(m.ui_rtime - now < 0){
									msg_list.remove(i);
									--i;
								}
							}
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
			// Reposts itself with what 1, giving a roughly one-second loop that onDestroy stops
			// with removeMessages(1).
			sendEmptyMessageDelayed(1, TICK_INTERVAL);
		}
	};
	
	/*
	 * ----------------------------------- system staff 
	 */
	
	private void updateReadInfoData(ArrayList<TalkModels.TalkMsgReadInfo> rz){
		// Merges read info into the room record, keeping one entry per user id. An entry is
		// replaced only by a strictly larger read time, and users not yet present are appended. A
		// null list is ignored.
		if(rz != null){
			
			if(talk_data.rz == null) talk_data.rz = new ArrayList<TalkModels.TalkMsgReadInfo>();
			
			for(TalkModels.TalkMsgReadInfo new_read_info : rz){
				
				boolean found = false;
				
				for(int i = 0; i < talk_data.rz.size(); ++ i){
					
					TalkModels.TalkMsgReadInfo old_read_info = talk_data.rz.get(i);
					
					if(!old_read_info.uidenc.equals(new_read_info.uidenc)){
						continue;
					}
					
					// The replaced entry is removed and the newer one appended, so list order
					// changes. An equal or older time leaves the old entry in place.
					if(old_read_info.rd < new_read_info.rd){
						talk_data.rz.remove(old_read_info);
						talk_data.rz.add(new_read_info);
					}
					found = true;
					break;
				}
				
				if(!found){
					talk_data.rz.add(new_read_info);
				}
			}
		}
	}
	
	/**
	 * Appends messages newer than the current last row by asking the database for everything after
	 * that row's rd, or after 0 when the list is empty. It then reports reading, rebuilds
	 * separators and starts any countdowns that are now due.
	 */
	private void updateMessageList()
	{
		DebugManager.logd("updateMessageList.... ");
		
		if(msg_list == null)
			msg_list = new MessageList();
		
		long rd = 0;
		if(msg_list.size() > 0){
			TalkModels.TalkMessageModel msg = msg_list.get(msg_list.size() - 1);
			rd = msg.rd;
		}
		
		ArrayList<TalkModels.TalkMessageModel> new_msgs = mTalkMsgDbManager.getTalkMsgFrom(rd);
		
		if(new_msgs != null){
			msg_list.addAll(new_msgs);
			
			mSendMessageDelegater.notifyReadMessage(null);
			addDateSeparator();
		}
		
		// Runs even when nothing new arrived, so countdowns on the user's messages that the other
		// side has just read still start.
		checkCountdownTime();
		
		if(adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Null before talk_data is loaded or while the room has no read info yet.
	 */
	public ArrayList<TalkModels.TalkMsgReadInfo> getTalkRoomReadInfo() {
		return (talk_data != null) ? talk_data.rz : null;
	}
	
	public void playSound(int id)
	{
		// id indexes into sounds, so only 0 to 2 are valid. The sample plays once at full volume
		// and normal rate with no loop.
		mSoundEffects.play(sounds[id], 1.f, 1.f, 1, 0, 1.f);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scr_n_talk);
		mTitleTextView = (TextView)findViewById(R.id.i_txt_talk_room_title);
		mTitleTextView.setOnClickListener(this);
		
		// Portrait options: rounded corners sized from cv_portrait_size, one placeholder shape for
		// stub, empty and failed loads, and caching in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder()
							.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.cv_portrait_size)))
							.showImageForEmptyUri(R.drawable.shape_no_image_background)
							.showImageOnFail(R.drawable.shape_no_image_background)
							.showStubImage(R.drawable.shape_no_image_background)
							.cacheInMemory(true)
							.cacheOnDisc(true)
							.build();
		
		CocoNextApplication app = (CocoNextApplication)getApplication();
		// A failed login only shows a warning; the room still opens from local data.
		if(app.getLoginStatus() == CocoNextApplication.LoginStatus.LOGIN_FAILED){
			Toast.makeText(getBaseContext(), R.string.e_E_no_network, Toast.LENGTH_LONG).show();
		}
		
		
		Intent intent = getIntent();
		String tid = intent.getStringExtra(BUNDLE_PARAM_TID);
		
		// Without a room id there is nothing to show, so the screen closes at once.
		if(tid == null){
			finish();
			return;
		}
		else{
			// If the pending notification key was stored as tid: plus this room's id, the
			// notification is cancelled and the key removed, since the user is now viewing that
			// room. Keys for other rooms are left alone.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String noti_key = pref.getString("jp.elbeza.ccnmsg.pref.noti_id", null);
			if(noti_key != null && noti_key.startsWith("tid:")){
				noti_key = noti_key.substring("tid:".length());
				if(tid.equals(noti_key)){
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.i_noti_general);
					pref.edit().remove("jp.elbeza.ccnmsg.pref.noti_id").commit();
				}
			}
			TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
			
			talk_data = tdb.getTalkData(tid);
			
			// A missing room ends the screen with a toast. The rtime of 50 set here is later sent
			// as ba_expire_time to the crop screen.
			if(talk_data != null){
				talk_data.rtime = 50;
			}
			else{
				Toast.makeText(getBaseContext(), R.string.e_talk_no_talk_room, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			// The room id MrConnect gets its own SendMessageDelegater subtype; every other room
			// uses the plain one. The same id also skips the unknown-user pane and the tutorials.
			if(talk_data.tid.equals("MrConnect"))
				mSendMessageDelegater = new MrConnect(this);
			else
				mSendMessageDelegater = new SendMessageDelegater(this);
			
			// 持っているユーザ情報を更新させる。
			for(TalkModels.TalkRoomModel.ParticipantDetail p : talk_data.szdetail){
				// Participants found in the friend store take its nickname, local nickname,
				// comment and photo paths. Others keep what the room record holds.
				FriendModel friend = CocoDirector.getInstance().findFriend(p.uidenc);
				if(friend != null){
					p.local_nickname = friend.local_nickname;
					p.comment = friend.comment;
					p.photoPath = friend.photourl;
					p.photoThumbPath = friend.photothumburl;
					p.nickname = friend.nickname;
				}
			}
			
			// The message database is opened per room. It must exist before getTalkHistory and the
			// ticker use it, and onDestroy closes it.
			mTalkMsgDbManager = new TalkMsgDbManager(getBaseContext(), talk_data.tid);
			
			toBeDeletedMids = new ArrayList<String>();
			
			applyTalkRoomBg();
			
			// The screen-blocker flag survives restarts through preferences: it is read here and
			// written back in onPause.
			screener_on = pref.getBoolean("jp.elbeza.ccnmsg.pref.talk_screen_on", false);
			findViewById(R.id.i_lay_screen_blocker).setVisibility(screener_on ? View.VISIBLE : View.GONE);
			
			final TextView i_txt_font_preview = (TextView)findViewById(R.id.i_txt_font_preview);
			
			// Long-pressing send opens the font changer over the button. The preview text follows
			// the size while dragging, and both hide once a size is set.
			final FontSizeChanger changer = (FontSizeChanger)findViewById(R.id.i_cst_changer);
			changer.setVisibility(View.GONE);
			
			changer.setOnFontSetListener(new FontSizeChanger.OnFontSetListener() {
				@Override
				public void onFontSet(float size) {
					// Choosing a size sends the current text straight away at that size. For
					// example, a pick of 17.6 is rounded to 18, and handleButtons then resets it
					// to 14.
					mCurrentSendTextSize = Math.round(size);
					handleButtons(findViewById(R.id.i_btn_send));
					i_txt_font_preview.setVisibility(View.GONE);
				}
				@Override
				public void onFontChanging(float size) {
					i_txt_font_preview.setTextSize(size);
				}
			});
			
			final Button i_btn_send = (Button)findViewById(R.id.i_btn_send);
			
			i_btn_send.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					boolean isTouched = false;
					// While the changer is open, touches on the send button are passed to it and
					// consumed. The same drag that follows the long press therefore adjusts the
					// size instead of clicking send.
					if (changer.getVisibility() == View.VISIBLE) {
						changer.dispatchTouchEvent(motionEvent);
						isTouched = true;
					}
					return isTouched;
				}
			});
			
			i_btn_send.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final Rect windowRect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
					i_txt_font_preview.setVisibility(View.VISIBLE);
					changer.setVisibility(View.VISIBLE);
					
					int[] location = new int[2];
					v.getLocationInWindow(location);
					Rect outRect = new Rect();
					v.getDrawingRect(outRect);
					// The changer is positioned from the button's window location, its drawing
					// bounds and the visible window frame.
					changer.setPosition(location, outRect, windowRect);
					changer.startChanging();
					
					return true;
				}
			});

			
			EditText i_edt_message = (EditText)findViewById(R.id.i_edt_message);
			i_edt_message.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Send is enabled only while the field holds text.
					boolean enable = s.length() > 0;
					
					i_btn_send.setEnabled(enable);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Setting empty text runs the watcher once, so send starts disabled.
			i_edt_message.setText("");


			// Layout-change listeners need API 11. When the root view's bottom edge moves up, for
			// example from 1800 to 1100, the difference is negative and the list jumps to the
			// newest row, but only if that row was showing before.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				final View activityRootView = findViewById(R.id.i_lay_background);
				activityRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
					        int oldLeft, int oldTop, int oldRight, int oldBottom) {
					    if(bottom - oldBottom < 0 && last_bubble_showing) 
					        messageTimeline.post(scrollToLast);
					}
				});
			}
			
			messageTimeline = (ListView) findViewById(R.id.message_timeline);
			// Touches on the list go to the gesture detector. It is built just below, before any
			// touch can arrive.
			messageTimeline.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return gDetector.onTouchEvent(event);
				}
			});
			messageTimeline.setOnScrollListener(normal_scroller);
			
			gDetector = new GestureDetector(gesture_listener);
			// A single tap hides the keyboard and a double tap sends a knock through
			// sendTonTon(2). Every callback returns false, so the list still handles the touch.
			gDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					hideKeyboard();
					return false;
				}
				
				@Override
				public boolean onDoubleTapEvent(MotionEvent e)
				{
					return false;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					mSendMessageDelegater.sendTonTon(2);
					return false;
				}
			});
			
			// A click that reaches the pull-down container itself hides the menu.
			findViewById(R.id.i_lay_pull_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					hidePullDownMenu(true);
				}
			});
			
			// Order matters here: the pane may disable the message field, the history load needs
			// the list view and the database, and the ticker starts only once msg_list exists.
			showUnknownUserPane();
			
			getTalkHistory();
			
			ticker.sendEmptyMessage(1);
			
			// At most one tutorial shows per launch. The font tutorial shows only when the knock
			// tutorial has already been seen.
			if(!talk_data.tid.equals("MrConnect")){
				if(!showKnockKnockTutorial()){
					showFontChangeTutorial();
				}
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A fresh receiver on each resume keeps registration paired with the unregister in
		// onPause.
		mMessageSentAndThreadUpdateReceiver = new MessageSentAndThreadUpdateReceiver();
		IntentFilter filter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.message_sent");
		filter.addAction("jp.elbeza.ccnmsg.broadcast.thread_updated");
		filter.addAction("jp.elbeza.ccnmsg.broadcast.friends_updated");
		filter.addAction("jp.elbeza.ccnmsg.broadcast.profile_changed");
		filter.addAction("jp.elbeza.ccnmsg.broadcast.message_updated");
		registerReceiver(mMessageSentAndThreadUpdateReceiver, filter);
		
		TextView titleTextView = (TextView)findViewById(R.id.i_txt_talk_room_title);
		titleTextView.setText(talk_data.getChatRoomTitle(getBaseContext()));
		
		// Alarm index 3 adds the alarm-off icon to the title. The pull-down hide code applies the
		// same rule.
		if (talk_data.getAlarmIndex() == 3) {
			// 通知オフの時はタイトルにアイコンを表示する。
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_title_alarm_off, 0);
		} else {
			titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		if(mScreenCaptureDetector == null){
			// Watches Pictures/Screenshots under external storage and treats a CREATE event there
			// as a screenshot. FileObserver callbacks arrive on a background thread, so the
			// reaction is posted to the UI thread.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES + "/Screenshots/";
			mScreenCaptureDetector = new FileObserver(path){
				@Override
				public void onEvent(int event, String path)
				{
					if(event == FileObserver.CREATE){
						runOnUiThread(postScreenCaptured);
					}
				}
			};
		}
		
		mScreenCaptureDetector.startWatching();
		
		CocoBaseActivities.removeTemporaryUnlock();
		
		// Marks this room as the current one in preferences while it is in front; onPause removes
		// the key.
		if(talk_data != null){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("jp.elbeza.ccnmsg.pref.cur_tid", talk_data.tid);
			editor.commit();
			
			// Catches up on messages stored while the screen was paused, then scrolls if the user
			// was near the bottom.
			updateMessageList();
			
			new Handler().post(updateAndScrollDownList);
			
			startCheckUnreadMessageTask();
			
			// A new single-stream SoundPool is made on each resume because onPause releases the
			// previous one.
			mSoundEffects = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
			sounds[0] = mSoundEffects.load(getBaseContext(), R.raw.send, 1);
			sounds[1] = mSoundEffects.load(getBaseContext(), R.raw.open, 1);
			sounds[2] = mSoundEffects.load(getBaseContext(), R.raw.knock, 1);
		}
	}
	
	private void startCheckUnreadMessageTask()
	{
		// メッセージの未読数をサーバーと同期させるタスク
		mCheckUnreadMessageTaskTimer = new Timer();
		
		CheckUnreadMessageTask task = new CheckUnreadMessageTask(this, talk_data.tid);
		// Fires immediately, then every 30000 ms (30 seconds) at a fixed rate on the Timer's
		// thread.
		mCheckUnreadMessageTaskTimer.scheduleAtFixedRate(task, 0, 30000);
	}
	
	private void clearCheckUnreadMessageTask()
	{
		// Cancelling also clears the field, so a second call does nothing.
		if(mCheckUnreadMessageTaskTimer != null){
			mCheckUnreadMessageTaskTimer.cancel();
			mCheckUnreadMessageTaskTimer = null;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Undoes onResume step by step: stops the sync timer, saves the blocker flag, clears the
		// current-room key, unregisters the receiver, stops the screenshot watcher, releases the
		// sounds and hides the keyboard.
		clearCheckUnreadMessageTask();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("jp.elbeza.ccnmsg.pref.talk_screen_on", screener_on);
		editor.remove("jp.elbeza.ccnmsg.pref.cur_tid");
		editor.commit();
		
		unregisterReceiver(mMessageSentAndThreadUpdateReceiver);
		
		mScreenCaptureDetector.stopWatching();
		
		mSoundEffects.release();
		hideKeyboard();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops the ticker loop before the database is closed below.
		ticker.removeMessages(1);
		
		if(mScreenCaptureDetector != null){
			mScreenCaptureDetector.stopWatching();
		}
		
		// Queued ids are deleted first. If the room has auto delete on, the whole room database is
		// then cleared before closing.
		if(mTalkMsgDbManager != null){
			mTalkMsgDbManager.deleteMsgs(toBeDeletedMids);
			
			if(talk_data != null && talk_data.auto_del_on){
				mTalkMsgDbManager.clearDb();
			}
			mTalkMsgDbManager.close();
		}
		
		// The background bitmap is owned by this screen, so it is recycled on exit unless already
		// recycled.
		if(bg_bitmap != null && !bg_bitmap.isRecycled()){
			bg_bitmap.recycle();
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id){
			// A title tap lists the room members. Friend-store records are used where present;
			// otherwise an entry is built from participant data. The user's own entry takes
			// nickname and comment from the profile and relation 200.
			case R.id.i_txt_talk_room_title:
				// メンバーリストを表示
				FriendsDbManager fdb = new FriendsDbManager(this);
				
				ArrayList<FriendModel> membersOnlyList = new ArrayList<FriendModel>();
				
				String myUserkey = CocoDirector.getInstance().getMyUserkey();
				
				for(TalkRoomModel.ParticipantDetail p : talk_data.szdetail){
					
					FriendModel f = fdb.getFriendData(p.uidenc);
					
					if(f == null){
						f = new FriendModel();
						// DB にはありませんでしたので TalkRoomModel のデータを使います
						if(p.uidenc.equals(myUserkey)){ // 私です
							ProfileData pd = CocoDirector.getInstance().getProfileData();
							f.nickname = pd.nickname;
							f.comment = pd.comment;
							f.userkey = myUserkey;
							f.photothumburl = p.photoThumbPath;
							f.photourl = p.photoPath;
							f.relation = 200;
						}
						else{ // 他人です
							f.nickname = p.nickname;
							f.comment = p.comment;
							f.userkey = p.uidenc;
							f.photothumburl = p.photoThumbPath;
							f.photourl = p.photoPath;
						}
					}
					
					membersOnlyList.add(f);
				}
				
				fdb.close();
				
				Intent intent = new Intent(this, SimpleListActivity.class);
				
				intent.putExtra("ba_title", getString(R.string.l_talk_title_members));
				intent.putExtra("ba_type", SimpleListActivity.ListType.SHOW_MEMBER_LIST);
				intent.putExtra("ba_opt_list", membersOnlyList);
				intent.putExtra("ba_anim", new int[]{
					R.anim.enter_from_bottom, R.anim.exit_to_back,
					R.anim.enter_from_back, R.anim.exit_to_bottom
				});
				
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * トークルームの背景をトークルーム設定から取得して適用させる。
	 * チャットルーム個別の背景がある場合は、そっちを使う。
	 * */
	public void applyTalkRoomBg()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// The previous bitmap is recycled first, so repeated calls do not keep two images in
		// memory.
		if(bg_bitmap != null && !bg_bitmap.isRecycled())
			bg_bitmap.recycle();
		
		bg_bitmap = null;
		
		// Source order: this room's custom image, then the room's bg_id, then the global custom
		// image, then the preference bg id (default 1). A bg id without data falls back to
		// bg_1.png. Custom images use a stored theme index; bundled ones use their own theme id.
		bg_bitmap = CocoDirector.getInstance().getTalkRoomCustomBg(talk_data.tid);
		
		if(bg_bitmap != null){
			applyTalkRoomBgBitmap();
			
			// The theme index for a room's custom image is stored per room by appending the room
			// id to the key.
			int tc = pref.getInt("jp.elbeza.ccnmsg.pref.talk_rcbg_tc" + talk_data.tid, 0);
			applyBgThemeByIndex(tc);
		}
		else{
			String bg_name;
			int bg_id = talk_data.bg_id;
			
			if(bg_id != 0){
				bg_data = TalkRoomUiSetting.getInstance().getBgData(getBaseContext(), bg_id);
				
				if(bg_data != null)
					bg_name = bg_data.getFullname();
				else
					bg_name = "bg_1.png";
				
				String path = CocoDirector.getInstance().getBackgroundFolder().getPath() + "/" + bg_name;
				
				bg_bitmap = BitmapFactory.decodeFile(path);
				applyTalkRoomBgBitmap();
				
				if(bg_data != null)
					applyBgTheme(bg_data.theme_id);
				else
					applyBgThemeByIndex(0);
			}else {
				bg_bitmap = CocoDirector.getInstance().getTalkRoomCustomBg(null);
				
				if(bg_bitmap != null){
					applyTalkRoomBgBitmap();
					
					int tc = pref.getInt("jp.elbeza.ccnmsg.pref.talk_gcbg_tc", 0);
					applyBgThemeByIndex(tc);
				}
				else{
					bg_id = pref.getInt("jp.elbeza.ccnmsg.pref.talk_bg_id", 1);
					bg_data = TalkRoomUiSetting.getInstance().getBgData(getBaseContext(), bg_id);
					
					if(bg_data != null)
						bg_name = bg_data.getFullname();
					else
						bg_name = "bg_1.png";
					
					String path = CocoDirector.getInstance().getBackgroundFolder().getPath() + "/" + bg_name;
					
					bg_bitmap = BitmapFactory.decodeFile(path);
					applyTalkRoomBgBitmap();
					
					if(bg_data != null)
						applyBgTheme(bg_data.theme_id);
					else
						applyBgThemeByIndex(0);
				}
			}
		}
	}
	
	/**
	 * Stretches the bitmap to the visible window frame with separate x and y scales. For example,
	 * a 360x640 image in a 720x1440 frame gets scales of 2.0 and 2.25. A null bitmap just clears
	 * the view.
	 */
	private void applyTalkRoomBgBitmap()
	{
		ImageView background = (ImageView)findViewById(R.id.i_img_background);
		background.setImageBitmap(bg_bitmap);
		
		if(bg_bitmap != null){
			Matrix matrix = new Matrix();
			Rect windowRect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
			matrix.setScale((float)windowRect.width() / bg_bitmap.getWidth(), (float)windowRect.height() / bg_bitmap.getHeight());
			background.setImageMatrix(matrix);
		}
	}
	
	private void applyBgTheme(int theme_id)
	{
		bg_theme = TalkRoomUiSetting.getInstance().getBubbleColorTheme(getBaseContext(), theme_id);
	}
	
	private void applyBgThemeByIndex(int index)
	{
		bg_theme = TalkRoomUiSetting.getInstance().getBubbleColorThemeByIndex(getBaseContext(), index);
	}
	
	private void showUnknownUserPane()
	{
		// Only rooms of type N other than MrConnect can show the pane. A target without a nickname
		// hides it.
		if(talk_data.type.equals("N") && !talk_data.tid.equals("MrConnect")){
			
			TalkRoomModel.ParticipantDetail target_part = getTalkTarget();
			
			if(target_part == null || target_part.nickname == null || target_part.nickname.length() <= 0){
				findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
				return;
			}
			
			int relation = CocoDirector.getInstance().getRelation(target_part.uidenc);
			
			// The pane shows only for relation 100. Separately, relations 0, -1 and 48375 disable
			// the message field.
			if(relation != 100)
				findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
			else
				findViewById(R.id.i_lay_unknown_user).setVisibility(View.VISIBLE);
			
			if(relation == 0 || relation == -1 || relation == 48375){
				enableMessageField(false);
			}
		}
		else{
			findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
		}
	}
	
	public void toggleScreener()
	{
		// Flips the flag first. The blocker then slides in from one width to the right over 300
		// ms, or slides out and is set to GONE when the animation ends.
		screener_on = !screener_on;
		
		final View i_lay_screener = findViewById(R.id.i_lay_screen_blocker);
		
		TranslateAnimation ta;
		
		if(screener_on) {
			i_lay_screener.setVisibility(View.VISIBLE);
			ta = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f
						);
			ta.setDuration(300);
		}
		else{
			ta = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f
				);
			ta.setDuration(300);
			ta.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					i_lay_screener.setVisibility(View.GONE);
				}
			});
		}
		i_lay_screener.startAnimation(ta);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the delegate's pending message so it can be put back after the activity is
		// recreated.
		outState.putBoolean("ba_restored", true);
		outState.putSerializable("ba_temp_msg", mSendMessageDelegater.tempMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate, so the list and delegate already exist. The restored message
		// is appended, the delegate's copy is cleared, and separators are rebuilt.
		if(savedInstanceState != null && mSendMessageDelegater != null && savedInstanceState.getBoolean("ba_restored")){
			mSendMessageDelegater.tempMessage = (TalkMessageModel) savedInstanceState.getSerializable("ba_temp_msg");
			if(msg_list != null && mSendMessageDelegater.tempMessage != null){
				msg_list.add(mSendMessageDelegater.tempMessage);
			}
			if(adapter != null) adapter.notifyDataSetChanged();
			mSendMessageDelegater.tempMessage = null;
			
			addDateSeparator();
		}
	}

	/**
	 * 他アクティビティにデータが変更されたことを知らせる。
	 * */
	public void notifyThreadUpdated()
	{
		// The room id lets each receiver, including this screen's own, react only to its room.
		Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
		intent.putExtra("ba_tid", talk_data.tid);
		
		sendBroadcast(intent);
	}
	
	private void addToBeDeletedMid(String mid){
		toBeDeletedMids.add(mid);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes a visible tutorial first, then an open pull-down menu, and only then leaves
		// the screen.
		if(!hideTutorial()){
			if(mTalkPullDownMenu != null && mTalkPullDownMenu.isShown()){
				hidePullDownMenu(true);
			}
			else super.onBackPressed();
		}
	}
	
	/**
	 * Linear search by user id. Returns null when the room or its participants are not loaded or
	 * when the id is not present.
	 */
	public TalkRoomModel.ParticipantDetail getParticipantInfo(String key){
		
		if(talk_data != null && talk_data.szdetail != null){
			for(TalkModels.TalkRoomModel.ParticipantDetail p : talk_data.szdetail){
				if(p.uidenc.equals(key))
					return p;
			}
		}
		
		return null;
	}

	/**
	 * もし 1 対 1 のときに自分目線で交渉相手を応答します。
	 * @return 自分以外の参加者がいなければ null
	 */
	public TalkModels.TalkRoomModel.ParticipantDetail getTalkTarget(){
		// Returns the first participant that is not the user, so in a room with several others
		// this is whichever comes first.
		String myUserkey = CocoDirector.getInstance().getMyUserkey();
		for(TalkModels.TalkRoomModel.ParticipantDetail p : talk_data.szdetail){
			if(!p.uidenc.equals(myUserkey)){ // 自分ではないデータであればそれは 交渉相手のデータです
				return p;
			}
		}
		return null;
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the send options only while the more button is enabled,
		// which enableMessageField(false) turns off.
		if(keyCode == KeyEvent.KEYCODE_MENU && findViewById(R.id.i_btn_more).isEnabled()){
			toggleSendOption();
			
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/*
	 * Pull down menu
	 */
	public void onPullDownMenu(View button)
	{
		if(mTalkPullDownMenu == null)
			mTalkPullDownMenu = new TalkPullDownMenu(this, (FrameLayout)findViewById(R.id.i_lay_pull_down));
		
		togglePullDownMenu(true);
	}
	
	private void togglePullDownMenu(boolean animate)
	{
		ImageButton button = (ImageButton)findViewById(R.id.i_btn_pull_down);
		// Hiding restores the down arrow and sets the title's alarm icon by the same index-3 rule
		// as onResume. Showing swaps to the up arrow and hides the keyboard.
		if(mTalkPullDownMenu.isShown()){
			mTalkPullDownMenu.hide(animate);
			button.setImageResource(R.drawable.btn_n_talk_pull_down);
			if (talk_data.getAlarmIndex() != 3) {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_title_alarm_off, 0);
			}
		}
		else{
			mTalkPullDownMenu.show(animate);
			button.setImageResource(R.drawable.btn_n_talk_pull_up);
			hideKeyboard();
		}
	}
	
	private boolean hidePullDownMenu(boolean animate)
	{
		// Returns whether a visible menu was hidden. It does nothing and returns false when the
		// menu was never built or is already closed.
		boolean hide = (mTalkPullDownMenu != null && mTalkPullDownMenu.isShown());
		if(hide){
			mTalkPullDownMenu.hide(animate);
			((ImageButton)findViewById(R.id.i_btn_pull_down)).setImageResource(R.drawable.btn_n_talk_pull_down);
			if (talk_data.getAlarmIndex() != 3) {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_title_alarm_off, 0);
			}
		}
		return hide;
	}
	
	private void hideKeyboard()
	{
		// The input service is fetched once and cached.
		if(imm == null)
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(imm != null){
			imm.hideSoftInputFromWindow(findViewById(R.id.i_edt_message).getWindowToken(), 0);
		}
	}
	
	/**
	 * Gravity 設定を変えないこと。
	 */
	public void showInteractive(IBubbleContentView bubble, boolean show)
	{
		final FrameLayout i_lay_interactive = (FrameLayout)findViewById(R.id.i_lay_interactive);
		
		if(show){
			final View inter_view = bubble.getInteractiveView();
			
			if(inter_view != null){
				
				i_lay_interactive.setVisibility(View.VISIBLE);
				
				// A tap on the overlay clears it and hides it.
				i_lay_interactive.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						i_lay_interactive.removeAllViews();
						i_lay_interactive.setVisibility(View.GONE);
					}
				});
				
				View bubbleView = (View)bubble;
				
				int[] location = new int[2];
				bubbleView.getLocationInWindow(location);
				
				Rect outRect = new Rect();
				bubbleView.getDrawingRect(outRect);
				
				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
					);
				params.gravity = Gravity.LEFT | Gravity.TOP;
				// Centres the interactive view over the bubble. For example, a bubble at x 100
				// that is 400 wide, with a view 200 wide, gives leftMargin 100 + (400 - 200) / 2 =
				// 200. The top edge starts level with the bubble.
				params.leftMargin = location[0] + (outRect.width() - inter_view.getMeasuredWidth()) / 2;
				params.topMargin = location[1];
				
				Rect windowRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
				
				// Clamps the view so it ends above the message bar. For example, a window bottom
				// of 1200, a bar of 100 and a view height of 300 give a limit of 800.
				int top_limit = windowRect.bottom - findViewById(R.id.i_lay_message_bar).getHeight() - inter_view.getMeasuredHeight();
				if(params.topMargin > top_limit) params.topMargin = top_limit;
				
				i_lay_interactive.addView(inter_view, params);
			}
		}
		else{
			i_lay_interactive.removeAllViews();
			i_lay_interactive.setVisibility(View.GONE);
		}
	}
	
	public void showBubbleEditButton(IBubbleContentView bubble)
	{
		// The bubble is remembered so the dialog result in onListItemClick can be passed back to
		// it.
		selectedBubble = bubble;
		FragmentManager fragmentManager = getSupportFragmentManager();
		String title = getString(R.string.l_talk_edit_title);
		CharSequence[] items = bubble.getEditItems();
		SimpleListDialog.showMe(fragmentManager, REQUEST_CODE_SIMPLE_LIST_BUBBLE_EDIT, title, items);
	}
	
	/**
	 * Shared click handler dispatched by view id. The font changer also calls it with the send
	 * button to send at the chosen size.
	 */
	public void handleButtons(View v)
	{	
		CocoDirector dir = CocoDirector.getInstance();
		String myUserkey = dir.getMyUserkey();
		FriendModel target = new FriendModel();
		
		switch(v.getId()){
            case R.id.i_btn_block:
            	// Block targets the first participant who is not the user. On success the pane
            	// hides and the field is disabled, posted to the UI thread because the listener
            	// changes views.
            	for(TalkRoomModel.ParticipantDetail pd : talk_data.szdetail){
                    if(!pd.uidenc.equals(myUserkey)){ // 自分ではないデータであればそれは 交渉相手のデータです
                            target.userkey = pd.uidenc;
                            target.nickname = pd.nickname;
                            target.photothumburl = pd.photoThumbPath;
                            break;
                    }
            	}
            	
            	dir.blockSingleFriend(target, new CocoCompleteListener() {
					@Override
					public void onComplete(CocoResultModel result, Object obj)
					{
						// obj is cast to Boolean, so the listener must pass a Boolean on success.
						if(result.isSuccess() && (Boolean)obj){
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
									enableMessageField(false);
								}
							});
						}
					}
				});
            	break;
            case R.id.i_btn_add:
            	FriendModel ff = null;
            	for(TalkRoomModel.ParticipantDetail pd : talk_data.szdetail){
                    if(!pd.uidenc.equals(myUserkey)){ // 自分ではないデータであればそれは 交渉相手のデータです
                            ff = new FriendModel();
                            ff.userkey = pd.uidenc;
                            ff.nickname = pd.nickname;
                            ff.comment = pd.comment;
                            ff.photothumburl = pd.photoThumbPath;
                            ff.photourl = pd.photoPath;
                            break;
                    }
            	}
            	// Nothing is sent when the room has no other participant.
            	if(ff!= null){
                    dir.addNewFriend(ff, new CocoCompleteListener() {
        				@Override
        				public void onComplete(CocoResultModel result, Object obj)
        				{
        					if(result.isSuccess()){
        						runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
		        						findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
									}
								});
        					}
        				}
        			});
            	}
            	break;
            case R.id.i_btn_send:
            	EditText i_edt_message = (EditText)findViewById(R.id.i_edt_message);
            	String message = i_edt_message.getText().toString();
            	// The field is cleared before sending. The size resets to 14, so a chosen size
            	// applies to one message only.
            	i_edt_message.setText("");
				
				// 送信テキストサイズ渡し
				mSendMessageDelegater.sendTextMessage(message, (int)mCurrentSendTextSize);
				mCurrentSendTextSize = 14.0f;
				break;
            case R.id.i_btn_scroll_to_last:
            	messageTimeline.setSelection(msg_list.size() - 1);
            	findViewById(R.id.i_btn_scroll_to_last).setVisibility(View.GONE);
            	break;
            case R.id.i_btn_more:
            	toggleSendOption();
            	hideKeyboard();
            	break;
            case R.id.i_btn_report:
            	FragmentManager fragmentManager = getSupportFragmentManager();
            	String title = getString(R.string.m_talk_unknown_will_be_reported);
            	int itemResourceId = R.array.a_talk_report_options;
            	// Report reasons come from a string array; onListItemClick maps the chosen index
            	// to a reason number.
            	SimpleListDialog.showMe(fragmentManager, REQUEST_CODE_SIMPLE_LIST_REPORT, title, itemResourceId);
            	break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Lifts the temporary unlock set before the external camera or gallery screen, whatever
		// the result.
		CocoBaseActivities.removeTemporaryUnlock();
		
		if(resultCode == RESULT_OK){
			switch(requestCode){
				// Camera output at the temporary image URI goes to the crop screen for a 640x640
				// output without resize, with the room's rtime as expiry. Its result comes back as
				// 37679.
				case 37675: // camera
					Intent intent = new Intent(getBaseContext(), ImageCropActivity.class);
					intent.putExtra("ba_in_uri", COCO_Variables.getTemporaryImageUri());
					intent.putExtra("ba_out_uri", COCO_Variables.createTemporaryPhotoUri());
					intent.putExtra("ba_no_resize", true);
					intent.putExtra("ba_out_width", 640);
					intent.putExtra("ba_out_height", 640);
					intent.putExtra("ba_expire_time", talk_data.rtime);
					intent.putExtra("ba_edit_msg", getString(R.string.l_common_send));
					startActivityForResult(intent, 37679);
					break;
					
				case 37679: // crop result
					// The crop result is read from the temporary photo URI created when the crop
					// screen was started.
					mSendMessageDelegater.sendPhoto(COCO_Variables.getTemporaryPhotoUri());
					break;
				
				case 37677: // gallery
					// Gallery picks go through the same crop step as camera shots.
					if(data != null){
						Uri selectedImageUri = data.getData();
						
						intent = new Intent(getBaseContext(), ImageCropActivity.class);
						intent.putExtra("ba_in_uri", selectedImageUri);
						intent.putExtra("ba_out_uri", COCO_Variables.createTemporaryPhotoUri());
						intent.putExtra("ba_no_resize", true);
						intent.putExtra("ba_out_width", 640);
						intent.putExtra("ba_out_height", 640);
						intent.putExtra("ba_expire_time", talk_data.rtime);
						intent.putExtra("ba_edit_msg", getString(R.string.l_common_send));
						startActivityForResult(intent, 37679);
					}
					break;
					
				case 37693: // contacts to send
					if(data != null){
						@SuppressWarnings("unchecked")
						ArrayList<FriendModel> selected = (ArrayList<FriendModel>)data.getSerializableExtra("ba_friends_list");
						// Friends chosen on the contacts screen come back as a serializable list
						// under ba_friends_list.
						mSendMessageDelegater.sendContact(selected);
					}
					break;
				
				case 37676: // video capture
					DebugManager.logd("sd\uff1b\u3075\u3041k\u3093sdf\u3071j\u3093sd\uff1bf\u304b\u3093sdlf\u304bj\u3093slkdjfn");
					Uri savedVideoUri;
					// The capture screen returns a file path extra. With no data, the prepared
					// mTemporaryVideoUri is used, and nothing is sent when that is null.
					if(data != null){
						savedVideoUri = Uri.fromFile(new File(data.getStringExtra(COCO_Variables.BUNDLE_ARG_TEMP_VIDEO_PATH)));
					}
					else{
						savedVideoUri = mTemporaryVideoUri;
					}
					
					if(savedVideoUri != null)
						mSendMessageDelegater.sendMovie(savedVideoUri);
					break;
				
				case 37678: // gallery movie
					if(data != null){
						Uri selectedVideoUri = data.getData();
						mSendMessageDelegater.sendMovie(selectedVideoUri);
					}
					break;
			}
		}
		
		// Every result, including cancelled ones, is offered to the pull-down menu. Only results
		// it does not claim reach the base class.
		if(mTalkPullDownMenu == null || !mTalkPullDownMenu.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onListItemClick(int requestCode, int which, CharSequence selectedTitle)
	{
		if(requestCode == REQUEST_CODE_SIMPLE_LIST_BUBBLE_EDIT){
			selectedBubble.doEditButtonAction(which);
		}
		else if(requestCode == REQUEST_CODE_SIMPLE_LIST_REPORT){
            final int i1 = which + 1;//mapping is 1 bigger than listitem
            if( i1<= 3 ){ // 1-3 は明示的に「報告」が選択された事を意味しています
                    CocoDirector dir = CocoDirector.getInstance();
                    final FriendModel target = new FriendModel();
                    
                    String myUserkey = dir.getMyUserkey();
                    for(TalkRoomModel.ParticipantDetail pd : talk_data.szdetail){
                            if(!pd.uidenc.equals(myUserkey)){ // 自分ではないデータであればそれは 交渉相手のデータです
                                    target.userkey = pd.uidenc;
                                    target.nickname = pd.nickname;
                                    target.photothumburl = pd.photoThumbPath;
                                    break;
                            }
                    }
                    
                    // Sends the first other participant and the reason number to the settings
                    // endpoint on its own thread. On success the friend's relation is set to 0
                    // locally and the field disabled, matching what showUnknownUserPane does for
                    // relation 0.
                    SettingThread t = new SettingThread("/rpc/setting/etc/notify");
                    t.addParam("targetUserkey", target.userkey);
                    t.addParam("reasonType", i1);
                    t.setCompleteListener(new CocoCompleteListener() {
                            @Override
                            public void onComplete(CocoResultModel result, Object obj)
                            {
                                    if(result.isSuccess() && (Boolean)obj){
                                            FriendsDbManager db = new FriendsDbManager(getBaseContext());
                                            db.updateFriendsRelation(target, 0);
                                            db.close();
                                            
                                            runOnUiThread(new Runnable() {
												@Override
												public void run()
												{
		                                            findViewById(R.id.i_lay_unknown_user).setVisibility(View.GONE);
		                                            enableMessageField(false);
												}
											});
                                    }
                            }
                    });
                    t.start();
            }
		} else if (requestCode == REQUEST_CODE_SIMPLE_LIST_TOGGLE_SEND_OPTION) {
			// Option 0 picks an image, 1 shoots a photo to the temporary URI, and 2 opens the
			// in-app video recorder. Only the two external screens set the temporary unlock that
			// onActivityResult lifts.
			switch(which){
				case 0: // photos
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 37677);
					CocoBaseActivities.unlockTemporarily();
					break;
					
				case 1: // camera
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, COCO_Variables.getTemporaryImageUri());
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
					startActivityForResult(intent, 37675);
					CocoBaseActivities.unlockTemporarily();
					break;
					
				case 2: // video
					intent = new Intent(this, VideoCaptureActivity.class);
					startActivityForResult(intent, 37676);
					break;
			}
		}
	}
	
	
	/**
	 * Applies room broadcasts while registered. It is registered without a handler, so onReceive
	 * runs on the main thread alongside the ticker.
	 */
	private class MessageSentAndThreadUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.message_sent")){
				receiveMessageSend(intent);
			} 
			else if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.friends_updated")){
				receiveFriendListUpdate(intent);
			}
			else if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.profile_changed")){
				
			}
			else if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.message_updated")){
				receiveMessageUpdated(intent);
			}
			else if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.thread_updated")){
				String tid = intent.getStringExtra("ba_tid");
				// Only updates for this room reload the record and refresh the title and the menu
				// title.
				if(TextUtils.equals(talk_data.tid, tid)){
					TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
					talk_data = tdb.getTalkData(tid);
					
					if(talk_data != null){
						String title = talk_data.getChatRoomTitle(context);
						mTitleTextView.setText(title);
						
						if (mTalkPullDownMenu != null) {
							mTalkPullDownMenu.setTitle();
						}
					}
				}
			}
			else if(TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.message_add_push")){
				GCMIntentService.PushMetaData meta = (GCMIntentService.PushMetaData) intent.getSerializableExtra("meta");
			}
		}

		private void receiveMessageSend(Intent intent) {
			// Needs both the result and a non-zero send time; otherwise the broadcast is ignored.
			TalkMsgResult talkMsgResult = (TalkMsgResult)intent.getSerializableExtra("ba_msg_sent_result");
			long now = intent.getLongExtra("ba_msg_sent_time", 0);
			
			if(talkMsgResult == null || now == 0)
				return;
			
			TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
			if(talkMsgResult.msg != null){
				updateReadInfoData(talkMsgResult.messagereadinfo);
				tdb.updateReadInfo(talkMsgResult.msg.tid, talk_data.rz, null);
			}
			
			// A placeholder row whose mid is temp plus the send time, for example temp12345 for
			// time 12345, is searched for from the end. It is removed and its id queued for
			// deletion before the confirmed message is added.
			String temp_messege_id = "temp" + now;
			TalkMessageModel lastMessage = null;
			
			if(talkMsgResult.messages != null){
				if(msg_list != null){
					for(TalkMessageModel vo : talkMsgResult.messages){
						// Only rows for which addTalkMsgData returns true are appended and counted
						// as the last message.
						if(mTalkMsgDbManager.addTalkMsgData(vo)){
							msg_list.add(vo);
							lastMessage = vo;
						}
					}
				}
			}
			
			if(talkMsgResult.msg != null){
				if(msg_list != null){
					for(int i = msg_list.size() - 1; i >= 0; -- i){
						TalkMessageModel temp = msg_list.get(i);
						if(temp != null && temp.mid != null && temp.mid.equals(temp_messege_id)){
							msg_list.remove(i);
							addToBeDeletedMid(temp.mid);
							break;
						}
					}
					if(mTalkMsgDbManager.addTalkMsgData(talkMsgResult.msg)){
						msg_list.add(talkMsgResult.msg);
						lastMessage = talkMsgResult.msg;
					}
				}
			}
			
			checkCountdownTime();
			
			mSendMessageDelegater.notifyReadMessage(null);
			addDateSeparator();
			
			// The thread list's last message is updated, and other screens are told, only when a
			// row was added.
			if(lastMessage != null){
				tdb.updateLastTalkMsg(lastMessage.tid, CocoDirector.getInstance().getThreadDisplayMessage(lastMessage), lastMessage.md);
				notifyThreadUpdated();
			}
			
			runOnUiThread(justScrollDownList);
		}

		private void receiveFriendListUpdate(Intent intent) {
			if(talk_data == null) return;
			
			PushMetaData pm = (PushMetaData)intent.getSerializableExtra("ba_push_meta");
			
			// Reloads only when the push metadata names a participant of this room.
			if(talk_data.szdetail != null && pm != null){
				boolean changed = false;
				
				for(TalkModels.TalkRoomModel.ParticipantDetail p : talk_data.szdetail){
					if(p.uidenc.equals(pm.sukey)){
						changed = true;
						break;
					}
				}
				
				if(changed){
					TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
					talk_data = tdb.getTalkData(talk_data.tid);
					
					if(talk_data != null){
						String title = talk_data.getChatRoomTitle(getBaseContext());
						mTitleTextView.setText(title);
						
						if (mTalkPullDownMenu != null) {
							mTalkPullDownMenu.setTitle();
							mTalkPullDownMenu.setButtons();
						}
						
						showUnknownUserPane();
						
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		private void receiveMessageUpdated(Intent intent) {
			DebugManager.logd("BROADCAST_MESSAGE_UPDATED received in TalkActivity... " + talk_data);
			
			if(talk_data != null){
				String tid = intent.getStringExtra("ba_tid");
				
				if(talk_data.tid.equals(tid)){
					
					@SuppressWarnings("unchecked")
					ArrayList<TalkMsgReadInfo> rz = (ArrayList<TalkMsgReadInfo>)intent.getSerializableExtra("ba_read_info");
					// Read info from the broadcast is merged before the list update, so countdowns
					// on messages that were just read start in the same pass.
					updateReadInfoData(rz);
					
					String myUserkey = CocoDirector.getInstance().getMyUserkey();
					
					DebugManager.logd("!!!! rz size? " + talk_data.rz.size());
					
					for(TalkModels.TalkMsgReadInfo new_read_info : talk_data.rz){
						if(!new_read_info.uidenc.equals(myUserkey)){
							DebugManager.logd("!!!! read time? " + new_read_info.rd + ", " + DateFormatUtility.getTimeStringOfTime(new_read_info.rd));
							break;
						}
					}
					
					updateMessageList();
					
					new Handler().post(updateAndScrollDownList);
				}
			}
		}
		
	}
	
	/**
	 * Adapter over msg_list: positions are list indexes, and each row is built by BubbleFactory
	 * with the current bubble theme and the passed convertView.
	 */
	public class TalkTimelineAdapter extends BaseAdapter
	{
		/**
		 * Guards the page load so only one runs at a time; it is read and written under the
		 * adapter's monitor.
		 */
		private boolean loading;
		
		@Override
		public int getCount()
		{
			return (msg_list == null) ? 0 : msg_list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return (msg_list == null) ? null : msg_list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TalkMessageModel msg;
			// An index past the list end yields an empty 1x0 row instead of an exception.
			try{
				msg = msg_list.get(position);
			}
			catch(Exception e){
				DebugManager.logd("error~~~ " + e.getMessage());

				FrameLayout layout = new FrameLayout(getBaseContext());
				layout.addView(new View(getBaseContext()), new FrameLayout.LayoutParams(1, 0));
				
				return layout;
			}
			
			final TT_TalkBubble bubble = BubbleFactory.makeTalkBubble(TalkActivity.this, convertView, msg, bg_theme);
			
			// A loader row starts a background page load. A second request while one is running
			// just returns the bubble.
			if(msg.ui_loader){
				synchronized(this){
					if(loading)
						return bubble;
					
					loading = true;
				}
				
				// The page bound is the rd of the row after the loader, read on the UI thread
				// before the worker starts.
				final TalkMessageModel last = msg_list.get(position + 1);
				new Thread(){
					@Override
					public void run()
					{
						final MessageList new_list = (MessageList)mTalkMsgDbManager.getRecentMsgs(last.rd, MESSAGES_PER_PAGE);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run()
							{
								// The list is changed here on the UI thread, where the ticker and
								// the receivers change it too.
								msg_list.remove(position);
								if(new_list != null){
									if(new_list.size() > 0){
										msg_list.addAll(position, new_list);
										addDateSeparator();
									}
								}
								
								TalkTimelineAdapter.this.notifyDataSetChanged();
								
								// The selection moves down by the page size. For example, a first
								// visible row of 0 with 30 rows loaded selects row 30, keeping the
								// reader near the same message.
								if(new_list != null){
									int index = messageTimeline.getFirstVisiblePosition() + new_list.size();
									View v = messageTimeline.getChildAt(0);
									int top = (v == null) ? 0 : v.getTop();
									
									messageTimeline.setSelection(index);
								}
								// The flag is cleared last, after the list is updated, so the next
								// loader row can start a load.
								synchronized(TalkTimelineAdapter.this){
									loading = false;
								}
							}
						});
						
					};
				}.start();
			}
			
			return bubble;
		}
	}
	
	private void getTalkHistory()
	{
		// First page: -1 is passed as the bound with MESSAGES_PER_PAGE rows. A null result becomes
		// an empty list.
		msg_list = (MessageList)mTalkMsgDbManager.getRecentMsgs(-1L, MESSAGES_PER_PAGE);
		
		if(msg_list == null)
			msg_list = new MessageList();
		
		checkCountdownTime();
		
		// The adapter is created only after msg_list is set, because getCount and getView read it.
		adapter = new TalkTimelineAdapter();
		messageTimeline.setAdapter(adapter);
		
		addDateSeparator();
		
		messageTimeline.setSelection(msg_list.size() - 1);
		
		mSendMessageDelegater.notifyReadMessage(null);
	}
	
	/**
	 * Largest read time among participants other than the user, or 0 when there are none. For
	 * example, others at 500 and 800 give 800; the user's own entry is skipped.
	 */
	public long getTargetReadTime(){
		ArrayList<TalkMsgReadInfo> rz = getTalkRoomReadInfo();
		
		long rd = 0;
		
		if(rz != null){
			String myUserKey = CocoDirector.getInstance().getMyUserkey();
			for(TalkMsgReadInfo read_info : rz){
				if(TextUtils.equals(read_info.uidenc, myUserKey)) continue;
				if(rd == 0)
					rd = read_info.rd;
				rd = Math.max(rd, read_info.rd);
			}
		}
		
		return rd;
	}
	
	/**
	 * Applies the countdown rule to every row with one snapshot of the clock and of the partner's
	 * read time.
	 */
	private void checkCountdownTime(){
		if(msg_list != null){
			String myUserkey = CocoDirector.getInstance().getMyUserkey();
			long last_rd = getTargetReadTime();
			long now =  System.currentTimeMillis();
			
			for(int i = 0; i < msg_list.size(); ++ i){
				TalkMessageModel msg = msg_list.get(i);
				checkCountdownTime(msg, myUserkey, last_rd, now);
			}
		}
	}
	
	/**
	 * Only visible rows with a sender are handled. Rows whose mdata JSON has sysmsg or
	 * screencaptured are queued for deletion right away. Unparsable JSON is logged and the row
	 * treated as ordinary.
	 */
	private void checkCountdownTime(TalkMessageModel msg, String myUserkey, long last_rd, long now) {
		if(msg.sndenc != null && msg.sta.equals("V")){
			// スクリーンキャプチャの「既読しました」は極力早く、且つタイムタグなく消しておく
			
			if(!TextUtils.isEmpty(msg.mdata)){
				try {
					JSONObject meta = new JSONObject(msg.mdata);
					
					boolean isSystemMessage = meta.has("sysmsg");
					boolean isScreenCaptured = meta.has("screencaptured");
					
					if(isSystemMessage || isScreenCaptured){
						toBeDeletedMids.add(msg.mid);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Values 1 to 999 are seconds not yet started. The countdown starts for other people's
			// messages, or for the user's own once its rd is at or below the partner's read time.
			// For example, 10 seconds at now 1,000,000 becomes deadline 1,010,000, written through
			// updateMsgRtime.
			if(msg.ui_rtime > 0 && msg.ui_rtime < 1000L){
				// 相手のメッセージ、または相手が既読した自分のメッセージはカウントダウンを始める
				if(!msg.sndenc.equals(myUserkey) || msg.rd <= last_rd){
					msg.ui_rtime = msg.ui_rtime * 1000 + now;
					
					mTalkMsgDbManager.updateMsgRtime(msg.mid, msg.ui_rtime);					
				}
			}
			else if(msg.ui_rtime >= 1000L && msg.ui_rtime < now){
				// A stored deadline that has already passed is queued for deletion; the ticker
				// drops the row from the list.
				addToBeDeletedMid(msg.mid);
			}
		}
	}
	
	/**
	 * Rebuilds date rows from scratch. Old separators are dropped, then one goes before the first
	 * message and one before each message whose DAY_OF_YEAR differs from the previous message's.
	 * For example, rows A, B, C on days 10, 10 and 11 become sep, A, B, sep, C.
	 */
	public void addDateSeparator(){
		if(msg_list != null){
			TalkMessageModel prev_msg = null;
			Calendar temp_ca = Calendar.getInstance();
			
			int index = 0;
			while(index < msg_list.size()){
				TalkMessageModel msg = msg_list.get(index);
				
				if(msg.ui_date_sep){
					msg_list.remove(index);
					continue;
				}
				
				boolean added = false;
				
				if(prev_msg == null){
					msg_list.add(index, getTimeSeperator(msg));
					added = true;
				}
				else{
					temp_ca.setTimeInMillis(prev_msg.rd);
					int pd = temp_ca.get(Calendar.DAY_OF_YEAR);
					
					temp_ca.setTimeInMillis(msg.rd);
					int nd = temp_ca.get(Calendar.DAY_OF_YEAR);
					
					if(pd != nd){
						msg_list.add(index, getTimeSeperator(msg));
						added = true;
					}
				}
				
				prev_msg = msg;
				
				++ index;
				// Steps two places after an insert, because the current message has moved one slot
				// down behind its separator.
				if(added) ++ index;
			}
		}
	}
	
	/**
	 * The date row copies the message's rd for its date and has mtype 0, status V and ui_date_sep
	 * set, so addDateSeparator and the ticker can tell it apart.
	 */
	private TalkMessageModel getTimeSeperator(TalkMessageModel msg){
		TalkMessageModel time_sep = new TalkMessageModel();
		time_sep.mtype = 0;
		time_sep.sta = "V";
		time_sep.rd = msg.rd;
		time_sep.ui_date_sep = true;
		return time_sep;
	}
	
	/**
	 * Clearing the text also disables send through the watcher. The field, the more button and
	 * send are then enabled or disabled together, with the blocked hint shown when disabled.
	 */
	public void enableMessageField(boolean enable){
		EditText i_edt_message = (EditText)findViewById(R.id.i_edt_message);
		i_edt_message.setText("");
		if(enable){
			i_edt_message.setHint("");
		}
		else{
			i_edt_message.setHint(R.string.l_talk_field_blocked);
		}
		i_edt_message.setEnabled(enable);
		
		findViewById(R.id.i_btn_more).setEnabled(enable);
		findViewById(R.id.i_btn_send).setEnabled(enable);
	}
	
	/**
	 * Only the double-tap listener set in onCreate acts. These callbacks all decline the gesture
	 * so the list keeps its normal touch handling.
	 */
	private GestureDetector.OnGestureListener gesture_listener = new GestureDetector.OnGestureListener() {
		
		@Override public void onShowPress(MotionEvent e) {}
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
		@Override public void onLongPress(MotionEvent e) {}
		@Override public boolean onDown(MotionEvent e) { return false; }
		@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
		
		@Override
		public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY)
		{
			return false;
		}
	};

	// メッセージ送信オプションの例ウィンドウ
	private void toggleSendOption(){
		// Opens the send options dialog with an empty title; the choice returns through
		// REQUEST_CODE_SIMPLE_LIST_TOGGLE_SEND_OPTION.
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		String title = "";
		int itemResourceId = R.array.a_talk_send_options;
		SimpleListDialog.showMe(fragmentManager, REQUEST_CODE_SIMPLE_LIST_TOGGLE_SEND_OPTION, title, itemResourceId);
	}
	
	/**
	 * One overlay shared by both tutorials. It is added to the background layout once, then shown
	 * and emptied on each call, and tapping it hides it. 0xAA000000 is black at alpha 170 of 255.
	 */
	private FrameLayout tutorialLayer = null;
	public FrameLayout createTutorialLayer(){
		if(tutorialLayer == null){
			tutorialLayer = new FrameLayout(getBaseContext());
			tutorialLayer.setBackgroundColor(0xAA000000);
			tutorialLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					hideTutorial();
				}
			});
			
			((FrameLayout)findViewById(R.id.i_lay_background)).addView(tutorialLayer, new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		tutorialLayer.setVisibility(View.VISIBLE);
		tutorialLayer.removeAllViews();
		
		return tutorialLayer;
		
	}
	
	public boolean hideTutorial(){
		// Returns true only when a visible tutorial was hidden, which lets onBackPressed stop
		// there.
		if(tutorialLayer != null && tutorialLayer.getVisibility() == View.VISIBLE){
			tutorialLayer.setVisibility(View.GONE);
			tutorialLayer.removeAllViews();
			return true;
		}
		return false;
	}
	
	private boolean showKnockKnockTutorial(){
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Shown once: the preference flag is set as soon as the overlay is built.
		if(!pref.getBoolean("jp.elbeza.ccnmsg.pref.i_knock", false)){
			FrameLayout tutorial_layer = createTutorialLayer();
			
			final int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_30);
			
			TextView tutorial_msg = new TextView(getBaseContext());
			tutorial_msg.setTextSize(20);
			tutorial_msg.setTextColor(0xFFFFFFFF);
			tutorial_msg.setTypeface(null, Typeface.BOLD);
			tutorial_msg.setText(R.string.m_talk_tu_knock_knock);
			tutorial_msg.setGravity(Gravity.CENTER);
			tutorial_msg.setPadding(padding, 0, padding, 0);
			tutorial_msg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_n_tutorial_knock, 0, 0);
			
			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			
			tutorial_layer.addView(tutorial_msg, params);
			
			pref.edit().putBoolean("jp.elbeza.ccnmsg.pref.i_knock", true).commit();
			
			return true;
		}
		
		return false;
	}
	
	private boolean showFontChangeTutorial(){
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Same once-only rule with its own flag. The hint is half the screen wide, right-aligned
		// with an arrow, and anchored bottom right by fixed margins.
		if(!pref.getBoolean("jp.elbeza.ccnmsg.pref.i_font_change", false)){
			FrameLayout tutorial_layer = createTutorialLayer();
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			LinearLayout send_hint = new LinearLayout(getBaseContext());
			send_hint.setOrientation(LinearLayout.VERTICAL);
			
			TextView text = new TextView(getBaseContext());
			text.setText(R.string.m_talk_tu_about_send);
			text.setTextColor(0xFFFFFFFF);
			text.setGravity(Gravity.CENTER);
			text.setTypeface(null, Typeface.BOLD);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayMetrics.widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			
			send_hint.addView(text, lp);
			
			ImageView arrow = new ImageView(getBaseContext());
			arrow.setImageResource(R.drawable.ico_n_ps_tutorial_arrow_right_down);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.RIGHT;
			send_hint.addView(arrow, lp1);
			
			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			params.rightMargin = getResources().getDimensionPixelSize(R.dimen.cv_dp_20);
			params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.cv_dp_40);
			
			tutorial_layer.addView(send_hint, params);
			
			pref.edit().putBoolean("jp.elbeza.ccnmsg.pref.i_font_change", true).commit();
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Builds the launch intent with the room id under the key that onCreate reads.
	 */
	public static Intent newIntent(Context context, String tid) {
		Intent intent = new Intent(context, TalkActivity.class);
		intent.putExtra(BUNDLE_PARAM_TID, tid);
		return intent;
	}
}
