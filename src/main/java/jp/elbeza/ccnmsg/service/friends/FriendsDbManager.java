/*
 * Stores friend records in a local SQLite file with two tables: a friends table holding full
 * profiles, and an unfriend table holding only a key, name, thumbnail and relation code. Adds and
 * updates work as upserts: an insert is tried first, and an update keyed on the unique user key
 * runs if the insert fails. updateFriendsRelation keeps the two tables in step by putting certain
 * relation codes into the unfriend table and clearing the rest from it. getRelation reads the
 * friends table first and then the unfriend table. Every public method checks that the database
 * handle opened in the constructor is still open and returns false, null or 100 once close() has
 * run.
 */
package jp.elbeza.ccnmsg.service.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.view.ScalableImageView;

@SuppressWarnings("unused")
public class FriendsDbManager {
	
	/**
	 * The file name and version are passed to SQLiteOpenHelper, so raising DB_VERSION runs
	 * onUpgrade on existing installs.
	 */
	private static final String DB_FILENAME = "friends_list.db";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE_FRIENDS_LIST = "TblFriendsList";
	private static final String DB_TABLE_UNFRIENDS_LIST = "TblUnfriendsList";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_USERKEY = "userkey";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_LOCAL_NICKNAME = "localnickname";
	public static final String KEY_PHOTOURL = "photourl";
	public static final String KEY_PHOTOTHUMBURL = "photothumburl";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_PORTRAITSIZE = "portraitsize";
	public static final String KEY_RELATION = "relation";

	private DataBaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Projection for the friends table; acquireFriendsListFromCursor and the single-row readers
	 * look up each of these names, so a column read there must stay listed here.
	 */
	private String[] category_columns = {KEY_ID, KEY_USERKEY, KEY_NICKNAME, KEY_LOCAL_NICKNAME, 
			KEY_PHOTOURL, KEY_PHOTOTHUMBURL, KEY_COMMENT, KEY_PORTRAITSIZE, KEY_RELATION};

	/**
	 * Projection for the unfriend table, which has no local nickname, photo URL, comment or
	 * portrait size columns.
	 */
	private String[] uncategory_columns = {KEY_ID, KEY_USERKEY, KEY_RELATION, KEY_NICKNAME, KEY_PHOTOTHUMBURL};
	
