/*
 * Installs DeployGate at application start and keeps a weak reference to the application context,
 * which showVersionTextView needs to read the RPC_HOST resource. The version label it builds is
 * passed to showTextView, which ignores the text and hides the view, so callers see no label. Each
 * of logd, loge, logi and logw forwards its Android level to log, whose body is empty.
 */
package jp.elbeza.ccnmsg.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.deploygate.sdk.DeployGate;

import java.lang.ref.WeakReference;

import jp.elbeza.android.common.model.Version;
import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;

/**
 * デバッグ便利機能のエントリを行うクラスです。
 */
public class DebugManager {
	private static final boolean DEBUG = false;

	public static final String REVISION = "7235";

	private static final String TAG = DebugManager.class.getSimpleName();
	/**
	 * Being weak, this does not keep the context alive; once it is cleared or collected, get()
	 * returns null and showVersionTextView takes its hide branch.
	 */
	private static WeakReference<Context> sContextReference;

	/**
	 * DeployGateの使用の宣言・初期化を行う
	 *
	 * @param application
	 */
	public static void onCreate(Application application) {
		init(application);
	}

	/**
	 * 保持しているコンテキスト参照を破棄する
	 */
	public static void onDestroy() {
		// Must follow onCreate, because the reference is assigned only in init and is null before
		// that.
		sContextReference.clear();
	}

	/**
	 * DeployGate初期化処理を行う。
	 *
	 * @param application instance of application.
	 */
	private static void init(Application application) {
		sContextReference = new WeakReference<>(application.getApplicationContext());
		DeployGate.install(application);
	}

	/**
	 * テキストビューを非表示にします。
	 *
	 * @param _tview    テキストビュー。
	 * @param _text     表示するテキスト。
	 */
	public static void showTextView(TextView _tview, String _text) {
		_tview.setVisibility(View.GONE);
	}

	/**
	 * バージョン表示用TextViewの表示を行います。
	 *
	 * @param _tview    テキストビュー。
	 */
	public static void showVersionTextView(TextView _tview) {
		final String DEBUG_TEXT;

		// The version comes from the shared service locator and is read even when the context is
		// gone.
		Version clientVersion = CommonServiceLocator.getInstance().getVersion();
		Context context = sContextReference.get();
		if (context != null) {
			String connectServer = context.getString(R.string.RPC_HOST);
			String connectServerName = "real";
			// The server label is chosen by host prefix: a host beginning with alpha gives alpha,
			// one beginning with beta gives beta, and anything else gives real.
			if (connectServer.startsWith("alpha")) {
				connectServerName = "alpha";
			} else if (connectServer.startsWith("beta")) {
				connectServerName = "beta";
			}

			// Example: versionName 2.1 on a beta host gives 2.1 (r7235) beta.
			DEBUG_TEXT = (clientVersion.versionName + " (r" + REVISION + ") " + connectServerName);
			showTextView(_tview, DEBUG_TEXT);
		} else {
			_tview.setVisibility(View.GONE);
		}
	}

	/**
	 * デバッグレベルでログを出力。
	 *
	 * @param _string 文字列。
	 */
	public static void logd(String _string) {
		log(_string, Log.DEBUG);
	}

	/**
	 * エラーレベルでログを出力。
	 *
	 * @param _string 文字列。
	 */
	public static void loge(String _string) {
		log(_string, Log.ERROR);
	}

	/**
	 * インフォメーションレベルでログを出力。
	 *
	 * @param _string 文字列。
	 */
	public static void logi(String _string) {
		log(_string, Log.INFO);
	}

	/**
	 * 警告レベルでログを出力。
	 *
	 * @param _string 文字列。
	 */
	public static void logw(String _string) {
		log(_string, Log.WARN);
	}

	/**
	 * ログを出力。現在は何も出力しない。
	 *
	 * @param _string 文字列。
	 * @param _level  ログレベル。
	 *                Log.DEBUG.ERROR.INFO.WARN
	 */
	public static void log(String _string, int _level) {
	}

	private static String getStackTraceInfo() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		StringBuilder stackTraceMessageBuilder = new StringBuilder();

		for (StackTraceElement stackTraceElement : stackTraceElements) {
			String path = stackTraceElement.getClassName();
			String fileName = stackTraceElement.getFileName();
			String methodName = stackTraceElement.getMethodName();
			int lineNumber = stackTraceElement.getLineNumber();

			stackTraceMessageBuilder.append("\tat ")
					.append(path).append(".")
					.append(methodName).append("(")
					.append(fileName).append(":")
					.append(String.valueOf(lineNumber)).append(")\n");
		}

		return stackTraceMessageBuilder.toString();
	}
}
