/*
 * Keeps FAQ entries and their categories in two SQLite tables in faq.db. The constructor opens a
 * writable connection. addFaqListData stores each entry after finding or adding a category row
 * with the same name, and saves that row's _id as the entry's cid. getCategoryList and getFaqList
 * read the rows back by cid. After close, the isOpen checks make the methods return -1, false or
 * null.
 */
package jp.elbeza.ccnmsg.service.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.service.setting.FaqData.FaqCategoryModel;
import jp.elbeza.ccnmsg.service.setting.FaqData.FaqModel;

public class FaqDbManager {
	
	/**
	 * Builds the schema on first creation; any version change wipes both tables.
	 */
	protected class DataBaseHelper extends SQLiteOpenHelper{
		
		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer sql;
			// Category names are not declared unique; only the lookup in addFaqCategoryData keeps
			// one row per name.
			sql = new StringBuffer()
			.append("CREATE TABLE IF NOT EXISTS ")
			.append(DB_TABLE_FAQ_CATEGORY_LIST)
			.append(" (")
			.append(KEY_ID)
			.append(" INTEGER PRIMARY KEY, ")
			.append(KEY_CATEGORY)
			.append(" TEXT) ");
			db.execSQL(sql.toString());
			
			// cid holds the _id of a category row, but no foreign-key constraint is declared.
			sql = new StringBuffer()
			.append("CREATE TABLE IF NOT EXISTS ")
			.append(DB_TABLE_FAQ_LIST)
			.append(" (")
			.append(KEY_ID)
			.append(" INTEGER PRIMARY KEY, ")
			.append(KEY_CID)
			.append(" INTEGER NOT NULL, ")
			.append(KEY_TITLE)
			.append(" TEXT NOT NULL, ")
			.append(KEY_CONTENT)
			.append(" TEXT NOT NULL) ");
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both tables are dropped with their rows, then onCreate rebuilds them empty.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FAQ_CATEGORY_LIST);
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FAQ_LIST);
			
			onCreate(db);
		}
		
	}
	
	private static final String DB_FILENAME = "faq.db";
	private static final String DB_TABLE_FAQ_CATEGORY_LIST = "TblFaqCategoryList";
	private static final String DB_TABLE_FAQ_LIST = "TblFaqList";

	/**
	 * Raising this runs onUpgrade on the next open, which deletes all stored FAQ rows.
	 */
	private static final int DB_VERSION = 1;
	
	public static final String KEY_ID = "_id";
	public static final String KEY_CID = "cid";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CATEGORY = "category";

	private String[] faq_columns = new String[]{KEY_ID, KEY_CID, KEY_TITLE, KEY_CONTENT};
	private String[] category_columns = new String[]{KEY_ID, KEY_CATEGORY};
	
	private SQLiteDatabase mDb;
	private DataBaseHelper mDbHelper;

	/**
	 * getWritableDatabase creates faq.db and calls onCreate on first use; on SQLException only the
	 * stack trace is printed.
	 */
	public FaqDbManager(Context context) {
		
		mDbHelper = new DataBaseHelper(context, DB_FILENAME, null, DB_VERSION);
		try {
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void close(){
		
		if(mDb.isOpen()){
			mDb.close();
		}
	}
	
	/**
	 * Drops the tables and recreates them empty.
	 */
	public void clearFaqData(){
		mDb.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FAQ_CATEGORY_LIST);
		mDb.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FAQ_LIST);
		// onCreate is called directly on the open connection to rebuild both tables.
		mDbHelper.onCreate(mDb);
	}
	
	/**
	 * Returns the _id of the category row whose name matches vo.category, inserting one if none
	 * matches. It returns -1 if the database is closed or the insert fails. Example: the first
	 * entry in category "A" inserts row 1, and a later "A" entry finds row 1 and inserts nothing.
	 */
	private long addFaqCategoryData(FaqModel vo) {

		if (!mDb.isOpen()) {
			return -1;
		}
		long cid = 0;
        Cursor c = mDb.query(DB_TABLE_FAQ_CATEGORY_LIST, category_columns,
        		KEY_CATEGORY + "=?", new String[]{String.valueOf(vo.category)}, null, null, null);
        if(c.moveToNext()){
        	cid = c.getLong(c.getColumnIndex(KEY_ID));
        }
        c.close();

		// cid stays 0 when no row matched, because automatically assigned rowids start at 1.
		if(cid > 0)
			return cid;
        
		ContentValues iv = new ContentValues();
		iv.put(KEY_CATEGORY, vo.category);

		mDb.beginTransaction();
		try {
			cid = mDb.insert(DB_TABLE_FAQ_CATEGORY_LIST, null, iv);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return cid;
	}
	
	/**
	 * vo.faqid becomes the row's _id, so inserting a duplicate id fails: insert returns -1 and
	 * result is false.
	 */
	private boolean addFaqData(FaqModel vo){
		
		if (!mDb.isOpen()) {
			return false;
		}
		
		long cid = addFaqCategoryData(vo);
		
		ContentValues iv = new ContentValues();
		iv.put(KEY_ID, vo.faqid);
		// The category id is stored even when it is -1.
		iv.put(KEY_CID, cid);
		iv.put(KEY_TITLE, vo.title);
		iv.put(KEY_CONTENT, vo.content);

		boolean result = false;
		mDb.beginTransaction();
		try {
			result = (mDb.insert(DB_TABLE_FAQ_LIST, null, iv) > 0);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return result;
	}
	
	/**
	 * Each entry gets its own transaction, and the per-entry results are ignored.
	 */
	public void addFaqListData(ArrayList<FaqModel> list) {
		
		for (FaqModel faq : list) {
			addFaqData(faq);
		}		
	}
	
	/**
	 * Returns null both when the database is closed and when the table has no rows, never an empty
	 * list; the faqs field stays null.
	 */
	public ArrayList<FaqCategoryModel> getCategoryList(){
		
		ArrayList<FaqCategoryModel> list = null;
		if (!mDb.isOpen()) {
			return null;
		}
		Cursor c = mDb.query(DB_TABLE_FAQ_CATEGORY_LIST, category_columns, null, null, null, null, null);
		list = acquireCategoryListFromCursor(c);
		c.close();
		return list;
	}
	
	private ArrayList<FaqCategoryModel> acquireCategoryListFromCursor(Cursor c) {
		
		ArrayList<FaqCategoryModel> list = null;
		// Cursors start before the first row, so moveToNext visits every row.
		if (c.getCount() > 0) {
			list = new ArrayList<FaqCategoryModel>();
			
			int id_idx = c.getColumnIndex(KEY_ID);
			int name_idx = c.getColumnIndex(KEY_CATEGORY);
			
			while (c.moveToNext()) {
				FaqCategoryModel group = new FaqCategoryModel();
				group.id = c.getLong(id_idx);
				group.title = c.getString(name_idx);
				list.add(group);
			}
		}
		return list;
	}
	
	public ArrayList<FaqModel> getFaqList(long category_id){
		ArrayList<FaqModel> list = null;
		if (!mDb.isOpen()) {
			return null;
		}
		Cursor c = mDb.query(DB_TABLE_FAQ_LIST, faq_columns,
				KEY_CID + "='" + category_id + "'", null, null, null, null);
		list = acquireFaqListFromCursor(c);
		c.close();
		return list;
	}
	
	/**
	 * Fills only faqid, title and content; category and opened keep their defaults. Returns null
	 * for an empty cursor.
	 */
	private ArrayList<FaqModel> acquireFaqListFromCursor(Cursor c){
		ArrayList<FaqModel> list = null;
		if (c.getCount() > 0) {
			list = new ArrayList<FaqModel>();
			
			int id_idx = c.getColumnIndex(KEY_ID);
			int cata_idx = c.getColumnIndex(KEY_TITLE);
			int content_idx = c.getColumnIndex(KEY_CONTENT);
			
			while (c.moveToNext()) {
				FaqModel faq = new FaqModel();
				faq.faqid = c.getLong(id_idx);
				faq.title = c.getString(cata_idx);
				faq.content = c.getString(content_idx);
				list.add(faq);
			}
		}
		return list;		
	}
	
}
