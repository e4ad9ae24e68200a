/*
 * Drives a built-in scripted conversation partner, MrConnect, through local databases and
 * broadcasts. createNewMrConnectThread runs once per preferences store: it inserts the thread and,
 * on a background thread, its welcome message. Every scripted message then goes through
 * sendMessageMrConnect, which writes the message and thread databases and broadcasts the change.
 * As the send delegate of a TalkActivity, an instance starts scripts from string-array resources
 * on a single static ScriptRunner, and the user's knock messages (mtype 10) trigger the next
 * script. Progress is kept in the PREF_LAST_DISPLAYED_SCRIPT preference, which each non-rerun
 * script run increments.
 */
package jp.elbeza.ccnmsg.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.UUID;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.SendMessageDelegater;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMessageModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMsgReadInfo;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel.ParticipantDetail;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.utility.Flurry;

public class MrConnect extends SendMessageDelegater  {
	/**
	 * Used as the thread id, the sender id and the participant uidenc, and as the prefix of
	 * scripted message ids.
	 */
	public static final String MR_CONNECT_ID = "MrConnect";
	
	/**
	 * Serves as both the full and the thumbnail photo path of the MrConnect participant.
	 */
	public static final String MR_CONNECT_PHOTO
		= "drawable://2130838064";
	public static final String MR_CONNECT_PHOTO_THUMB
		= MR_CONNECT_PHOTO;

	private static final String PREF_MR_CONNECT_ADDED
		= "pref_mr_connect_added";
	/**
	 * Holds the index of the next script to play. It starts at 0, rises by one after each
	 * non-rerun run, and equals SCRIPT_NUMBER_OF_SCRIPTS once all scripts are played.
	 */
	public static final String PREF_LAST_DISPLAYED_SCRIPT
		= "jp.elbeza.ccnmessenger.pref.last_disp_script";
	/**
	 * SCRIPT_CONTINUE through SCRIPT_TONTON are line types read from the first character of a
	 * script line. SCRIPT_CONTINUE and SCRIPT_TEXT also serve as script indexes 0 and 1, and
	 * SCRIPT_NUMBER_OF_SCRIPTS bounds those indexes.
	 */
	private static final int SCRIPT_NUMBER_OF_SCRIPTS = 2;
	private static final int SCRIPT_CONTINUE = 0;
	private static final int SCRIPT_STAMP = 2;
	private static final int SCRIPT_TEXT = 1;
	private static final int SCRIPT_PHOTO = 3;
	private static final int SCRIPT_TONTON = 4;
	private static final String PREF_MR_CONNECT_CREATED
		= "jp.elbeza.ccnmessenger.pref.mr_connect_created";
	
