/*
 * Keeps one chat room's messages in their own SQLite file, named after the room id plus ".mdb", in
 * a single table keyed by message id. Each row holds the whole message as Gson JSON beside columns
 * for the receipt date and the two recording times; reads rebuild the message from the JSON and
 * then overwrite its recording times from those columns. Deleting only sets rd to -1, and every
 * query filters on rd > 0, so deleted rows drop out of pages, counts and the history text until
 * clearDb removes them. The constructor opens the file for writing; close() ends its use, after
 * which instance methods other than countMessages skip their work.
 */
package jp.elbeza.ccnmsg.service.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.elbeza.ccnmsg.activity.talk.MessageList;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMessageModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel.ParticipantDetail;

public class TalkMsgDbManager
{
	private static final String DB_TABLE_MESSAGE_LIST="TblMsgList";
	private static final int DB_VERSION = 1;
	private static final String MESSAGE_DB_SUFFIX=".mdb";

	private static final CharSequence HOUR_MINUTE_SECOND="kk:mm:ss";
	private static final CharSequence YEAR_MONTH_DAY="[yyyy/MM/dd]";
	
    public static final String KEY_ID ="_id";
    public static final String KEY_MID ="mid";
    public static final String KEY_RD ="rd";
    public static final String KEY_RTIME ="rtime";
    public static final String KEY_TRTIME ="trtime";
    public static final String KEY_JSON ="json";
     
    /**
     * Reads find each column through getColumnIndex, so this order is not relied on.
     */
    private String[] category_columns = { KEY_ID, KEY_MID, KEY_RD, KEY_RTIME, KEY_TRTIME, KEY_JSON};
	
	private DataBaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
    public  TalkMsgDbManager(Context context, String roomId)
    {
    	mDbHelper = new DataBaseHelper(context, roomId + MESSAGE_DB_SUFFIX, null, DB_VERSION);
    	// If opening fails the error is only printed and mDb stays null.
    	try{ mDb = mDbHelper.getWritableDatabase();}catch(SQLException e){e.printStackTrace();}
    }
    
    public void close()
    {
    	if( this.mDb.isOpen() )this.mDb.close();
    }
    
    /**
     * Removes each room's message file, matched by the .mdb suffix, and leaves other databases of
     * the app in place.
     */
    public static void deleteDbFiles(Context context) {
    	String[] dblist = context.databaseList();
    	for (String s:dblist) {
    		if (s.endsWith(MESSAGE_DB_SUFFIX)) {
    			context.deleteDatabase(s);
    		}
    	}
    }

    public boolean addTalkMsgData(TalkMessageModel vo)
    {
    	boolean result = false;
    	
    	if(this.mDb.isOpen()){
	    	Gson gson = new Gson();
    		// The JSON is taken before setRtime runs, so its ui_rtime and ui_total_rtime may still
    		// be -1; the columns below get the computed values, and reads take those columns
    		// instead.
    		String msg=gson.toJson(vo);
	    	if (msg != null){
	    		vo.setRtime();
	    		ContentValues iv = new ContentValues();
	    		iv.put(KEY_MID, vo.mid );
	    		iv.put(KEY_RD, vo.rd );
	    		iv.put(KEY_RTIME, vo.ui_rtime );
	    		iv.put(KEY_TRTIME, vo.ui_total_rtime );
	    		iv.put(KEY_JSON, msg);
		    	this.mDb.beginTransaction();
	    		try{
	    			// mid is the primary key, so a second insert of one message id throws; the
	    			// exception is swallowed, the transaction rolls back and false is returned.
	    			if( this.mDb.insertOrThrow(DB_TABLE_MESSAGE_LIST, null, iv ) > -1 ) result = true;
	    			this.mDb.setTransactionSuccessful();
	    		}catch(SQLException e){}
	    		finally{  this.mDb.endTransaction(); }
	    	}
    	}
    	return result;
    }
    
    /**
     * Returns live rows strictly newer than rd, oldest first, or every live row when rd is 0 or
     * less; null rather than an empty list when nothing matches. Rows at rd 100, 200 and 300 with
     * rd 150 give the messages at 200 and 300.
     */
    public ArrayList<TalkMessageModel> getTalkMsgFrom(long rd)
    {
    	ArrayList<TalkMessageModel> list = null;
    	
    	if(this.mDb.isOpen()){
	    	StringBuffer selection = new StringBuffer();
	    	selection.append(KEY_RD).append(">0");
	    	if (rd > 0L) {
	    		selection.append(" AND ").append(KEY_RD).append(">").append(rd);
	    	}
	    	Cursor c = this.mDb.query( DB_TABLE_MESSAGE_LIST, category_columns, selection.toString(), null, null, null, KEY_RD+" ASC" );
	    	if( c.getCount() > 0 ){
	    		list = new ArrayList<TalkMessageModel>();
	    		int rtime_idx=c.getColumnIndex(KEY_RTIME);
	    		int trtime_idx=c.getColumnIndex(KEY_TRTIME);
	    		int json_idx = c.getColumnIndex(KEY_JSON);
	    		Gson gson = new Gson();
	    		for(;c.moveToNext();) {
	    			String json = c.getString(json_idx);
	    			TalkMessageModel m = gson.fromJson(json, TalkMessageModel.class);
	    			m.ui_rtime = c.getLong(rtime_idx);
	    			m.ui_total_rtime = c.getLong(trtime_idx);
		    		list.add(m);
	    		}
	    	}
	    	c.close();
	    	
    	}
    	return list;
    }
    
