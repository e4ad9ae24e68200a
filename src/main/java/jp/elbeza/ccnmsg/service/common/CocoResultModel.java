/*
 * Adds nothing to JsonResultModel; it is the result type handed to CocoCompleteListener.
 */
package jp.elbeza.ccnmsg.service.common;

import jp.elbeza.android.common.model.JsonResultModel;

public class CocoResultModel extends JsonResultModel {

}
