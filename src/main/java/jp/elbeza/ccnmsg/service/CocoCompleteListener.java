/*
 * Sends a failed result with code 6401 or 6402 to the CocoDirector maintenance or force-update
 * dialog and stops there; every other outcome reaches the subclass's onComplete.
 */
package jp.elbeza.ccnmsg.service;

import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

public abstract class CocoCompleteListener {

	public void onCompleteAction(CocoResultModel rm, Object result) {

		// A null rm skips this code check and goes straight to onComplete.
		if (rm != null && !rm.isSuccess()) {
			int ecode = rm.getEcode();
			switch (ecode) {
			case 6401: // 운영중단
				CocoDirector.getInstance().showMaintenanceDialog();
				return;
			case 6402: // 강제업데이트
				CocoDirector.getInstance().showForceUpdateDialog();
				return;
			default:
				// 그 외의 에러코드의 경우, onComplete에서 해당 에러코드에 맞는 기능수행
				break;
			}
		}

		onComplete(rm, result);
	}

	public abstract void onComplete(CocoResultModel rm, Object result);
}