    /**
     * Pages backwards: rows older than rd are read newest first, at most size of them, and each
     * goes to index 0, so the page ends up oldest first. With size 3 and rows at rd 10 to 50 it
     * reads 50, 40, 30 and returns [30, 40, 50]; null when nothing matches.
     */
    public List getRecentMsgs(long rd,int size)
    {
    	ArrayList<TalkMessageModel> list = null;
    	
    	if(this.mDb.isOpen()){
	    	StringBuffer selection = new StringBuffer();
	    	selection.append(KEY_RD).append(">0");
	    	if (rd > 0L) {
	    		selection.append(" AND ").append(KEY_RD).append("<").append(rd);
	    	}
	    	Cursor c = this.mDb.query( DB_TABLE_MESSAGE_LIST, category_columns, selection.toString(), null, null, null, KEY_RD+" DESC" );
	    	if( c.getCount() > 0 ){
	    		list = new MessageList();
	    		int rtime_idx=c.getColumnIndex(KEY_RTIME);
	    		int trtime_idx=c.getColumnIndex(KEY_TRTIME);
	    		int json_idx = c.getColumnIndex(KEY_JSON);
	    		Gson gson = new Gson();
	    		for(;c.moveToNext() && size > 0; size--) {
	    			String json = c.getString(json_idx);
	    			TalkMessageModel m = gson.fromJson(json, TalkMessageModel.class);
	    			m.ui_rtime = c.getLong(rtime_idx);
	    			m.ui_total_rtime = c.getLong(trtime_idx);
		    		list.add(0,m);
	    		}
	    		// size reaches 0 whenever a full page was read, whether or not older rows remain;
	    		// a system-message placeholder with ui_loader set then goes in front.
	    		if (size == 0) {
	    			TalkMessageModel m = new TalkMessageModel();
	    			m.ui_loader=true;
	    			m.mdata="{\"sysmsg\":{\"type\":\"l.load\"}}";
	    			m.mtype=TalkMessageModel.MTYPE_SYSMSG;
	    			list.add(0,m);
	    		}
	    	}
	    	c.close();
    	}
    	return list;
    }
    
    /**
     * Soft delete: rd becomes -1 so read queries skip the row; returns rows changed, 0 or 1 since
     * mid is the key.
     */
    public int deleteMsg(String mid)
    {
    	int affected = 0;
    	if(this.mDb.isOpen()){
			ContentValues iv = new ContentValues();
    		iv.put(KEY_RD, (int)-1);
	    	this.mDb.beginTransaction();
	    	try{
	    		affected=this.mDb.update( DB_TABLE_MESSAGE_LIST, iv,  KEY_MID+"=?", new String[]{ String.valueOf(mid) } );
	    		this.mDb.setTransactionSuccessful();
		    }finally{  this.mDb.endTransaction(); }
    	}
    	return affected;
    }
    
    /**
     * Soft-deletes many ids in one UPDATE with an IN list of escaped literals, e.g. ["a","b'c"]
     * gives mid in ('a','b''c'). An empty list returns 0 without touching the database.
     */
    public int deleteMsgs(ArrayList<String> mids)
    {
    	int result = 0;
    	int mcnt = mids.size();
    	if (mDb.isOpen() && mcnt > 0) {
 			ContentValues iv = new ContentValues();
    		iv.put(KEY_RD, (int)-1);
    		
    		StringBuffer whereClause = new StringBuffer();
    		whereClause.append(KEY_MID).append(" in (");
    		for (int i=0; i < mcnt; i++) {
    			// sqlEscapeString adds the surrounding quotes
    			whereClause.append(DatabaseUtils.sqlEscapeString(String.valueOf(mids.get(i))));
    			if (i < (mcnt-1)) {
       				whereClause.append(",");
    			}
    		}
    		whereClause.append(")");
	    	this.mDb.beginTransaction();
	    	try{
	    		result=this.mDb.update( DB_TABLE_MESSAGE_LIST, iv,  whereClause.toString(), null );
	    		this.mDb.setTransactionSuccessful();
		    }finally{  this.mDb.endTransaction(); }
    	}
    	return result;
    }
    
    /**
     * Changes only the rtime column; the JSON copy keeps its old value, and reads take ui_rtime
     * from the column. True when a row with that mid exists.
     */
    public boolean updateMsgRtime(String mid, long rtime)
    {
    	boolean result = false;
    	if(this.mDb.isOpen()){
			ContentValues iv = new ContentValues();
    		iv.put(KEY_RTIME, rtime);
	    	this.mDb.beginTransaction();
	    	try{
	    		result = (this.mDb.update( DB_TABLE_MESSAGE_LIST, iv,  KEY_MID+"=?", new String[]{ String.valueOf(mid) } ) > 0);
	    		this.mDb.setTransactionSuccessful();
		    }finally{  this.mDb.endTransaction(); }
    	}
    	return result;
    }
    