	public FriendsDbManager(Context context){
		
		mDbHelper = new DataBaseHelper(context, DB_FILENAME, null, DB_VERSION);
		
		try {
			// The handle is opened once and shared by every method until close(); if opening
			// throws, the exception is only printed and mDb stays unset.
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public void close(){
		if(mDb.isOpen()) {
			mDb.close();
		}
	}
	
	
	/**
	 * Upsert of one friend; only this method is synchronized, so concurrent callers of the other
	 * writers are not serialized by this object.
	 */
	public synchronized boolean addFriendsData(FriendModel vo){
		boolean result = false;
		
		if(mDb.isOpen()) {
			ContentValues iv = new ContentValues();
			
			// Local nickname and portrait size are never written here, so the update path keeps
			// values set by updateFriendsNickname, and a fresh row gets null and the column
			// default.
			iv.put(KEY_USERKEY, vo.userkey);
			iv.put(KEY_NICKNAME, vo.nickname);
			iv.put(KEY_PHOTOURL, vo.photourl);
			iv.put(KEY_PHOTOTHUMBURL, vo.photothumburl);
			iv.put(KEY_COMMENT, vo.comment);
			iv.put(KEY_RELATION, vo.relation);
			mDb.beginTransaction();
			try {
				// Because userkey is UNIQUE, inserting an existing key fails and insert returns -1
				// rather than throwing, which sends control to the update below.
				if (mDb.insert(DB_TABLE_FRIENDS_LIST, null, iv) > 0) {
					result = true;
				} else {
					result = false;
				}
				if (!result) {
					if (mDb.update(DB_TABLE_FRIENDS_LIST, iv, KEY_USERKEY + "=?", new String[]{String.valueOf(vo.userkey)}) > 0) {
						result = true;
					} else {
						result = false;
					}
				}
				// The transaction is marked successful even when both insert and update changed
				// nothing; result alone reports that case.
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Each item gets its own transaction through addFriendsData, so a failure partway leaves the
	 * earlier items stored; the per-item results are discarded.
	 */
	public void addFriendsListData(ArrayList<FriendModel> list){
		if (list != null) {
			for (FriendModel friends : list) {
				addFriendsData(friends);
			}
		}
	}
	
	public FriendModel getFriendData(String userkey){

		FriendModel friend = null;
		
		if(mDb.isOpen()) {

			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}, null, null, null);
			// userkey is UNIQUE, so at most one row matches; null is returned when none does.
			if(c.moveToNext()){
				friend = new FriendModel();
				friend.userkey = c.getString(c.getColumnIndex(KEY_USERKEY));
				friend.nickname = c.getString(c.getColumnIndex(KEY_NICKNAME));
				friend.local_nickname = c.getString(c.getColumnIndex(KEY_LOCAL_NICKNAME));
				friend.photourl = c.getString(c.getColumnIndex(KEY_PHOTOURL));
				friend.photothumburl = c.getString(c.getColumnIndex(KEY_PHOTOTHUMBURL));
				friend.comment = c.getString(c.getColumnIndex(KEY_COMMENT));
				friend.portraitSize = c.getInt(c.getColumnIndex(KEY_PORTRAITSIZE));
				friend.relation = c.getInt(c.getColumnIndex(KEY_RELATION));
			}
			c.close();
		}
		
		return friend;
	}
	
	public FriendModel getOnlyFriendData(String userkey){

		FriendModel friend = null;
		
		if(mDb.isOpen()) {
			// Same as getFriendData except that a row whose relation is not 10 or 20 yields null
			// even when the key exists.
			String query = KEY_USERKEY + "=? AND " + KEY_RELATION + " IN (10,20)";
			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, query, new String[]{String.valueOf(userkey)}, null, null, null);
			if(c.moveToNext()){
				friend = new FriendModel();
				friend.userkey = c.getString(c.getColumnIndex(KEY_USERKEY));
				friend.nickname = c.getString(c.getColumnIndex(KEY_NICKNAME));
				friend.local_nickname = c.getString(c.getColumnIndex(KEY_LOCAL_NICKNAME));
				friend.photourl = c.getString(c.getColumnIndex(KEY_PHOTOURL));
				friend.photothumburl = c.getString(c.getColumnIndex(KEY_PHOTOTHUMBURL));
				friend.comment = c.getString(c.getColumnIndex(KEY_COMMENT));
				friend.portraitSize = c.getInt(c.getColumnIndex(KEY_PORTRAITSIZE));
				friend.relation = c.getInt(c.getColumnIndex(KEY_RELATION));
			}
			c.close();
		}
		
		return friend;
	}
	
	private ArrayList<FriendModel> acquireFriendsListFromCursor(Cursor c) {
		
		ArrayList<FriendModel> list = null;
		
		// Returns null, not an empty list, when the cursor has no rows, so callers must null-check
		// both this and the closed-database case.
		if (c.getCount() > 0) {
			
			list = new ArrayList<FriendModel>();
			FriendModel friend;
			
			// Column indexes are resolved once before the loop instead of on every row.
			int userkey_idx = c.getColumnIndex(KEY_USERKEY);
			int nick_idx = c.getColumnIndex(KEY_NICKNAME);
			int lo_nick_idx = c.getColumnIndex(KEY_LOCAL_NICKNAME);
			int photo_idx = c.getColumnIndex(KEY_PHOTOURL);
			int thumb_idx = c.getColumnIndex(KEY_PHOTOTHUMBURL);
			int comment_idx = c.getColumnIndex(KEY_COMMENT);
			int size_idx = c.getColumnIndex(KEY_PORTRAITSIZE);
			int relation_idx = c.getColumnIndex(KEY_RELATION);
			
			while (c.moveToNext()) {
				friend = new FriendModel();
				friend.userkey = c.getString(userkey_idx);
				friend.nickname = c.getString(nick_idx);
				friend.local_nickname = c.getString(lo_nick_idx);
				friend.photourl = c.getString(photo_idx);
				friend.photothumburl = c.getString(thumb_idx);
				friend.comment = c.getString(comment_idx);
				friend.portraitSize = c.getInt(size_idx);
				friend.relation = c.getInt(relation_idx);
				list.add(friend);
			}
		}
		
		return list;
	}
	
	public ArrayList<FriendModel> getFriendsList() {
		
		ArrayList<FriendModel> list = null;
		
		if(mDb.isOpen()) {
			
			// Only relations 10 and 20 are listed, the same filter as getOnlyFriendData.
			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, KEY_RELATION + "=10 OR " + KEY_RELATION + "=20", null, null, null, null);
			list = acquireFriendsListFromCursor(c);
			c.close();
		}
		
		return list;
	}
	
	public ArrayList<FriendModel> checkFriendsList() {
		
		ArrayList<FriendModel> list = null;
		
		if(mDb.isOpen()) {
			
			// Unlike getFriendsList, returns every row of the friends table whatever its relation.
			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, null, null, null, null, null);
			list = acquireFriendsListFromCursor(c);
			c.close();
		}
		
		return list;
	}
	
