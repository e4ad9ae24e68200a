/*
 * Shows a list of friends in one of four modes chosen by the launching intent: picking friends to
 * return to the caller, managing blocked users, unhiding hidden users, or browsing a group's
 * members. onCreate reads the extras and sets up the title, list and search bar. It then fills
 * mainList and adapter through the fetch method for the mode; the blocked list comes from a
 * background FriendThread and reaches the ListView through applyAdapterRunnable. mainList is the
 * shared state: the item click listener, the friends-updated receiver and handleButtons all read
 * or change it and then refresh the adapter. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.GCMIntentService;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.ProfilePopup;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.service.friends.UIEditHelper;
import jp.elbeza.ccnmsg.utility.Flurry;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;

public class SimpleListActivity extends CocoBaseActivities.CocoBaseFragmentActivity {
	/**
	 * Keys read in onCreate: the O keys through getSerializableExtra, S_TITLE through
	 * getStringExtra and B_MULTI through getBooleanExtra.
	 */
	public static final String	BUNDLE_ARG_O_TYPE			= "ba_type";
	public static final String	BUNDLE_ARG_O_OPTIONAL_LIST	= "ba_opt_list";
	public static final String	BUNDLE_ARG_O_ANIMATIONS		= "ba_anim";
	public static final String	BUNDLE_ARG_S_TITLE			= "ba_title";
	public static final String	BUNDLE_ARG_B_MULTI			= "ba_multi";

	public enum ListType {
		SELECT_FRIEND_LIST, BLOCK_LIST, HIDDEN_LIST, SHOW_MEMBER_LIST
	}

	private ListType					list_type;
	private WaitingDialog				waiting_dialog;

	// loading image
	private IconImageCacheManager		cacheManager;

	private ListView					i_lst_list;
	private ArrayList<FriendModel>		mainList;
	private SearchableAdapter			adapter;
	/**
	 * Transition resources from the caller: entries 0 and 1 are used when opening, 2 and 3 when
	 * leaving by back or by the select button, so a non-null array needs at least four entries.
	 */
	private int							animations[];
	/**
	 * Defaults to true when the extra is missing; when false, a tap in the friend picker clears
	 * every other selection first.
	 */
	private boolean						isMultiSelect;

	/**
	 * Number of picker entries with ui_edit set; the select button is enabled only while it is
	 * above zero.
	 */
	private int							selected_count	= 0;

	/**
	 * Posted from the block-list callback so setAdapter runs on the UI thread; it reads the
	 * adapter field when it runs, so it applies whichever adapter was assigned last.
	 */
	private Runnable					applyAdapterRunnable	= new Runnable() {
																	@Override
																	public void run() {
																		i_lst_list.setAdapter(adapter);
																	}
																};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_simple_list);

		IntentFilter intentFilter = new IntentFilter(
				"jp.elbeza.ccnmsg.broadcast.friends_updated");
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(friendsUpdatedListener, intentFilter);

		// loading image
		cacheManager = new IconImageCacheManager(this);

		Intent call_intent = getIntent();
		animations = (int[]) call_intent.getSerializableExtra(BUNDLE_ARG_O_ANIMATIONS);
		isMultiSelect = call_intent.getBooleanExtra(BUNDLE_ARG_B_MULTI, true);

		// transition
		if (animations != null) {
			overridePendingTransition(animations[0], animations[1]);
		}

		// The caller must supply the type: switching on a null enum throws NullPointerException.
		list_type =  (ListType) call_intent.getSerializableExtra(BUNDLE_ARG_O_TYPE);
		String title = call_intent.getStringExtra(BUNDLE_ARG_S_TITLE);

		((TextView) findViewById(R.id.i_txt_title)).setText(title);

		i_lst_list = (ListView) findViewById(R.id.i_lst_list);
		i_lst_list.setSelector(R.drawable.btn_n_list_selector_x);
		i_lst_list.setOnItemClickListener(listClickListener);
		i_lst_list.setEmptyView(findViewById(R.id.i_txt_empty_view));

		switch (list_type) {
			case SELECT_FRIEND_LIST:
				// view
				ArrayList<FriendModel> excludes = (ArrayList<FriendModel>) call_intent.getSerializableExtra(BUNDLE_ARG_O_OPTIONAL_LIST);
				findViewById(R.id.i_btn_select).setVisibility(View.VISIBLE);
				// Stays disabled until the first entry is ticked; listClickListener enables it
				// from selected_count.
				findViewById(R.id.i_btn_select).setEnabled(false);
				selected_count = 0;

				// fetch data
				fetchFriendsList(excludes);
				showSearchField(true);
				break;
			case BLOCK_LIST:
				// view
				findViewById(R.id.i_btn_select).setVisibility(View.GONE);
				setEmptyViewText(R.string.m_etc_no_blocked_user);

				// fetch data
				fetchBlockList();
				showSearchField(false);
				break;
			case HIDDEN_LIST:
				// view
				findViewById(R.id.i_btn_select).setVisibility(View.GONE);
				setEmptyViewText(R.string.m_etc_no_hidden_user);

				// fetch data
				fetchHiddenList();
				showSearchField(false);
				break;
			case SHOW_MEMBER_LIST:
				// fetch data
				mainList = (ArrayList<FriendModel>) call_intent
						.getSerializableExtra(BUNDLE_ARG_O_OPTIONAL_LIST);

				// Uses the list from the intent directly; it must be non-null, since its size goes
				// into the title below.
				adapter = new MemberListAdapter(getBaseContext(), mainList);
				i_lst_list.setAdapter(adapter);

				// update title
				((TextView) findViewById(R.id.i_txt_title)).setText(title + "(" + mainList.size()
						+ ")");
				findViewById(R.id.i_btn_select).setVisibility(View.GONE);
				showSearchField(true);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// loading image
		cacheManager.clear();

		unregisterReceiver(friendsUpdatedListener);
	}

	/**
	 * On a friends-updated broadcast, finds the first entry whose userkey matches the push's sukey
	 * and applies the push code: "r.m" drops the entry, and "f.c" overwrites it from the
	 * director's friend record. Any other code on a matching user only triggers a refresh. Nothing
	 * happens if the push has no metadata or no list is loaded yet.
	 */
	private BroadcastReceiver	friendsUpdatedListener	= new BroadcastReceiver() {
															public void onReceive(Context context, Intent intent) {
																if (intent != null) {
																	String action = intent.getAction();

																	if (action != null
																			&& action.equals("jp.elbeza.ccnmsg.broadcast.friends_updated")) {
																		CocoDirector director = CocoDirector
																				.getInstance();

																		GCMIntentService.PushMetaData metaData = (GCMIntentService.PushMetaData) intent
																				.getSerializableExtra("ba_push_meta");

																		if (metaData != null
																				&& mainList != null) {
																			FriendModel friend;
																			boolean dataModified = false;

																			for (int i = 0; i < mainList
																					.size(); i++) {

																				friend = mainList
																						.get(i);

																				if (!friend.userkey
																						.equals(metaData.sukey)) {
																					continue;
																				}

																				if (metaData.c
																						.equals("r.m")) {
																					// I've been removed from someone's friend list
																					mainList.remove(i);

																				} else if (metaData.c
																						.equals("f.c")) {
																					FriendModel target = director
																							.findFriend(friend.userkey);
																					// Updates the matching entry in place rather than
																					// replacing it in mainList.
																					friend.copy(target);

																				}
																				dataModified = true;
																				// Only one entry per push is handled; breaking at
																				// once also keeps the index from running past a
																				// removed element.
																				break;
																			}

																			if (dataModified
																					&& adapter != null) {
																				adapter.notifyDataSetChanged();
																			}
																		}
																	}
																}
															}
														};

	@Override
	public void onBackPressed() {
		// Called after super.onBackPressed so the caller's exit transition replaces the default
		// one.
		super.onBackPressed();
		if (animations != null) {
			overridePendingTransition(animations[2], animations[3]);
		}
	}

	/**
	 * For the select button, returns every entry with ui_edit set under "ba_friends_list" with
	 * RESULT_OK and closes the screen. The loop walks all of mainList, so entries hidden by the
	 * search filter but still ticked are returned too.
	 */
	public void handleButtons(View button) {
		switch (button.getId()) {
			case R.id.i_btn_select:
				Intent intent = new Intent();

				ArrayList<FriendModel> selected = new ArrayList<FriendModel>();
				for (UIEditHelper friend : mainList) {
					if (friend.ui_edit) {
						selected.add((FriendModel) friend);
					}
				}

				intent.putExtra("ba_friends_list", selected);
				setResult(RESULT_OK, intent);
				finish();
				if (animations != null) {
					overridePendingTransition(animations[2], animations[3]);
				}
				break;
		}
	}

	/**
	 * Dispatches by mode. In the block list the id tells which row button was pressed: 1 comes
	 * from the first button and bans; any other id is handled as the second button and unblocks.
	 */
	private AdapterView.OnItemClickListener	listClickListener	= new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View view, final int position,
																long id) {

															switch (list_type) {
																case SELECT_FRIEND_LIST: {
																	// Single-select clears every flag and the counter
																	// before the toggle below, so at most one entry
																	// stays ticked. Example: A is ticked and B is
																	// tapped; all flags go false and the count to 0,
																	// then B turns true and the count becomes 1. Tapping
																	// A while it is ticked clears it and toggles it back
																	// on, so it stays selected.
																	if (!isMultiSelect) {
																		FriendModel friend;
																		for (int i = 0; i < mainList
																				.size(); i++) {
																			friend = mainList.get(i);
																			friend.ui_edit = false;
																		}
																		if (adapter != null) {
																			adapter.notifyDataSetChanged();
																		}
																		selected_count = 0;
																	}

																	FriendModel friend = mainList.get(position);
																	friend.ui_edit = friend.ui_edit ? false
																			: true;

																	if (friend.ui_edit) {
																		++selected_count;
																	} else {
																		--selected_count;
																	}
																	// Sets the tapped row's check mark directly, because
																	// in multi-select this path runs no
																	// notifyDataSetChanged.
																	view.findViewById(
																			R.id.i_btn_check)
																			.setSelected(
																					friend.ui_edit);

																	findViewById(R.id.i_btn_select)
																			.setEnabled(
																					selected_count > 0 ? true
																							: false);
																	break;
																}
																case BLOCK_LIST:
																	if (id == 1) {

																		final FriendModel friend = mainList
																				.get(position);

																		CocoDirector.getInstance().banSingleFriend(
																				friend,
																				new CocoCompleteListener() {

																					@Override
																					public void onComplete(
																							CocoResultModel result,
																							Object obj) {
																						if (result
																								.isSuccess()) {
																							// On success obj must be a Boolean; true means the
																							// ban took effect, so the row leaves mainList and
																							// the refresh is posted to the UI thread.
																							if ((Boolean) obj) {
																								// ban 성공 후 처리
																								mainList.remove(friend);
																								runOnUiThread(new Runnable() {

																									@Override
																									public void run() {
																										if (adapter != null) {
																											adapter.notifyDataSetChanged();
																										}
																									}
																								});
																							}
																						}
																					}
																				});

																	} else {
																		// action2로 넘어옴
																		Flurry.rec(Flurry.Event.FRIEND_UNBLOCK);

																		// remove from blocklist
																		final FriendModel friend = mainList
																				.get(position);
																		if (friend != null) {
																			// Entries with relation -1 log one more event on top
																			// of FRIEND_UNBLOCK.
																			if (friend.relation == -1) {
																				Flurry.rec(Flurry.Event.FRIEND_RECM_UNBLOCK);
																			}

																			CocoDirector
																					.getInstance().unblockSingleFriend(
																							friend,
																							new CocoCompleteListener() {
																								@Override
																								public void onComplete(
																										CocoResultModel result,
																										Object obj) {
																									if (result
																											.isSuccess()) {
																										if ((Boolean) obj) {
																											// Clears the director's friends list, with argument
																											// true, before dropping the row here, as the
																											// hidden-list path also does after unhiding.
																											CocoDirector
																													.getInstance()
																													.clearFriendsList(
																															true);
																											mainList.remove(friend);

																											runOnUiThread(new Runnable() {
																												@Override
																												public void run() {
																													if (adapter != null) {
																														adapter.notifyDataSetChanged();
																													}
																												}
																											});
																										}
																									}
																								}
																							});
																		}
																	}
																	break;
																case HIDDEN_LIST: {
																	FriendModel friend = mainList
																			.get(position);
																	// Unhiding returns its result at once: on true the
																	// row is removed and the list refreshed directly,
																	// with nothing posted to the UI thread. In this mode
																	// only the second row button is visible, and any
																	// click unhides.
																	if (CocoDirector.getInstance()
																			.unhideFriend(friend)) {
																		CocoDirector.getInstance()
																				.clearFriendsList(true);
																		mainList.remove(friend);
																		if (adapter != null) {
																			adapter.notifyDataSetChanged();
																		}
																	}
																	break;
																}
																case SHOW_MEMBER_LIST:
																	// Opens a profile popup over the whole member list
																	// at the tapped position; changes reported from it
																	// refresh this list on the UI thread.
																	final ProfilePopup dialog = ProfilePopup
																			.newInstance();
																	dialog.setOnDataModifiedListener(new ProfilePopup.OnDataModifiedListener() {

																		@Override
																		public void onDataModified(
																				ProfilePopup.ProfileDataChangeType what,
																				String userkey) {
																			runOnUiThread(new Runnable() {

																				@Override
																				public void run() {
																					if (adapter != null) {
																						adapter.notifyDataSetChanged();
																					}
																				}
																			});
																		}
																	});
																	dialog.setProfileList(
																			mainList, position);
																	dialog.show(
																			getSupportFragmentManager(),
																			null);
																	break;
															}

														}
													};

	// *******************************************************************************************
	// Adapter
	// *******************************************************************************************
	private void fetchFriendsList(ArrayList<FriendModel> excludes) {
		// The picker works on the list that excludeFriends builds from copy() results; a null
		// friends list stays null.
		mainList = CocoDirector.getInstance().getFriendsList();
		mainList = excludeFriends(mainList, excludes);

		adapter = new FriendSelectListAdapter(getBaseContext(), mainList);
		i_lst_list.setAdapter(adapter);
	}

	/**
	 * Returns null for a null list; otherwise a new list holding copy() of each entry that equals
	 * no entry of excludes, and a null excludes keeps them all. Example: list [A, B, C] with
	 * excludes [B] gives [copy of A, copy of C]. Each entry is checked against every exclude, so
	 * cost grows with the product of both sizes.
	 */
	private ArrayList<FriendModel> excludeFriends(ArrayList<FriendModel> list,
			ArrayList<FriendModel> excludes) {
		if (list == null) {
			return null;
		}

		ArrayList<FriendModel> friendsList = new ArrayList<FriendModel>();

		FriendModel temp;

		if (excludes != null) {
			FriendModel target;
			boolean exclude = false;

			for (int i = 0; i < list.size(); i++) {
				target = list.get(i);
				exclude = false;
				for (FriendModel exObject : excludes) {
					if (exObject.equals(target)) {
						exclude = true;
						break;
					}
				}
				if (!exclude) {
					temp = target.copy();
					friendsList.add(temp);
				}
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				temp = list.get(i);
				temp = temp.copy();
				friendsList.add(temp);
			}
		}

		return friendsList;
	}

	/**
	 * Shows a waiting dialog and loads the blocked users on a background FriendThread. The
	 * callback dismisses the dialog on the UI thread, drops each entry whose relation is -1,
	 * builds an UnfriendListAdapter and posts applyAdapterRunnable. waiting_dialog must be
	 * assigned before start(), since the callback reads it.
	 */
	private void fetchBlockList() {
		// fetch from server.
		FriendThread t = new FriendThread("/rpc/friends/blocklist");
		t.setCompleteListener(new CocoCompleteListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				// The waiting dialog is shown before t.start() and dismissed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						waiting_dialog.dismiss();
					}
				});

				mainList = (ArrayList<FriendModel>) obj;

				// recm전체 삭제
				if (mainList != null && mainList.size() > 0) {
					FriendModel target;
					for (int i = 0; i < mainList.size(); i++) {
						target = mainList.get(i);
						if (target.relation == -1) {
							// Stepping i back after a removal stops the entry that slid into slot
							// i from being skipped. Example: [X, Y, Z] with X and Y at -1: X goes
							// and i drops to -1, then 0 again, Y goes the same way, leaving [Z].
							mainList.remove(i);
							--i;
						}
					}
				}

				// A null result leaves mainList null, which the adapter counts as zero rows, so
				// the empty view shows.
				adapter = new UnfriendListAdapter(getBaseContext(), mainList, false);
				runOnUiThread(applyAdapterRunnable);
			}
		});
		waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_manage_friends_wait_for_block_list));
		waiting_dialog.show(getSupportFragmentManager(), "");

		t.start();
	}

	private void fetchHiddenList() {
		mainList = CocoDirector.getInstance().getHiddenFriendsList();
		// The true flag makes the adapter hide the first button and label the second for unhiding.
		adapter = new UnfriendListAdapter(getBaseContext(), mainList, true);
		i_lst_list.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * When shown, each text change forwards the query to adapter.setSearchString and shows the
	 * cancel button only while there is text. onCreate calls this once; a second call with true
	 * would add a second TextWatcher.
	 */
	private void showSearchField(boolean show) {
		if (show) {
			findViewById(R.id.i_lay_search).setVisibility(View.VISIBLE);
			findViewById(R.id.i_lay_search_separator).setVisibility(View.VISIBLE);
			final EditText editor = (EditText) findViewById(R.id.i_edt_search);
			final Button cancel = (Button) findViewById(R.id.i_btn_cancel_search);

			editor.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						cancel.setVisibility(View.VISIBLE);
					} else {
						cancel.setVisibility(View.INVISIBLE);
					}

					if (adapter != null) {
						adapter.setSearchString(s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting empty text fires onTextChanged, which also resets the adapter's
					// search to an empty string.
					editor.setText("");
					cancel.setVisibility(View.INVISIBLE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});
		} else {
			findViewById(R.id.i_lay_search).setVisibility(View.GONE);
			findViewById(R.id.i_lay_search_separator).setVisibility(View.GONE);
		}
	}

	/**
	 * The target view is also the list's empty view, so this sets the message shown when there are
	 * no rows.
	 */
	private void setEmptyViewText(int resid) {
		((TextView) findViewById(R.id.i_txt_empty_view)).setText(resid);
	}
}