	public static void createNewMrConnectThread(Context context) {
		// すでに登録されていたら何もしない
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(context);
		{
			// すでに登録済か
			boolean created = pref.getBoolean(PREF_MR_CONNECT_CREATED, false);
			if (created) return;
		}
		{
			// フラグを登録済にする
			Editor editor = pref.edit();
			// The flag is committed before anything is built, so a failure later in this method is
			// not retried on the next call.
			editor.putBoolean(PREF_MR_CONNECT_CREATED, true);
			editor.commit();
		}
		
		// スレッド作成
		TalkRoomModel thread = new TalkRoomModel();
		long now = System.currentTimeMillis();
		thread.type = "N";
		thread.tid = MR_CONNECT_ID;
		thread.rmd = now;
		thread.md = now;
		thread.tit = context.getString(R.string.l_mr_connect_nickname);
		thread.sndenc = MR_CONNECT_ID;
		thread.mxm = "2";
		
		// My userkey marks my participant and read-info entries; sendMessageMrConnect and
		// notifyReadMessage find my entry by matching it.
		String myUserkey = CocoDirector.getInstance().getMyUserkey();
		
		// 参加者
		thread.szdetail = new ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>();
		{
			// Participant order is MrConnect first, then me from the stored profile; my photo
			// paths stay null.
			ParticipantDetail mrConnect = new ParticipantDetail();
			mrConnect.nickname = context.getString(R.string.l_mr_connect_nickname);
			mrConnect.comment = context.getString(R.string.l_mr_connect_comment);
			mrConnect.photoPath = MR_CONNECT_PHOTO;
			mrConnect.photoThumbPath = MR_CONNECT_PHOTO_THUMB;
			mrConnect.uidenc = MR_CONNECT_ID;
			thread.szdetail.add(mrConnect);
			
			ProfileData me = CocoDirector.getInstance().getProfileData();
			ParticipantDetail myDetail = new ParticipantDetail();
			myDetail.nickname = me.nickname;
			myDetail.comment = me.comment;
			myDetail.photoPath = null;
			myDetail.photoThumbPath = null;
			myDetail.uidenc = myUserkey;
			thread.szdetail.add(myDetail);
		}
		 // メッセージのステータス
		thread.rz = new ArrayList<TalkModels.TalkMsgReadInfo>();
		{
			// Both read entries start with no message and zero counters; sendMessageMrConnect
			// later raises my ucnt.
			TalkMsgReadInfo talkMsgReadInfoUserSelf = new TalkMsgReadInfo();
			talkMsgReadInfoUserSelf.mid = null;
			talkMsgReadInfoUserSelf.ucnt = 0;
			talkMsgReadInfoUserSelf.uidenc = myUserkey;
			talkMsgReadInfoUserSelf.udn = null;
			talkMsgReadInfoUserSelf.rd = 0;
			thread.rz.add(talkMsgReadInfoUserSelf);
			TalkMsgReadInfo talkMsgReadInfoMrConnect = new TalkMsgReadInfo();
			talkMsgReadInfoMrConnect.mid = null;
			talkMsgReadInfoMrConnect.ucnt = 0;
			talkMsgReadInfoMrConnect.uidenc = MR_CONNECT_ID;
			talkMsgReadInfoMrConnect.udn = null;
			talkMsgReadInfoMrConnect.rd = 0;
			thread.rz.add(talkMsgReadInfoMrConnect);
		}
		
		TalkListDbManager tdb = CocoDirector.getInstance()
				.getTalkListDbManager();
		// The thread must be stored before the welcome message is sent, because
		// sendMessageMrConnect returns early when getTalkData finds no thread.
		tdb.addTalkData(thread);
		
		// メッセージ送信
		new Thread() {
			public void run() {
					// The welcome text is parsed by createMessage with rerun false and written on
					// this background thread; the caller returns right after start().
					MrConnect.sendMessageMrConnect(context,
							MrConnect.createMessage(context,
							context.getString(R.string.m_mr_connect_welcome_script),
							false));
					
					// 共有データに変更を加えたら、リスト更新通知ブロードキャストを送る
					try {
						// The 300 ms pause comes before the thread_updated broadcast; an interrupt
						// just ends the pause early.
						sleep(300);
					}
					catch (InterruptedException e) {
					}
					
					{
						Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
						intent.putExtra("ba_tid", MR_CONNECT_ID);
						context.sendBroadcast(intent);
					}
			}
		}.start(); // send message			
	}		

