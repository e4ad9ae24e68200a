/*
 * Copies plain text to the system clipboard, choosing at run time between the text-only clipboard
 * manager used up to API 10 and the ClipData-based one available from API 11.
 */
package jp.elbeza.ccnmsg.utility;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

/**
 * クリップボードへコピーするときにAPIレベル毎に処理を変える必要があるので作成しました.
 * 
 */
public class Clipboard {

	private static final String TAG = Clipboard.class.getSimpleName();

	/**
	 * クリップボード
	 * @param context コンテキスト
	 * @param text 対象文字列
	 */
	@SuppressWarnings("deprecation")
	public static void copyText(Context context, String text) {
		// HONEYCOMB is API level 11, so level 10 and below take the deprecated path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			copyTextHoneycombAndOver(context, text);
		} else {
			copyTextUnderHoneycomb(context, text);
		}
	}

	/**
	 * Apilevel 10以下 クリップボードへコピー
	 */
	@SuppressWarnings("deprecation")
	private static void copyTextUnderHoneycomb(final Context context, final String text) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// クリップボードにコピーするテキストを設定
		clipboardManager.setText(text);

	}

	/**
	 * Apilevel 11以上 クリップボードへコピー
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void copyTextHoneycombAndOver(final Context context, final String text) {
		android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// クリップボードにコピーするテキストを設定
		ClipData.Item item = new ClipData.Item(text);
		String[] clipDecription = {
			"text/plain"
		};
		// The clip carries the label data, the single MIME type text/plain and one item holding
		// the text, and setting it replaces the previous primary clip.
		ClipData itemNew = new ClipData("data", clipDecription, item);
		clipboardManager.setPrimaryClip(itemNew);
	}
}
