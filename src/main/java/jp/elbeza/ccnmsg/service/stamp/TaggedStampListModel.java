package jp.elbeza.ccnmsg.service.stamp;

import java.util.ArrayList;

/**
 * Json Model class for タグ検索
 *
 */
public class TaggedStampListModel {
    public String tag;

    public ArrayList<StampModel> stampList;
}