    /**
     * Drops and recreates the table, so soft-deleted rows go too while the file stays.
     */
    public void clearDb() {
    	if (this.mDb.isOpen()) {
    		this.mDb.execSQL("DROP TABLE IF EXISTS "+DB_TABLE_MESSAGE_LIST);
        	createTable(this.mDb);
    	}
    }
    
    /**
     * Builds a plain-text export of live messages, oldest first: a "[yyyy/MM/dd]" line before the
     * first message and whenever the day of year changes, then one "  kk:mm:ss name : text" line
     * per message. Returns null when the handle is closed.
     */
    public String createChatHistoryText(ArrayList<ParticipantDetail> participants) {
    	
    	String result = null;

     	if(this.mDb.isOpen()){
    		StringBuffer text = new StringBuffer();
	    	Gson gson = new Gson();
	    	
	    	Calendar cal = Calendar.getInstance();
	    	Calendar last_cal = null;
	    	String name="";
	    	
	    	StringBuffer selection = new StringBuffer();
	    	selection.append(KEY_RD).append(">0");
	    	Cursor c = this.mDb.query( DB_TABLE_MESSAGE_LIST, category_columns, selection.toString(), null, null, null, KEY_RD+" ASC" );
	    	int json_idx = c.getColumnIndex(KEY_JSON);
    		int trtime_idx = c.getColumnIndex(KEY_TRTIME);
	    	while(c.moveToNext()) {
    			if (c.getLong(trtime_idx) <= 0L) { // except temp message
    				String json = c.getString(json_idx);
    				TalkMessageModel m = gson.fromJson(json, TalkMessageModel.class);
    				// cal is reused for each message, while last_cal keeps the previous message's
    				// date for the day check.
    				cal.setTimeInMillis(m.rd);
    				if (last_cal == null) {
    					last_cal = Calendar.getInstance();
    					last_cal.setTimeInMillis(m.rd);
    					text.append("\n").append(DateFormat.format(YEAR_MONTH_DAY, last_cal)).append("\n");// 1st line
    				} else {
    					int pd = last_cal.get(Calendar.DAY_OF_YEAR);
    					int nd = cal.get(Calendar.DAY_OF_YEAR);
    					if (pd != nd) {
    						text.append("\n").append(DateFormat.format(YEAR_MONTH_DAY, cal)).append("\n");
    					}
    					last_cal.setTimeInMillis(m.rd);
    				}
    				text.append("  ");
    				text.append(DateFormat.format(HOUR_MINUTE_SECOND, cal)).append(" ");
    				
    				// A sender not found among the participants gets the name "". A participant
    				// with a null uidenc throws.
    				name = "";
    				for (ParticipantDetail p : participants) {
    					if (p.uidenc.equals(m.sndenc)) {
    						name = p.nickname;
    						break;
    					}
    				}
    				
    				text.append(name).append(" : ");
    				text.append(m.txt).append("\n");
    			}
    		}

     		c.close();
	    	result = text.toString();
     	}
    	
    	return result;
    }
	
	/**
	 * mid as primary key is what rejects a duplicate insert; _id is a plain column defaulting to
	 * 1, not a row id.
	 */
	private static void createTable(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
    		sql.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_MESSAGE_LIST).append(" (");
    		sql.append(KEY_ID).append(" INTEGER DEFAULT 1, ");
    		sql.append(KEY_MID).append(" TEXT NOT NULL PRIMARY KEY, ");
    		sql.append(KEY_RD).append(" INTEGER NOT NULL, ");
    		sql.append(KEY_RTIME).append(" INTEGER DEFAULT 0, ");
    		sql.append(KEY_TRTIME).append(" INTEGER DEFAULT 0, ");
    		sql.append(KEY_JSON).append(" TEXT NOT NULL) ");
		db.execSQL( sql.toString() );
    }

	/**
	 * Deletes one room's file under the same name the constructor builds.
	 */
	public static void deleteDbFile(Context context, String roomId) {
	    context.deleteDatabase( roomId + MESSAGE_DB_SUFFIX );
    }


    /**
     * onCreate builds the table in a new file; when DB_VERSION is raised, onUpgrade drops the
     * table, discarding stored messages, and rebuilds it.
     */
    protected class DataBaseHelper extends SQLiteOpenHelper {
        public DataBaseHelper(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
        	createTable(db);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	db.execSQL(" DROP TABLE IF EXISTS "+DB_TABLE_MESSAGE_LIST);
        	onCreate(db);
        }
    }

	/**
	 * Counts live rows (rd > 0) from the cursor size; returns 0 when the database was never
	 * opened.
	 */
	public int countMessages() {
		int count = 0;
		if (mDb != null) {
		
			String table = DB_TABLE_MESSAGE_LIST;
			String[] columns = null;
			String selection = KEY_RD + ">" + 0;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;
			Cursor cursor = mDb.query( table, columns, selection, selectionArgs, groupBy, having, orderBy );
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}
}
