/*
 * Wraps a ranking with per-stamp comment counts; listWithCommentCount fills the first two fields,
 * never extractStampModels.
 */
package jp.elbeza.ccnmsg.service.stamp;

import java.util.ArrayList;

/**
 * コメントカウントを含めたランキングスタンプ情報を扱うためのモデル
 *
 */
public class StampRankListWithCommentCountModel {

    public StampRankListModel stampRankListModel;
    public Cmtcountlist[] cmtcountlist;
    public ArrayList<StampModel> extractStampModels;

    public static class Cmtcountlist {
        public String skey;
        public int count;
    }
}
