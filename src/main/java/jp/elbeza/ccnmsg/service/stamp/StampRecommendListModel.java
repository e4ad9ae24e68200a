/*
 * Describes one recommendation entry with its time window, texts, id, read flag and stamps. The
 * RPC side fills it through Gson by field name, while fromCursor rebuilds it from a database row
 * in which the stamp list is kept as JSON text.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * おすすめスタンプを扱うためのモデル
 *
 *
 */
public class StampRecommendListModel {

    /**
     * 開始時間
     */
    public long startTime;

    /**
     * 終了時間
     */
    public long endTime;

    /**
     * タイトル
     */
    public String title;

    /**
     * 件名
     */
    public String subject;

    /**
     * 内容
     */
    public String info;

    /**
     * ID
     */
    public int recoId;

    /**
     * スタンプリスト
     */
    public List<StampModel> slist;

    /**
     * 既読フラグ
     */
    public int alreadysRead = 0;

    /**
     * Reads the cursor's current row; the cursor is neither moved nor closed. Column recoId maps
     * to recoId and already_read to alreadysRead, so only those names need to exist in the query.
     */
    public static StampRecommendListModel fromCursor(Cursor cursor) {

        int columnEndTime = cursor.getColumnIndex("endTime");
        int columnStartTime = cursor.getColumnIndex("startTime");
        int columnSubject = cursor.getColumnIndex("subject");
        int columnTitle = cursor.getColumnIndex("title");
        int columnInfo = cursor.getColumnIndex("info");
        int columnRecordId = cursor.getColumnIndex("recoId");
        int columnSList = cursor.getColumnIndex("slist");
        int columnAlreadyRead = cursor.getColumnIndex("already_read");

        long endTime = cursor.getLong(columnEndTime);
        long startTime = cursor.getLong(columnStartTime);
        String subject = cursor.getString(columnSubject);
        String title = cursor.getString(columnTitle);
        String info = cursor.getString(columnInfo);
        int recordId = cursor.getInt(columnRecordId);
        String sListJson = cursor.getString(columnSList);
        int alreadyRead = cursor.getInt(columnAlreadyRead);

        // The anonymous TypeToken subclass keeps List<StampModel> at runtime, so Gson builds
        // StampModel elements instead of generic maps; a null slist column yields a null list.
        Gson gson = new Gson();
        TypeToken<List<StampModel>> type = new TypeToken<List<StampModel>>() {
        };
        List<StampModel> sList = gson.fromJson(sListJson, type.getType());

        StampRecommendListModel model = new StampRecommendListModel();
        model.endTime = endTime;
        model.startTime = startTime;
        model.subject = subject;
        model.title = title;
        model.info = info;
        model.recoId = recordId;
        model.slist = sList;
        model.alreadysRead = alreadyRead;

        return model;
    }
}