	private static void sendMessageMrConnect(Context context,
			TalkMessageModel msg) {
			// A null message, which createMessage returns for a null script line, is ignored.
			if (msg == null) return;
			/**
			 * send msg to local DB
			 */
			TalkMsgDbManager tmdb = new TalkMsgDbManager(context,
					MR_CONNECT_ID);
			// The message row is written and its database closed even if the thread lookup below
			// fails.
			tmdb.addTalkMsgData(msg);
			tmdb.close();

			TalkListDbManager tdb = CocoDirector.getInstance()
					.getTalkListDbManager();
			TalkRoomModel thread = tdb.getTalkData(MR_CONNECT_ID);
			// Without a stored thread, the message stays in the message database, but no thread
			// update or broadcast happens.
			if (thread == null) return;
			
			tdb.updateLastTalkMsg(MR_CONNECT_ID,
					CocoDirector.getInstance().getThreadDisplayMessage(msg),
					System.currentTimeMillis());
			String myUserkey = CocoDirector.getInstance().getMyUserkey(); // set read status for last msg
			// A missing read list is rebuilt with my entry and a MrConnect entry, both pointing at
			// this message; MrConnect's rd is set to the message time.
			if (thread.rz == null) {
				thread.rz = new ArrayList<TalkModels.TalkMsgReadInfo>();
				TalkModels.TalkMsgReadInfo talkMsgReadInfoUserSelf = new TalkModels.TalkMsgReadInfo();
				talkMsgReadInfoUserSelf.mid = msg.mid;
				talkMsgReadInfoUserSelf.ucnt = 0;
				talkMsgReadInfoUserSelf.uidenc = myUserkey;
				talkMsgReadInfoUserSelf.udn = null;
				talkMsgReadInfoUserSelf.rd = 0;
				thread.rz.add(talkMsgReadInfoUserSelf);
				TalkModels.TalkMsgReadInfo talkMsgReadInfoMrConnect = new TalkModels.TalkMsgReadInfo();
				talkMsgReadInfoMrConnect.mid = msg.mid;
				talkMsgReadInfoMrConnect.ucnt = 0;
				talkMsgReadInfoMrConnect.uidenc = MR_CONNECT_ID;
				talkMsgReadInfoMrConnect.udn = null;
				talkMsgReadInfoMrConnect.rd = msg.rd;
				thread.rz.add(talkMsgReadInfoMrConnect);
			}
			// Only the first entry matching my userkey has its ucnt raised by one, for example
			// from 0 to 1 after the welcome message.
			for (TalkMsgReadInfo ri: thread.rz) {
				if (ri.uidenc.equals(myUserkey)) {
					ri.ucnt ++;
					break;
				}
			}
			tdb.updateTalkData(thread);

			// broadcast message sync
			Intent intent = new Intent(
					"jp.elbeza.ccnmsg.broadcast.message_updated");
			intent.putExtra("ba_tid", MR_CONNECT_ID);
			intent.putExtra("ba_read_info", thread.rz);
			
			// Sent as an ordered broadcast, with the thread id and the updated read list as
			// extras.
			context.sendOrderedBroadcast(intent, null);
			DebugManager.logd("jp.elbeza.ccnmsg.broadcast.message_updated" + " sent!!!!!!!!!!!!!!!!!!!!!!!!");
	}
	
