/*
 * Wraps the Flurry analytics and ads SDK in static helpers. start and end bracket a session for a
 * context, and the event and error methods send named reports into it. The ad methods all act on
 * one fixed ad space, where fetchAd preloads a full-screen ad and displayAd and removeAd show or
 * clear it in a given layout. sendMessageLog breaks one sent message into a few event counts.
 * Those counts split by message kind, by whether the message is timeline or general, and by room
 * type.
 */
package jp.elbeza.ccnmsg.utility;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

public class Flurry {
	private static final String TAG = Flurry.class.getCanonicalName();

	private static final String API_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Every ad call below passes this one name, so fetch, display and remove always target the
	 * same ad space.
	 */
	public static final String AD_NAMESPACE = "TONTON_TEST_APP_TERMINATION";

	private Flurry() { }

	/**
	 * Location reporting is switched off before the session opens. Pair each call with end on the
	 * same context.
	 */
	public static void start(final Context context) {
		//Flurry開始
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(context, API_KEY);
	}

	public static void setAdListener(final FlurryAdListener listener) {
		FlurryAds.setAdListener(listener);
	}

	public static void displayAd(final Activity activity, final FrameLayout layout) {
		FlurryAds.displayAd(activity, AD_NAMESPACE, layout);
	}

	/**
	 * pre-load ad to a view
	 */
	public static void fetchAd(final Activity activity, final FrameLayout layout) {
		// Fetches only when no ad is loaded for the namespace yet, so repeated calls do not
		// request again.
		if(FlurryAds.isAdReady(AD_NAMESPACE) == false) {
			FlurryAds.fetchAd(activity, AD_NAMESPACE, layout, FlurryAdSize.FULLSCREEN);
		}
	}

	public static void removeAd(final Activity activity, final FrameLayout layout) {
		FlurryAds.removeAd(activity, AD_NAMESPACE, layout);
	}

	public static void end(Context context) {
		//Flurry終了
		FlurryAgent.onEndSession(context);
	}

	/**
	 * The enum's toString gives its FL_EVENT_ string, which is used both as the Flurry event name
	 * and as the debug log line.
	 */
	public static void rec(final Event event) {
		FlurryAgent.logEvent(event.toString());
		DebugManager.logd(event.toString());
	}

	public static void error(final ErrorEvent errorEvent) {
		// An empty detail still leaves the trailing " : " in the reported message.
		error(errorEvent, "");
	}

	public static void error(final ErrorEvent errorEvent, final String detail) {
		// Uses the default locale's date format, so the stamp carries the day but not the time.
		// For example, ERROR_UCID_IS_NULL with detail "x" becomes "FL_ERROR_UCID_IS_NULL_<date> :
		// x", and the other two onError arguments stay empty.
		String dateStr = SimpleDateFormat.getDateInstance().format(new Date());
		FlurryAgent.onError(errorEvent.toString() + "_" + dateStr + " : " + detail, "", "");
	}

	public static void sendMessageLog(final int mtype, final int rtime, final TalkModels.TalkRoomModel talkRoom ) {
		// Each call logs this count first, then at most one kind event and at most one room event.
		// For example, mtype 4, rtime 10 and room type "N" log TALK_MSG_SENT, TALK_MSG_TL_PHOTO
		// and TALK_MSG_TL_ONETOONETALK_SENT.
		Flurry.rec(Event.TALK_MSG_SENT);

		// rtime > 0: timeline message, otherwise general message
		if ( rtime > 0 ) {
			// Codes 1, 4, 9, 2 and 6 map to text, photo, video, stamp and contact. Any other mtype
			// adds no kind event, and the general branch below uses the same mapping.
			switch (mtype) {
			case 1:
				rec(Event.TALK_MSG_TL_TEXT);
				break;
			case 4:
				rec(Event.TALK_MSG_TL_PHOTO);
				break;
			case 9:
				rec(Event.TALK_MSG_TL_VIDEO);
				break;
			case 2:
				rec(Event.TALK_MSG_TL_STAMP);
				break;
			case 6:
				rec(Event.TALK_MSG_TL_CONTACT);
				break;
			}
		} else {
			switch (mtype) {
			case 1:
				rec(Event.TALK_MSG_GN_TEXT);
				break;
			case 4:
				rec(Event.TALK_MSG_GN_PHOTO);
				break;
			case 9:
				rec(Event.TALK_MSG_GN_VIDEO);
				break;
			case 2:
				rec(Event.TALK_MSG_GN_STAMP);
				break;
			case 6:
				rec(Event.TALK_MSG_GN_CONTACT);
				break;
			}
		}

		// A null room skips the room events entirely. Room types other than "C", "N" and "Y" also
		// log nothing here.
		if ( talkRoom != null ) {
			if ( rtime > 0 ) {
				if ( talkRoom.type.equals("C") ) {
					rec(Event.TALK_MSG_TL_GROUP_SENT);
				} else if ( talkRoom.type.equals("N") ) {
					rec(Event.TALK_MSG_TL_ONETOONETALK_SENT);
				} else if ( talkRoom.type.equals("Y") ) {
					rec(Event.TALK_MSG_TL_MULTIPLETALK_SENT);
				}
			} else {
				if ( talkRoom.type.equals("C") ) {
					rec(Event.TALK_MSG_GN_GROUP_SENT);
				} else if ( talkRoom.type.equals("N") ) {
					rec(Event.TALK_MSG_GN_ONETOONETALK_SENT);
				} else if ( talkRoom.type.equals("Y") ) {
					rec(Event.TALK_MSG_GN_MULTIPLETALK_SENT);
				}
			}
		}
	}

