/*
 * Stores the group list in a local SQLite table keyed by group ID and reads it back as GroupModel
 * objects. The constructor opens one writable database that is held for the object's lifetime.
 * Each read and write method first checks that it is still open, and otherwise returns false, null
 * or nothing, so close() ends all use. Writes insert a group and fall back to an update when the
 * ID already exists, which keeps the stored new-group flag. Reads go through one cursor-to-list
 * routine, and two methods clear the new-group flag once groups have been seen.
 */
package jp.elbeza.ccnmsg.service.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * グループトークリストのデータベース操作を扱う
 */
public class GroupDbManager
{
	/** フィールド名Primary Key(Auto) */
	public final static String KEY_ID = "_id";
	/** フィールド名：グループID */
	public final static String KEY_GROUPID = "groupid";
	/** フィールド名：グループ名 */
	public final static String KEY_GROUPNAME = "groupname";
	/** フィールド名：TalkID */
	public final static String KEY_TID = "tid";
	/** フィールド名：プロフィール写真 */
    public final static String KEY_PHOTOURL = "photourl";
	/** フィールド名：プロフィールサムネイル */
    public final static String KEY_PHOTOTHUMBURL = "photothumburl";
	/** フィールド名：メンバ数 */
    public final static String KEY_MEMCNT = "memCnt";
    /** フィールド名：グループ情報最終更新日時 */
    public final static String KEY_CHANGED = "changed";
    /** フィールド名：新規グループフラグ */
    public final static String KEY_NEW_GROUP = "isnew";
    /** フィールド名：メンバーステータス */
    public final static String KEY_MEMBERSTATUS = "memberstatus";

	
	/**
	 * Raising this makes the helper's onUpgrade drop and recreate the table, so all stored groups
	 * are lost.
	 */
	private static final int    DB_VERSION          = 1;
	private static final String DB_FILENAME         = "groups_list.db";
	private static final String DB_TABLE_GROUPS_LIST   = "TblGroupsList";
	
	/** カラム名リスト */
	private String[] category_columns = {
			KEY_ID,
			KEY_GROUPID,
			KEY_GROUPNAME,
			KEY_TID,
			KEY_PHOTOURL,
			KEY_PHOTOTHUMBURL,
			KEY_MEMCNT,
			KEY_CHANGED,
			KEY_MEMBERSTATUS,
			KEY_NEW_GROUP,
	};
	