	/**
	 * Turns one script line into a MrConnect message. The first character is the type digit and
	 * character 1 is skipped. The text runs from index 2 to the next semicolon, and the second
	 * field runs to the following semicolon. The rest is an integer that is parsed and then
	 * replaced by a fixed interval of 50. Example: 1;Hello;14;3 gives text Hello and text size 14,
	 * and the 3 is discarded.
	 */
	private static TalkMessageModel createMessage(Context context,
			String script,
			boolean rerun) {
		if (script == null) return null;
		
		int textsize;
		String text = null;
		String stampId;
		String photoUrl;
		int interval;
		int mtype = 1;
		String mdata = null;
		
		TalkMessageModel msg;
				
		// 種別
		int script_type = script.charAt(0) - '0';
		// Both indexes are computed for every type, and indexOf returns -1 rather than throwing,
		// so lines of type 0 or 4 need no semicolons.
		int textend = script.indexOf(';', 2);
		int urlend = script.indexOf(';', textend + 1);

		long now = System.currentTimeMillis();
		switch(script_type) {
			// 継続
		case SCRIPT_CONTINUE:
			// Type 0 emits a fixed text at text size 14: the end message when rerun is true, and
			// the continue message otherwise.
			mtype = 1;
			// text
			if (rerun) text = context.getString(R.string.m_mr_connect_the_end_msg);
			else text = context.getString(R.string.m_mr_connect_continue_msg);
			interval = 50;
					mdata = context.getString(R.string.f_mdata_text,
							textsize = 14,
							interval);

			break;
			
			// テキスト
		case SCRIPT_TEXT:
			mtype = 1;
			// text
			text = script.substring(2, textend);
			// A non-numeric size or trailing field makes parseInt throw NumberFormatException out
			// of this method.
			textsize = Integer.parseInt(script.substring(textend + 1,urlend));
			// スクリプトの間隔値は読み捨て、固定値を使う
			Integer.parseInt(script.substring(urlend + 1));
			interval = 50;
			mdata = context.getString(R.string.f_mdata_text,
					textsize, interval);
			break;

			// スタンプ
		case SCRIPT_STAMP:
			mtype = 2;
			// For stamp and photo lines the text field is skipped, and the second field holds the
			// stamp id or the photo URL.
			stampId = script.substring(textend + 1, urlend);
			// スクリプトの間隔値は読み捨て、固定値を使う
			Integer.parseInt(script.substring(urlend + 1));
			interval = 50;
			// Each stamp gets a fresh uppercase random UUID in its data, and string values are
			// wrapped in double quotes before formatting, with a fixed 300 by 300 size.
			mdata = context.getString(R.string.f_mdata_stamp,
					"\"\"", "\""+UUID.randomUUID().toString().toUpperCase()+"\"",
					2, "\"P\"", 0,
					"\""+stampId+"\"", "", "\""+stampId+"\"",
					"\""+context.getString(R.string.l_mr_connect_penname)+"\"", // name
					300, 300, now, interval);
			
			break;
			
			// 写真
		case SCRIPT_PHOTO:
			mtype = 4;
			// photo
			photoUrl = script.substring(textend + 1, urlend);
			int data_width = 300;
			int data_height = 300;
			// スクリプトの間隔値は読み捨て、固定値を使う
			Integer.parseInt(script.substring(urlend + 1));
			interval = 50;
					mdata = context.getString(R.string.f_mdata_photo,
							4,
							"\"" + photoUrl +"\"", "\"\"", now, "\"" + photoUrl +"\"",
							data_width, data_height, interval);
					break;
					
			// トントン	
		case SCRIPT_TONTON:
			mtype = 10;
					interval = 50;
					mdata = context.getString(R.string.f_mdata_knock,
							2,
							interval);
			break;
			
		// An unknown type digit leaves mtype 1 with null text and null mdata.
		default:
			break;
		}
		
		msg = new TalkMessageModel();
		// The id is MR_CONNECT_ID followed by the current millisecond, so two messages made in the
		// same millisecond share an id.
		msg.mid = MR_CONNECT_ID + now;
		msg.tid = MR_CONNECT_ID;
		msg.txt = text;
		msg.rd = now;
		msg.md = now;
		msg.mtype = mtype;
		msg.mdata = mdata;
		msg.sndenc = MR_CONNECT_ID;
		msg.sta = "V"; // ☆ステータス
		
		return msg;
	}
	

	private SharedPreferences pref;

	/**
	 * Starts script 0 at once while the stored index is still 0. Otherwise it only records whether
	 * every script has been played, which is stored index 2.
	 */
	public MrConnect(TalkActivity activity) {
		super(activity);
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		int index = pref.getInt(PREF_LAST_DISPLAYED_SCRIPT, SCRIPT_CONTINUE);
		if (index == SCRIPT_CONTINUE) {
			startScript(index, false);
		}
		else {
			doneScript = (index == SCRIPT_NUMBER_OF_SCRIPTS);
		}
	}
	
	/**
	 * Because it is static, one script at a time runs across all MrConnect instances, and a new
	 * runner replaces it only after the previous one has finished.
	 */
	private static ScriptRunner runner = null;
	/**
	 * True once every script has been played; in sendMessage it turns knock messages into a menu
	 * choice.
	 */
	private boolean doneScript = false;

