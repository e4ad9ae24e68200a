/*
 * Handles incoming GCM pushes by turning the JSON in the "m" extra into a PushMetaData with Gson,
 * filling its other fields from separate extras, and routing on the command string c to one
 * handler per command family. Handlers do one of three things: broadcast an intent for the running
 * app, start a background request thread whose completion listener updates local databases and
 * preferences, or alert the user. Alerts depend on two checks: whether the screen is on, and
 * whether this package owns the top task. Screen off opens PushAlarmActivity; app in background
 * shows a custom toast posted through the shared handler; app in front gets a dialog or nothing.
 * showNotification builds the system notification for every path and records the last chat or
 * group target in default preferences.
 */
package jp.elbeza.ccnmsg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.android.common.util.GCMCommonIntentService;
import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.activity.NotificationDialogActivity;
import jp.elbeza.ccnmsg.activity.PushAlarmActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.common.PushSettingData;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.service.group.GroupDbManager;
import jp.elbeza.ccnmsg.service.group.GroupModel;
import jp.elbeza.ccnmsg.service.group.GroupThread;
import jp.elbeza.ccnmsg.service.stamp.StampChangeModel;
import jp.elbeza.ccnmsg.service.stamp.StampDbManager;
import jp.elbeza.ccnmsg.service.stamp.StampRecommendListModel;
import jp.elbeza.ccnmsg.service.stamp.StampThread;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.utility.SoundEffectManager;
import jp.elbeza.ccnmsg.view.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only processGcmMessage is an override; SENDER_ID is a static field reached from the parent
 * class, not declared here.
 */
public class GCMIntentService extends GCMCommonIntentService {
	
	
   
	
	/**
	 * push meta data
	 */
	public static class PushMetaData implements Serializable {
		/**
		 * Serializable so the whole object can travel as an intent extra in broadcasts and
		 * activity starts; c is the command processGcmMessage routes on.
		 */
		public String c;			// ba_command
		/**
		 * Stays 0 when the JSON has no g key; used as the group id for removal, broadcasts and the
		 * notification tap target.
		 */
		public long g = 0;			// ba_group_id
		public String tid;			// ba_tid
		public String uidenc;
        /**
         * Only read by the "a.c" handler as the stamp activity count.
         */
        public int cnt;
        public String u;			//locationinfo
		/**
		 * This field and the four after it are overwritten from separate intent extras after Gson
		 * runs, so same-named keys inside "m" never survive, and an absent extra leaves null.
		 */
		public String pattern;
		public String def_msg;
		public String sound;
		public String sukey;
		public String thumb;
	}

	
	
