/*
 * Callbacks a main-screen page supplies: handling broadcasts, building its title view, and giving
 * the right menu's icon and click handling.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * インターフェースコールバックの定義.
 *
 */
public interface IMainBase {
	void onBroadcaseEvent(Intent intent);

	View getTitleView(Context _context);

	int getRightMenuIconId();

	boolean onRightMenuClicked();
}
