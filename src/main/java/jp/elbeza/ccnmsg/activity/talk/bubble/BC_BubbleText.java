/*
 * Shows a text chat message as a TextView inside a talk bubble and supplies its copy and delete
 * edit actions. setContentData applies the theme's text color, an optional font size from the
 * message's JSON and auto-linking, then stores the message. doEditButtonAction uses that stored
 * message and the bubble stored by setBubble, so both must be set before an edit action runs.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubbleText extends TextView implements IBubbleContentView
{
	/**
	 * Built once on the first getEditItems call and shared by every instance; its order must match
	 * the doEditButtonAction cases (0 copy, 1 delete).
	 */
	protected static CharSequence[] edit_items = null;
	
	private TT_TalkBubble bubble;
	private TalkModels.TalkMessageModel data;
	
	public BC_BubbleText(Context context)
	{
		super(context);
		setTextSize(14);
		setTextColor(Color.BLACK);
        // Pixel padding from dimension resources, with the horizontal value taken from a larger
        // dimension than the vertical one.
        int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_6);
        int pad2 = getResources().getDimensionPixelSize(R.dimen.cv_dp_4);
		setPadding(padding, pad2, padding, pad2);
	}
	
	@Override
	public BackgroundMode getBackgroundMode()
	{
		return BackgroundMode.FULL;
	}
	
	@Override
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean bIsMine)
	{
		// With a null theme the current text color stays, which is black on a new view.
		if(bg_theme != null)
		{
			if(bIsMine)
				setTextColor(bg_theme.text_m);
			else
				setTextColor(bg_theme.text_o);
		}
		
		this.data = data;
		try
		{
			// If mdata has no txt.fontsize or is not valid JSON, the exception is caught and the
			// text size stays as it was.
			JSONObject mj = new JSONObject(data.mdata);
			int font_size = mj.getJSONObject("txt").getInt("fontsize");
			setTextSize(font_size);
		}
		catch (JSONException e)
		{}
		
		// The mask takes effect on the next setText, so it must come before the text is set.
		setAutoLinkMask(Linkify.ALL);
		setText(data.txt);
	}
	
	// get data type
	@Override
	public int getType()
	{
		// Same value as the mtype that BubbleFactory maps to this class.
		return 1;
	}
	
	@Override
	public void setBubble(TT_TalkBubble bubble)
	{
		this.bubble = bubble;
	}
	
	// return edit button items.
	@Override
	public CharSequence[] getEditItems()
	{
		if(edit_items == null)
		{
			edit_items = new CharSequence[2];
			edit_items[0] = getContext().getString(R.string.l_talk_edit_copy);
			edit_items[1] = getContext().getString(R.string.l_talk_edit_delete);
		}
		return edit_items;
	}
	
	// do action edit button action.
	@Override
	public void doEditButtonAction(int index)
	{
		switch(index)
		{
			case 0: // copy
			{
				// Below API 11 only android.text.ClipboardManager exists; later versions use
				// android.content.ClipboardManager with a ClipData.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
					clipboard.setText(data.txt);
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
					
					ClipData clip = ClipData.newPlainText("text label", data.txt);
					clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(getContext(), R.string.m_talk_text_copied, Toast.LENGTH_LONG).show();
			}
			break;
			case 1: // delete.
			{
				// Deletion is delegated to the owning bubble, so setBubble must have been called.
				bubble.deleteBubbleMessage(true, true);
			}
			break;
		}
	}
	
	@Override
	public void onClicked(boolean inSecretMode, long lockTime)
	{}
	
	@Override
	public View getInteractiveView()
	{
		return null;
	}
	
	@Override
	public boolean unlockContent(TalkModels.TalkMessageModel msgd)
	{
		return false;
	}
	
	@Override
	public void displayUnlockedState(FrameLayout framelayout)
	{}
}
