/*
 * Base class for expandable lists whose groups are SubGroupModel entries, each holding a list of
 * children, where subclasses supply the row views. It maps the shared list to group and child
 * counts and ids, keeps a search string that subclasses test rows against through isVisible, and
 * stores an animate flag plus an entrance animation for rows. Subclasses create red edit buttons
 * with createEditButton. One shared click handler forwards each button's view id to the listener
 * set by setOnEditButtonListener. Any list change should be followed by a notifyDataSetChanged
 * call so the view redraws.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.SubGroupModel;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;
import jp.elbeza.ccnmsg.utility.KoreanChosungSearchUtility;
import jp.elbeza.ccnmsg.view.AutoClickButton;

public abstract class BaseFriendsAndGroupAdatper extends BaseExpandableListAdapter {

	/**
	 * Length in milliseconds of both parts of the row entrance animation built by createAnimation.
	 */
	private static final long DURATION = 300L;
	
	/**
	 * Receives edit-button clicks. The id passed is the view id that createEditButton gave the
	 * button, so the constants below can serve as those ids and tell the buttons apart.
	 */
	public static interface OnEditButtonListener {

		// ========================================================================
		// Constants
		// ========================================================================
		public static final int EDIT_BUTTON_LEAVE = 3497;
		public static final int EDIT_BUTTON_BLOCK = 9582;
		public static final int EDIT_BUTTON_HIDE = 5934;
		
		// ========================================================================
		// Public
		// ========================================================================
		public void onEditButtonClicked(int id);
		
	}
	
	// ========================================================================
	// Variables
	// ========================================================================
	protected List<SubGroupModel> list;
	protected LayoutInflater inflater;
	protected Context context;
	protected IconImageCacheManager cacheManager;
	protected boolean animate;
	/**
	 * Holds null or a trimmed string; setSearchString is the only writer in this class.
	 */
	protected String searchString;
	private OnEditButtonListener listener;
	
	// ========================================================================
	// Constructors
	// ========================================================================
	public BaseFriendsAndGroupAdatper(Context context, List list, IconImageCacheManager cacheManager) {
		this.inflater = LayoutInflater.from(context);
		this.context  = context;
		this.list     = list;
		this.cacheManager = cacheManager;
	}
	
	public List<SubGroupModel> getList() {
		return this.list;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Gives null when the adapter has no list or the group has no children, matching the 0
		// that getChildrenCount reports for those cases.
		return this.list == null || this.list.get(groupPosition).children == null ? null : this.list.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids follow their group id (groupPosition * 100) with a +1 offset, so child 0 of a
		// group never takes the group's own id. Example: group 2, child 5 gives 200 + 5 + 1 = 206,
		// while group 2 itself is 200.
		return (groupPosition * 100) + childPosition + 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The base returns no view, so the rows come from the subclass.
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.list == null || this.list.get(groupPosition).children == null ? 0 : this.list.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.list == null ? null : this.list.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.list == null ? 0 : this.list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Multiples of 100 leave room for the child ids built in getChildId; hasStableIds relies
		// on these position-derived ids.
		return groupPosition * 100;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Any group drawn while collapsed is expanded at once, so groups stay open in the list.
		// The cast assumes the parent is an ExpandableListView.
		if (!isExpanded) {
			((ExpandableListView)parent).expandGroup(groupPosition);
		}
		return null;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Stores the flag before the redraw so subclasses can read it while rebuilding rows. It stays
	 * set for later redraws, including those started by setSearchString, until this method is
	 * called again.
	 */
	public void notifyDataSetChanged(boolean animate) {
		this.animate = animate;
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Fade-in combined with a short slide in from the left.
	 */
	protected Animation createAnimation() {
		// Passing true makes the fade and the slide share one interpolator. Both run together for
		// DURATION: the alpha goes from 0 to 1 while the row moves from 30 pixels left of its
		// place back to 0.
		AnimationSet as = new AnimationSet(true);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
		alphaAnimation.setDuration(DURATION);
		
		as.addAnimation(alphaAnimation);
		
		TranslateAnimation translation = new TranslateAnimation(-30, 0, 0, 0);
		translation.setDuration(DURATION);
		
		as.addAnimation(translation);
		
		return as;
	}

	public void setOnEditButtonListener(OnEditButtonListener listener) {
		this.listener = listener;
	}
	
	protected Button createEditButton(int id, int text) {
		
		// Horizontal padding comes from a dimension resource, so it scales with screen density.
		final int PADDING = this.context
				.getResources()
				.getDimensionPixelSize(R.dimen.cv_dp_10);
		
		AutoClickButton button = new AutoClickButton(this.context);
		// Every edit button goes through the same handler, which tells them apart only by the id
		// set below.
		button.setOnClickListener(this.editButtonHandler);
		button.setBackgroundResource(R.drawable.btn_n_round_red_small);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setId(id);
		button.setText(text);
		button.setPressed(false);
		button.setPadding(PADDING, 0, PADDING, 0);
		
		return button;
	}

	// ========================================================================
	// Search
	// ========================================================================
	public void setSearchString(final String searchString) {
		// A null value stays null, and anything else is trimmed. Example: "  ab " becomes "ab",
		// while "   " becomes "", which hasSearchString treats as no search.
		this.searchString = searchString == null ? searchString : searchString.trim();
		this.notifyDataSetChanged();
	}
	
	protected boolean isVisible(String searchTarget) {
		// With no search string every target is shown. Otherwise the target must contain the
		// search text, or pass the Korean initial-consonant match. When a search is active,
		// searchTarget must not be null.
		return !this.hasSearchString() 
				|| searchTarget.contains(searchString)
				|| KoreanChosungSearchUtility.matchString(searchTarget, this.searchString);
	}
	
	protected boolean hasSearchString() {
		return this.searchString != null && this.searchString.length() > 0;
	}

	// ========================================================================
	// Edit button
	// ========================================================================
	protected View.OnClickListener editButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks before a listener is set are dropped.
			if( listener != null ) {
				listener.onEditButtonClicked(v.getId());
			}
		}
	};
}