	/**
	 * The returned value reflects only the unfriend-table step; the friends-table update below
	 * runs either way and its row count is not checked.
	 */
	public boolean updateFriendsRelation(FriendModel user, int relation) {
		
		boolean result;
		
		if(!mDb.isOpen()) {
			result = false;
		} else {
		
			// Codes 0, 99, 48375 and -1 upsert the user into the unfriend table with that code;
			// any other code, for example 10, deletes the user's unfriend row instead.
			if(relation == 0
					|| relation == 99 
					|| relation == 48375
					|| relation == -1){
				result = addToUnfriendList(user, relation);
			} else
			result = removeFromUnfriendList(user.userkey);
			
			// Only the relation column changes, and only if the user already has a friends row; a
			// missing row updates zero rows.
			ContentValues iv = new ContentValues();
			iv.put(KEY_RELATION, relation);
	
			mDb.beginTransaction();
			try {
				mDb.update(DB_TABLE_FRIENDS_LIST, iv, KEY_USERKEY + "=?", new String[]{String.valueOf(user.userkey)});
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the locally chosen nickname and returns true only if a friends row with this key
	 * existed.
	 */
	public boolean updateFriendsNickname(String userkey, String nickname) {
		boolean result = false;
		
		if (mDb.isOpen()) {
			ContentValues iv = new ContentValues();
			iv.put(KEY_LOCAL_NICKNAME, nickname);
			mDb.beginTransaction();
			try {
				int res = mDb.update(DB_TABLE_FRIENDS_LIST, iv, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)});
				mDb.setTransactionSuccessful();

				if (res > 0) {
					result = true;
				}
			} finally {
				mDb.endTransaction();
			}
		}
		
		return result;
	}
	
	/**
	 * True for any row with this key, including ones whose relation is not 10 or 20.
	 */
	public boolean isInFriendList(String userkey){
		
		boolean result;
		
		if(!mDb.isOpen()) {
			result = false;
		} else {
		
			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}, null, null, null);
			result = c.moveToNext();
			c.close();
		}
		