	private boolean mSoundLoaded = false;
	
	
	/**
	 * Created when the service object is constructed, so it is bound to that thread's looper;
	 * ShowAlarmToast is posted here rather than run on the thread that handles the push.
	 */
	private Handler handler = new Handler();
	
	
	/**
	 * @param key_index
	 * @return
	 */
	private static int getMessageResourceId(int key_index) {
		// Maps the numeric part of a loc-key to a string resource; any number not listed returns
		// 0, which makes getString throw in extractPushMessage and so falls back to the default
		// text.
		int string_res = 0;
		switch (key_index) {
		case 7201: string_res = R.string.m_push_P_7201; break;
		case 7202: string_res = R.string.m_push_P_7202; break;
		case 7203: string_res = R.string.m_push_P_7203; break;
		case 7204: string_res = R.string.m_push_P_7204; break;
		case 7205: string_res = R.string.m_push_P_7205; break;
		case 7206: string_res = R.string.m_push_P_7206; break;
		case 7207: string_res = R.string.m_push_P_7207; break;
		case 7208: string_res = R.string.m_push_P_7208; break;
		case 7209: string_res = R.string.m_push_P_7209; break;
		case 7210: string_res = R.string.m_push_P_7210; break;
		case 7211: string_res = R.string.m_push_P_7211; break;
		case 7212: string_res = R.string.m_push_P_7212; break;
		case 7213: string_res = R.string.m_push_P_7213; break;
		case 7214: string_res = R.string.m_push_P_7214; break;
		case 7215: string_res = R.string.m_push_P_7215; break;
		case 7216: string_res = R.string.m_push_P_7216; break;
		case 7217: string_res = R.string.m_push_P_7217; break;
        case 7218: string_res = R.string.m_push_P_7218; break;
    	case 7219: string_res = R.string.m_push_P_7219; break;
        case 7220: string_res = R.string.m_push_P_7220; break;
        case 7221: string_res = R.string.m_push_P_7221; break;
		case 7300: string_res = R.string.m_push_P_7300; break;
		case 7301: string_res = R.string.m_push_P_7301; break;
		case 7302: string_res = R.string.m_push_P_7302; break;
		case 7303: string_res = R.string.m_push_P_7303; break;
		case 7304: string_res = R.string.m_push_P_7304; break;
		case 7305: string_res = R.string.m_push_P_7305; break;
		case 7306: string_res = R.string.m_push_P_7306; break;
		case 7307: string_res = R.string.m_push_P_7307; break;
		case 7308: string_res = R.string.m_push_P_7308; break;

        //stamp cl
        case 7401: string_res = R.string.m_push_P_7401; break;
        case 7402: string_res = R.string.m_push_P_7402; break;
        case 7403: string_res = R.string.m_push_P_7403; break;

		default:
			break;
		}
		return string_res;
	}
	
	
	/**
	 * @param senderid
	 */
	public static void setSenderId(String senderid) {
		// Writes the static sender id shared by every instance of the service.
		SENDER_ID = senderid;
	}
	
