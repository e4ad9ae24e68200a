/*
 * Lets a host activity learn when a fragment has finished loading.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.support.v4.app.Fragment;

public interface IFragmentLoadListener {
	void onFragmentLoad(Fragment fragment);
}