		return result;
	}
	
	public boolean removeFromfriendList(String userkey) {
		boolean result = false;
		if (mDb.isOpen()) {
			result = (mDb.delete(DB_TABLE_FRIENDS_LIST, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}) > 0);
		}
		return result;
	}
	
	/**
	 * Same insert-then-update pattern as addFriendsData, against the unfriend table with only four
	 * columns.
	 */
	public boolean addToUnfriendList(final FriendModel user, final int relation){
		boolean result = false;
				
		if(mDb.isOpen()) {
			ContentValues iv = new ContentValues();
			
			iv.put(KEY_USERKEY, user.userkey);
			iv.put(KEY_RELATION, relation);
			iv.put(KEY_NICKNAME, user.nickname);
			iv.put(KEY_PHOTOTHUMBURL, user.photothumburl);
			mDb.beginTransaction();
			
			try {
				if (mDb.insert(DB_TABLE_UNFRIENDS_LIST, null, iv) > 0) {
					result = true;
				} else {
					result = false;
				}
				if (!result) {
					if (mDb.update(DB_TABLE_UNFRIENDS_LIST, iv, KEY_USERKEY + "=?", new String[]{String.valueOf(user.userkey)}) > 0) {
						result = true;
					} else {
						result = false;
					}
				}
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
		
		return result;
	}

	/**
	 * @brief [relation=99]でインサートした場合は必ずこの関数を呼び出して解除をしなければならない<br> 
	 * @param userkey
	 * @return 削除できた場合はtrue
	 */
	public boolean removeFromUnfriendList(String userkey){

		// Returns false when no row matched or the database is closed.
		boolean result = false;
		
		if(mDb.isOpen()) {
			result = (mDb.delete(DB_TABLE_UNFRIENDS_LIST, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}) > 0);
		}
		
		return result;
	}

	/**
	 * @brief UserKeyに該当するユーザのRelationを返却する<br>
	 * まずTblFriendsListからrelationデータを検索。<br>
	 * なければTblUnfriendsListから検索。<br>
	 * @param userkey
	 * @return どちらにもなければ100を返却<br>
	 */
	public int getRelation(String userkey){
		// 100 doubles as the "not found" result and as the trigger for the second lookup.
		int result = 100;
		
		if(!mDb.isOpen()) {
			result = 100;
		} else {
			Cursor c = mDb.query(DB_TABLE_FRIENDS_LIST, category_columns, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}, null, null, null);
			if(c.moveToNext()){
				result = c.getInt(c.getColumnIndex(KEY_RELATION));
			}
			c.close();
			
			// A friends row whose stored relation is itself 100 also falls through, so an unfriend
			// row for the same key can override it; for example, friends relation 100 plus an
			// unfriend row with relation 99 returns 99.
			if(result == 100){
				// 友達以下
				c = mDb.query(DB_TABLE_UNFRIENDS_LIST, uncategory_columns, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}, null, null, null);
				if(c.moveToNext()){
					result = c.getInt(c.getColumnIndex(KEY_RELATION));
				}
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * True for any unfriend row, whatever its relation code, not only 99.
	 */
	public boolean isHiddenMember(String userkey){
		
		boolean result;
		
		if(!mDb.isOpen()) {
			result = false;
		} else {
		
			Cursor c = mDb.query(DB_TABLE_UNFRIENDS_LIST, uncategory_columns, KEY_USERKEY + "=?", new String[]{String.valueOf(userkey)}, null, null, null);
			result = c.moveToNext();
			c.close();
		}
		
		return result;
	}
	
	public ArrayList<FriendModel> getHiddenFriendsList() {
		
		ArrayList<FriendModel> list = null;

		if(mDb.isOpen()) {
			// Only relation 99 rows are listed; each model gets just userkey, nickname and
			// thumbnail, and the list is null when there are none.
			Cursor c = mDb.query(DB_TABLE_UNFRIENDS_LIST, uncategory_columns, KEY_RELATION + "=99", null, null, null, null);
			if(c.getCount() > 0){
				FriendModel f = null;
				list = new ArrayList<FriendModel>();
				int userkey_idx = c.getColumnIndex(KEY_USERKEY);
				int nickname_idx = c.getColumnIndex(KEY_NICKNAME);
				int photo_idx = c.getColumnIndex(KEY_PHOTOTHUMBURL);
				while(c.moveToNext()){
					f = new FriendModel();
					f.userkey = c.getString(userkey_idx);
					f.nickname = c.getString(nickname_idx);
					f.photothumburl = c.getString(photo_idx);
					list.add(f);
				}
			}
			c.close();
		}
		return list;
	}
	
	/**
	 * @note DB上からUserを完全に削除する
	 */
	public void eraseUsersTrace(String userkey){
		// Both deletes run independently, and their results are ignored.
		removeFromfriendList(userkey);
		removeFromUnfriendList(userkey);
	}
	
	/** =====================================================================================
	 *  フレンドテーブルの全件をニックネーム順で取得します。
	 *  =====================================================================================
	 */
	public Cursor list() {

		Cursor c = null;
		
		if(!mDb.isOpen()) {
			c = null;
		} else {
			// A null projection returns every column, ordered by nickname; the caller owns the
			// returned cursor and must close it, and it is null when the database is closed.
			c = mDb.query(DB_TABLE_FRIENDS_LIST, null, null, null, null, null, KEY_NICKNAME);
		}
		
		return c;
	}	
	
	// =====================================================================================
	// DataBaseHelperクラス
	// =====================================================================================
	protected class DataBaseHelper extends SQLiteOpenHelper {
		/**
		 * Passes the name and version through unchanged; the tables are created in onCreate.
		 */
		public DataBaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {

			// フレンドテーブル作成用のSql作成
			StringBuffer sql = new StringBuffer();
			// Portrait size defaults to the ordinal of the MEDIUM enum constant, so reordering
			// that enum changes what stored values mean.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_FRIENDS_LIST).append(" (")
				.append(KEY_ID).append(" INTEGER DEFAULT INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(KEY_USERKEY).append(" TEXT NOT NULL UNIQUE, ")
				.append(KEY_NICKNAME).append(" TEXT NOT NULL, ")
				.append(KEY_LOCAL_NICKNAME).append(" TEXT, ")
				.append(KEY_PHOTOURL).append(" TEXT DEFAULT '', ")
				.append(KEY_PHOTOTHUMBURL).append(" TEXT DEFAULT '', ")
				.append(KEY_COMMENT).append(" TEXT DEFAULT '', ")
				.append(KEY_PORTRAITSIZE).append(" INTEGER DEFAULT " + ScalableImageView.ImageSize.MEDIUM.ordinal() + ", ")
				.append(KEY_RELATION).append(" INTEGER NOT NULL) ");
			
			final String ct_fir = sql.toString();
			db.execSQL(ct_fir);
			
			StringBuffer sql_na = new StringBuffer();
			// The unfriend table has the same unique key and not-null nickname rules as the
			// friends table.
			sql_na.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE_UNFRIENDS_LIST).append(" (")
				.append(KEY_ID).append(" INTEGER DEFAULT INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(KEY_USERKEY).append(" TEXT NOT NULL UNIQUE, ")
				.append(KEY_NICKNAME).append(" TEXT NOT NULL, ")
				.append(KEY_PHOTOTHUMBURL).append(" TEXT DEFAULT '', ")
				.append(KEY_RELATION).append(" INTEGER NOT NULL) ");
			
			final String ct_nfir = sql_na.toString();
			db.execSQL(ct_nfir);
		}
	
		/**
		 * onCreate uses CREATE TABLE IF NOT EXISTS, so an upgrade adds only missing tables and
		 * leaves existing columns and rows unchanged.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// 存在しないテーブルのみ作成する
			onCreate(db);
		}
	}	
}
