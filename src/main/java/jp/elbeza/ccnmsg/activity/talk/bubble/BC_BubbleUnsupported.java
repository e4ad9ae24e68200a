/*
 * Fallback content for message types the factory does not map to a class. It shows a fixed "not
 * supported" string whatever the message holds and offers a single delete item in the edit list.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

public class BC_BubbleUnsupported extends BC_BubbleText
{
	// kept apart from the text bubble's shared edit_items list
	private static CharSequence[] unsupported_edit_items = null;
	
	public BC_BubbleUnsupported(Context context)
	{
		super(context);
	}
	
	@Override
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean bIsMine)
	{
		// super is not called, so no theme color, font size or auto-link is applied and the
		// inherited data field stays null.
		setText(R.string.l_talk_not_supported);
	}
	
	// get data type
	@Override
	public int getType()
	{
		// -1 is not one of the types the factory switch lists.
		return -1;
	}
	
	@Override
	public void setBubble(TT_TalkBubble bubble)
	{}
	
	// return edit button items.
	@Override
	public CharSequence[] getEditItems()
	{
		// Cached once like the parent's list, but holds only the delete label.
		if(unsupported_edit_items == null)
		{
			unsupported_edit_items = new CharSequence[1];
			unsupported_edit_items[0] = getContext().getString(R.string.l_talk_edit_delete);
		}
		return unsupported_edit_items;
	}
	
	// do action edit button action.
	@Override
	public void doEditButtonAction(int index)
	{
	
	}
	
	@Override
	public void onClicked(boolean inSecretMode, long lockTime)
	{}
}
