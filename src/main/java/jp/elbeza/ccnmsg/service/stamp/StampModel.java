/*
 * Holds one stamp's data as public mutable fields, filled either by Gson from RPC JSON, where keys
 * must match field names, or from a local database row through fromCursor, where fixed column
 * names are mapped onto fields. Default serialization writes every field, so any list stored in
 * tags must itself be serializable.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

/**
 * スタンプについての情報を扱うためのモデル
 *
 */
public class StampModel implements Serializable {

    /**
     * Ranking kind codes kept as plain ints; RANKTYPE_NONE uses -1 so it cannot collide with the
     * positive kinds.
     */
    public static final int RANKTYPE_NONE = -1;
    public static final int RANKTYPE_POPULAR = 1;
    public static final int RANKTYPE_RECENT = 2;
    public static final int RANKTYPE_RECOMMENDATIONS = 3;

    /**
     * One-letter type codes held as strings, so compare them with equals; fromCursor stores the
     * database tp column string in publicType, not in tp.
     */
    public static final String TP_PUBLIC = "A"; // 公開スタンプ
    public static final String TP_ENTRY = "E"; // 投稿スタンプ
    public static final String TP_PRIVATE = "P"; // 非公開スタンプ
    public static final String TP_DELETED = "D"; // 削除スタンプ

    public long id;          // DB検索用ID
    public String skey;
    public String uuid;

    public int rank;
    public int rankingChange;

    public long ud;
    public long rtime;
    public String image;
    public String thumb;
    public String tp;
    public String penName;
    public int lastused;
    public int rorder;
    public int uploaded;

    public int count;

    /**
     * isCached receives the int from the cached column; fromCursor never sets the boolean cached,
     * which keeps its false default.
     */
    public int isCached; // DBカラムで使用
    public boolean cached = false;

    public String midpub;
    public int isFavorite;

    public String publicType;
    public boolean ownership; // 所有権の有無
    public List<String> tags;

    // 推薦スタンプか否か
    public boolean reco;
    public boolean opt_r;
    public boolean opt_d;




    /**
     * Copies the cursor's current row into a new model without moving or closing the cursor, so
     * the caller positions it first and still owns it afterwards. Columns are looked up by name on
     * each call, so their order in the query does not matter; fields with no mapped column, such
     * as rank, count, tags or reco, keep Java defaults.
     */
    public static StampModel fromCursor(Cursor cursor) {

        int columnId = cursor.getColumnIndex("_id");
        int columnUuid = cursor.getColumnIndex("uuid");
        int columnSkey = cursor.getColumnIndex("skey");
        int columnPname = cursor.getColumnIndex("penname");
        int columnRtime = cursor.getColumnIndex("rtime");
        int columnLastused = cursor.getColumnIndex("lastused");
        // The ud column feeds uploaded; the field ud itself stays 0 on this path.
        int columnUploadedFlag = cursor.getColumnIndex("ud");
        int columnThumb = cursor.getColumnIndex("thumb");
        int columnImagePath = cursor.getColumnIndex("image");
        int columnPublicType = cursor.getColumnIndex("tp");
        int columnIsCached = cursor.getColumnIndex("cached");
        int columnMidpub = cursor.getColumnIndex("midpub");
        int columnIsFavorite = cursor.getColumnIndex("is_favorite");

        StampModel stamp = new StampModel();
        stamp.id = cursor.getLong(columnId);
        stamp.uuid = cursor.getString(columnUuid);
        stamp.skey = cursor.getString(columnSkey);
        stamp.penName = cursor.getString(columnPname);
        stamp.rtime = cursor.getLong(columnRtime);
        stamp.lastused = cursor.getInt(columnLastused);
        stamp.uploaded = cursor.getInt(columnUploadedFlag);
        stamp.thumb = cursor.getString(columnThumb);
        stamp.image = cursor.getString(columnImagePath);
        stamp.publicType = cursor.getString(columnPublicType);
        stamp.isCached = cursor.getInt(columnIsCached);
        stamp.midpub = cursor.getString(columnMidpub);
        stamp.isFavorite = cursor.getInt(columnIsFavorite);

        return stamp;
    }
}
