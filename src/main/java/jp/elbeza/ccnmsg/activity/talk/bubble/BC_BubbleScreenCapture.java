/*
 * Shows a centered white system line saying that a participant captured the screen, naming the
 * sender as looked up in the talk room. setBubble must be called before setContentData, because
 * that lookup goes through the bubble's activity. The view offers no click, edit or unlock
 * behavior.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

public class BC_BubbleScreenCapture extends TextView implements IBubbleContentView {

	private TT_TalkBubble bubble;
	
	public BC_BubbleScreenCapture(Context con) {
		super(con);
		setTextColor(Color.WHITE);
		// The padding is horizontal only and comes from the cv_dp_4 dimension.
		int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_4);
		setPadding(padding, 0,padding,0);
		setGravity(Gravity.CENTER);
	}

	@Override
	public int getType() {
		// screen capture message type
		return 11;
	}
	
	@Override
	public BackgroundMode getBackgroundMode() {
		return BackgroundMode.WRAP;
	}

	@Override
	public void setBubble(TT_TalkBubble bubble) {
		this.bubble = bubble;
	}

	@Override
	public void setContentData(TalkModels.TalkMessageModel data,TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean isMine) {
		TalkModels.TalkRoomModel.ParticipantDetail p = bubble.getActivity().getParticipantInfo(data.sndenc);
		// If the sender is not among the room's participants, the text is left unchanged.
		if(p != null) setText(getContext().getString(R.string.l_talk_sys_screen_captured, p.nickname));
	}

	@Override
	public void onClicked(boolean inSecretMode,long lockTime) {
		
	}

	@Override
	public boolean unlockContent(TalkModels.TalkMessageModel message) {
		return false;
	}

	@Override
	public CharSequence[] getEditItems() {
		return null;
	}

	@Override
	public void doEditButtonAction(int index) {
		
	}

	@Override
	public View getInteractiveView() {
		return null;
	}
	
	@Override
	public void displayUnlockedState(FrameLayout content_pane) {
		
	}
}
