/*
 * Builds a FrameLayout at runtime with the push alarm popup layout centred inside it at
 * wrap-content size. Circular clipping is turned off on the popup's icon, and the frame is
 * returned as the fragment's view.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.view.CircularImageView;

public class FragmentLayoutViewer extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = new FrameLayout(inflater.getContext());

		// Inflated with no parent, so its size and gravity come only from the params given to
		// addView.
		pop = inflater.inflate(R.layout.pop_n_push_alarm_view, null);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		main.addView(pop, params);

		final CircularImageView icon = (CircularImageView) pop.findViewById(R.id.i_img_alarm_icon);
		icon.setEnableCircularClipping(false);

		return main;
	}

	private FrameLayout main = null;
	private View pop;
}
