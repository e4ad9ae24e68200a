/*
 * Serializable data holders for chat messages, chat rooms, room members and read records, with
 * some logic on top of their public fields. A message can read its recording time from its JSON
 * payload. A room can build a display title from its member list and convert its one-letter
 * notification setting to and from an alarm index. Messages, rooms and members compare equal by
 * their id field alone.
 */
package jp.elbeza.ccnmsg.service.talk;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkModels {
	 /**
	  * One chat message; the message store writes and reads it whole with Gson as its JSON column,
	  * so renaming a field changes the stored JSON keys.
	  */
	 public static class TalkMessageModel implements Serializable
	 {
		 public String mid;// messageid
		 public String tid;// threadid
		 public String sndenc;// sender userkey
		 public int mtype;// message type
		 public String txt;// text
		 public String mdata; //json_data
		 /**
		  * Milliseconds, as the history export reads it; the message store orders by it and treats
		  * 0 or below as deleted.
		  */
		 public long rd; //receipt date
		 public long md; //modify date
		 public String sta; //status
		 
		 public static final String STA_VALID="V";
		 public static final String STA_REMOVED="R";
		 public static final String STA_WAITING="W";
		 public static final String STA_FAILED="F";
		 
		 public static final int MTYPE_SYSMSG=0;
		 public static final int MTYPE_TEXT=1;
		 public static final int MTYPE_STAMP=2;
		 public static final int MTYPE_PHOTO=4;
		 public static final int MTYPE_LOCATION=5;
		 public static final int MTYPE_CONTACT=6;
		 public static final int MTYPE_VOICE=8;
		 public static final int MTYPE_VIDEO=9;
		 public static final int MTYPE_KNOCK=10;
		 public static final int MTYPE_SCREENCAPTURED=11;
		 public static final int MTYPE_UNSUPPORTED=-1;
		 
		 /**
		  * getRecentMsgs sets this on the placeholder entry it puts in front of a full page.
		  */
		 public boolean ui_loader=false;
		 /**
		  * -1 means setRtime has not run yet; afterwards it holds the rtime value from mdata, and
		  * ui_total_rtime holds that value times 1000.
		  */
		 public long ui_rtime=-1; //displayed time
		 public boolean ui_date_sep=false; // show date separator
		 public long ui_total_rtime=-1; // recorded time for view
		 
		 @Override
		 public boolean equals(Object o) {
			 if (o == null) {
				 return false;
			 }
			 TalkMessageModel another = (TalkMessageModel)o;
			 return mid.equals(another.mid);
		 }
		 
		/**
		 * Runs once, because the first call moves ui_rtime off -1. With mdata {"rtime":12} it sets
		 * ui_rtime 12 and ui_total_rtime 12000; with no mdata, bad JSON or no integer rtime key,
		 * ui_rtime becomes 0 and ui_total_rtime keeps -1.
		 */
		public void setRtime() {
			if (ui_rtime < 0) {
				ui_rtime = 0;
				if (mdata != null) {
					try {
						JSONObject md = new JSONObject(mdata);
						if (md != null) {
							ui_rtime = md.getInt("rtime");
							ui_total_rtime = ui_rtime*1000;
						}
					} catch (JSONException e) {
					}
				}
			}
		 }
	 };
	 
	 /**
	  * One chat thread with its members; type decides how getChatRoomTitle names it, and ptype
	  * holds the notification setting as one letter.
	  */
	 public static class TalkRoomModel implements Serializable
	 {
		 public String tid; // threadid
		 public String type; // typeof thread
		 public String[] szenc; // sender userkey
		 public String btype;
		 public String mxm; // members Number
		 public long rmd; // latest modify date
		 public String sta; // status
		 public long md; // modify date
		 public String tit; // title (custom name or list of name if private group chat)
		 public ArrayList<ParticipantDetail> szdetail; //name dtail
		 public String sndenc; // sent user key
		 public String ltxt; // latest text
		 public long rd; // receipt date
		 public String ptype="Y"; //notification set
		 public int rtime=0; //recording time
		 public int bg_id=0;
		 public boolean auto_del_on=false; //use auto deletion
		 public ArrayList<TalkMsgReadInfo> rz=null;// receiver member
		 public long grpid=0; //group id 
		 public boolean ui_edit=false;// editing status		
		 
		 public static final String THREAD_TYPE_BOT="B";
		 public static final String THREAD_TYPE_ONE2ONE="N";
		 public static final String THREAD_TYPE_MULTI="Y";
		 public static final String THREAD_TYPE_PRIVATE_GROUP="C";
		 
		 public static final String THREAD_STATE_VALID="V";
		 public static final String THREAD_STATE_HIDDEN="H";

		 public static final int ALARM_NAME_AND_MESSAGE=0;
		 public static final int ALARM_NAME=1;
		 public static final int ALARM_DEFAULT_MESSAGE=2;
		 public static final int ALARM_OFF=3;

		 /**
		  * A private group uses tit as is; any other type joins member names with commas, using
		  * local_nickname over nickname. With more than two members every name follows a count,
		  * e.g. "(3) Ann,Bo,Me"; with two or fewer the user's own key is skipped, so a one-to-one
		  * chat shows only the other name. An empty result falls back to a string resource; type
		  * must not be null.
		  */
		 public String getChatRoomTitle(Context context) {
			 String result="";
			if(type.equals(THREAD_TYPE_PRIVATE_GROUP)){
				 result = tit;
			}
			else {
				 StringBuilder title = new StringBuilder();
				 if (szdetail != null) {
					 int mcnt = szdetail.size();
					 if (mcnt > 2) {
						 title.append("(" + mcnt+ ") ");
					 }
					 CocoDirector coco = CocoDirector.getInstance();
					 String userkey = coco.getMyUserkey();
					 for (ParticipantDetail d : szdetail) {
						 if (mcnt < 3 && TextUtils.equals(d.uidenc,userkey)) continue;
						 title.append((d.local_nickname!=null ? d.local_nickname : d.nickname));
						 title.append(",");
					 }
					 int len = title.length();
					 // Drops the comma left after the last name.
					 if (len > 0) title.replace(len-1, len, "");
					 result = title.toString();
				 } else {
					 result = "";
				 }
			 }
			 
			 if (TextUtils.isEmpty(result)) {
				 result = context.getString(R.string.l_common_unknown_chat_room);
			 }
			 
			 return result;
		 }
			/**
			 * Maps an alarm index to its ptype letter. Any unknown index gives null;
			 * ALARM_NAME gives "A", which getAlarmIndex reads back as ALARM_NAME.
			 */
			public static String getAlarmType(int ptype){
				String pn=null;
				
				switch (ptype) {
				case ALARM_NAME_AND_MESSAGE:
					pn="Y";
					break;
				case ALARM_NAME:
					pn="A";
					break;
				case ALARM_DEFAULT_MESSAGE:
					pn="H";
					break;
				case ALARM_OFF:
					pn="N";
					break;
				}
				
				return pn;
			}		
			/**
			 * Reverses getAlarmType: "A", "H" and "N" give their indexes, while "Y", null or any
			 * other letter give 0, ALARM_NAME_AND_MESSAGE.
			 */
			public int getAlarmIndex(){
				int idx=0;
				
				if(ptype!=null){
					if(!ptype.equals("Y")){
						if(ptype.equals("A")){
							idx= ALARM_NAME;
						} else if(ptype.equals("H")){
							idx=ALARM_DEFAULT_MESSAGE;
						} else if(ptype.equals("N")){
							idx= ALARM_OFF;
						}
					}
				}
						
				return idx;
			}
			
		 
		 @Override
		 public boolean equals(Object o) {
			 if (o == null) {
				 return false;
			 }
			 TalkRoomModel another = (TalkRoomModel)o;
			 return tid.equals(another.tid);
		 }
		 
		 /**
		  * One room member, identified by uidenc for equality and for matching the current user or
		  * a message sender.
		  */
		 public static class ParticipantDetail implements Serializable
		 {
			 public String uidenc;// userid
			 public String nickname;// nick name
			 public String comment; //comment
			 public String photoPath;
			 public String photoThumbPath;
			 public String local_nickname;// local nick name
			 
			 @Override
			 public boolean equals(Object o) {
				 if (o == null) {
					 return false;
				 }
				 ParticipantDetail another = (ParticipantDetail)o;
				 return uidenc.equals(another.uidenc);
			 }
		 }
	 }
	 
	 public static class TalkMsgResult implements Serializable
	 {
		 public TalkMessageModel msg;// message
		 public ArrayList<TalkMessageModel> messages;// list of message
		 public ArrayList<TalkMsgReadInfo> messagereadinfo; // read info
	 }
	 
	 public static class TalkMsgReadInfo implements Serializable
	 {
		 public String uidenc; //userid
		 public String udn; // user display name
		 public String mid; // messageid
		 public int ucnt; // read count
		 public long rd; //receipt date	 
	 }
}
