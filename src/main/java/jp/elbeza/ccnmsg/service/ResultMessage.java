/*
 * Pairs a parsed JSON object with the result model of the same request, with no behavior of its
 * own.
 */
package jp.elbeza.ccnmsg.service;

import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONObject;

public class ResultMessage {
    private static final String TAG = ResultMessage.class.getSimpleName();

    public JSONObject object;
    public CocoResultModel result;
}
