package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.view.View;
import android.widget.FrameLayout;

import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

/**
 * Content shown inside a TT_TalkBubble, one implementation per message type.
 */
public interface IBubbleContentView
{
	public enum BackgroundMode
	{
		NONE,
		FULL,
		WRAP
	};
	
	public BackgroundMode getBackgroundMode();
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean bIsMine);
	public void setBubble(TT_TalkBubble bubble);
	public CharSequence[] getEditItems();
	public void doEditButtonAction(int index);
	
	// do action when click this bubble content.
	public void onClicked(boolean inSecretMode, long lockTime);
	// return view can interactive with touch event.
	public View getInteractiveView();
	// display unlock state to user.
	public void displayUnlockedState(FrameLayout framelayout);

	// Unlock the content.
	// return true if do unlock and update local data.
	public boolean unlockContent(TalkModels.TalkMessageModel msgd);

	/**
	 * Must return the mtype value the factory uses for this content, because a reused bubble is
	 * only kept when the two are equal.
	 */
	public int getType();
}