	/**
	 * Each constant holds the string sent through error. toString returns that string rather than
	 * the constant name, so edit the string, not the name, to change what is reported.
	 */
	public static enum ErrorEvent {
		ERROR_UCID_IS_NULL("FL_ERROR_UCID_IS_NULL"),
		ERROR_PROFILE_TEXT_VIEW_IS_NULL("FL_ERROR_PROFILE_TEXT_VIEW_IS_NULL"),
		ERROR_PROFILE_IS_NULL("FL_ERROR_PROFILE_IS_NULL"),
		ERROR_ADD_FRIEND_FAIL("FL_ERROR_ADD_FRIEND_FAIL"),
		ERROR_PROFILE_JSON_PARSE("FL_ERROR_PROFILE_JSON_PARSE");

		private String mErrorEventName;

		ErrorEvent(String eventName) {
			this.mErrorEventName = eventName;
		}

		@Override
		public String toString() {
			return mErrorEventName;
		}
	}

	/**
	 * エラーではなく、ログとして記録したい場合に使う
	 */
	public static enum Event {
		/**
		 * Each constant carries the name that rec sends to Flurry and to the debug log. Changing a
		 * string changes the reported event, while renaming a constant does not.
		 */
		REGIST_START("FL_EVENT_REGIST_START"),
		REGIST("FL_EVENT_REGIST"),
		REGIST_SUCCESS("FL_EVENT_REGIST_SUCCESS"),
		REGIST_FAIL("FL_EVENT_REGIST_FAIL"),
		REGIST_COCO("FL_EVENT_REGIST_COCO"),

		//LOGIN
		LOGIN("FL_EVENT_LOGIN"),

		//RETIRED
		RETIRED("FL_EVENT_RETIRED"),

		//FRIEND LIST
		FRIENDSLIST_VIEW("FL_EVENT_FRIENDSLIST_VIEW"),

		//TALK LIST
		TALKLIST_VIEW("FL_EVENT_TALKLIST_VIEW"),

		//RECOMMEND LIST
		RECOMMENDLIST_VIEW("FL_EVENT_RECOMMENDLIST_VIEW"),

		//PS MENU LIST
		PS_MENULIST_VIEW("FL_EVENT_PSMENULIST_VIEW"),
		PS_CAMERA_VIEW("FL_EVENT_PS_CAMERA_VIEW"),
		PS_EDITOR_VIEW("FL_EVENT_PS_EDITOR_VIEW"),

		PS_PRIVATE_GENERATE("FL_EVENT_PS_PRIVATE_GENERATE"),
		PS_PUBLIC_GENERATE("FL_EVENT_PS_PUBLIC_GENERATE"),
		PS_SAVE_TALKROOM("FL_EVENT_PS_SAVE_TALKROOM"),
		PS_SAVE_RECOMMEND("FL_EVENT_PS_SAVE_RECOMMEND"),

		TALK_BIGSIZE_MSG_SEND("FL_EVENT_TALK_BIGSIZE_MSG_SEND"),
		TALK_OFFICALROOM_COMPLETE("FL_EVENT_TALK_OFFICALROOM_COMPLETE"),

