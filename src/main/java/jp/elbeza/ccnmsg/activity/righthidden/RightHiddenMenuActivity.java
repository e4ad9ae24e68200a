/*
 * Hosts one right-menu detail screen, choosing its first fragment from the integer extra FRAG_ID
 * (0 search by id, 1 QR, 2 shake) and supplying slide animations for entering and leaving.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.content.Intent;
import android.support.v4.app.Fragment;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonFragmentActivity;

/**
 * 右メニュー詳細用のActivity。
 */
public class RightHiddenMenuActivity extends CommonFragmentActivity {

	public static final String FRAG_ID = "secondary_frag";
	
	@Override
	protected int[] getInitialAnimationIds() {
		int res[] = {
				R.anim.enter_from_right,
				R.anim.exit_to_left
		};
		return res;
	}
	
	@Override
	protected int[] getEndingAnimationIds() {
		int res[] = {
				R.anim.enter_from_left,
				R.anim.exit_to_right
		};
		return res;
	}
	
	@Override
	protected int[] getTransitionAnimationIds() {
		// The first pair matches the initial animation ids and the second pair the ending ones.
		int res[] = {
				R.anim.enter_from_right,
				R.anim.exit_to_left,
				R.anim.enter_from_left,
				R.anim.exit_to_right
		};
		return res;
	}
	
	@Override
	protected Fragment createFirstFragment(Intent intent) {
		
		Fragment result = null;
		// A missing extra defaults to 0, the search by id; any other unknown value leaves result
		// null.
		int frag_id = intent.getIntExtra(FRAG_ID, 0);
		switch (frag_id) {
		case 0:
			result = FragmentSearchById.newInstance();
			break;
		case 1:
			result = FragmentSearchByQr.newInstance();
			break;
		case 2:
			result = FragmentSearchShake.newInstance();
			break;
		default:
			break;
		}
		
		if (result != null) {
			// The launching intent's extras, FRAG_ID included, become the fragment's arguments.
			result.setArguments(intent.getExtras());
		}
		return result;
	}
	
}
