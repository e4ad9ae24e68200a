/*
 * Paged tag-search result that findtags builds from the response's data object.
 */
package jp.elbeza.ccnmsg.service.stamp;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class StampTagSearchModel {

    public String txid;
    public int page;
    public int totalCount;

    public ArrayList<StampModel> stampList;
}
