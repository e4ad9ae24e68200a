/*
 * Shows a news item in a dialog, with its title in a TextView and its contents in a WebView.
 * onCreateView inflates the layout and walks it to attach one click handler to every button, and
 * that handler dismisses the dialog for the two close ids. onActivityCreated reads a NewsData from
 * the "ba_news_meta" argument, then loads its contents either as a URL or as inline HTML.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.setting.NewsData;

public class NewsPopup extends DialogFragment {

	/**
	 * Holds the inflated root so onActivityCreated can find the WebView and title view inside it.
	 */
	private View myView = null;

	/**
	 * Shared by every button found by registerButtons, but only the two close ids have an action.
	 * Other clicks are ignored.
	 */
	private View.OnClickListener buttonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.i_btn_close:
				case R.id.i_btn_close2: {
					dismiss();
				} break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog already exists when onCreateView runs. The no-title feature is requested
		// here, before the returned view becomes the dialog's content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		myView = inflater.inflate(R.layout.pop_n_news, null);
		registerButtons((ViewGroup) myView);
		// Touches outside the panel do not close it, so the close buttons are the way out.
		getDialog().setCanceledOnTouchOutside(false);
		return myView;
	}

	/**
	 * ボタンにOnClickListnerを追加
	 */
	protected void registerButtons(ViewGroup parent) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = parent.getChildAt(i);
			if (v instanceof Button || v instanceof ImageButton || v instanceof RadioButton) {
				v.setOnClickListener(buttonHandler);
			} else if (v instanceof ViewGroup) {
				// -1 is View.NO_ID, so only FrameLayouts with an id become clickable.
				if (v instanceof FrameLayout && v.getId() != -1) {
					v.setOnClickListener(buttonHandler);
				}
				registerButtons((ViewGroup) v);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle arguments) {
		super.onActivityCreated(arguments);
		Bundle arg = getArguments();

		if (arg != null) {
			// Expects the NewsData stored under this key. The title and contents below are read
			// from it.
			NewsData news_data = (NewsData) arg.get("ba_news_meta");
			String content = news_data.contents;

			// contentはURLの場合とリテラルの場合
			// loadUrlを呼ぶか、loadDataを呼ぶか判別が必要
			WebView webview = (WebView) myView.findViewById(R.id.i_web_content);
			WebSettings setting = webview.getSettings();
			setting.setDefaultZoom(ZoomDensity.MEDIUM);
			setting.setDefaultTextEncodingName("UTF-8");

			// Any contents starting with "http", including "https", are loaded as a URL. Anything
			// else is treated as an HTML string.
			if (content.startsWith("http")) {
				webview.loadUrl(content);
			} else {
				// A null encoding means the data is not base64, and the charset in the MIME type
				// makes the HTML decode as UTF-8.
				webview.loadData(content, "text/html; charset=UTF-8", null);
			}
			((TextView) myView.findViewById(R.id.i_txt_news_title)).setText(news_data.title);
		}
	}
}
