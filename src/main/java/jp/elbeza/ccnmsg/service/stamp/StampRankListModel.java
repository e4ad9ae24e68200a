/*
 * Gson target for the ranking data object; fields are matched to JSON keys by name.
 */
package jp.elbeza.ccnmsg.service.stamp;

@SuppressWarnings("unused")
public class StampRankListModel {

    public long txtime;
    public int rankType;
    public RankingZip rankingzip;
    public RankingZip zip[];

    public static class RankingZip {
        public String entryName;
        public int entryCnt;
    }

}
