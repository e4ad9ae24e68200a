/*
 * Builds a sliding side menu's view on demand: getMenuView inflates the subclass's layout once,
 * passes it to initializeView and caches it for later calls. Subclasses build rows with
 * getMenuItemView and headings with getMenuTitleView. Clickable rows all share buttonHandler,
 * which forwards each click to handleButtons. findViewById reads the cached view, so it works only
 * after getMenuView has run.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;

import jp.elbeza.ccnmsg.R;

public abstract class BaseHiddenMenuHelper {
	protected FragmentActivity activity;
	protected SlidingMenu menu;
	protected LayoutInflater inflater;
	private View view;

	protected abstract int getLayoutResId();
	protected abstract void initializeView(View view);
	protected abstract void handleButtons(View button, int buttonId);

	public abstract void onPostResume();
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public BaseHiddenMenuHelper(FragmentActivity activity, SlidingMenu menu) {
		this.activity = activity;
		this.menu = menu;
		inflater = LayoutInflater.from(activity.getBaseContext());
	}

	public View getMenuView() {
		if (view == null) {
			view = inflater.inflate(getLayoutResId(), null);
			initializeView(view);
		}

		return view;
	}

	protected View findViewById(int id) {
		return view.findViewById(id);
	}


	protected View getMenuItemView(int iconResId, int titleResId, int buttonId) {
		View menuView = inflater.inflate(R.layout.itm_n_hidden_menu, null);
		((ImageView)menuView.findViewById(R.id.i_img_icon)).setImageResource(iconResId);
		((TextView)menuView.findViewById(R.id.i_txt_title)).setText(titleResId);

		// A negative buttonId makes the row display-only: it keeps its inflated id and gets no
		// click listener.
		if (buttonId >= 0) {
			menuView.setId(buttonId);
			menuView.setOnClickListener(buttonHandler);
		}

		return menuView;
	}

	protected View getMenuTitleView(int titleResId) {
		TextView titleView = (TextView)inflater.inflate(R.layout.itm_n_hidden_menu_title, null);
		titleView.setText(titleResId);
		return titleView;
	}

	protected String getString(int resId) {
		return activity.getString(resId);
	}

	protected String getString(int resId, Object...args) {
		return activity.getString(resId, args);
	}

	protected Context getBaseContext() {
		return activity.getBaseContext();
	}

	protected View.OnClickListener buttonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The id passed is the buttonId that getMenuItemView stored on the row, so subclasses
			// can switch on it.
			handleButtons(v, v.getId());
		}
	};
}
