/*
 * Hosts one of several screens, chosen by a ViewType placed in the launching Intent, and supplies
 * the animations for opening, closing and fragment transitions. createFirstFragment maps the enum
 * to a new fragment and passes it the Intent's full extras as arguments, so keys the caller adds,
 * such as the video viewer's title and URL, reach the fragment unchanged.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.content.Intent;
import android.support.v4.app.Fragment;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonFragmentActivity;

/**
 * 간단한 Fragment 및 화면 출력하기 위한 Activity.
 * */
public class SimpleViewActivity extends CommonFragmentActivity {

	private static final String TAG = SimpleViewActivity.class.getSimpleName();

	/** Activity가 띄우게 될 화면 정보를 Intent로 전달받기 위한 키 */
	public static final String VIEWER_ID = "viewer_type";

	public enum ViewType {
		WEB_VIEW,
		EDITOR,
		TALK_ROOM_ALARM_SETTING,
		IMAGE_VIEWER,
		VIDEO_VIEWER,
		ROOM_BG_SETTING,
		BG_PICKER,
		TEST_LAYOUT_VIEWER,
	}

	@Override
	protected Fragment createFirstFragment(Intent intent) {
		// The caller must put a ViewType under VIEWER_ID; if the extra is absent, type is null and
		// the switch throws NullPointerException.
		ViewType type = (ViewType) intent.getSerializableExtra(VIEWER_ID);

		Fragment firstFragment = null;
		switch( type ) {
			case WEB_VIEW:              	firstFragment = new FragmentSimpleWebView();            break;
			case EDITOR:                	firstFragment = new FragmentSimpleEditor();             break;
			case TALK_ROOM_ALARM_SETTING:	firstFragment = new FragmentTalkRoomAlarmSetting(); 	break;
			case IMAGE_VIEWER: 			 	firstFragment = new FragmentImageViewer();            	break;

			case VIDEO_VIEWER: 			 	firstFragment = new FragmentVideoViewer();            	break;
			case ROOM_BG_SETTING:		 	firstFragment = new FragmentTalkRoomBgSetting();	  	break;
			case BG_PICKER:					firstFragment = new FragmentTalkRoomBgChooser();		break;
			case TEST_LAYOUT_VIEWER:        firstFragment = new FragmentLayoutViewer();             break;
			default:
				break;
		}

		if ( firstFragment != null ) {
			// The whole extras bundle, including VIEWER_ID itself, becomes the fragment's
			// arguments.
			firstFragment.setArguments(intent.getExtras());
		}

		return firstFragment;
	}

	/** Activity가 처음 나타날 때 사용할 애니메이션 */
	@Override
	protected int[] getInitialAnimationIds(){
		return new int[]{ R.anim.enter_from_bottom, R.anim.exit_to_back };
	}

	/** Activity가 사라질 때 사용할 애니메이션 */
	@Override
	protected int[] getEndingAnimationIds(){
		return new int [] { R.anim.enter_from_back, R.anim.exit_to_bottom };
	}

	/** Fragment 전환 시 사용할 애니메이션 */
	@Override
	protected int[] getTransitionAnimationIds() {
		// Two pairs: the first slides forward in from the right and out to the left, the second
		// mirrors it for going back.
		return new int[] { R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right };
	}
}
