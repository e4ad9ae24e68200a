/*
 * Renders system lines in a talk room: date separators, and event messages whose "sysmsg" type
 * code picks a localized string. getTargetNames pulls user names out of the "usrsenc" array, and
 * shortenIfLong caps each name at 13 characters. Unknown type codes, and any exception thrown
 * while parsing, show the raw message data after a prefix instead.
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
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubbleSysMsg extends TextView implements IBubbleContentView {
	
	public BC_BubbleSysMsg(Context con) {
		super(con);
		setTextColor(Color.WHITE);
		int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_4);
		setPadding(padding, 0,padding,0);
		setGravity(Gravity.CENTER);
	}

	@Override
	public int getType() {
		// system message type
		return 0;
	}
	
	@Override
	public BackgroundMode getBackgroundMode() {
		return BackgroundMode.WRAP;
	}

	@Override
	public void setBubble(TT_TalkBubble bubble) {
		// system messages keep no bubble reference
	}

	@Override
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean isMine) {
		// date separator row
		if(data.ui_date_sep) {
			setText(DateFormatUtility.getTimeForSeparator(data.rd));
		} else {
			try { 
				JSONObject mdata = new JSONObject(data.mdata).getJSONObject("sysmsg");
				String sysType = mdata.getString("type");
				// Type codes are matched exactly; any other code falls through to the final else.
				if(sysType.equals("l.load"))
				{
					setText(R.string.l_talk_sys_loading_msgs);
				}				
				else if(sysType.equals("t.i")) {
					String[] names = getTargetNames(mdata);
					// With more than two names, the first two are joined and the rest are counted;
					// for example, five names give "A, B" and 3.
					if(names.length > 2) setText(getContext().getString(R.string.l_talk_sys_entered_room, names[0] + ", " + names[1], names.length - 2));
					else if(names.length == 2) setText(getContext().getString(R.string.l_talk_sys_entered_room_in_2, names[0], names[1]));
					else if(names.length == 1) setText(getContext().getString(R.string.l_talk_sys_entered_room_in_1, names[0]));
				} else if(sysType.equals("t.o")) {
					// Uses the "udn" field directly rather than usrsenc, so this name is not
					// shortened.
					setText(getContext().getString(R.string.l_talk_sys_left_room, mdata.getString("udn")));
				} else if(sysType.equals("g.j")) {
					String[] names = getTargetNames(mdata);
					// An empty usrsenc array makes names[0] throw, and the catch below turns that
					// into the error text.
					setText(getContext().getString(R.string.l_talk_sys_joined_group, names[0]));
				} else if(sysType.equals("g.ui")) {
					String[] names = getTargetNames(mdata);
					setText(getContext().getString(R.string.l_talk_sys_changed_photo, names[0]));
				} else if(sysType.equals("g.un")) {
					String[] names = getTargetNames(mdata);
					String title = mdata.getString("gnm");
					setText(getContext().getString(R.string.l_talk_sys_changed_name, names[0],title));
				} else if(sysType.equals("g.i")) {
					String[] names = getTargetNames(mdata);
					// With fewer than two names neither branch runs, so the text from an earlier
					// bind stays.
					if(names.length > 2) {
						setText(getContext().getString(R.string.l_talk_sys_invited_to_group_more_than_2, names[0], names[1], names.length - 2));
					} else if (names.length == 2) {
						setText(getContext().getString(R.string.l_talk_sys_invited_to_group, names[0], names[1]));
					}
				} else if(sysType.equals("g.b")) {
					String[] names = getTargetNames(mdata);
					if(names.length > 2) {
						setText(getContext().getString(R.string.l_talk_sys_banned_from_group_more_than_2, names[0], names[1], names.length - 2));
					} else if (names.length == 2) {
						setText(getContext().getString(R.string.l_talk_sys_banned_from_group, names[0], names[1]));
					}
				} else if(sysType.equals("g.o")) {
					String[] names = getTargetNames(mdata);
					setText(getContext().getString(R.string.l_talk_sys_left_from_group, names[0]));
				} else {
					setText("WHAT? : " + data.mdata);
				}
			} catch (Exception e) {
				// Catches every Exception, including missing keys and index errors, and shows the
				// raw mdata after the prefix.
				setText("ERROR!!! : " + data.mdata);
				e.printStackTrace();
			}
		}
	}

	private String[] getTargetNames(JSONObject mdata) throws JSONException {
		JSONArray usrsenc = mdata.getJSONArray("usrsenc");
		int count = usrsenc.length();
		String[] names = new String[count];
		for(int i=0;i<count;++i) {
			String value = usrsenc.get(i).toString();
			// Takes the text between the last quote at or before the third-to-last character and
			// the second-to-last character. For {"x":"Name"} (12 characters), the search starts at
			// index 9, finds the quote at index 5, and yields "Name".
			names[i] = shortenIfLong(value.substring(value.lastIndexOf('"',value.length()-3) + 1, value.length() - 2));
		}
		return names;
	}
	
	private String shortenIfLong(String name) {
		if(name == null) return null;
		// Names of up to 12 characters pass unchanged; longer ones keep 11 characters plus "..",
		// 13 in all.
		if(name.length() > 12) {
			return name.substring(0, 11) + "..";
		} else return name;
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