	/** DBヘルパー */
	private DataBaseHelper mDbHelper;
	/** データベースクラス */
	private SQLiteDatabase mDb;
	
	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public GroupDbManager(final Context context) {

		mDbHelper = new DataBaseHelper(context, DB_FILENAME, null, DB_VERSION);
		try {
			// The helper creates the table through onCreate the first time the database file is
			// opened, or runs onUpgrade when DB_VERSION differs from the stored version.
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * データベースを閉じる
	 */
	public void close() {
		
		// After this, later calls see isOpen() as false and return without touching the table;
		// this class has no way to reopen, so a new manager must be created.
		if(mDb.isOpen()) mDb.close();
	}
	
	/**
	 * グループデータの追加
	 * 
	 * @param vo グループデータ
	 * @param dont_flag_new 新規フラグを追加しない
	 * @return 追加に成功した場合真 オープンされていなかったり失敗した場合偽
	 */
	public boolean addGroupData(final GroupModel vo, final boolean dont_flag_new) {

		// 既にオープンされているかチェック
		if(mDb.isOpen() == false) return false;
		
		boolean result = false;
		// データベースに登録
		ContentValues iv = new ContentValues();
		iv.put(KEY_GROUPID, vo.groupid);
		iv.put(KEY_GROUPNAME, vo.groupname);
		iv.put(KEY_TID, vo.tid);
		iv.put(KEY_PHOTOURL, vo.photourl);
		iv.put(KEY_MEMCNT, vo.memCnt);
		iv.put(KEY_CHANGED, vo.changed);
		iv.put(KEY_MEMBERSTATUS, vo.memberstatus);
		// Without this the isnew column takes its default of 1 on insert, which marks the group as
		// new; with dont_flag_new it is stored as 0.
		if(dont_flag_new) {
			
			iv.put(KEY_NEW_GROUP, 0);
		}
		
		mDb.beginTransaction();
		try {
			// groupid is the table's primary key, so insert returns -1 for a group that is already
			// stored and result stays false; for example, adding group 42 twice inserts once and
			// takes the update path on the second call.
			if(mDb.insert(DB_TABLE_GROUPS_LIST, null, iv) > 0) {

				result = true;
			}
			// 登録に失敗したら更新する Insert失敗扱い
			if(!result) {
			
				if(iv.containsKey(KEY_NEW_GROUP)) {
					
					// The flag is dropped before updating so an existing row keeps its current
					// isnew value, whichever dont_flag_new was passed.
					iv.remove(KEY_NEW_GROUP);
				}
				mDb.update(DB_TABLE_GROUPS_LIST, iv, KEY_GROUPID+"='"+vo.groupid+"'", null);
			}
			
			// Marking success commits the insert attempt and any fallback update together in
			// endTransaction.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}

		// True only for a newly inserted row; an update of an existing group still returns false.
		return result;
	}
	
	/**
	 * グループデータの追加
	 * 
	 * @param vo グループリストデータ
	 * @param dont_flag_new 新規フラグを追加しない
	 * @return 追加に成功したデータ数
	 */
	public int addGroupListData(final GroupModel[] vo, final boolean dont_flag_new) {

		int    cnt = 0;
		for(int i=0, size=vo.length; i<size; i++) {
			
			// Each group runs in its own transaction, and only fresh inserts are counted: passing
			// three groups of which two are already stored returns 1.
			if(addGroupData(vo[i], dont_flag_new)) cnt++;
		}
		
		return cnt;
	}
		
	// - - - - - - - - - - - - - - - - - - - - - -
	/**
	 * カーソルデータ取り出し
	 * 
	 * @param c カーソル
	 * @return グループデータ データがなかったらnull
	 */
	private ArrayList<GroupModel> acquireGroupsListFromCursor(Cursor c) {
		
		ArrayList<GroupModel> array = null;
		// Returns null rather than an empty list when the cursor has no rows, so callers must
		// check for null.
		if(c.getCount() > 0) {

			array = new ArrayList<GroupModel>();
			// カーソルから値も取り出す
			int groupid_idx = c.getColumnIndex(KEY_GROUPID);
			// Indexes are looked up by name, so the order of category_columns does not matter.
			int groupname_idx = c.getColumnIndex(KEY_GROUPNAME);
			int tid_idx = c.getColumnIndex(KEY_TID);
			int photourl_idx = c.getColumnIndex(KEY_PHOTOURL);
			int thumbnail_idx = c.getColumnIndex(KEY_PHOTOTHUMBURL);
			int members_idx = c.getColumnIndex(KEY_MEMCNT);
			int changed_idx = c.getColumnIndex(KEY_CHANGED);
			int membersstate_idx = c.getColumnIndex(KEY_MEMBERSTATUS);
			int isnew_idx = c.getColumnIndex(KEY_NEW_GROUP);

			// The cursor starts before the first row, so moveToNext visits every row from the
			// first.
			while(c.moveToNext()){
			
				GroupModel vo = new GroupModel();
				vo.groupid = c.getLong(groupid_idx);
				vo.groupname = c.getString(groupname_idx);
				vo.tid = c.getString(tid_idx);
				vo.photourl = c.getString(photourl_idx);
				vo.memCnt = c.getInt(members_idx);
				vo.changed = c.getString(changed_idx);
				// Any stored value other than 1, including 0, reads as not new.
				vo.is_new = (c.getInt(isnew_idx) == 1)? true: false;
				vo.memberstatus = c.getString(membersstate_idx);
				// テーブルに追加
				array.add(vo);
			}
		}
		
		return array;
	}
	
	/**
	 * グループリスト取得
	 * @return グループリスト データがなかったらnull
	 */
	public ArrayList<GroupModel> getGroupsList() {
		
		ArrayList<GroupModel> array = null;
		if(mDb.isOpen()) {
			
			// DBからグループを取得
			Cursor c = mDb.query(DB_TABLE_GROUPS_LIST, category_columns, null, null, null, null, null);
			// The query has no filter and no ordering, so rows come back in whatever order SQLite
			// returns them.
			array = acquireGroupsListFromCursor(c);
			c.close();
		}
		
		return array;
	}


	/**
	 * 招待グループリスト取得
	 * @return グループリスト データがなかったらnull
	 */
	public List getInvitedGroups() {
		
		ArrayList<GroupModel> array = null;
		if(mDb.isOpen()) {
			
			// DBから招待グループを取得
			Cursor c = mDb.query(
					DB_TABLE_GROUPS_LIST, 
					category_columns, 
					KEY_MEMBERSTATUS+"='"+GroupModel.STATUS_INVITED+"'", 
					null, 
					null, 
					null, 
					KEY_GROUPNAME+" ASC");
			// Only rows whose memberstatus equals STATUS_INVITED, sorted by group name; null when
			// none match.
			array = acquireGroupsListFromCursor(c);
			c.close();
		}
		
		return array;
	}

	/**
	 * 所在グループリスト取得
	 * @return グループリスト データがなかったらnull
	 */
	public List getMemberedGroups() {
		
		ArrayList<GroupModel> array = null;
		if(mDb.isOpen()) {
			
			// DBから所在グループを取得
			Cursor c = mDb.query(
					DB_TABLE_GROUPS_LIST, 
					category_columns, 
					KEY_MEMBERSTATUS+"='"+GroupModel.STATUS_MEMBER+"'", 
					null, 
					null, 
					null, 
					KEY_GROUPNAME+" ASC");
			// Only rows whose memberstatus equals STATUS_MEMBER, sorted by group name; null when
			// none match.
			array = acquireGroupsListFromCursor(c);
			c.close();
		}
		
		return array;
	}
	
	/**
	 * グループ検索
	 * @param id グループID
	 * @return 見つかったグループ 見つからなければ null
	 */
	public GroupModel findGroup(final long id) {
		
		GroupModel group = null;
		if(mDb.isOpen()) {
			// DBから取得
			Cursor c = mDb.query(
					DB_TABLE_GROUPS_LIST, 
					category_columns, 
					KEY_GROUPID+"="+id, null, null, null, null);
			
			// groupid is the primary key, so at most one row matches and only that first row is
			// read.
			if(c.moveToNext()){
				
				group = new GroupModel();
				group.groupid = c.getLong(c.getColumnIndex(KEY_GROUPID));
				group.groupname = c.getString(c.getColumnIndex(KEY_GROUPNAME));
				group.tid = c.getString(c.getColumnIndex(KEY_TID));
				group.photourl = c.getString(c.getColumnIndex(KEY_PHOTOURL));
				group.memCnt = c.getInt(c.getColumnIndex(KEY_MEMCNT));
				group.changed = c.getString(c.getColumnIndex(KEY_CHANGED));
				// No isnew column is read here, so is_new on the returned model stays false.
				group.memberstatus = c.getString(c.getColumnIndex(KEY_MEMBERSTATUS));
			}
			c.close();
		}
		
		return group;
	}
	
	/**
	 * グループの削除
	 * @param id グループID
	 * @return 削除成功なら true それ以外は false
	 */
	public boolean removeGroup(final long id) {

		if(!mDb.isOpen()) return false;
		
		int deleteRows = mDb.delete(DB_TABLE_GROUPS_LIST, KEY_GROUPID+"="+id, null);
		// True when at least one row was deleted; an unknown ID returns false.
		return (deleteRows > 0)? true: false;
	}

	/**
	 * 新着グループフラグ削除(リスト中の新着グループから削除する）
	 * @param group_list グループリスト
	 */
	public void removeNewStatusFromGroupList(final List group_list) {
		
		// group_list must be an ArrayList of GroupModel because the loop casts it; nothing happens
		// when the database is closed or the list is null.
		if(!mDb.isOpen() || group_list == null) return ;

		ContentValues iv = new ContentValues();
		iv.put(KEY_NEW_GROUP, 0);
		boolean is_exsits = false;
		StringBuffer sb = new StringBuffer();
		for(final GroupModel vo : (ArrayList<GroupModel>)group_list) {
			
			if(vo.is_new) {
				
				// Builds a quoted, comma-separated ID list: groups 5 and 9 give '5','9', with a
				// trailing comma.
				sb.append("'").append(vo.groupid).append("',");
				is_exsits = true;
			}
		}
		
		// When no listed group has is_new set, no update is run.
		if(is_exsits) {

			mDb.beginTransaction();
			try {
				// substring drops the trailing comma, giving groupid IN ('5','9') for the example
				// above, so all the flags clear in one statement.
				mDb.update(DB_TABLE_GROUPS_LIST, iv, 
					KEY_GROUPID+" IN ("+sb.substring(0, sb.length()-1)+")", null);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
	}
	
	/**
	 * 新着グループフラグ削除(グループから削除する）
	 * @param group グループ
	 * @return 更新成功なら true それ以外は false
	 */
	public boolean removeNewStatusFromGroup(final GroupModel group) {
		
		boolean result = false;
		if(!mDb.isOpen() || group == null) return result;

		ContentValues iv = new ContentValues();
		iv.put(KEY_NEW_GROUP, 0);
		mDb.beginTransaction();
		try {
			int updRows = mDb.update(DB_TABLE_GROUPS_LIST, iv, 
				KEY_GROUPID+"="+group.groupid, null);
			// True when the group's row exists and was updated.
			result = (updRows > 0)? true: false;
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * 新着グループの存在確認
	 * @return 新着グループがあれば true
	 */
	public boolean hasNewGroup() {
		
		if(!mDb.isOpen()) return false;
			
		// DBから新着グループを取得
		Cursor c = mDb.query(
				DB_TABLE_GROUPS_LIST, 
				category_columns, 
				KEY_NEW_GROUP+"=1", 
				null, 
				null, 
				null, 
				null);
		
		// moveToNext is true only if at least one row has isnew = 1, so this reports whether any
		// new group exists without reading the rows.
		boolean has_new = c.moveToNext();
		c.close();
		
		return has_new;
	}
	
	/**
	 * グループの存在確認
	 * @return グループがあれば true
	 */
	public boolean hasGroup() {
		
		if(!mDb.isOpen()) return false;
			
		// DBから全グループを取得
		Cursor c = mDb.query(
				DB_TABLE_GROUPS_LIST, 
				category_columns, 
				null, 
				null, 
				null, 
				null, 
				null);
		
		// True when the table holds any row at all.
		boolean has_group = c.moveToNext();
		c.close();
		
		return has_group;
	}


	// - - - - - - - - - - - - - - - - - - - - - -
	
	/**
	 * データベースOpenHelper
	 */
	protected class DataBaseHelper extends SQLiteOpenHelper {

		/**
		 * コンストラクタ
		 * @param context Context
		 */
		public DataBaseHelper(final Context context, final String name, 
					final SQLiteDatabase.CursorFactory factory,
					final int version) {
			
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(final SQLiteDatabase db) {
			
			StringBuffer sql = new StringBuffer();
			// groupid is the primary key that makes duplicate inserts fail; groupname and tid are
			// NOT NULL, so a group lacking either cannot be inserted; isnew defaults to 1.
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(DB_TABLE_GROUPS_LIST)
				.append(" (")
				.append(KEY_ID).append(" INTEGER DEFAULT 1, ")
				.append(KEY_GROUPID).append(" INTEGER NOT NULL PRIMARY KEY, ")
				.append(KEY_GROUPNAME).append(" TEXT NOT NULL, ")
				.append(KEY_TID).append(" TEXT NOT NULL, ")
				.append(KEY_PHOTOURL).append(" TEXT, ")
				.append(KEY_PHOTOTHUMBURL).append(" TEXT, ")
				.append(KEY_MEMCNT).append(" INTEGER, ")
				.append(KEY_CHANGED).append(" TEXT, ")
				.append(KEY_NEW_GROUP).append(" INTEGER DEFAULT 1, ")
				.append(KEY_MEMBERSTATUS).append(" TEXT) ");
			
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

			// Upgrading discards all rows instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS "+DB_TABLE_GROUPS_LIST);
			onCreate(db);
		}
	}
}
