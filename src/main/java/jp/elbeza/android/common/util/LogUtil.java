package jp.elbeza.android.common.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * ロガーユーティリティ<br>
 * ログ管理はここを触る
 */
public class LogUtil {

	/**
	 * フィルター
	 */
	private static final String filter = "CONN_COMMON";
	
	/**
	 * デバッグ
	 */
	public static final boolean _DEBUG = true;

	/**
	 * Initilize method.
	 */
	public static void init() {
	}

	/**
	 * ログ出力
	 * @param message 出力メッセージ
	 */
	public static void printLog(String message) {

		// Index 3 skips getStackTrace, the Thread frame and printLog itself, naming the caller; an
		// extra wrapper in between would log that wrapper instead.
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		Log.d(filter, message + " @ " + "[" + fullClassName + "$" + methodName + "():" + lineNumber + "]");
	}

	/**
	 * ログ出力
	 * @param tag タグ
	 * @param message 出力メッセージ
	 */
	public static void printLog(String tag, String message) {

		// Same depth rule as the one-argument form; calling this from the other overload would
		// point one frame too shallow.
		String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
		Log.d(tag, message + " @ " + "[" + fullClassName + "$" + methodName + "():" + lineNumber + "]");
	}

	/**
	 * エラーロガー<br>
	 * <p>
	 * It prints the error message with the default tag.<br/>
	 * </p>
	 */
	public static void printError(String message) {
		printError(filter, message);
	}

	/**
	 * エラーロガー<br>
	 * <p>
	 * It prints the error message with the given tag.<br/>
	 * </p>
	 */
	public static void printError(String tag, String message) {
		Log.e(tag, "**ERROR** : " + message);
	}

	/**
	 * Top of stacktrace error logger<br>
	 * <p>
	 * This will print Top of stacktrace error log where you occur the
	 * Exception.<br/>
	 * </p>
	 * 
	 * @param message
	 *            : error message
	 * @param e
	 *            : error
	 */
	public static void printErrorWithTopOfStackTrace(String message, Exception e) {
		printErrorWithTopOfStackTrace(filter, message, e);
	}

	/**
	 * Top of stacktrace error logger<br>
	 * <p>
	 * This will print Top of stacktrace error log where you occur the
	 * Exception.<br/>
	 * </p>
	 * 
	 * @param message
	 *            : error message
	 * @param e
	 *            : error
	 */
	public static void printErrorWithTopOfStackTrace(String tag, String message, Exception e) {
		StringBuffer topStack = new StringBuffer();
		// Reads frame 0 of the exception; an exception with an empty stack trace throws
		// ArrayIndexOutOfBoundsException here.
		topStack.append("[").append(e.getStackTrace()[0].getClassName()).append("$")
				.append(e.getStackTrace()[0].getMethodName()).append("():")
				.append(e.getStackTrace()[0].getLineNumber()).append("]");

		Log.e(tag, "**ERROR** : " + message + " @ " + topStack.toString());
	}

	/**
	 * エラーロガー<br>
	 * <p>
	 * This will list error log where you occur the Exception<br/>
	 * and also list tag and message.<br/>
	 * </p>
	 * 
	 * @param error
	 *            : error message.
	 * @param e
	 *            : error itself.
	 */
	public static void printError(String tag, String error, Exception e) {
		Log.e(tag, "**ERROR** : " + error, e);
	}

	/**
	 * Simple Toast
	 * @param context コンテキスト
	 * @param message toast文字列
	 */
	public static void toast(Context context, String message) {
		// Must run on a thread with a Looper, normally the main thread, or Toast creation fails.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
