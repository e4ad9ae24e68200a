/*
 * Draws a knock message as a bare image with no bubble background. It uses one drawable when the
 * user sent the knock and another otherwise. setContentData parses the "knock" object and its
 * count; the view offers no click action, edit menu or unlock.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubbleKnockKnock extends ImageView implements IBubbleContentView{
	
	private TT_TalkBubble bubble;
	private JSONObject mdata;
	private int knock_count;
	
	public BC_BubbleKnockKnock(Context con) {
		super(con);
	}

	@Override
	public int getType() {
		// knock message type
		return 10;
	}
	
	@Override
	public BackgroundMode getBackgroundMode() {
		return BackgroundMode.NONE;
	}

	@Override
	public void setBubble(TT_TalkBubble bubble) {
		this.bubble = bubble;
	}

	@Override
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean isMine) {
		try {
			mdata = new JSONObject(data.mdata).getJSONObject("knock");
			// A missing "knock" object or "knockcnt" key throws before an image is set, so the
			// view keeps whatever image it had.
			knock_count = mdata.getInt("knockcnt");
			
			// The sender key is compared with the user's own key; a null sndenc would throw here.
			if(data.sndenc.equals(CocoDirector.getInstance().getMyUserkey())){
				setImageResource(R.drawable.bgi_n_knock_mine);
			}else{
				setImageResource(R.drawable.bgi_n_knock_other);
			}
			
		}catch(JSONException e) {}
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
		// Returns null rather than an empty array, since this bubble has no edit items.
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
