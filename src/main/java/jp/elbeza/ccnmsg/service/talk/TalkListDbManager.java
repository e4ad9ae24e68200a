/*
 * Keeps the chat-room list in a local SQLite table, one row per room keyed by tid, and converts
 * rows to and from TalkRoomModel objects. The participant list (szdetail) and the per-user read
 * info (rz) are stored as JSON text through Gson and parsed back on every read. The constructor
 * opens a single writable handle, mDb, which every method shares, and close() releases it. Most
 * methods first check mDb.isOpen() and return a default (false, null or -1) when it is closed.
 * Server-side fields and local per-room settings are written by separate methods, so each can
 * change without overwriting the other.
 */
package jp.elbeza.ccnmsg.service.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMessageModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMsgReadInfo;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel.ParticipantDetail;

public class TalkListDbManager {

	private static final String		DB_FILENAME         = "talk_list.db";
	private static final String		DB_TABLE_TALK_LIST  = "TblTalkList";
	/**
	 * Raising this number makes DataBaseHelper.onUpgrade drop the table and recreate it, losing
	 * every stored room.
	 */
	private static final int		DB_VERSION    = 1;

	public  static final String		KEY_ID    = "_id";
	public  static final String		KEY_TID   = "tid"; 
	public  static final String		KEY_TYPE  = "type";
	public  static final String		KEY_RMD   = "rmd";
	public  static final String		KEY_TIT   = "tit";
	public  static final String		KEY_STA   = "sta";
	public  static final String		KEY_LTXT  = "ltxt";
	public  static final String		KEY_SNDENC  = "sndenc";
	public  static final String		KEY_SZDETAIL  = "szdetail";
	public  static final String		KEY_RZ  = "rz";
	public  static final String		KEY_MXM  = "mxm";
	public  static final String		KEY_GRPID  = "grpid";

	/**
	 * These columns hold device-local room settings; only addTalkData and setTalkRoomSetting write
	 * them, and updateTalkData leaves them untouched.
	 */
	public  static final String		KEY_RTIME    = "rtime"; 
	public  static final String		KEY_PTYPE    = "alarm_type"; 
	public  static final String		KEY_BTYPE    = "alarm_tone"; 
	public  static final String		KEY_AUTO_DEL_ON = "blocked"; 
	public  static final String		KEY_BG_ID       = "bg_type"; 

	/**
	 * Projection shared by the full-row queries; values are read by getColumnIndex, so the order
	 * of this array does not matter.
	 */
	private String[] category_columns = {KEY_ID, KEY_TID, KEY_TYPE, KEY_RMD, KEY_TIT, KEY_STA, KEY_LTXT, KEY_SNDENC, KEY_SZDETAIL, KEY_RZ, KEY_MXM, KEY_GRPID, KEY_RTIME, KEY_PTYPE, KEY_BTYPE, KEY_AUTO_DEL_ON, KEY_BG_ID};

	private DataBaseHelper mDbHelper;
	/**
	 * The one handle used by every method; after close() isOpen() is false, and the guarded
	 * methods then skip their work.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Opens or creates talk_list.db right away, running DataBaseHelper.onCreate on first use, so
	 * the table exists before any other method runs.
	 */
	public TalkListDbManager(Context context){
		mDbHelper = new DataBaseHelper(context, DB_FILENAME, null, DB_VERSION);
		try{
			mDb = mDbHelper.getWritableDatabase();
		}catch (SQLException e) {
			
		}

	}
	
	/**
	 * Call once when finished with this manager; the guarded methods then return their defaults
	 * instead of touching the database.
	 */
	public void close(){
		if(mDb.isOpen()){
			mDb.close();
		}
	}

