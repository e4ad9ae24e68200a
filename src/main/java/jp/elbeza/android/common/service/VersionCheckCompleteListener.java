package jp.elbeza.android.common.service;

import jp.elbeza.android.common.model.JsonResultModel;

/**
 * バージョンチェック (自動ログイン) 完了時のリスナー<br>
 * ワーカースレッドから呼ばれることがある。
 */
public interface VersionCheckCompleteListener {

	/**
	 * 完了時に一度だけ呼ばれる
	 * @param rt 結果 (nullにはならない)
	 */
	public void onCompleteVersionCheck(JsonResultModel rt);
}
