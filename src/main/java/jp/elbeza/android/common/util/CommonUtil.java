/*
 * Writes preference edits synchronously with commit and ignores the returned success flag.
 */
package jp.elbeza.android.common.util;

import android.content.SharedPreferences;

/**
 * 共通ユーティリティ
 */
public class CommonUtil {

	/**
	 * SharedPreferencesの変更を保存する
	 * @param editor エディター
	 */
	public static void preferenceCommit(SharedPreferences.Editor editor) {
		editor.commit();
	}
}