	// ===============================================================
	// 대화방을 추가한다.
	// ===============================================================
	public boolean addTalkData(TalkRoomModel vo){
		boolean bResult = false;
		
		if(mDb.isOpen()){
			Gson g = new Gson();
			
			// Unlike updateTalkData, this writes the local settings columns as well, so a new row
			// starts with the model's own settings rather than the column defaults.
			ContentValues iv = new ContentValues();
			iv.put(KEY_TID, 	    vo.tid);
			iv.put(KEY_TYPE, 	    vo.type);
			iv.put(KEY_RMD, 	    vo.rmd);
			iv.put(KEY_TIT, 	    vo.tit);
			iv.put(KEY_STA,         vo.sta);
			iv.put(KEY_SNDENC,      vo.sndenc);
			iv.put(KEY_MXM,         vo.mxm);               
			// Lists are stored as JSON text; a null list is written as the text "null", which Gson
			// parses back to null when read.
			iv.put(KEY_SZDETAIL,    g.toJson(vo.szdetail));
			iv.put(KEY_RZ,          g.toJson(vo.rz));
			iv.put(KEY_GRPID,       vo.grpid);

			// local setting;
			iv.put(KEY_RTIME,    vo.rtime);
			iv.put(KEY_PTYPE, 	 vo.ptype);
			iv.put(KEY_BTYPE, 	 vo.btype);
			// SQLite has no boolean type, so the flag is stored as 1 or 0 and read back by
			// comparing with 1.
			iv.put(KEY_AUTO_DEL_ON, vo.auto_del_on ? 1 : 0);
			iv.put(KEY_BG_ID, 	 vo.bg_id);
			
			mDb.beginTransaction();
			try {
				// Insert is tried first; because tid is the primary key, inserting an existing tid
				// fails and insert returns -1, which routes to the update below.
				if(mDb.insert(DB_TABLE_TALK_LIST, null, iv)>0){
					bResult = true;
				}else {
					bResult = false;
				}
				
				// Fallback upsert: an existing row is overwritten with every column set above,
				// including the local settings.
				if( !bResult ){
					if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(vo.tid) }) > 0){
						bResult = true;
					}else {
						bResult = false;
					}
				}
				