		//TALK MESSAGE LOG
		TALK_MSG_SENT("FL_EVENT_TALK_MSG_SENT"),
		TALK_MSG_SENT_FAIL("FL_EVENT_TALK_MSG_SENT_FAIL"),
		TALK_MSG_TL_TEXT("FL_EVENT_TALK_MSG_TL_TEXT"),
		TALK_MSG_TL_PHOTO("FL_EVENT_TALK_MSG_TL_PHOTO"),
		TALK_MSG_TL_STAMP("FL_EVENT_TALK_MSG_TL_STAMP"),
		TALK_MSG_TL_VIDEO("FL_EVENT_TALK_MSG_TL_VIDEO"),
		TALK_MSG_TL_CONTACT("FL_EVENT_TALK_MSG_TL_CONTACT"),

		TALK_MSG_GN_TEXT("FL_EVENT_TALK_MSG_GN_TEXT"),
		TALK_MSG_GN_PHOTO("FL_EVENT_TALK_MSG_GN_PHOTO"),
		TALK_MSG_GN_STAMP("FL_EVENT_TALK_MSG_GN_STAMP"),
		TALK_MSG_GN_VIDEO("FL_EVENT_TALK_MSG_GN_VIDEO"),
		TALK_MSG_GN_CONTACT("FL_EVENT_TALK_MSG_GN_CONTACT"),

		TALK_MSG_GN_GROUP_SENT("FL_EVENT_TALK_MSG_GN_GROUP_SENT"),
		TALK_MSG_GN_MULTIPLETALK_SENT("FL_EVENT_TALK_MSG_GN_MULTIPLETALK_SENT"),
		TALK_MSG_GN_ONETOONETALK_SENT("FL_EVENT_TALK_MSG_GN_ONETOONETALK_SENT"),

		TALK_MSG_TL_GROUP_SENT("FL_EVENT_TALK_MSG_GROUP_SENT"),
		TALK_MSG_TL_MULTIPLETALK_SENT("FL_EVENT_TALK_MSG_TL_MULTIPLETALK_SENT"),
		TALK_MSG_TL_ONETOONETALK_SENT("FL_EVENT_TALK_MSG_TL_ONETOONETALK_SENT"),

		//Search
		SEARCH_ID("FL_EVENT_SEARCH_ID"),
		SEARCH_ID_FIRSTTIME("FL_EVENT_SEARCH_ID_FIRSTTIME"),

		SEARCH_QR("FL_EVENT_SEARCH_QR"),
		SEARCH_QR_FIRSTTIME("FL_EVENT_SEARCH_QR_FIRSTTIME"),

		SEARCH_SHAKE("FL_EVENT_SEARCH_SHAKE"),
		SEARCH_SHAKE_FIRSTTIME("FL_EVENT_SEARCH_SHAKE_FIRSTTIME"),
		SEARCH_SHAKE_FOUND("FL_EVENT_SEARCH_SHAKE_FOUND"),

		//Invite
		INVITE_LINE("FL_EVENT_INVITE_LINE"),
		INVITE_MAIL("FL_EVENT_INVITE_MAIL"),
		INVITE_SMS("FL_EVENT_INVITE_SMS"),

		//Setting
		SETTING_PRIVACYFILTER("FL_EVENT_SETTING_PRIVACYFILTER"),

		//FRIEND
		FRIEND_ADD("FL_EVENT_FRIEND_ADD"),
		FRIEND_RECM_ADD("FL_EVENT_FRIEND_RECM_ADD"),
		FRIEND_BLOCK("FL_EVENT_FRIEND_BLOCK"),
		FRIEND_UNBLOCK("FL_EVENT_FRIEND_UNBLOCK"),
		FRIEND_RECM_BLOCK("FL_EVENT_FRIEND_RECM_BLOCK"),
		FRIEND_RECM_UNBLOCK("FL_EVENT_FRIEND_RECM_UNBLOCK"),

		//TALK
		ONETOONETALK_CREATED("FL_EVENT_ONETOONETALK_CREATED"),
		MULTIPLETALK_CREATED("FL_EVENT_MULTIPLETALK_CREATED"),
		MULTIPLETALK_EXIT("FL_EVENT_ONETOONETALK_EXIT"),
		GROUP_CREATED("FL_EVENT_GROUP_CREATED"),
		GROUP_EXIT("FL_EVENT_GROUP_EXIT");


		private String mEventName;

		Event(String eventName) {
			this.mEventName = eventName;
		}

		/**
		 * rec depends on this override, since without it the constant's own name would be logged
		 * instead.
		 */
		@Override
		public String toString() {
			return mEventName;
		}
	}
}
