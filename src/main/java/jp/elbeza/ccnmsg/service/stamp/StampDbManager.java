/*
 * Keeps a local SQLite store of three tables: reported stamp skeys, which isStampBlocked treats as
 * blocked; the user's stamps, identified by a uuid derived from each skey; and recommendations
 * keyed by recoId with a read flag. The constructor opens one writable handle through the inner
 * helper, which creates or migrates the schema. Every method then works on that shared handle
 * until close(). Several writes run in a transaction and report success from row counts, while
 * methods returning a Cursor leave closing it to the caller.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class StampDbManager {
	
	private static final String DB_FILENAME = "stamp_data.db";
	/**
	 * SQLiteOpenHelper compares this with the stored version; raising it runs onUpgrade on
	 * existing files, so each new version needs its own step there.
	 */
	private static final int DB_VERSION = 5;
	private static final String DB_TABLE_REPORTED_STAMP_LIST = "TblReportedStampList";	
	private static final String DB_TABLE_MY_STAMP_LIST = "TblMyStampList";
	private static final String DB_TABLE_RECOMMEND_STAMP_LIST = "TblRecommendStampList";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_CODE = "code";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_TITLE = "title";
	public static final String KEY_INFO = "info";
	public static final String KEY_TARGET = "target";
	public static final String KEY_STARTTIME = "startTime";
	public static final String KEY_ENDTIME = "endTime";
	public static final String KEY_RTIME = "rtime";		// スタンプ登録日時
	public static final String KEY_SLIST = "slist";
	public static final String KEY_RECOID = "recoId";
	public static final String KEY_THUMB = "thumb";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_USER_KEY = "userkey";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_SKEY = "skey";
	public static final String KEY_LASTUSED = "lastused";		// 最後に使用した日付
	public static final String KEY_PENNAME = "penname";			// 作者ニックネーム
	public static final String KEY_TIME = "time";				// コマンドの場合の更新日時
	public static final String KEY_UPLOADED = "ud";				// アップロード日時
	public static final String KEY_IMAGE = "image";
	public static final String KEY_PUBLIC_TYPE = "tp";			// 登録済みスタンプのタイプ
	public static final String KEY_IS_CACHED = "cached";		// true: スタンプをダウンロード済み
	public static final String KEY_MIDPUB = "midpub";			// 配信者のmidx
	public static final String KEY_IS_FAVORITE = "is_favorite"; // true: あとで使う
	//既読かどうかのフラグ.
	public static final String KEY_ALREADY_READ = "already_read";
	
	/**
	 * Projection for the reported table; callers only test whether a row came back.
	 */
	private String[] category_columns = new String[] {KEY_ID, KEY_SKEY};
	/**
	 * Projection for my-stamp reads; it omits uuid and is_favorite.
	 */
	private String[] my_stamp_columns = new String[] {KEY_ID, KEY_SKEY, KEY_PENNAME, KEY_RTIME, KEY_LASTUSED, KEY_UPLOADED, KEY_THUMB, KEY_IMAGE, KEY_PUBLIC_TYPE, KEY_MIDPUB, KEY_IS_CACHED};
	
	private DataBaseHelper mDbHelper;
	/**
	 * Single handle shared by every method; it is null if opening failed and stays open until
	 * close() is called.
	 */
	private SQLiteDatabase mDb;
	
	public StampDbManager(Context context) {
		mDbHelper = new DataBaseHelper(context, StampDbManager.DB_FILENAME, null, StampDbManager.DB_VERSION);
		// Opening here may create or upgrade the schema through DataBaseHelper; on SQLException
		// the trace is printed and mDb stays null.
		try {
			mDb = mDbHelper.getWritableDatabase();			
		} catch(SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	public void close() {
		if(this.mDb != null && this.mDb.isOpen())
			this.mDb.close();
	}
	
	/**
	 * Adds skey to the reported table when add is true, otherwise deletes it, and returns whether
	 * a row changed. skey is UNIQUE, so re-adding a reported skey makes insert return -1 and the
	 * result false; deleting an absent skey also gives false.
	 */
	public boolean setToReportedStamp(String skey, boolean add) {
		
		boolean result = false;
		
		if(this.mDb.isOpen()) {
			
			this.mDb.beginTransaction();
			
			if(add) {
				@SuppressWarnings("unused")
				ContentValues avoid_annoy = new ContentValues();
				avoid_annoy.put(KEY_SKEY, skey);
			}
			
			try {
				if(add) {
					ContentValues iv = new ContentValues();
					iv.put(KEY_SKEY , skey);
					if(this.mDb.insert(DB_TABLE_REPORTED_STAMP_LIST, null, iv ) > 0)
						result = true;
					else
						result = false;
					
				} else {
					if(this.mDb.delete(DB_TABLE_REPORTED_STAMP_LIST, KEY_SKEY + "=?", new String[] {String.valueOf(skey)}) > 0)
						result = true;
					else
						result = false;
				}
				// Commits whether or not a row changed; only an exception thrown from the write
				// ends the transaction uncommitted.
				this.mDb.setTransactionSuccessful();
			}
			finally {
				this.mDb.endTransaction();
			}
		}
		
		return result;
	}
	
	/**
	 * True when any reported row has this skey; the first moveToNext on a fresh cursor succeeds
	 * only if the query returned a row.
	 */
	public boolean isStampBlocked(String skey) {		
		
		boolean result = false;
		
		if(this.mDb.isOpen()) {
			Cursor c = this.mDb.query(DB_TABLE_REPORTED_STAMP_LIST, this.category_columns, KEY_SKEY + "=?", new String[] {String.valueOf(skey)}, null, null, null);
			
			result = c.moveToNext();
			
			c.close();
		}
		
		return result;
	}
	
	/**
	 * Add スタンプをDBに格納
	 * @param vo StampModelクラス
	 * @param lastUsed 最後に使用した日付
	 * @return true:追加完了  false:処理失敗
	 */
	public boolean addToMyStamp(StampModel vo, long lastUsed) {
		// Writes the stamp keyed by the uuid taken from its skey. It tries an insert first; when
		// the insert fails, for example on a duplicate uuid, it updates the row with that uuid
		// using the same values. So re-adding an existing stamp refreshes it and returns true.
		boolean result = false;
		if(this.mDb.isOpen()) {
			String uuid = StampUtility.extractStampUUID(vo.skey);
			
			ContentValues iv = new ContentValues();
			iv.put(KEY_UUID, uuid);			
			iv.put(KEY_SKEY, vo.skey);	
			iv.put(KEY_RTIME, vo.rtime);
			// lastused is only written when positive; a new row then keeps the column default 0,
			// and an update leaves the stored value as it was.
			if(lastUsed > 0) {
				iv.put(KEY_LASTUSED , lastUsed);
			}
			iv.put(KEY_THUMB, vo.thumb);
			iv.put(KEY_IMAGE, vo.image);
			iv.put(KEY_MIDPUB, vo.midpub);
			iv.put(KEY_UPLOADED, vo.ud);
			iv.put(KEY_PENNAME, vo.penName);
			iv.put(KEY_PUBLIC_TYPE, vo.tp);
			// Booleans are stored as 0 or 1; getMyStampList maps 1 back to true.
			iv.put(KEY_IS_CACHED, vo.cached ? 1 : 0);
			
			this.mDb.beginTransaction();
			
			try {
			
				if(this.mDb.insert(DB_TABLE_MY_STAMP_LIST, null, iv) > 0) 
					result = true;
				else
					result = false;
					
				if(!result) {										
					// Matched on uuid, not skey, so the update also rewrites the stored skey of
					// that row.
					if(this.mDb.update(DB_TABLE_MY_STAMP_LIST, iv ,KEY_UUID + "=?", new String[] {String.valueOf(uuid)}) > 0)
						result = true;
					else
						result = false;
				}
				
				
				this.mDb.setTransactionSuccessful();
			} finally {
				this.mDb.endTransaction();
			}
			
		}
		return result;
	}
	
	
	/**
	 * Records a use of the stamp rows whose skey matches. ud is only written when non-zero, so a
	 * model without an upload time does not clear the stored one. Returns false when the database
	 * is closed or no row matches.
	 */
	public boolean flagStampAsUsed(StampModel vo , long lastUsed) {
		if(!this.mDb.isOpen()) {
			return false;
		}
		
		ContentValues iv = new ContentValues();
		iv.put(KEY_LASTUSED, lastUsed);
		if(vo.ud != 0) {
			iv.put(KEY_UPLOADED , vo.ud);
		}
		
		boolean result = false;	
		this.mDb.beginTransaction();
		try {
			if(this.mDb.update(DB_TABLE_MY_STAMP_LIST, iv, KEY_SKEY + " = ?", new String[] {String.valueOf(vo.skey)}) > 0)
				result = true;
			else
				result = false;
			
			this.mDb.setTransactionSuccessful();
		} finally {
			this.mDb.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Loads every my-stamp row as a StampModel, latest lastused first. Returns null, not an empty
	 * list, when the database is closed or the table has no rows.
	 */
	@Deprecated
	public ArrayList<StampModel> getMyStampList() {
		ArrayList<StampModel> stampList = null;

		if(!this.mDb.isOpen())
			return stampList;
		Cursor c = this.mDb.query(DB_TABLE_MY_STAMP_LIST, this.my_stamp_columns, null, null, null, null, KEY_LASTUSED + " DESC");
		
		if(c.getCount() > 0) {
			stampList = new ArrayList<StampModel>();
			StampModel s = null;
			
			// Column positions are resolved once, before the loop reads each row.
			int skey_idx = c.getColumnIndex(KEY_SKEY),
					rtime_idx = c.getColumnIndex(KEY_RTIME),
					thumb_idx = c.getColumnIndex(KEY_THUMB),
					image_idx = c.getColumnIndex(KEY_IMAGE),
					midpub_idx = c.getColumnIndex(KEY_MIDPUB),
					penname_idx = c.getColumnIndex(KEY_PENNAME),
					tp_idx = c.getColumnIndex(KEY_PUBLIC_TYPE),
					ud_idx = c.getColumnIndex(KEY_UPLOADED),
					cached_idx = c.getColumnIndex(KEY_IS_CACHED);
			
			while((c.moveToNext())) {
				s = new StampModel();
				s.skey = c.getString(skey_idx);
				s.rtime = c.getLong(rtime_idx);
				s.thumb = c.getString(thumb_idx);
				s.image = c.getString(image_idx);
				s.midpub = c.getString(midpub_idx);
				s.penName = c.getString(penname_idx);
				s.tp = c.getString(tp_idx);
				s.ud = c.getLong(ud_idx);
				s.cached = (c.getInt(cached_idx) == 1);
				stampList.add(s);
			}
		}
		
		c.close();
		
		return stampList;
	}
	
	// お気に入りを先頭に、その後は最後に使用した順.
	public Cursor getMyStampCursor() {
		// Returns every column, including _id and is_favorite, or null when there is no open
		// database; the caller owns and closes the cursor.
		if(this.mDb == null || !this.mDb.isOpen()) {
			return null;
		}
		return this.mDb.query(DB_TABLE_MY_STAMP_LIST, null, null, null, null, null, KEY_IS_FAVORITE + " DESC, " + KEY_LASTUSED + " DESC");
	}
	
	/**
	 * Matches skey exactly, whereas isStampExistsInMyStampList matches by the uuid derived from
	 * skey.
	 */
	public boolean isStampDownloaded(String skey) {
		boolean result = false;
		if(this.mDb.isOpen()) {
			Cursor c = this.mDb.query(DB_TABLE_MY_STAMP_LIST, this.my_stamp_columns, KEY_SKEY + "=?", new String[] {String.valueOf(skey)}, null, null, null);		
			result = c.moveToNext();
			c.close();
		}
		return result;
	}
	
	
	/**
	 * Deletes every my-stamp row whose skey is in the list, using one IN clause, and returns the
	 * number removed. Each skey is quoted with sqlEscapeString and followed by a comma, and the
	 * trailing comma is cut off: [a, b] yields skey IN ('a','b').
	 */
	public int deleteMyStamps(ArrayList<String> skeys) {
		int result = 0;
		if(this.mDb.isOpen()) {
			StringBuffer where = new StringBuffer();
			for(String skey : skeys)
				where.append(DatabaseUtils.sqlEscapeString(String.valueOf(skey))).append(",");
			result = this.mDb.delete(DB_TABLE_MY_STAMP_LIST
					, KEY_SKEY + " IN (" + where.substring(0, where.length() - 1) + ")"
					, null);
		}
		
		return result;
	}
	
	/**
	 * Sets tp to "A" on every my-stamp row whose uuid matches one derived from an item's skey, in
	 * a single IN update, and returns the updated count. A missing or closed database, or null or
	 * empty items, give 0 without a query.
	 */
	public int makePublicStamp(ArrayList<StampChangeModel.StampModifiedModel> items) {
		int result = 0;
		if(this.mDb == null || !this.mDb.isOpen() || items == null || items.size() <= 0)
			return result;
		
		ContentValues iv = new ContentValues();
		iv.put(KEY_PUBLIC_TYPE, "A");
		
		StringBuffer whereClause = new StringBuffer();
		String uuid;
		for(StampChangeModel.StampModifiedModel ssm : items) {			
			uuid = StampUtility.extractStampUUID(ssm.skey);
			whereClause.append(DatabaseUtils.sqlEscapeString(String.valueOf(uuid))).append(",");
		}
		
		if(whereClause.length() > 0) {
			this.mDb.beginTransaction();
			try {
				result = this.mDb.update(DB_TABLE_MY_STAMP_LIST, iv, KEY_UUID + " IN (" + whereClause.substring(0, whereClause.length()-1) + ")", null);
				this.mDb.setTransactionSuccessful();
			} finally {
				this.mDb.endTransaction();
			}
		}
		
		return result;
	}	
	
	/**
	 * Upserts each recommendation by recoId in one transaction: an existing recoId updates its
	 * row, otherwise a row is inserted. Only inserts are counted in the result. already_read is
	 * written as a literal 0 or 1 into the insert SQL and is absent from the update, so updating a
	 * known recommendation keeps its read state.
	 */
	public int addToRecommendStamp(List<StampRecommendListModel> items, boolean already_read) {
		int result = 0;
		//既読のステート 0: 未読, 1: 既読 に対応.
		String state_to_read = "0";
		if(already_read) {
			state_to_read = "1";
		}
		
		StringBuffer insertList = new StringBuffer();
		insertList.append("INSERT INTO ")
		.append(DB_TABLE_RECOMMEND_STAMP_LIST).append(" (")
		.append(KEY_STARTTIME).append(",")
		.append(KEY_ENDTIME).append(",")
		.append(KEY_INFO).append(",")
		.append(KEY_RECOID).append(",")
		.append(KEY_SLIST).append(",")
		.append(KEY_SUBJECT).append(",")
		.append(KEY_TITLE)
		.append(",").append(KEY_ALREADY_READ)
		.append(")")
		.append(" VALUES (?, ?, ?, ?, ?, ?, ?, " + state_to_read + ")");
		
		StringBuffer updateList = new StringBuffer();
		updateList.append("UPDATE ")
		.append(DB_TABLE_RECOMMEND_STAMP_LIST).append(" SET ")
		.append(KEY_STARTTIME).append("=?,")
		.append(KEY_ENDTIME).append("=?,")
		.append(KEY_INFO).append("=?,")
		.append(KEY_RECOID).append("=?,")
		.append(KEY_SLIST).append("=?,")
		.append(KEY_SUBJECT).append("=?,")
		.append(KEY_TITLE)
		.append("=?");
		updateList.append(" WHERE ")
		.append(KEY_RECOID).append("=?");
		
		// Both statements are compiled once and rebound for each item; bindings 1 to 7 follow the
		// column order above, and update binding 8 fills the WHERE recoId.
		SQLiteStatement insertStmt = this.mDb.compileStatement(insertList.toString());
		SQLiteStatement updateStmt = this.mDb.compileStatement(updateList.toString());
		this.mDb.beginTransaction();
		Iterator<StampRecommendListModel> iter = items.iterator();
		StampRecommendListModel item;
		Gson gson = new Gson();
		try {
			while(iter.hasNext()) {
				item = iter.next();
				
				// slist is kept as its Gson JSON text in a single TEXT column.
				String jsonSlist = gson.toJson(item.slist);
				// Queried for each item inside the open transaction, so it sees rows inserted
				// earlier in the loop: a recoId repeated within items is inserted once and then
				// updated.
				boolean shouldUpdate = this.isExistxSameRecommend(item);
				if(shouldUpdate) {
					updateStmt.bindLong(1, item.startTime);
					updateStmt.bindLong(2, item.endTime);
					updateStmt.bindString(3, item.info);
					updateStmt.bindLong(4, item.recoId);
					updateStmt.bindString(5, jsonSlist);
					updateStmt.bindString(6, item.subject);
					updateStmt.bindString(7, item.title);
					
					updateStmt.bindLong(8, item.recoId);
					
					updateStmt.execute();
				} else {
					insertStmt.bindLong(1, item.startTime);
					insertStmt.bindLong(2, item.endTime);
					insertStmt.bindString(3, item.info);
					insertStmt.bindLong(4, item.recoId);
					insertStmt.bindString(5, jsonSlist);
					insertStmt.bindString(6, item.subject);
					insertStmt.bindString(7, item.title);
					
					insertStmt.executeInsert();
					
					result ++;
				}
			}
			this.mDb.setTransactionSuccessful();			
		} catch(SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.mDb.endTransaction();
		}
		return result;
	}
	
	/**
	 * すべてのRecommendStampの一覧を取得するCursor.
	 * @return
	 */
	public Cursor getRecommendStampList() {
		// All recommendation rows, latest startTime first; the caller closes the cursor.
		return this.mDb.query(DB_TABLE_RECOMMEND_STAMP_LIST, null, null, null, null, null, KEY_STARTTIME + " DESC");
	}
	
	/**
	 * Returns a cursor already moved to the row with this _id; when no row matches, the cursor is
	 * empty, so callers check its count or position before reading.
	 */
	public Cursor findRecommendStampById(long id) {
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = {String.valueOf(id)};
		Cursor c = this.mDb.query(DB_TABLE_RECOMMEND_STAMP_LIST, null, 
				selection, selectionArgs, null, null, KEY_STARTTIME + " DESC");
		c.moveToFirst();
		return c;
	}
	
	/**
	 * True when a my-stamp row has the uuid derived from this stamp's skey, so two skeys that
	 * yield the same uuid count as the same stamp.
	 */
	public boolean isStampExistsInMyStampList(StampModel stamp) {
		String uuid = StampUtility.extractStampUUID(stamp.skey);
		
		Cursor c = this.mDb.query(DB_TABLE_MY_STAMP_LIST, null
						, KEY_UUID + "=?", new String[] {uuid}, null, null, null);		
		boolean result = (c.getCount() > 0);
		c.close();		
		return result;
	}
	
	/**
	 * True when a recommendation with the same recoId is stored; recoId is UNIQUE, so at most one
	 * row matches.
	 */
	public boolean isExistxSameRecommend(StampRecommendListModel stamp) {
		int recoId = stamp.recoId;
		
		Cursor c = this.mDb.query(DB_TABLE_RECOMMEND_STAMP_LIST, null
						, KEY_RECOID + " =?", new String[] {String.valueOf(recoId)}, null, null, null);		
		boolean result = (c.getCount() > 0);
		c.close();		
		return result;
	}
	
	/**
	 * すべての通知を既読にする
	 */
	public void markAllRecommendStampsAsRead() {
		// Sets already_read to 1 on every recommendation row, with no transaction and no returned
		// count.
		ContentValues cv = new ContentValues();
		cv.put(KEY_ALREADY_READ, 1);
		this.mDb.update(DB_TABLE_RECOMMEND_STAMP_LIST, cv, null, null);
	}
	
	/**
	 * 1件の通知を既読にする.
	 * @param id
	 */
	public void markRecommendStampAsRead(long id) {
		// Fetches the row by _id and hands it to the cursor overload, which writes only when the
		// row is still unread.
		Cursor cursor = this.mDb.query(DB_TABLE_RECOMMEND_STAMP_LIST, null, 
				KEY_ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
		// The cursor is closed here. With no matching row, nothing is marked.
		try {
			if(cursor.moveToFirst())
				this.markRecommendStampAsRead(cursor);
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * 1件の通知を既読にする.
	 * @param cursor
	 */
	public void markRecommendStampAsRead(Cursor cursor) {
		// Precondition: the cursor sits on a row that has both _id and already_read columns, such
		// as one from findRecommendStampById. An already-read row is left untouched, and the
		// cursor is neither moved nor closed.
		int alreadyReadIdx = cursor.getColumnIndex(KEY_ALREADY_READ);
		int alreadyReadVal = cursor.getInt(alreadyReadIdx);
		if(alreadyReadVal == 0) {		
			int id_idx = cursor.getColumnIndex(KEY_ID);
			long id = cursor.getLong(id_idx);
			
			String table 	= DB_TABLE_RECOMMEND_STAMP_LIST;
			ContentValues values 	= new ContentValues();
			values.put(KEY_ALREADY_READ, 1);
			String whereClause 		= KEY_ID + "=?";
			String[] whereArgs		= new String[] {String.valueOf(id)};
			
			this.mDb.update(table, values, whereClause, whereArgs);
		}
	}
	
	/**
	 * 最後の未読通知を取得する
	 * @return
	 */
	public Cursor getLastUnreadRecommendStamp() {
		
		// Only a null handle yields null; otherwise the cursor is moved to its first row and is
		// empty when every recommendation is read.
		if (this.mDb == null)
			return null;
		
		String select = KEY_ALREADY_READ + "=?";
		String[] selectArg = {String.valueOf(0)};
		// With the DESC order on startTime, the single row is the unread recommendation that
		// starts latest.
		String limit = "1";
		String order = KEY_STARTTIME + " DESC";
		
		Cursor c = this.mDb.query(DB_TABLE_RECOMMEND_STAMP_LIST,
				null, // FIELD ALL
				select, selectArg, null, null, order, limit);
				
		c.moveToFirst();
		return c;
	}	
	
	/**
	 * スタンプのお気に入り登録/解除
	 * @param stampId TblMyStampListテーブルのID
	 * @param isFavorite trueの時、お気に入りに設定。falseの時、解除。
	 * @return -1:失敗,0:無し,1以上:アップデート件数.
	 */
	public int setFavorite(long stampId, boolean isFavorite) {
		// Also sets lastused to now, so in getMyStampCursor's order the stamp moves to the top of
		// its favorite group: unfavoriting puts it first among non-favorites. The boolean is
		// stored as 1 or 0 in the INTEGER column.
		int ret = -1;
		if (this.mDb != null) {
			String table = DB_TABLE_MY_STAMP_LIST;
			ContentValues values = new ContentValues();
			values.put(KEY_IS_FAVORITE, isFavorite);
			values.put(KEY_LASTUSED, Calendar.getInstance().getTimeInMillis());
			String whereClause = KEY_ID + "=?";
			String[] whereArgs = new String[] {String.valueOf(stampId)};
			ret = this.mDb.update(table, values, whereClause, whereArgs);
		}
		return ret;
	}
	
	
	/**
	 * Manage Database Create & Update
	 *
	 */
	protected class DataBaseHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
		 * below version.
		 */
		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		/**
		 * A new install gets all three tables at the current schema, is_favorite included, so no
		 * upgrade step runs.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createReportStampTable(db);
			createMyStampListTale(db);
			createRecommendTable(db);
		}
		
		/**
		 * Steps run cumulatively from the stored version: a version-1 file runs all four in order,
		 * while a version-4 file only adds the favorite column. The step-3 rebuild already creates
		 * is_favorite, so after it the step-5 ALTER fails and its error is caught.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion < newVersion) {
				if(oldVersion < 2) {
					// IF NOT EXISTS keeps this from failing when the table is already there.
					createRecommendTable(db);
				}
				
				if(oldVersion < 3) {
					updateMyStampListTable(db);	// update db table
				}
				
				if(oldVersion < 4) {
					updateReportStampTable(db);
				}
				if (oldVersion < 5) {
					alterTableMyStampForFavorite(db);
				}
			}
		}
		
		/**
		 * Recommendation table create
		 * @param db SQLiteDatabase
		 */				
		private void createRecommendTable(SQLiteDatabase db) {
			StringBuffer createList = new StringBuffer();
			createList.append("CREATE TABLE IF NOT EXISTS ")
				.append(DB_TABLE_RECOMMEND_STAMP_LIST).append(" (")
				.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(KEY_STARTTIME).append(" INTEGER,")
				.append(KEY_ENDTIME).append(" INTEGER,")
				.append(KEY_INFO).append(" TEXT,")
				.append(KEY_RECOID).append(" INTEGER UNIQUE,")
				.append(KEY_SLIST).append(" TEXT,")
				.append(KEY_SUBJECT).append(" TEXT,")
				.append(KEY_TITLE).append(" TEXT,")
				.append(KEY_ALREADY_READ).append(" INTEGER DEFAULT 0")
				.append(")");
			db.execSQL(createList.toString());
		}

		/**
		 * My Stamp List Create
		 * @param db SQLiteDatabase
		 */				
		private void createMyStampListTale(SQLiteDatabase db) {
			StringBuffer createList = new StringBuffer();	
			createList.append("CREATE TABLE IF NOT EXISTS ")
				.append(DB_TABLE_MY_STAMP_LIST).append(" (")
				.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(KEY_UUID).append(" TEXT UNIQUE,")
				.append(KEY_SKEY).append(" TEXT,")					
				.append(KEY_PENNAME).append(" TEXT,")			
				.append(KEY_RTIME).append(" INTEGER DEFAULT 0,")	
				.append(KEY_LASTUSED).append(" INTEGER DEFAULT 0,")	
				.append(KEY_UPLOADED).append(" INTEGER DEFAULT 0,")	
				.append(KEY_THUMB).append(" TEXT,")	
				.append(KEY_IMAGE).append(" TEXT,")
				.append(KEY_PUBLIC_TYPE).append(" TEXT,")
				.append(KEY_IS_CACHED).append(" INTEGER DEFAULT 0,")
				.append(KEY_MIDPUB).append(" TEXT,")
				.append(KEY_IS_FAVORITE).append(" INTEGER DEFAULT 0")
				.append(")");	
			db.execSQL(createList.toString());			
		}
		
		/**
		 * Reported Stamp List Create
		 * @param db SQLiteDatabase
		 */			
		private void createReportStampTable(SQLiteDatabase db) {
			StringBuffer createList = new StringBuffer();
			createList.append("CREATE TABLE IF NOT EXISTS ")
				.append(DB_TABLE_REPORTED_STAMP_LIST).append(" (")
				.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(KEY_SKEY).append(" TEXT UNIQUE") 
				.append(") ");
			db.execSQL(createList.toString());
		}
		
		/**
		 * My Stamp List Table 修正後のデータ移行処理
		 * @param db SQLiteDatabase
		 */					
		private void updateMyStampListTable(SQLiteDatabase db) {
			// Renames the old table to _tmp, creates the current schema and copies the listed
			// columns across. _id and is_favorite are not copied, so rows get new ids and
			// is_favorite 0.
			String tmp = DB_TABLE_MY_STAMP_LIST+"_tmp";
			db.execSQL("ALTER TABLE "+DB_TABLE_MY_STAMP_LIST+" RENAME TO "+tmp);
			
			createMyStampListTale(db);
			
			db.execSQL("INSERT INTO "+DB_TABLE_MY_STAMP_LIST+" ("
					+KEY_UUID+","+KEY_SKEY+","+KEY_PENNAME+","+KEY_RTIME+","+KEY_LASTUSED+","+KEY_UPLOADED+","+KEY_THUMB+","
					+KEY_IMAGE+","
					+KEY_PUBLIC_TYPE+","+KEY_IS_CACHED+","+KEY_MIDPUB+") "
					+" SELECT "
					+KEY_UUID+","+KEY_SKEY+","+KEY_PENNAME+","+KEY_RTIME+","+KEY_LASTUSED+","+KEY_UPLOADED+","+KEY_THUMB+","
					+KEY_IMAGE+","
					+KEY_PUBLIC_TYPE+","+KEY_IS_CACHED+","+KEY_MIDPUB
					+" FROM "+tmp);
		}
		
		/**
		 * Rebuilds the reported table with a UNIQUE skey. SELECT DISTINCT collapses duplicates
		 * first, so two old rows with the same skey become one and the copy meets the constraint.
		 */
		private void updateReportStampTable(SQLiteDatabase db) {
			String tmp = DB_TABLE_REPORTED_STAMP_LIST+"_tmp";
			db.execSQL("ALTER TABLE "+DB_TABLE_REPORTED_STAMP_LIST+" RENAME TO "+tmp);
			
			createReportStampTable(db);
			
			db.execSQL("INSERT INTO "+DB_TABLE_REPORTED_STAMP_LIST+"(" 
							+KEY_SKEY+")" + "SELECT DISTINCT "+KEY_SKEY+" FROM "+tmp);
		}

		/**
		 * When is_favorite already exists, SQLite rejects the duplicate column; the exception is
		 * printed and the upgrade goes on.
		 */
		private void alterTableMyStampForFavorite(SQLiteDatabase db) {
			String sql = "ALTER TABLE " + DB_TABLE_MY_STAMP_LIST 
					+ " ADD COLUMN " + KEY_IS_FAVORITE + " INTEGER DEFAULT 0";
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
}
