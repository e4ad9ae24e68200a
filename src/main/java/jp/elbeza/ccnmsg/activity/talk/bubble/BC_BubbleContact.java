/*
 * Shows a shared contact in a talk bubble as bold gray text over a contact background.
 * setContentData reads the "contact" object from the message JSON and keeps it in mdata. It then
 * looks up the contact's user key in the local friends database, and uses the user's own profile
 * when the key is their own. onClicked works from the friend model found there, or from the raw
 * JSON when no friend was found. The delete entry calls back into the bubble given to setBubble,
 * so setBubble must run first.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubbleContact extends TextView implements IBubbleContentView{

	/**
	 * Shared by every instance and filled on the first getEditItems call, so its label comes from
	 * the context of whichever instance asked first.
	 */
	private static CharSequence[] edit_items = null;
	private TT_TalkBubble bubble;
	//------------------------------------//
	// property
	// ----------------------------------//
	private JSONObject mdata;
	private String target_userkey;
	/**
	 * Null when the key has no row in the friends database and is not the user's own key;
	 * onClicked then builds a model from the JSON fields.
	 */
	private FriendModel friend;
	
	public BC_BubbleContact(Context con) {
		super(con);
		setBackgroundResource(R.drawable.bgi_n_contact);
		setGravity(Gravity.CENTER_VERTICAL);
		setTextSize(14);
		setTextColor(con.getResources().getColor(R.color.c_base_text_gray));
		setTypeface(null, Typeface.BOLD);
	}
	
	@Override
	public int getType() {
		// contact message type
		return 6;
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
	public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean isMine) {
		  try {
			// A missing "contact" object or "uidenc" key throws JSONException, which ends binding
			// silently and leaves the text as it was.
			mdata = new JSONObject(data.mdata).getJSONObject("contact");
			target_userkey = mdata.getString("uidenc");
			
			// 벌크 조회가 필요하지만,
			// 현제는 따로 따로 조회 하게함.
			FriendsDbManager fdb = new FriendsDbManager(getContext());
			// A database helper is opened and closed for this single lookup on every bind.
			friend = fdb.getFriendData(target_userkey);
			fdb.close();
			
			String myUserkey = CocoDirector.getInstance().getMyUserkey();
			// When the contact is the user themself, the database result is replaced by a model
			// filled from the stored profile, with relation set to 200.
			if(target_userkey.equals(myUserkey)) {
				friend = new FriendModel();
				ProfileData pd = CocoDirector.getInstance().getProfileData();
				friend.nickname = pd.nickname;
				friend.userkey = myUserkey;
				friend.photothumburl = pd.photothumburl;
				friend.photourl = pd.photourl;
				friend.comment = pd.comment;		
				friend.relation = 200;	 
			}
			// Name priority: the local nickname the user gave the friend, then the friend's own
			// nickname, and for an unknown contact the nickname carried in the message.
			if(friend == null) setText(mdata.getString("nickname"));
			else
			{
				if(friend.local_nickname != null)
					setText(friend.local_nickname);
				else 
					setText(friend.nickname);
			}
		} catch (JSONException e) {}
	}
		
	@Override
	public void onClicked(boolean inSecretMode,long lockTime) {
	  ArrayList<FriendModel> contacts = new ArrayList<FriendModel>();	
	  if(friend != null)
	  {
		  contacts.add(friend);
	  }
	  else
	  {
		  FriendModel contact = new FriendModel();

		  try 
		  {
	          contact.nickname = mdata.getString("nickname");
	          contact.userkey = mdata.getString("uidenc");
	          contact.photothumburl = mdata.getString("photoThumbPath");
	          contact.photourl = mdata.getString("photoPath");
	          contact.comment = mdata.getString("comment");
	          
	          // The JSON may carry the comment as the literal text "null"; it is turned into a
	          // real null here.
	          if(contact.comment != null && contact.comment.equals("null"))
	               contact.comment = null;
	          
	          contact.relation = CocoDirector.getInstance().getRelation(contact.userkey);
	          
	          contacts.add(contact);	
	          
	      } catch (JSONException e) {
	      }
	  }
	}

	@Override
	public boolean unlockContent(TalkModels.TalkMessageModel message) {
		return false;
	}

	@Override
	public CharSequence[] getEditItems() {
		if(edit_items == null) {
			edit_items = new CharSequence[1];
			edit_items[0] = getContext().getString(R.string.l_talk_edit_delete);
		}
		return edit_items;
	}

	@Override
	public void doEditButtonAction(int index) {
		// Index 0 is the only menu entry, delete; any other index is ignored.
		if(index == 0) bubble.deleteBubbleMessage(true, true);
	}

	@Override
	public View getInteractiveView() {
		return null;
	}

	@Override
	public void displayUnlockedState(FrameLayout content_pane) {
		
	}
	
}