	/* (non-Javadoc)
	 * @see jp.elbeza.android.common.util.GCMCommonIntentService#processGcmMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void processGcmMessage(Context context, Intent intent) {
        String meta = intent.getStringExtra("m");
        // Gson maps the keys of the "m" JSON onto the same-named public fields; missing keys keep
        // field defaults such as null for c.
        PushMetaData push_meta = new Gson().fromJson(meta, PushMetaData.class);
        push_meta.pattern = intent.getStringExtra("pattern");
        push_meta.def_msg = intent.getStringExtra("msg");
        push_meta.sound = intent.getStringExtra("sound");
        push_meta.sukey = intent.getStringExtra("sukey");
        push_meta.thumb = intent.getStringExtra("thumb");
        
        DebugManager.logd(String.format("gcm /[msg: %s, sound: %s, pattern: %s, m: %s, sukey: %s ]", 
				push_meta.def_msg, push_meta.sound, push_meta.pattern, meta, push_meta.sukey));

        // An empty object carries no command, so c is set to "" so that startsWith and equals
        // checks in showNotification work, and the push goes straight to the generic notification
        // path.
        if(meta.equals("{}")){
        	push_meta.c = "";
        	doNoticicationPushStuff(context, push_meta);
        }else if(push_meta.c.startsWith("m.")) {
        	doMessageStuff(context, push_meta);
        }else if(push_meta.c.startsWith("t.")) {
        	doThreadStuff(context, push_meta);
        }else if(push_meta.c.startsWith("g.")) {
        	doGroupStuff(context, push_meta);
        }else if(push_meta.c.equals("h.f")) {
        	doShakeStuff(context, push_meta);
        }else if(push_meta.c.equals("r.m")||push_meta.c.equals("f.c")) {
        	doFriendStuff(push_meta, context);
        }else if(push_meta.c.equals("out")) {
        	doForceOutStuff(push_meta, context);
        }else if(push_meta.c.equals("s.cl")) {
        	doStampStuff(push_meta, context);
        }else if(push_meta.c.equals("c.r")) {
            doRecommendStampStuff(context, push_meta);
        }else if(push_meta.c.equals("a.c")) {
            doStampActivityStuff(context, push_meta);
        }
	}
	

	
	
    /**
     * Downloads the cached stamp list on a StampThread and, in its completion listener, stores it,
     * broadcasts the change, then alerts with the fixed 7401 text rather than the push pattern.
     */
    private void doStampStuff(final PushMetaData push_meta, final Context context) {
    	final StampThread t = new StampThread("/rpc/stamp/cachedmylist");
    	t.setCompleteListener(new CocoCompleteListener() {
    		@Override
    		public void onComplete(final CocoResultModel result, final Object obj) {
    			// On failure the listener does nothing: no database write, broadcast or alert.
    			if(result.isSuccess()){
    				ArrayList<StampChangeModel.StampModifiedModel> list = (ArrayList<StampChangeModel.StampModifiedModel>)obj;
    				StampDbManager sdb = new StampDbManager(context); 
    				sdb.makePublicStamp(list);
    				// Closed right after the write because this manager is created per call,
    				// unlike the director-owned managers used elsewhere.
    				sdb.close();
    				
                    Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.stamp_updated");
                    intent.putExtra("ba_push_meta", push_meta);
                    context.sendBroadcast(intent);
                    
    	       		final String message = context.getString(R.string.m_push_P_7401);
    	       		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	    		// Screen off opens the alarm activity and posts a notification; unlike
    	    		// doNotification, no sound or vibration is played on any stamp path.
    	    		if (pm.isScreenOn() == false) {
    	                Intent aIntent = new Intent(context, PushAlarmActivity.class);
    	                aIntent.putExtra("message", message);
    	                aIntent.putExtra("meta", push_meta);
    	                aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	           		aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	                context.startActivity(aIntent);
    	                
    	                showNotification(message, "", push_meta,R.id.i_noti_system);
    	    		} else {
    	    			// Screen on with another app in front gets a toast without icon plus a
    	    			// notification; with this app in front only NotificationDialogActivity
    	    			// opens and no notification is posted.
    	    			if (isAppRunning() == false){
    	    				handler.post(new ShowAlarmToast(message, null));
    	    				// Show Notification
    	    				showNotification(message, "", push_meta,R.id.i_noti_system);
    	    	
    	    			} else {
    	    	    		Intent notifiIntent = new Intent(context, NotificationDialogActivity.class);
    	    				notifiIntent.putExtra("notification_dialog_activity_message", message);
    	    	    		// NEW_TASK is needed because the activity is started from a
    	    	    		// non-activity context.
    	    	    		notifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
    	    	    		context.startActivity(notifiIntent);
    	    			}
    	    		}
                    
    				
    			}
    		}
    	});
    	// The request runs asynchronously, so this method returns before the listener fires.
    	t.start();
    }
    
    
	/**
	 * @param push_meta
	 */
	private void doFriendStuff(final PushMetaData push_meta, final Context context) {
    	// Asks the server for friends changed since the stored check time, patches talk room
    	// participants with the new profile data, then stores the new check time and broadcasts.
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// 0 when no check time has ever been stored.
    	final long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.friend_list_get", 0);
        
		final FriendThread t = new FriendThread("/rpc/friends/checkfriendversion");
		t.addParam("lastcheck", lastGet);
		t.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if(result.isSuccess()){
					// list null, size=0 ic case.
					ArrayList<FriendModel> updated_list = (ArrayList<FriendModel>)obj;
					// A null or empty list skips the director and talk list update, but the sukey
					// lookup, timestamp write and broadcast below still run.
					if(updated_list != null && updated_list.size() > 0){
						CocoDirector.getInstance().updateFriendsList(updated_list); 
						//change all data talklist
						TalkListDbManager talkListDbManager = new TalkListDbManager(context);
						ArrayList<TalkModels.TalkRoomModel> talkRoomModels = talkListDbManager.getTalkList();
						if (talkRoomModels != null) {
							// Each participant is matched to updated friends by uidenc against
							// userkey, and every match copies comment, nickname and both photo
							// paths.
							for (TalkModels.TalkRoomModel talkRoomModel : talkRoomModels) {
								ArrayList<TalkModels.TalkRoomModel.ParticipantDetail> participantDetails = talkRoomModel.szdetail;
								if (participantDetails != null) {
									Iterator<TalkModels.TalkRoomModel.ParticipantDetail> iterator = participantDetails.iterator();
									// The room is written once per participant inside this loop,
									// so a room with 3 participants is saved 3 times, whether or
									// not any of them matched.
									while (iterator.hasNext()) {
										TalkModels.TalkRoomModel.ParticipantDetail participantDetail = iterator.next();
										for (FriendModel friendModel : updated_list) {
											if (TextUtils.equals(participantDetail.uidenc, friendModel.userkey)) {
												participantDetail.comment = friendModel.comment;
												participantDetail.nickname = friendModel.nickname;
												participantDetail.photoPath = friendModel.photourl;
												participantDetail.photoThumbPath = friendModel.photothumburl;
											}

										}
										//update talk list
										talkListDbManager.updateTalkData(talkRoomModel);
									}
								}
							}
						}
						

					}
					// The friend named by sukey is looked up after the list update, so newly
					// changed data is visible; the boolean passes whether the command was "r.m".
					FriendModel new_friend_data  = CocoDirector.getInstance().findAllFriend(push_meta.sukey); 
					if(new_friend_data!=null){
				        TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
				        tdb.changeRelatedTalkData(new_friend_data, push_meta.sukey, push_meta.c.equals("r.m"));
					}
					
					SharedPreferences.Editor editor = pref.edit();
					// Stores the time carried by the result, not the device clock, as the next
					// lastcheck value.
					editor.putLong("jp.elbeza.ccnmsg.pref.friend_list_get", result.getTime());
					editor.commit();
					
					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
					intent.putExtra("ba_push_meta", push_meta);
					context.sendBroadcast(intent);				            						
				}
			}
		});
    	t.start();
    }
    
    
    /**
     * @param push_meta
     */
    private void doForceOutStuff(final PushMetaData push_meta, Context context) {
    	// Local state is wiped before any message is shown: director data, the whole last_version
    	// preference file (mode 0 is private), then the push registration.
    	CocoDirector.getInstance().clearDirector();
		
    	SharedPreferences pref = getSharedPreferences("jp.elbeza.ccnmsg.pref_db.last_version", 0);
    	pref.edit().clear().commit();
    	
    	CommonServiceLocator.getInstance().unregistProcess();

		// Show alert messaege to user
		final String message = context.getString(R.string.m_registration_logged_in_from_other);
		
		SoundEffectManager sem = new SoundEffectManager(context, true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen off: alarm activity, notification, sound and vibration. Screen on, app in
		// background: toast, notification, sound, vibration, then ForceLogoutActivity with kill
		// set. App in front: ForceLogoutActivity with only the message, with no sound or
		// notification.
		if (pm.isScreenOn() == false) {
            Intent aIntent = new Intent(context, PushAlarmActivity.class);
            aIntent.putExtra("message", message);
            aIntent.putExtra("meta", push_meta);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       		aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(aIntent);
            
            showNotification(message, "", push_meta,R.id.i_noti_system);
            sem.playSoundEffects(push_meta.sound);
            sem.vibrate(false);
		} else {
			if (isAppRunning() == false){
				handler.post(new ShowAlarmToast(message, null));
				// Show Notification
				showNotification(message, "", push_meta,R.id.i_noti_system);
				sem.playSoundEffects(push_meta.sound);
				sem.vibrate(false);
				
				Intent aIntent = new Intent(context, ForceLogoutActivity.class);
	            aIntent.putExtra("kill", true);			
	            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(aIntent);
	    		
			} else {

	    		Intent aIntent = new Intent(context, ForceLogoutActivity.class);
	            aIntent.putExtra("message", message);
	            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
	    		context.startActivity(aIntent);
			}
		}
    }
	
	
	/**
	 * @param context
	 * @param pMsgPattern
	 * @param defaultMsg
	 * @return
	 */
	public static String extractPushMessage(Context context, String pMsgPattern, String defaultMsg) {
		// Builds localized text from a JSON pattern. For {"loc-key":"P_7203","loc-args":["x"]},
		// the part after '_' gives 7203, which maps to m_push_P_7203 formatted with "x". Bad JSON,
		// a non-numeric key or an unlisted number all throw, and the default text is returned
		// instead, which may itself be null.
		String push_message = null;


		try {
			JSONObject loc_msg = new JSONObject(pMsgPattern);
			String key = loc_msg.getString("loc-key");
			// indexOf returns -1 when there is no '_', so substring(0) parses the whole key, and a
			// key like "P7203" fails with NumberFormatException.
			int key_index = Integer.parseInt(key.substring(key.indexOf('_') + 1));
			int string_res = getMessageResourceId(key_index);
			if(loc_msg.has("loc-args")) {
				JSONArray jargs = loc_msg.getJSONArray("loc-args");
				int length = jargs.length();
				String[] args = new String[length];
				for(int i=0; i<length; i++) {
					args[i] = jargs.getString(i);
				}
				// Cast to Object[] so the strings are spread as separate format arguments rather
				// than passed as one object.
				push_message = context.getString(string_res, (Object[])args);
			}
			else {
				push_message = context.getString(string_res);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			push_message = defaultMsg;
		}
		DebugManager.logd("push_message? "+push_message);
		return push_message;
	}
   

	/**
	 * @param context
	 * @param push_meta
	 */
    private void doMessageStuff(final Context context, final PushMetaData push_meta) {
        // Do check update message
        CocoDirector.checkUnreadMessageFromServer(context, push_meta.tid);

        // Only "m.a" goes past the unread check; other "m." commands just trigger
        // checkUnreadMessageFromServer.
        if (push_meta.c.equals("m.a")) {	// Add message
            // cur_tid names the thread currently open; a push for that thread raises no
            // notification or broadcast.
            String curTid = PreferenceManager.getDefaultSharedPreferences(context).getString("jp.elbeza.ccnmsg.pref.cur_tid", null);
            if(curTid == null || (!curTid.equals(push_meta.tid))) {  // Not open current thread
        		// Sums this user's unread count across all rooms, taking the first matching
        		// read-info entry per room; rooms at 2 and 3 unread give 5, shown as "6" after
        		// adding one for this push.
        		ArrayList<TalkModels.TalkRoomModel> new_list = CocoDirector.getInstance().getTalkListDbManager().getTalkList();
        		int count = 0;
        		if(new_list != null){
        			String myUserkey = CocoDirector.getInstance().getMyUserkey();
        			for(TalkModels.TalkRoomModel thread: new_list){
        				for(TalkModels.TalkMsgReadInfo user: thread.rz){
        					if(user.uidenc.equals(myUserkey)){
        						count += user.ucnt;
        						break;
        					}
        				}
        			}
        		}
            	doNotification(context, push_meta, "" + (count + 1), false, R.id.i_noti_general);	
            	Intent push_intent = new Intent("jp.elbeza.ccnmsg.broadcast.message_add_push");
            	push_intent.putExtra("meta", push_meta);
            	sendBroadcast(push_intent);
        	}
        }
        
    }
    
    
    /**
     * @param push_meta
     */
    private void doThreadStuff(final Context context, final PushMetaData push_meta) {
    	// Do check update thread
    	CocoDirector.checkThreadFromServer(context, null, null, push_meta.tid);
    }

    
    /**
     * @param push_meta
     */
    private void doGroupStuff(final Context context, final PushMetaData push_meta) {
    	// "g.b" removes the group locally and notifies without a server request; every other group
    	// command fetches groups changed since the stored check time.
    	if(push_meta.c.equals("g.b")){
    		GroupDbManager gdb = CocoDirector.getInstance().getGroupDbManager();
    		gdb.removeGroup(push_meta.g);
    		doNotification(context, push_meta, null, false, R.id.i_noti_general);
    	}else{
    		// Do check update group data
    		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    		long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.group_list_get", 0);
    		
    		final GroupThread t = new GroupThread("/rpc/talk/group/list");
    		t.addParam("lastcheck", lastGet);
    		t.setCompleteListener(new CocoCompleteListener() {
    			@Override
    			public void onComplete(CocoResultModel result, Object obj) {
    				if(result.isSuccess()){
    					GroupModel[] glist = (GroupModel[])obj;
    					// A positive count of newly added groups raises the flag_new_group
    					// preference for the UI.
    					int added = CocoDirector.getInstance().getGroupDbManager().addGroupListData(glist, false);
    					if(added > 0)
    						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("jp.elbeza.ccnmsg.pref.flag_new_group", true).commit();
    					SharedPreferences.Editor editor = pref.edit();
    					editor.putLong("jp.elbeza.ccnmsg.pref.group_list_get", result.getTime());
    					editor.commit();
    					
    					Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.group_updated");
    					intent.putExtra("ba_group_id", push_meta.g);
    					intent.putExtra("ba_command", push_meta.c);
    					context.sendBroadcast(intent);

                        // Do check update group message
                        if(push_meta.tid != null) {
                            // Message data is refreshed only when the push names a thread.
                            CocoDirector.checkThreadFromServer(context, null, null, push_meta.tid);
                        }
    				}
    			}
    		});
    		t.start();        		
    		
    		// Runs right after start, so the notification does not wait for or depend on the group
    		// request.
    		doNotification(context, push_meta, null, false, R.id.i_noti_general);
    	}
    }
    
    
    /**
     * @param push_meta
     */
    private void doShakeStuff(final Context context, final PushMetaData push_meta) {
		// Only forwards the location info to listeners in the app; no notification is shown.
		Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.shake_received");
		intent.putExtra("ba_locationinfo", push_meta.u);
		context.sendBroadcast(intent);
    }

    
    /**
     * @param push_meta
     * @param force
     * @param noti_id notification id
     */
    private void doNotification(final Context context, final PushMetaData push_meta, final String count, final boolean force, final int noti_id) {
		// Nothing is shown when both the pattern and the default text give null or only
		// whitespace.
		final String push_message = extractPushMessage(context, push_meta.pattern, push_meta.def_msg);
		if(push_message != null && push_message.trim().length() > 0) {
			PushSettingData push_setting = CocoDirector.getPushSettingData(context);	// 푸시 상태 체크
			// force bypasses the user's push switch; every caller in this class passes false.
			if(force || push_setting.pushyn) {
				SoundEffectManager sem = new SoundEffectManager(context, false);
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				boolean hasSound = false;
				boolean hasVibrate = false;
				// Normal allows sound and vibration, vibrate mode only vibration, silent neither;
				// any other mode value leaves both off.
				int ringerMode = audioManager.getRingerMode();
				switch(ringerMode) {
				case AudioManager.RINGER_MODE_NORMAL:
					hasSound = true;
					hasVibrate = true;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					hasSound = false;
					hasVibrate = true;
					break;
				case AudioManager.RINGER_MODE_SILENT:
					hasSound = false;
					hasVibrate = false;
					break;
				}
				// Show Notification
				showNotification(push_message, count, push_meta, noti_id);
				// Show alarm message or playback sound effect
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// The notification is already posted whatever the screen state; screen off adds
				// the alarm activity and any sound or vibration the settings and ringer allow.
				if (pm.isScreenOn() == false) {
	                Intent intent = new Intent(context, PushAlarmActivity.class);
	                intent.putExtra("message", push_message);
	                intent.putExtra("meta", push_meta);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                context.startActivity(intent);
	                if(push_setting.inapppushsound && hasSound)
	                	sem.playSoundEffects(push_meta.sound);
	                if(push_setting.inapppushvibration && hasVibrate)
	               		sem.vibrate(true);
	    		} 
	    		else{
		    		// App in background: sound and vibration as allowed, then the thumbnail is
		    		// downloaded on this thread for the toast icon; any download or decode failure
		    		// leaves the icon null.
		    		if (isAppRunning() == false){
		    			if(push_setting.inapppushsound && hasSound)
		                	sem.playSoundEffects(push_meta.sound);
		                if(push_setting.inapppushvibration && hasVibrate)
		               		sem.vibrate(true);
		                // Load thumbnail for the toast icon
		                Bitmap icon = null;
		                if (push_meta.thumb != null) {
		                	try {
		                		URL newurl = new URL(push_meta.thumb);
		                		InputStream is = newurl.openConnection().getInputStream();
		                		icon = BitmapFactory.decodeStream(is);
		                	} catch (Exception e) {}
		                }
		    			handler.post(new ShowAlarmToast(push_message, icon));
		    		} 
		    		else {
		    			if(pm.isScreenOn() == false && push_setting.inapppushyn){
		    				if(push_setting.inapppushsound && hasSound)
			                	sem.playSoundEffects(push_meta.sound);
			                if(push_setting.inapppushvibration && hasVibrate)
			               		sem.vibrate(true);
		    			}
		    		}
	    		}
			}
		}
    }
	

    /**
     * @return
     */
    private boolean isAppRunning(){
		// Asks for the single top task and compares its top activity's package with this one; a
		// null or empty list counts as not running.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> listTaskInfo = am.getRunningTasks(1);	
		if (listTaskInfo == null || listTaskInfo.isEmpty()) return false;
		ActivityManager.RunningTaskInfo info = listTaskInfo.get(0);
		ComponentName componentInfo = info.topActivity;
		
		return componentInfo.getPackageName().equalsIgnoreCase(getPackageName()) ? true : false;
    }

	
    /**
     * @param message
     * @param count
     * @param push_meta
     */
    private void showNotification(final String message, final String count, final PushMetaData push_meta, final int noti_id) {
    	// The tap target depends on c: "m." opens the chat room for tid, "g." the group room for
    	// g, "c.r" a plain CoverActivity, and any other command gets no content intent, so a tap
    	// only dismisses.
    	Context context = getBaseContext();

    	// Intent Open
		Intent notificationIntent = new Intent(context, CoverActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	PendingIntent pIntent = null;
    	if(push_meta.c.startsWith("m.")) {
    		notificationIntent.putExtra("ba_start_mode", CoverActivity.StartMode.CHATROOM);
    		notificationIntent.putExtra("ba_tid", push_meta.tid);
	    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	    	// extras, so an older notification opens the latest target.
	    	pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	// Records the last target as "tid:" plus the thread id, or "gid:" plus the group id,
	    	// such as "gid:42".
	    	PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("jp.elbeza.ccnmsg.pref.noti_id", "tid:"+push_meta.tid).commit();
    	}
    	else if(push_meta.c.startsWith("g.")) {
    		notificationIntent.putExtra("ba_start_mode", CoverActivity.StartMode.GROUPROOM);
    		notificationIntent.putExtra("ba_group_id", push_meta.g);
    		pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("jp.elbeza.ccnmsg.pref.noti_id", "gid:"+push_meta.g).commit();
    	}else if(push_meta.c.equals("c.r")) {
    		pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = null;
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    	.setSmallIcon(R.drawable.ic_notification);
    	builder.setContentTitle(context.getText(R.string.app_name));
    	builder.setContentText(message);
    	if(pIntent != null){
    		builder.setContentIntent(pIntent);
    	}
    	builder.setAutoCancel(true);	//클릭시 사라지게 하는것

    	
    	// Null skips the info text; the alarm paths pass "" and message pushes pass the unread
    	// count.
    	if(count != null)
    		builder.setContentInfo(count);
    	
    	// The thumbnail is downloaded synchronously; any failure keeps the default large icon.
    	if (push_meta.thumb != null) {
    		try {
    			URL newurl = new URL(push_meta.thumb);
    			InputStream is = newurl.openConnection().getInputStream();
    			Bitmap icon = BitmapFactory.decodeStream(is);
    			if (icon != null)
    				builder.setLargeIcon(icon);
    		} catch (Exception e) {}
    	}

    	notification = builder.build();
    	
    	// A later notify with the same id replaces this one, so message and group pushes sharing
    	// i_noti_general show only the newest, system pushes use i_noti_system, and
    	// recommendations use 1.
    	notificationManager.notify(noti_id, notification);
    }
    
    /**
     * Requests page 1 of 10 recommended stamps and posts a notification with the push's default
     * text only when at least one new item was inserted.
     */
    private void doRecommendStampStuff(Context context,final PushMetaData metaData) {
    	StampThread stampThread = new StampThread("/rpc/stamp/todayrecolist");
        stampThread.addParam("page", 1);
        stampThread.addParam("listnum",10);
        stampThread.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                if (result.isSuccess() && obj != null) {
                	StampDbManager dbManager = new StampDbManager(getApplicationContext());
                	try {
                		List<StampRecommendListModel> items = (List<StampRecommendListModel>)obj;
                		int inserted = dbManager.addToRecommendStamp(items,false);
                		if (inserted > 0) showNotification(metaData.def_msg, "", metaData,1);
                	} catch (ClassCastException e) {
                		e.printStackTrace();
                	} finally {
                		dbManager.close();
                	}
                	
                }
            }
        });
        stampThread.start();
    }
    
    /**
     * Stores the count for later readers, then broadcasts the same value for any screen already
     * showing.
     */
    private void doStampActivityStuff(Context context,PushMetaData pushMeta) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("jp.elbeza.ccnmsg.pref.stamp_activity_count", pushMeta.cnt);
        editor.commit();
        
        Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.get_stamp_activity_count");
        intent.putExtra("bundle_arg_stamp_activity_count", pushMeta.cnt);
        context.sendBroadcast(intent);
    }

    /**
     * Show Popup with icon and message
     *
     */
    private class ShowAlarmToast implements Runnable {

    	private String push_message = null;
    	/**
    	 * May be null, in which case the toast shows no image.
    	 */
    	private Bitmap icon;
    	
    	public ShowAlarmToast(final String message, final Bitmap icon) {
    		this.push_message = message;
    		this.icon = icon;
    	}
    	
    	@Override
    	public void run() {
    		// Runs on the shared handler's thread, since Toast and view inflation need a looper.
    		Toast alarmToast = new Toast(getBaseContext());
    		// Compose Alarm Message
    		View popView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pop_n_push_alarm, null);

    		TextView txt = (TextView) popView.findViewById(R.id.i_txt_alarm_message);
    		txt.setText(push_message);
    		if(icon != null) {
				// Set image profile
    			final CircularImageView i_img_alarm_icon = (CircularImageView) popView.findViewById(R.id.i_img_alarm_icon);
    			i_img_alarm_icon.setImageBitmap(icon);
    			i_img_alarm_icon.setEnableCircularClipping(true);
    			
    			// Bound to the looper of the thread running run; 10 seconds later it clears the
    			// image and recycles the bitmap to free its memory.
    			new Handler() {
    				@Override
    				public void handleMessage(Message msg) {
    					i_img_alarm_icon.setImageBitmap(null);
    					if(icon != null && !icon.isRecycled())
    						icon.recycle();
    				}
    			}.sendEmptyMessageDelayed(1, 10000L);
    		}
    		
    		alarmToast.setView(popView);
    		// Placed at the top center, 100 pixels down.
    		alarmToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
    		alarmToast.setDuration(Toast.LENGTH_LONG);
    		alarmToast.show();
    	}		
    }


    
    
    
    /**
     * Route for pushes whose "m" JSON was empty; shows a generic notification built from the
     * pattern or default text.
     */
    private void doNoticicationPushStuff(Context context,
    		PushMetaData push_meta) {
    	doNotification(context, push_meta, null, false, R.id.i_noti_general);		
	}
    

}
