/*
 * Shows a dialog of friend profiles that the user can swipe through, with a row of action buttons
 * that changes with each profile's relation to the user. The caller hands over a list and a
 * starting index through setProfileList before the dialog is shown. Each selection change
 * re-renders the nickname, comment, tag icon and buttons from that list. Button taps start edits,
 * talks, friend requests, hide, block or favorite changes, mostly as asynchronous calls on
 * CocoDirector. Successful changes clear the cached friends list and are reported to an optional
 * OnDataModifiedListener, and most of them then close the dialog.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.EditProfileActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.utility.Flurry;
import jp.elbeza.ccnmsg.view.PortraitScrollerView;
import jp.elbeza.ccnmsg.view.ScaledImageScrollerView;

public class ProfilePopup extends DialogFragment {

    /**
     * Profile types double as row indexes into resIdForTypes, so their values must stay 0 to 3 in
     * the same order as the rows.
     */
    private final static int MINE = 0;
    private final static int FRIEND = 1;
    private final static int NOT_FRIEND = 2;
    private final static int BLOCKED = 3;


    // Button sets per profile type (MINE, FRIEND, NOT_FRIEND, BLOCKED)
    private static IconTextResourceIdSet[][] resIdForTypes  = {
        {new IconTextResourceIdSet(R.drawable.ico_n_pop_edit_profile , R.string.l_profile_edit_profile , R.drawable.btn_n_profile_button_s_x)},
        {new IconTextResourceIdSet(R.drawable.ico_n_pop_talk         , R.string.l_profile_talk        , R.drawable.btn_n_profile_button_l_x),
         new IconTextResourceIdSet(R.drawable.ico_n_pop_write        , R.string.l_profile_edit_nickname      , R.drawable.btn_n_profile_button_r_x),},
        {new IconTextResourceIdSet(R.drawable.ico_n_pop_add_friend   , R.string.l_profile_add         , R.drawable.btn_n_profile_button_l_x),
         new IconTextResourceIdSet(R.drawable.ico_n_pop_hide         , R.string.l_profile_hide        , R.drawable.btn_n_profile_button_c_x),
         new IconTextResourceIdSet(R.drawable.ico_n_pop_lock         , R.string.l_profile_block       , R.drawable.btn_n_profile_button_r_x),},
        {new IconTextResourceIdSet(R.drawable.ico_n_pop_unlock       , R.string.l_profile_unblock     , R.drawable.btn_n_profile_button_s_x)},
    };
    
	/**
	 * The scroller shows the portraits for list. It reports selection changes, scroll starts and
	 * item taps back to this dialog.
	 */
	private PortraitScrollerView scroller;

	private ArrayList<FriendModel> list;
	private View myView;
	/**
	 * Index into list of the profile now shown. Every button handler acts on
	 * list.get(current_index).
	 */
	private int current_index;
	/**
	 * Profile type whose buttons are built now; -1 means none. createButtons compares against it
	 * so a swipe between two profiles of the same type keeps the same buttons.
	 */
	private int current_button_type = -1;
	/**
	 * Set while an asynchronous action is pending so repeated taps are ignored. It is read and
	 * written only inside blocks synchronized on this dialog, because the completion callbacks
	 * clear it.
	 */
	private boolean stop_clicker = false;

    private OnDataModifiedListener listener;
    /**
     * Only the add-friend path creates this. The add, block and unblock callbacks dismiss it when
     * it is non-null.
     */
    private WaitingDialog waiting_dialog;
	
	
	public static final ProfilePopup newInstance() {
		return new ProfilePopup();
	}

	public ProfilePopup() {
		super();
		stop_clicker = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		myView = inflater.inflate(R.layout.pop_n_profile, container);
        
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background leaves only the inflated layout's own drawables
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        
        // set click listener
		myView.findViewById(R.id.i_btn_close).setOnClickListener(buttonClicker);
		// The tag button shares buttonClicker with the generated action buttons. It is matched by
		// its layout id, not by a string id.
		myView.findViewById(R.id.i_btn_tag).setOnClickListener(buttonClicker);

		// get screen size
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // set profile list
		scroller = (PortraitScrollerView) myView.findViewById(R.id.i_cst_profile_list);
		// The scroller gets the display width in pixels measured just above.
		scroller.setScreenWidth(displayMetrics.widthPixels);
		scroller.setOnSelectionChangeListener(new ScaledImageScrollerView.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int index) {
                // Selecting a new portrait moves current_index and redraws the text and buttons
                // for that friend.
                setProfileData(index);
            }
            @Override
            public void onScrollStart() {
                // Hide non-required items while scrolling (nickname, comment, tag icon)
                myView.findViewById(R.id.i_txt_nickname).setVisibility(View.INVISIBLE);
                // The next setProfileData call brings these back: the nickname always, the comment
                // only if non-empty, and the tag only for friends.
                myView.findViewById(R.id.i_txt_comment).setVisibility(View.INVISIBLE);
                myView.findViewById(R.id.i_btn_tag).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onItemClicked(int index) {
                FriendModel friend = list.get(index);
                
                // With no photo URL there is nothing to enlarge, so only a notice appears and no
                // request is sent.
                if(TextUtils.isEmpty(friend.photourl)) {
                    // Notify for no image
                    NotificationDialogFragment.showMe(
                            getChildFragmentManager(),
                            R.string.e_etc_image_viewer_no_image);
                } else {
                    String message = getString(R.string.l_common_loading);
                    WaitingDialog.showMe(getChildFragmentManager(), message);
                    
                    // The activity is captured now because the completion may run on a background
                    // thread. The result is then handed to that activity's UI thread before any
                    // dialogs or activities are touched.
                    final Activity activity = getActivity();
                    // Asks the server for the large image of the tapped user, keyed by
                    // targetUserkey. On success obj holds the image URL as a String.
                    SettingThread setting_thread = new SettingThread("/rpc/setting/profile/bigsizeimage");
                    setting_thread.addParam("targetUserkey", friend.userkey);
                    setting_thread.setCompleteListener(new CocoCompleteListener(){
                        @Override
                        public void onComplete(final CocoResultModel result, final Object obj) {
                            if(activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The loading dialog comes down first, whether or not the
                                        // lookup worked.
                                        WaitingDialog.hideMe(getChildFragmentManager());
                                        
                                        if(result.isSuccess() && obj != null) {
                                            // Show photo on viewer
                                            Intent intent = new Intent(getActivity(), SimpleViewActivity.class);
                                            intent.putExtra("viewer_type", SimpleViewActivity.ViewType.IMAGE_VIEWER);
                                            intent.putExtra("ba_url" , (String) obj);
                                            intent.putExtra("ba_title"     , getString(R.string.l_profile_big_photo_title));
                                            startActivity(intent);
                                        } else {
                                            // Notify for no image
                                            NotificationDialogFragment.showMe(
                                                    getChildFragmentManager(),
                                                    R.string.e_etc_image_viewer_no_image);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    setting_thread.start();
                }
            }
		});
	
	    // Clears any guard left over from an earlier view of this fragment, so the buttons respond
	    // at once.
	    stop_clicker = false;
		return myView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		stop_clicker = false;
		// The list and index must be supplied through setProfileList before the dialog is shown; a
		// null list or out-of-range index fails here. A recreated dialog takes them from its saved
		// state.
		if (savedInstanceState != null) {
			// The list comes back through the Serializable stored in onSaveInstanceState.
			list = (ArrayList<FriendModel>) savedInstanceState.getSerializable("list");
			current_index = savedInstanceState.getInt("current_index");
		}
		scroller.setList(list, current_index);
		setProfileData(current_index);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the list and position so a recreated dialog can show the same profile.
		outState.putSerializable("list", list);
		outState.putInt("current_index", current_index);
	}
	
	/**
	 * Resetting current_button_type to -1 makes the next setProfileData rebuild the buttons even
	 * if the type is unchanged.
	 */
	public void setProfileList(ArrayList<FriendModel> li , int current) {
		current_button_type = -1;
		list = li;
		current_index = current;
	}
	/**
	 * Raw-list variant. The argument must really be an ArrayList of FriendModel, or the cast
	 * throws ClassCastException.
	 */
	public void setProfileList(List li , int current) {
		current_button_type = -1;
		list = (ArrayList<FriendModel>) li;
		current_index = current;
	}

    /**
     * Renders the friend at index and makes it current. A local nickname takes priority over the
     * friend's own nickname, and the relation value picks the tag state and button set.
     */
    private void setProfileData(int index) {
        current_index = index;
        FriendModel friend = list.get(current_index);
        
        TextView tview = (TextView) myView.findViewById(R.id.i_txt_nickname);
        tview.setVisibility(View.VISIBLE);
        if(friend.local_nickname != null) {
            tview.setText(friend.local_nickname);
        } else {
            tview.setText(friend.nickname);
        }
        
        // From here on tview refers to the comment view, so the setMaxLines below acts on the
        // comment.
        tview = (TextView) myView.findViewById(R.id.i_txt_comment);
        if(friend.comment != null && friend.comment.length() > 0) {
            tview.setVisibility(View.VISIBLE);
            tview.setText(friend.comment);
        } else {
            tview.setVisibility(View.INVISIBLE);
        }

        View i_btn_tag = myView.findViewById(R.id.i_btn_tag);
        myView.findViewById(R.id.i_lay_buttons).setVisibility(View.VISIBLE);
        // The user key "MrConnect" gets no tag and no buttons, and its comment may wrap over any
        // number of lines.
        if(friend.userkey.equals("MrConnect")) {
        	i_btn_tag.setVisibility(View.GONE);
        	myView.findViewById(R.id.i_lay_buttons).setVisibility(View.GONE);
        	tview.setMaxLines(Integer.MAX_VALUE);
        } else if(friend.relation == 200) {
            i_btn_tag.setVisibility(View.GONE);
            createButtons(MINE);
        } else if(friend.relation == 20 || friend.relation == 10) {
            // 20: favorite, 10: normal friend
            i_btn_tag.setVisibility(View.VISIBLE);
            // The tag's selected state mirrors favorite status. The tag handler reads it back to
            // decide whether to favorite or unfavorite.
            i_btn_tag.setSelected(friend.relation == 20);
            createButtons(FRIEND);
        } else if(friend.relation == 0) {
            i_btn_tag.setVisibility(View.GONE);
            createButtons(BLOCKED);
        } else {
            i_btn_tag.setVisibility(View.GONE);
            createButtons(NOT_FRIEND);
        }
    }

    /**
     * Rebuilds the button bar for profile type in, unless it already shows that type. Buttons
     * share the width equally by weight, with a 2-pixel divider between neighbours. For example,
     * NOT_FRIEND's three presets give five children: button, line, button, line, button.
     */
    private void createButtons(int in) {
        if(current_button_type == in) return;
        current_button_type = in;

        LinearLayout buttons = (LinearLayout) myView.findViewById(R.id.i_lay_buttons);
        buttons.removeAllViews();
        
        // A width of 0 with weight 1 gives each button an equal share of the row, whatever its
        // label length.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT); 
        buttonParams.weight = 1;

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);

        IconTextResourceIdSet[] preset = resIdForTypes[in];
        buttons.addView(createButton(preset[0]), buttonParams);

        for(int i = 1; i < preset.length; i++) {
            buttons.addView(createLine(), lineParams);
            buttons.addView(createButton(preset[i]), buttonParams);
        }
    }

    private View createLine() {
        View line = new View(getActivity());
        line.setBackgroundResource(R.drawable.bgi_n_shadow_vline_light);
        return line;
    }

    /**
     * Builds one borderless action button: the icon sits above the label, the padding is 10dp, and
     * the background comes from the preset.
     */
    private Button createButton(IconTextResourceIdSet resources) {
        int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
        int color = getResources().getColor(R.color.c_base_text_gray);
        
        
        Button button = new Button(getActivity().getBaseContext());
        button.setBackgroundColor(0x00000000);
        button.setCompoundDrawablesWithIntrinsicBounds(0, resources.icon, 0, 0);
        button.setPadding(padding, padding, padding, padding);
        button.setShadowLayer(1, 0, 1, 0xFFFFFFFF);
        button.setText(resources.text);
        button.setBackgroundResource(resources.bg);
        button.setTextColor(color);
        button.setTextSize(15);
        button.setOnClickListener(buttonClicker);
        // The id equals the label's string resource id, so two presets sharing a label would be
        // indistinguishable in buttonClicker.
        button.setId(resources.text);
        return button;
    }
	
	/**
	 * Pushes list back into the scroller and redraws the current profile. Code that changes a
	 * friend's relation in place calls this so the tag and buttons follow.
	 */
	private void refreshData() {
	    scroller.setList(list, current_index);
	    setProfileData(current_index);
	}
	
	/**
	 * Dispatches on view id: the close and tag buttons by layout id, and the generated buttons by
	 * their label string id. The talk, add, block, unblock and tag cases take the stop_clicker
	 * guard before starting work and clear it when their work ends.
	 */
	private View.OnClickListener buttonClicker = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final FriendModel friend = list.get(current_index);

			switch (v.getId()) {
			case R.id.i_btn_close: {
				dismiss();
				break;
			}
			case R.string.l_profile_edit_nickname: {
				// The editor opens with the name currently shown as its hint, matching the choice
				// made in setProfileData.
				String hint = null;
				if(friend.local_nickname != null) {
					hint = friend.local_nickname;
				} else {
					hint = friend.nickname;
				}
				Intent intent = new Intent(getActivity(), SimpleViewActivity.class);
				intent.putExtra("viewer_type", SimpleViewActivity.ViewType.EDITOR);
				intent.putExtra("ba_title", getString(R.string.l_profile_edit_nickname));
				intent.putExtra("ba_edit_msg", getString(R.string.l_profile_edit_nickname));
				intent.putExtra("ba_edit_hint", hint);
				intent.putExtra("ba_edit_more_msg", getString(R.string.m_profile_about_modify_nickname));
				// The editor allows up to 20 characters. The friend's userkey travels through
				// ba_extra_data so onActivityResult knows whose nickname changed.
				intent.putExtra("ba_count", 20);
				intent.putExtra("ba_extra_data", friend.userkey);
				startActivityForResult(intent, ID_ACTION_EDIT_NICKNAME);
				break;
			}
			case R.string.l_profile_talk: {
				// 会話
				synchronized (ProfilePopup.this) {
					if (stop_clicker) {
						break;
					}
					stop_clicker = true;
				}

				// データ準備
	            Flurry.rec(Flurry.Event.ONETOONETALK_CREATED);
				CocoDirector dir = CocoDirector.getInstance();
				// If the room already exists it comes back directly and is opened below. Otherwise
				// the result is null, and the listener opens the room once it is created.
				TalkModels.TalkRoomModel talk_data = dir
						.startSingleTalkThread(friend,
								new CocoCompleteListener() {
									@Override
									public void onComplete(CocoResultModel result, Object obj) {
										if (result.isSuccess() && obj != null) {
											TalkModels.TalkRoomModel data = (TalkModels.TalkRoomModel) obj;
											Intent intent = TalkActivity.newIntent(v.getContext(), data.tid);
											// CLEAR_TOP reuses a TalkActivity already in the back
											// stack and removes any activities above it.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											dismiss();
										}
										// The guard is cleared on both success and failure, so a
										// failed start lets the user tap talk again.
										synchronized (ProfilePopup.this) {
											stop_clicker = false;
										}
									}
								});
				
				// データができていたらそのまま開く
				if (talk_data != null) {
					Intent intent = TalkActivity.newIntent(getActivity(), talk_data.tid);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					dismiss();
					synchronized (ProfilePopup.this) {
						stop_clicker = false;
					}
				}
				break;
			}
			case R.string.l_profile_edit_profile: {
				Intent i = new Intent(getActivity(), EditProfileActivity.class);
				// CLEAR_TOP together with SINGLE_TOP reuses an existing EditProfileActivity
				// instead of stacking a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(i);
				dismiss();
				break;
			}
			case R.string.l_profile_add: {
				// Add friends
				synchronized (ProfilePopup.this) {
					if (stop_clicker) {
						break;
					}
					stop_clicker = true;
				}
				
				CocoDirector.getInstance().addNewFriend(friend, new CocoCompleteListener(){
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						// The waiting dialog shown below is taken down however the request ends.
						if(waiting_dialog != null) waiting_dialog.dismiss();
						
						if(result.isSuccess()){
							// First, clear friends
							CocoDirector.getInstance().clearFriendsList(true);
							// Then, fire event
							if(listener != null) listener.onDataModified(ProfileDataChangeType.ADDED, friend.userkey);
							dismiss();
						}
						
						synchronized (ProfilePopup.this) {
							stop_clicker = false;
						}
					}
				});
				// The waiting dialog appears right after the request is started, and the
				// completion callback above dismisses it.
				waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_common_wait_for_add));
				waiting_dialog.show(getFragmentManager(), "");
				break;
			}
			case R.string.l_profile_hide: {
				// Hide friend
				boolean succsess = CocoDirector.getInstance().hideFriend(friend);
				if (succsess) {
					// First, clear friends
					CocoDirector.getInstance().clearFriendsList(true);
					// Then, fire event
					if(listener != null) listener.onDataModified(ProfileDataChangeType.HIDE, friend.userkey);
					dismiss();
				}
				break;
			}
			case R.string.l_profile_block: {
				// Block
				synchronized (ProfilePopup.this) {
					if (stop_clicker) {
						break;
					}
					stop_clicker = true;
				}

                // Execute block
				CocoDirector.getInstance().blockSingleFriend(friend, new CocoCompleteListener(){
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						if(waiting_dialog != null) waiting_dialog.dismiss();
						
						if(result.isSuccess()){
							// First, clear friends
							CocoDirector.getInstance().clearFriendsList(true);
							// Then, fire event
							if(listener != null) listener.onDataModified(ProfileDataChangeType.BLOCK, friend.userkey);
							dismiss();
						}
						
						synchronized (ProfilePopup.this) {
							stop_clicker = false;
						}
					}
				});
				break;
			}
			case R.string.l_profile_unblock: {
				// Unblock
				synchronized (ProfilePopup.this) {
					if (stop_clicker) {
						break;
					}
					stop_clicker = true;
				}

                // Execute unblock
				CocoDirector.getInstance().unblockSingleFriend(friend, new CocoCompleteListener(){
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						if(waiting_dialog != null) waiting_dialog.dismiss();
						
						if(result.isSuccess()){
							// First, clear friends
							CocoDirector.getInstance().clearFriendsList(true);
							// Then, fire event
							if(listener != null) listener.onDataModified(ProfileDataChangeType.UNBLOCK, friend.userkey);
							dismiss();
						}
						
						synchronized (ProfilePopup.this) {
							stop_clicker = false;
						}
					}
				});
				break;
			}
			case R.id.i_btn_tag: {
				synchronized (ProfilePopup.this) {
					if (stop_clicker) {
						break;
					}
					stop_clicker = true;
				}
				
				// The change is applied optimistically: relation is set before the server answers,
				// and refreshData redraws at once. For example, a selected tag with relation 20
				// becomes 10, and the tag shows deselected right away.
				if(v.isSelected()) {
				    CocoDirector.getInstance().unfavoriteSingleFriend(friend, new CocoCompleteListener() {
				        @Override
				        public void onComplete(CocoResultModel result, Object obj) {
				           if(!result.isSuccess()) {
				               Toast.makeText(getActivity(), R.string.e_profile_about_change_failed, Toast.LENGTH_SHORT).show();
				               // On failure the relation goes back to favorite, and the redraw is
				               // posted to the UI thread because this callback may run elsewhere.
				               friend.relation = 20;
				               getActivity().runOnUiThread(refresher);
				           }
				           // Listeners hear FAVORITE whether the change worked or not.
				           if(listener != null) listener.onDataModified(ProfileDataChangeType.FAVORITE, friend.userkey);
		                   synchronized (ProfilePopup.this) {
		                       stop_clicker = false;
		                   }
				        }
                    });
				    
				    // Preset value and set it
				    friend.relation = 10;
				} else {
                    CocoDirector.getInstance().favoriteSingleFriend(friend, new CocoCompleteListener() {
                        @Override
                        public void onComplete(CocoResultModel result, Object obj) {
                           if(!result.isSuccess()) {
                               Toast.makeText(getActivity(), R.string.e_profile_about_change_failed, Toast.LENGTH_SHORT).show();
                               // The mirror of the unfavorite case: a failed favorite goes back to
                               // relation 10 and is redrawn on the UI thread.
                               friend.relation = 10;
                               getActivity().runOnUiThread(refresher);
                           }
                           if(listener != null) listener.onDataModified(ProfileDataChangeType.FAVORITE, friend.userkey);
                           synchronized (ProfilePopup.this) {
                               stop_clicker = false;
                           }
                        }
                    });
                    
                    // Preset value and set it
                    friend.relation = 20;
				}
				// Redraws with the preset relation set just above, before the server has answered.
				refreshData();
                break;
			}
			}
		}
	};
    /**
     * Posted through runOnUiThread by the favorite callbacks so their redraws run on the UI
     * thread.
     */
    private Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    /**
     * Set listener for changing data
     * 
     * @param listener
     */
    public void setOnDataModifiedListener(OnDataModifiedListener listener){
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }
	
	///////////////////////////////////////////////////////////////////////////
	//
	//   Editor for nickname
	//
	///////////////////////////////////////////////////////////////////////////
    private static final int ID_ACTION_EDIT_NICKNAME = 37694;

    /**
     * Receives the nickname editor's result. Only RESULT_OK acts: a non-empty edited name is sent
     * for the userkey carried in ba_extra_data, and the dialog closes even when nothing was sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case ID_ACTION_EDIT_NICKNAME:
            if(resultCode == Activity.RESULT_OK) {
                String resultString = data.getStringExtra("ba_edit_msg");
                String userkey = data.getStringExtra("ba_extra_data");
                
                // if nickname was changed, send the edit request.
                if(resultString != null && resultString.length()>0) {
                    CocoDirector dir = CocoDirector.getInstance();
                    // The rename returns true on success. Only then is the friends cache cleared
                    // and NICKNAME reported.
                    boolean result = dir.changeFriendNickname(userkey, resultString);
                    if(result) {
                        CocoDirector.getInstance().clearFriendsList(true);
                        if(listener != null) listener.onDataModified(ProfileDataChangeType.NICKNAME, userkey);
                    }
                }
                
                // force dismiss for update
                dismiss();
            }
            break;
        default :
            // Request codes other than the nickname editor's go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
	
	///////////////////////////////////////////////////////////////////////////
	//
	//   Event listener
	//
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Listener will fire when profile data was modified and call this
	 */
	public interface OnDataModifiedListener{
		/**
		 * Called with what kind of change was made and the userkey of the friend it touched.
		 */
		public void onDataModified(ProfileDataChangeType modify_type, String userkey);
	}
	
	/**
	 * These events fire by profile popup.
	 */
	public static enum ProfileDataChangeType {
	    /**
	     * NICKNAME is sent only after a confirmed rename. FAVORITE is sent after every favorite
	     * toggle, failed or not. HIDE, BLOCK, UNBLOCK and ADDED are sent only after success.
	     */
	    NICKNAME,
	    FAVORITE,
	    HIDE,
	    BLOCK,
	    UNBLOCK,
	    ADDED
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //
    //   Inner class
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This is bean class.Put icon, text and background resource id into.
     */
    private static class IconTextResourceIdSet {
        public int icon;
        /**
         * Holds the label's string resource, which createButton also uses as the button's view id.
         */
        public int text;
        public int bg;

        public IconTextResourceIdSet(int ic, int tx, int bg) {
            this.icon = ic;
            this.text = tx;
            this.bg = bg;
        }
    }
}