	public boolean startScript(int index, boolean rerun) {
			// Returns false without acting when a runner is busy or when the index is not below
			// SCRIPT_NUMBER_OF_SCRIPTS.
			if (runner == null || !runner.isRunning()) {
				if (index < SCRIPT_NUMBER_OF_SCRIPTS) {
				if (index == SCRIPT_TEXT) {
					// Starting index 1 records the analytics event.
					Flurry.rec(Flurry.Event.TALK_OFFICALROOM_COMPLETE);
				}
				Resources resources = activity.getResources();
				String packageName = activity.getPackageName();
				// Scripts are string-array resources looked up by name; for example, index 1 reads
				// a_mr_connect_script_1. A missing name yields identifier 0, and getStringArray
				// then throws Resources.NotFoundException.
				int identifier = resources.getIdentifier("a_mr_connect_script_"+index, "array", packageName);
				String[] script = resources.getStringArray(identifier);
				runner = new ScriptRunner(activity.getApplicationContext(),
						script,
						index,
						rerun);
				runner.start();
				return true;
				}
			}
			return false;
	}
	
	/**
	 * Shows a message sent by me at once. It appends the message to the activity's list, stores
	 * it, and points MrConnect's read entry at it with ucnt 0. The rtime seconds become
	 * milliseconds: rtime 5 gives ui_rtime now + 5000 and ui_total_rtime 5000, while rtime 0
	 * leaves ui_total_rtime unset.
	 */
	@Override
	public void addTempMessage(String message,
			String mdata,
			int mtype,
			long now,
			int rtime) {
		TalkMessageModel tempMessage = new TalkMessageModel();
		tempMessage.mid = "temp"+now;
		tempMessage.tid = activity.talk_data.tid;
		tempMessage.txt = message;
		tempMessage.rd = now;
		tempMessage.mdata = mdata;
		tempMessage.mtype = mtype;
		tempMessage.sndenc = CocoDirector.getInstance().getMyUserkey();
		tempMessage.sta = "V";
		tempMessage.ui_rtime = now + rtime*1000;
		if (rtime > 0) tempMessage.ui_total_rtime = rtime*1000;
		activity.msg_list.add(tempMessage);
		activity.addDateSeparator();
		
		/**
		 * send msg to local DB
		 */
		activity.mTalkMsgDbManager.addTalkMsgData(tempMessage);

		/**
		 * update thread info
		 */
		TalkRoomModel thread = activity.talk_data;
		thread.rmd = now; // to update
		// Only the first MrConnect entry is changed; a read list without one is still saved, with
		// only rmd updated.
		for (TalkMsgReadInfo ri: thread.rz) {
			if (ri.uidenc.equals(MR_CONNECT_ID)) {
				ri.rd = now; // set read status(=sending) for last msg
				ri.mid = tempMessage.mid;
				ri.ucnt = 0; // set read status(=sending) for last msg
				break;
			}
		}
		TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
		tdb.updateTalkData(thread);
		
		activity.notifyThreadUpdated();
		activity.adapter.notifyDataSetChanged();
		// scrollToBottom is posted to the timeline's queue, so it runs after the current call
		// returns and after notifyDataSetChanged.
		activity.messageTimeline.post(scrollToBottom);
		
	}

	/**
	 * Beyond the optional temp message, a knock (mtype 10) picks and starts the next script; any
	 * other type only plays sound 0.
	 */
	@Override
	public void sendMessage(String message, 
			String mdata,
			int mtype,
			long now,
			int rtime, 
			boolean addTempMessage) {
		if (addTempMessage) {
			addTempMessage(message, mdata, mtype, now, rtime);
		}
			
			if (mtype == 10) {
				activity.playSound(2);
				int sidx = pref.getInt(PREF_LAST_DISPLAYED_SCRIPT, 0);
				// A stored index of 2 means all scripts were played, which switches to menu mode.
				if (sidx == SCRIPT_NUMBER_OF_SCRIPTS) doneScript = true;
				if (doneScript) {
					int menu_index = -1;
					int nextscript;
					// In menu mode the knock text must be a single character after trimming: 1
					// gives menu index 1, while empty or longer text returns without starting
					// anything.
					if (message != null && message.trim().length() == 1) {
						menu_index = message.charAt(0) - '0';
					}
					switch (menu_index) {
					// Although default comes first, it still catches only values without a case,
					// such as -1 or a non-digit.
					default: return;
					case 0: nextscript = 2; break;
					case 1: nextscript = 1; break;
					case 2: nextscript = 2; break;
					case 3: nextscript = 3; break;
					case 4: nextscript = 4; break;
					case 5: nextscript = 5; break;
					case 6: nextscript = 6; break;
					case 7: nextscript = 7; break;
					case 8: nextscript = 8; break;
					}
					sidx = nextscript;
				}
				// Before menu mode this plays the stored index with rerun false, for example 1
				// after script 0 has ended. In menu mode rerun is true, so the stored index is not
				// advanced.
				startScript(sidx, doneScript);
			}
			else {
				activity.playSound(0);
			}
		
	}