				mDb.setTransactionSuccessful();

			} finally {
				mDb.endTransaction();
			} 
		}
		
		return bResult;
	}
	
	// ===============================================================
	// 대화방 정보를 수정한다. (기존데이터가 없을 경우 새로 추가한다)
	// ===============================================================
	public boolean updateTalkData(TalkRoomModel vo){
		// Update-first upsert, the reverse of addTalkData; the result is true when either the
		// update or the fallback insert touches a row.
		boolean bResult = false;
		
		if(mDb.isOpen()){
    		// 참여자 정보를 설정한다.
    		if(vo.szdetail!=null){
    			String myUserkey = CocoDirector.getInstance().getMyUserkey();
    			
    			// For type "N" rooms, the same type findSingleTalkDataWithTarget searches, the
    			// title is taken from the other participant instead of the value the model
    			// carries.
    			if(vo.type.equals("N")){
    				ParticipantDetail target_user = null;
    				
    				// The first participant whose uidenc differs from the current user's key is
    				// chosen; if every entry is the current user, target_user stays null and tit
    				// and sta keep their values.
    				for(ParticipantDetail detail : vo.szdetail){
    					if( !detail.uidenc.equals(myUserkey) ) {
    						target_user = detail;
    						break;
    					}
    				}
    				
    				if(target_user!=null){
    					FriendModel fm = CocoDirector.getInstance().findFriend(target_user.uidenc);
    					// A friend's local nickname, when one is set, takes priority over the
    					// participant's own nickname; for example local_nickname "Mom" beats
    					// nickname "Jane".
    					if(fm!=null && fm.local_nickname!=null){
    						vo.tit = fm.local_nickname;
    					}else{
    						vo.tit = target_user.nickname;
    					}
    					// Forcing the status to "V" makes a room that was hidden with "H" appear
    					// again in getTalkList.
    					vo.sta = "V";
    				}
    			}
    		}
			
			Gson g = new Gson();
			
			// The local settings columns and ltxt are left out, so an update keeps their stored
			// values and an insert gives them the column defaults.
			ContentValues iv = new ContentValues();
			
			iv.put(KEY_TID, 	    vo.tid);
			iv.put(KEY_TYPE, 	    vo.type);
			iv.put(KEY_RMD, 	    vo.rmd);
			iv.put(KEY_TIT, 	    vo.tit);
			
			// 상태는 변경할 경우만 설정한다.
			if( vo.sta != null ) iv.put(KEY_STA,       vo.sta);
			
			// When sta is null it is not written, so the stored status survives an update, but a
			// newly inserted row gets a null status.
			iv.put(KEY_SNDENC,      vo.sndenc);
			iv.put(KEY_MXM,         vo.mxm);               
			iv.put(KEY_SZDETAIL,    g.toJson(vo.szdetail));
			iv.put(KEY_RZ,          g.toJson(vo.rz));
			iv.put(KEY_GRPID,       vo.grpid);
			
			mDb.beginTransaction();
			try {
				
				// Updates match on tid only; if no row has this tid, zero rows change and the
				// insert below creates one.
				if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(vo.tid) }) > 0){
					bResult = true;
				}else {
					bResult = false;
				}
				
				if( !bResult ){
					if(mDb.insert(DB_TABLE_TALK_LIST, null, iv)>0){
						bResult = true;
					}else {
						bResult = false;
					}
				}
				
				
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}
		
		return bResult;
	}
	
	// =====================================================
	// 대화방의 마지막 메시지 내용을 업데이트 한다.
	// =====================================================
	public boolean updateLastTalkMsg(String tid, String ltxt, long rmd ){
		boolean bResult = false;
		
		if(mDb.isOpen()){	
			
			// Only ltxt, sta and optionally rmd change; all other columns, including the JSON
			// lists, stay as stored.
			ContentValues iv = new ContentValues();
			
			iv.put(KEY_LTXT, 	    ltxt);
			// Writing "V" here un-hides a room that has new activity, so it shows again in
			// getTalkList.
			iv.put(KEY_STA,      "V");
			
			// A rmd of 0 or less leaves the stored value, and with it the room's place in the rmd
			// DESC ordering of getTalkList.
			if( rmd > 0 ){
				iv.put(KEY_RMD,     rmd);	
			}
			
			mDb.beginTransaction();
			try {
				
				// Returns false when no room has this tid; no row is created.
				if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(tid) }) > 0){
					bResult = true;
				}else {
					bResult = false;
				}
				
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}
		
		return bResult;
	}

	// ===============================================================
	// 대화방의 읽기정보를 새로 업데이트 한다.
	// ===============================================================
	public boolean updateReadInfo(String tid, ArrayList<TalkMsgReadInfo> rz, TalkMessageModel lastMsg){
		boolean bResult = false;
		
		if(mDb.isOpen()){	
			// The stored read list is read first so the incoming entries can be merged into it
			// rather than replacing it.
			Cursor mCursor = mDb.query(	
					DB_TABLE_TALK_LIST, category_columns, KEY_TID
					+ "=?", new String[]{ String.valueOf(tid) }, null, null, null);
	
			if(    mCursor.moveToNext()){
				Gson g = new Gson();
				
				String old_rz_s = mCursor.getString( mCursor.getColumnIndex(KEY_RZ) );
				// Gson returns null for a null or empty column, which the next line turns into an
				// empty list.
				ArrayList<TalkMsgReadInfo> old_rz = g.fromJson(old_rz_s, new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {}.getType());

				if( old_rz == null ) old_rz = new ArrayList<TalkMsgReadInfo>();
				
				// Merge rule per user key: an incoming entry replaces the stored one when its rd
				// is equal or greater, and unknown users are appended. Example: stored [A rd 5, B
				// rd 3] and incoming [A rd 7, C rd 1] give [B rd 3, A rd 7, C rd 1].
				for(TalkMsgReadInfo new_read_info : rz){
					boolean isNewInfo = true;
					
					for(TalkMsgReadInfo old_read_info : old_rz){
						if(old_read_info.uidenc.equals( new_read_info.uidenc )){
							
							// 읽기 숫자가 같거나 더 작은 경우  교체한다.
							if( old_read_info.rd <= new_read_info.rd ){
								// The list is changed inside a for-each loop, so the break right
								// after is needed to avoid a ConcurrentModificationException on
								// the next iteration.
								old_rz.remove(old_read_info);
								old_rz.add(new_read_info);
							}
							isNewInfo = false;
							break;
						}
					}
					
					if ( isNewInfo ){
						old_rz.add(new_read_info);
					}
				}
				
				// The sender of the last message has read at least up to it, so that sender's rd
				// is raised to the message's rd when lower. Example: B rd 3 and lastMsg from B
				// with rd 9 gives B rd 9.
				if( lastMsg != null ){
					for(TalkMsgReadInfo old_read_info : old_rz){
						if(old_read_info.uidenc.equals( lastMsg.sndenc )){
							// Only raises, never lowers; a lastMsg with a smaller rd leaves the
							// entry unchanged.
							if( old_read_info.rd < lastMsg.rd ){
								old_read_info.rd = lastMsg.rd; 
							}
							
							break;
						}
					}
				}
				
				// db 업데이트
				ContentValues iv = new ContentValues();
				
				// The whole merged list is written back as a single JSON string; other columns are
				// not touched.
				iv.put(KEY_RZ,           g.toJson(old_rz));
				
				mDb.beginTransaction();
				try {
					// 업데이트 중 예외가 나면 true 로 반환된다.
					bResult = true;
					
					if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(tid) }) > 0){
						bResult = true;
					}else {
						bResult = false;
					}
					
					mDb.setTransactionSuccessful();
					
				} catch(SQLiteException e){
					e.printStackTrace();
					
				} finally {
					mDb.endTransaction();
				} 
			}
			
			// Closed on every path through the open-database branch, including when no row matched
			// and the method returns false.
			mCursor.close();
		}
		
		return bResult;
	}
	
	// ===============================================================
	// 모든 대화내용을 삭제한다.
	// ===============================================================
	public void clearAllTalkHistory( ){
		if(mDb.isOpen()){	
			ContentValues iv = new ContentValues();
			
			// Blanks only the last-message text of every row; titles, read info and settings are
			// unchanged.
			iv.put(KEY_LTXT,  "");
			
			mDb.beginTransaction();
			try {
				mDb.update(DB_TABLE_TALK_LIST, iv, null, null);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}
	}
	
	// ===============================================================
	// 대화방 리스트를 가져온다.
	// ===============================================================
	public ArrayList<TalkRoomModel> getTalkList(){
		ArrayList<TalkRoomModel> data = null;
		
		if(mDb.isOpen()){
			// Newest activity first: rows are sorted by rmd descending, and that order is kept in
			// the returned list.
			Cursor c = mDb.query(DB_TABLE_TALK_LIST, 
					             category_columns, 
					             null, 
					             null, 
					             null, null, 
					             KEY_RMD+" DESC" );
			
			// Returns null, not an empty list, when the table has no rows; if every row is hidden,
			// the result is an empty list.
			if(c.getCount()>0){
				
				data = new ArrayList<TalkRoomModel>();
				TalkRoomModel d;
				
				int tid_idx         = c.getColumnIndex(KEY_TID);
				int type_idx        = c.getColumnIndex(KEY_TYPE);
				int rmd_idx         = c.getColumnIndex(KEY_RMD);
				int tit_idx         = c.getColumnIndex(KEY_TIT);
				int sta_idx         = c.getColumnIndex(KEY_STA);
				int ltxt_idx        = c.getColumnIndex(KEY_LTXT);
				int sndenc_idx      = c.getColumnIndex(KEY_SNDENC);
				int szdetail_idx    = c.getColumnIndex(KEY_SZDETAIL);
				int rz_idx          = c.getColumnIndex(KEY_RZ);
				int mxm_idx         = c.getColumnIndex(KEY_MXM);
				int grp_idx         = c.getColumnIndex(KEY_GRPID);
				c.getColumnIndex(KEY_RTIME);
				int ptype_idx       = c.getColumnIndex(KEY_PTYPE);
				int btype_idx       = c.getColumnIndex(KEY_BTYPE);
				int del_idx         = c.getColumnIndex(KEY_AUTO_DEL_ON);
				int bg_idx          = c.getColumnIndex(KEY_BG_ID);

				Gson g = new Gson();
				
				while( c.moveToNext() ){

					d = new TalkRoomModel();
					
					d.sta           = c.getString( sta_idx );
					
					// Status "H" is set by hideTalkData; such rooms stay in the table and are
					// still returned by getTalkData and findSingleTalkDataWithTarget.
					if( d.sta != null && d.sta.equals("H")){
						// 비활성 상태는 대화방 리스트에서 보이지 않는다.
						continue;
					}
					
					d.tid           = c.getString( tid_idx );
					d.type          = c.getString( type_idx );
					d.rmd           = c.getLong( rmd_idx );
					d.tit           = c.getString( tit_idx );
					d.ltxt          = c.getString( ltxt_idx );
					d.sndenc        = c.getString( sndenc_idx );
					
					String szdetail = c.getString( szdetail_idx );
					// An anonymous TypeToken subclass is needed so Gson knows the generic element
					// type; without it the elements would not be built as ParticipantDetail.
					d.szdetail      = g.fromJson(szdetail, new TypeToken<ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>>() {}.getType());
					
					String rz       = c.getString( rz_idx );
					d.rz            = g.fromJson(rz,  		new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {}.getType());
					
					d.mxm           = c.getString( mxm_idx );
					d.grpid         = c.getLong( grp_idx );
					// rtime in the returned model is always 50, the same number as the column
					// default.
					d.rtime         = 50;
					d.ptype         = c.getString( ptype_idx );
					d.btype         = c.getString( btype_idx );
					// A NULL column reads as 0 through getInt, so rows inserted without the flag
					// come back as false.
					d.auto_del_on    = c.getInt( del_idx ) == 1 ? true : false;
					d.bg_id         = c.getInt( bg_idx );
					
					data.add(d);
				}
			}
			
			c.close();
		}
		
		return data;
	}

	// ===============================================================
	// 대화방의 데이터를 불러온다.
	// ===============================================================
	public TalkRoomModel getTalkData(String tid){
		TalkRoomModel d = null;
		
		if(mDb.isOpen()){
			// Looks up one room by tid regardless of its status, so hidden rooms are also
			// returned; the result is null when no row matches or the database is closed.
			Cursor c = mDb.query(DB_TABLE_TALK_LIST, 
		             category_columns, 
		             KEY_TID+" =?", 
		             new String[]{ String.valueOf(tid) },
		             null, null, null);
			
			// tid is the primary key, so at most one row can match and only the first is read.
			if(c.moveToNext()){

				d = new TalkRoomModel();
				Gson g = new Gson();

				d.tid           = c.getString( c.getColumnIndex(KEY_TID) );
				d.type          = c.getString( c.getColumnIndex(KEY_TYPE) );
				d.rmd           = c.getLong( c.getColumnIndex(KEY_RMD) );
				d.tit           = c.getString( c.getColumnIndex(KEY_TIT) );
				d.sta           = c.getString( c.getColumnIndex(KEY_STA) );
				d.ltxt          = c.getString( c.getColumnIndex(KEY_LTXT) );
				d.sndenc        = c.getString( c.getColumnIndex(KEY_SNDENC) );
				String szdetail = c.getString( c.getColumnIndex(KEY_SZDETAIL) );
				d.szdetail      = g.fromJson(szdetail, new TypeToken<ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>>() {}.getType());
				
				String rz       = c.getString( c.getColumnIndex(KEY_RZ) );
				d.rz             = g.fromJson(rz, 	   new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {}.getType());
				
				d.mxm           = c.getString( c.getColumnIndex(KEY_MXM) );
				d.grpid         = c.getLong( c.getColumnIndex(KEY_GRPID) );
				d.rtime         = 50;
				d.ptype         = c.getString( c.getColumnIndex(KEY_PTYPE) );
				d.btype         = c.getString( c.getColumnIndex(KEY_BTYPE) );
				d.auto_del_on    = c.getInt( c.getColumnIndex(KEY_AUTO_DEL_ON) ) == 1 ? true : false;
				d.bg_id         = c.getInt( c.getColumnIndex(KEY_BG_ID) );
			}
			
			c.close();
		}
		
		return d;
	}
	
	// ===============================================================
	// 1:1 대화방의 참여자가 포함된 대화방을 찾는다.
	// ===============================================================
	public TalkRoomModel findSingleTalkDataWithTarget(String userkey){
		TalkRoomModel d = null;
		
		if(mDb.isOpen()){
			// Scans every row with no ordering, so if more than one type "N" room contains the
			// user, which one is returned depends on SQLite's row order.
			Cursor c = mDb.query(DB_TABLE_TALK_LIST, 
					             category_columns, 
					             null , 
					             null, 
					             null, null, 
					             null);
			
			int tid_idx         = c.getColumnIndex(KEY_TID);
			int type_idx        = c.getColumnIndex(KEY_TYPE);
			int rmd_idx         = c.getColumnIndex(KEY_RMD);
			int tit_idx         = c.getColumnIndex(KEY_TIT);
			int sta_idx         = c.getColumnIndex(KEY_STA);
			int ltxt_idx        = c.getColumnIndex(KEY_LTXT);
			int sndenc_idx      = c.getColumnIndex(KEY_SNDENC);
			int szdetail_idx    = c.getColumnIndex(KEY_SZDETAIL);
			int rz_idx          = c.getColumnIndex(KEY_RZ);
			int mxm_idx         = c.getColumnIndex(KEY_MXM);
			int grp_idx         = c.getColumnIndex(KEY_GRPID);
			c.getColumnIndex(KEY_RTIME);
			int ptype_idx       = c.getColumnIndex(KEY_PTYPE);
			int btype_idx       = c.getColumnIndex(KEY_BTYPE);
			int del_idx         = c.getColumnIndex(KEY_AUTO_DEL_ON);
			int bg_idx          = c.getColumnIndex(KEY_BG_ID);
			
			Gson g = new Gson();
			
			// Stops at the first match; only type "N" rows are checked and other types are skipped
			// without parsing their participants.
			while(c.moveToNext()){
				
				String type     = c.getString( type_idx );
				
				// The type is checked first so that szdetail is parsed only for the rows that can
				// match.
				if( type.equals("N") ){
					String szdetail = c.getString( szdetail_idx );
					ArrayList<ParticipantDetail> szdetails = g.fromJson(szdetail, new TypeToken<ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>>() {}.getType());
					
					boolean isFind = false;
					for(ParticipantDetail p : szdetails){
						if( p.uidenc.equals(userkey)){
							isFind = true;
							break;
						}
					}

					// Rows are matched on membership alone, so the returned room can also be one
					// hidden with status "H".
					if( isFind ){
						d = new TalkRoomModel();
						d.tid           = c.getString( tid_idx );
						d.type          = type;
						d.rmd           = c.getLong( rmd_idx );
						d.tit           = c.getString( tit_idx );
						d.sta           = c.getString( sta_idx );
						d.ltxt          = c.getString( ltxt_idx );
						d.sndenc        = c.getString( sndenc_idx );
						d.szdetail      = szdetails;
						
						String rz       = c.getString( rz_idx );
						d.rz            = g.fromJson(rz,  	new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {}.getType());
						
						d.mxm           = c.getString( mxm_idx );
						d.grpid         = c.getLong( grp_idx );
						d.rtime         = 50;
						d.ptype         = c.getString( ptype_idx );
						d.btype         = c.getString( btype_idx );
						d.auto_del_on   = c.getInt( del_idx ) == 1 ? true : false;
						d.bg_id         = c.getInt( bg_idx );
						// The break ends the scan, leaving d as the first matching room; the
						// cursor is still closed below.
						break;
					}
				}
			}
			
			c.close();
		}
		
		return d;		
	}
	
	// ===============================================================
	// 대화방을 삭제한다.
	// ===============================================================
	public boolean deleteTalkData( String tid ){
		boolean ret = false;
		
		if(mDb.isOpen()){
			// Removes the row outright, unlike hideTalkData, and returns false when no room has
			// this tid.
			if( mDb.delete(DB_TABLE_TALK_LIST, KEY_TID+" =?", new String[]{ String.valueOf(tid) }) > 0 ){
				ret = true;
			}
		}
		
		return ret;
	}
	
	// ===============================================================
	// 대화방을 삭제한다. (디비에서 지워지는 것은 아니다. 리스트에서 보이지 않는다.)
	// ===============================================================
	public boolean hideTalkData( String tid, boolean state ){
		boolean ret = false;
		
		ContentValues iv = new ContentValues();
		
		// true stores "H", which getTalkList skips; false stores "V" to show the room again. The
		// row and all its data remain either way.
		if( state ){
			iv.put(KEY_STA, 	    "H");	
		}else{
			iv.put(KEY_STA, 	    "V");
		}
		
		mDb.beginTransaction();
		try {
			if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(tid) }) > 0){
				ret = true;
			}else {
				ret = false;
			}
			
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		} 
		
		return ret;
	}
	
	
	// ===============================================================
	// 자신에게 오는 모든 읽지 않은 메시지의 카운트를 얻는다.
	// ===============================================================
	public int	getTotalUnreadCounts(){
		// -1 means the database was closed; an open database with no rows gives 0.
		int unread_count = -1;
		
		if(mDb.isOpen()){
			String myUserkey = CocoDirector.getInstance().getMyUserkey(); 
			unread_count = 0;
			
			Gson g = new Gson();
			Cursor c = mDb.query(DB_TABLE_TALK_LIST, 
		             new String[]{ KEY_RZ }, 
		             null, null, null, null, null);
			
			// Only the rz column is queried, because the count needs nothing else from each row.
			while(c.moveToNext()){
				String str_rz = c.getString( c.getColumnIndex(KEY_RZ) );
				ArrayList<TalkModels.TalkMsgReadInfo> rz = g.fromJson(str_rz, new TypeToken<ArrayList<TalkModels.TalkMsgReadInfo>>() {}.getType());
				
				// Adds the current user's ucnt from each room, at most once per room. Example: two
				// rooms with ucnt 2 and 5 for the current user give 7.
				for( TalkMsgReadInfo user : rz ){
					if( user.uidenc.equals( myUserkey )){
						unread_count += user.ucnt;
						break;
					}
				}
			}

			c.close();
		}
		
		return unread_count;
	}
	
	// ===============================================================
	// 정보가 변경된 유저의 정보를 모두 업데이트 한다.
	// ===============================================================
	public int changeRelatedTalkData( FriendModel new_friend_data, String userkey, boolean remove ){
		// Returns -1 when the database is closed, otherwise the number of rows whose participant
		// JSON was rewritten.
		int changed_count = -1;
		
		if(mDb.isOpen()){	
			changed_count = 0;
			
			Cursor c = mDb.query(DB_TABLE_TALK_LIST, 
		             category_columns, 
		             null , 
		             null, 
		             null, null, 
		             null);
			
			// With no rows, the method returns 0 and no transaction is started.
			if( c.getCount() > 0 ){
				int tid_idx         = c.getColumnIndex(KEY_TID);
				int szdetail_idx    = c.getColumnIndex(KEY_SZDETAIL);
				
				boolean changed = false;
				Gson g = new Gson();
				
				// All the per-row updates share one transaction, so they are committed together
				// when the loop finishes.
				mDb.beginTransaction();
				
				try {
					while(c.moveToNext()){
						String szdetail = c.getString(szdetail_idx);
						ArrayList<ParticipantDetail> szdetails = g.fromJson(szdetail, new TypeToken<ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>>() {}.getType());		
						
						// Rows whose list is null or empty are skipped, because they cannot
						// contain the user.
						if( szdetails!=null && szdetails.size() > 0 ){
							String tid = c.getString(tid_idx);
							changed = false;
	
							for(int i=0;i<szdetails.size();++i){
								
								ParticipantDetail p = szdetails.get(i);
								
								if( p.uidenc.equals( userkey ) ){ 
									if( remove ){ // 사용자를 배열에서 제거한다.
										// Removing entry i inside the index loop is safe here only
										// because the break below stops the loop right after.
										szdetails.remove(i);
									}else{ // 친구 정보를 업데이트 한다.
										
										// Copies the friend's current profile fields into the
										// stored participant entry; the photo paths come from the
										// friend's photourl and photothumburl.
										p.comment = new_friend_data.comment;
										p.local_nickname = new_friend_data.local_nickname;
										p.nickname = new_friend_data.nickname;
										p.photoPath = new_friend_data.photourl;
										p.photoThumbPath = new_friend_data.photothumburl;
									}
									
									changed = true;
									break;
								}
							}
							
							// A row is rewritten only when the user was found in it, so rooms
							// without that user are not touched.
							if( changed ){
								ContentValues iv = new ContentValues();
								iv.put(KEY_SZDETAIL, g.toJson(szdetails));
								
								if( mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(tid) }) > 0 ){
									++changed_count;
								}
							}
						}
					}
					
					mDb.setTransactionSuccessful();
				} finally {
					mDb.endTransaction();
				} 
			}
			
			c.close();
		}
		
		return changed_count;
	}
	
	// ===============================================================
	// 대화방 로컬 설정 데이터를 업데이트 한다.
	// ===============================================================
	public boolean setTalkRoomSetting(TalkRoomModel vo){
		boolean bResult = false;
		
		if(mDb.isOpen()){
			// Writes only the local settings columns, the ones updateTalkData leaves alone, so
			// server data is not overwritten. Returns false when no row has vo.tid.
			ContentValues iv = new ContentValues();
			iv.put(KEY_PTYPE,    vo.ptype );
			iv.put(KEY_BTYPE,    vo.btype );
			iv.put(KEY_AUTO_DEL_ON, 	 vo.auto_del_on ? 1 : 0);
			iv.put(KEY_BG_ID, 	 vo.bg_id);
			iv.put(KEY_RTIME, 	 vo.rtime);
		
			mDb.beginTransaction();
			try {
				
				if(mDb.update(DB_TABLE_TALK_LIST, iv, KEY_TID + "=?", new String[]{ String.valueOf(vo.tid) }) > 0){
					bResult = true;
				}else {
					bResult = false;
				}
				
				
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}

		return bResult;
	}
	
	public void clearTalkRoomBg(){
		if(mDb.isOpen()){
			ContentValues iv = new ContentValues();
			// Resets the background of every room to 0, the same value as the column default.
			iv.put(KEY_BG_ID, 	 0);
		
			mDb.beginTransaction();
			try {
				mDb.update(DB_TABLE_TALK_LIST, iv, null, null);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}
	}

	public void setTalkRoomAlarmTone(String tone){
		if(mDb.isOpen()){
			ContentValues iv = new ContentValues();
			// Applies one tone to every room at once; setTalkRoomSetting sets it per room.
			iv.put(KEY_BTYPE, 	 tone);
		
			mDb.beginTransaction();
			try {
				mDb.update(DB_TABLE_TALK_LIST, iv, null, null);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			} 
		}
	}
	
	
	/**
	 * Creates the schema on first open and rebuilds it whenever DB_VERSION rises.
	 */
	protected class DataBaseHelper extends SQLiteOpenHelper { 
		//생성자를 만든다.
		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		} 

		//테이블이 없으면 새로만든다.
		@Override 
		public void onCreate(SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer();
			// tid is the primary key, which is why inserting a duplicate tid fails and addTalkData
			// falls back to an update. _id is never written by this class, so every row keeps its
			// default 1.
			sql.append( "CREATE TABLE IF NOT EXISTS " ).append(DB_TABLE_TALK_LIST)
			   .append(" (").append(KEY_ID).append(" INTEGER DEFAULT 1, ")
			   .append(KEY_TID).append(" TEXT NOT NULL PRIMARY KEY, ")
			   .append(KEY_TYPE).append( " TEXT, " )
			   .append(KEY_RMD).append( " INTEGER, " )
			   .append(KEY_TIT).append( " TEXT, " )
			   .append(KEY_STA).append( " TEXT, " )
			   .append(KEY_LTXT).append( " TEXT, " )
			   .append(KEY_SNDENC).append( " TEXT, " )
			   .append(KEY_SZDETAIL).append( " TEXT, " )
			   .append(KEY_MXM).append( " TEXT, " )
			   .append(KEY_GRPID).append( " INTEGER, " )
			   .append(KEY_RZ).append( " TEXT, " )
			   .append(KEY_RTIME).append(" INTEGER DEFAULT 50, ")
			   .append(KEY_PTYPE).append(" TEXT DEFAULT Y, ")
			   .append(KEY_BTYPE).append(" TEXT , ")
			   .append(KEY_AUTO_DEL_ON).append(" INTEGER , ")
			   .append(KEY_BG_ID).append(" INTEGER DEFAULT 0) ");
			
			// CREATE TABLE IF NOT EXISTS lets this also run from onUpgrade right after the drop
			// without error.
			db.execSQL(sql.toString());
		} 

		//버전을 올렸을 경우 이전의 테이블을 지우고 새로 만든다.
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
			// Dropping the table discards every stored room and setting; onCreate then builds an
			// empty table with the current schema.
			db.execSQL("DROP TABLE IF EXISTS " +  DB_TABLE_TALK_LIST);
			onCreate(db); 
		}    
	}

}
