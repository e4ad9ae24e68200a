/*
 * Shows a title and loads a URL, both taken from the arguments, into the web view of the
 * scr_n_etc_policy layout. Without arguments, neither the title nor the page is set.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;

public class FragmentSimpleWebView extends CommonBaseFragment {

	/**
	 * Callers put the title and the URL under these keys.
	 */
	public static final String BUNDLE_ARG_S_TITLE = "ba_title";
	public static final String BUNDLE_ARG_S_URL = "ba_url";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle arguments = getArguments();
		if (arguments != null) {
			((TextView) findViewById(R.id.i_txt_title)).setText(arguments.getString(BUNDLE_ARG_S_TITLE));
			final WebView i_oth_webview = (WebView) findViewById(R.id.i_oth_webview);
			final WebSettings setting = i_oth_webview.getSettings();
			// Opens the page zoomed out.
			setting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			i_oth_webview.loadUrl(arguments.getString(BUNDLE_ARG_S_URL));
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.scr_n_etc_policy;
	}

	@Override
	protected void handleButtons(View button, int id) {
		// no implements
	}
}