	@Override
	public void notifyReadMessage(String mid) {
		// On a background thread, this resets my ucnt to 0 in the activity's thread data, saves
		// the thread and notifies the activity.
		new Thread() {
			public void run() {
				TalkListDbManager tdb = CocoDirector
						.getInstance().getTalkListDbManager();
				TalkRoomModel thread = activity.talk_data;
				String myUserkey = CocoDirector.getInstance().getMyUserkey();
				for (TalkMsgReadInfo ri: thread.rz) {
					if (ri.uidenc.equals(myUserkey)) {
						ri.ucnt = 0;
						break;
					}
				}
				
				tdb.updateTalkData(thread);
				activity.notifyThreadUpdated();
			}
		}.start();
	}

	
	/**
	 * Plays one script array line by line on its own thread, pacing each line by its text length
	 * and saving progress when it ends.
	 */
	private static class ScriptRunner extends Thread {
		/**
		 * After each line is sent, the runner waits 2000 ms plus 50 ms per text character, so a
		 * 20-character line waits 3000 ms.
		 */
		private static final long SLEEP_TIME_PER_LETTER = 50;
		private static final long SLEEP_TIME_DEFAULT = 2000;
		private String[] script;
		private Context context;
		private SharedPreferences pref;
		private int running_script_index;
		private boolean running;
		private boolean rerun;
		public ScriptRunner(Context context,
				String[] script,
				int index,
				boolean rerun) {
			setContext(context);
			this.script = script;
			this.running = false;
			this.rerun = rerun;
			this.running_script_index = index;
		}
		private void setContext(Context context) {
			this.context = context;
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		public boolean isRunning() {
			return running;
		}
		
		public void run() {
			running = true;
			int script_sub_index = 0;
			// The do-while reads script[0] before checking the length, so the array must hold at
			// least one line.
			do {
				TalkMessageModel msg = createMessage(context, script[script_sub_index], rerun);
				sendAndWait(msg);

				{
					// A thread_updated broadcast follows every line, so lists refresh as the
					// script plays.
					Intent intent =
							new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
					intent.putExtra("ba_tid", MR_CONNECT_ID);
					context.sendBroadcast(intent);
				}
				script_sub_index++;
			} while (script_sub_index < script.length);
			// Only a first-time run advances the stored index: finishing script 0 stores 1, and
			// finishing script 1 stores 2.
			if (!rerun) {
				Editor editor = pref.edit();
				running_script_index++;
				editor.putInt(PREF_LAST_DISPLAYED_SCRIPT, running_script_index);
				editor.commit();
			}
			running = false;
		}

		private void sendAndWait(TalkMessageModel msg) {
			MrConnect.sendMessageMrConnect(context, msg);
			long time = SLEEP_TIME_DEFAULT;
			// Lines with null text, such as stamps, photos and knocks, wait only the default 2000
			// ms; an interrupt ends the wait early.
			if (msg.txt != null) {
				time += SLEEP_TIME_PER_LETTER*msg.txt.length();
			}
			try {
				sleep(time);
			}
			catch (InterruptedException e) {
			}
		}
		
		private void waitAndSend(TalkMessageModel lastmsg, TalkMessageModel msg) {
			long time = SLEEP_TIME_DEFAULT;
			if (lastmsg != null && lastmsg.txt != null) {
				time += SLEEP_TIME_PER_LETTER*lastmsg.txt.length();
			}
			try {
				sleep(time);
			}
			catch (InterruptedException e) {
			}
			MrConnect.sendMessageMrConnect(context, msg);
		}
	}

}
