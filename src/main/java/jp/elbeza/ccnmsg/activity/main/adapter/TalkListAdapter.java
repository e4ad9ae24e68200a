/*
 * Binds talk-room models into list rows, showing the time since the room's rmd timestamp, the last
 * message, a member count, the user's own unread count and a portrait. The portrait comes from the
 * first other participant's thumbnail, or from the group's photo for "C" rooms. Rows whose model
 * has ui_edit set get a lazily built overlay pane with peek and delete buttons. getView remembers
 * the parent ListView and the edit-mode row, and editButtonHandler forwards a button click to that
 * ListView as an item click carrying the button id. notifyDataSetChanged(true) makes the next edit
 * pane bound animate in once.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.group.GroupDbManager;
import jp.elbeza.ccnmsg.service.group.GroupModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMsgReadInfo;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkRoomModel.ParticipantDetail;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;
import jp.elbeza.ccnmsg.view.AutoClickButton;
import jp.elbeza.ccnmsg.view.PortraitView;

/**
 * トークルームのリストで使用する BaseAdapter 実装クラス。
 */
public class TalkListAdapter extends BaseAdapter {
	/**
	 * Set as the view ids of the edit buttons and passed back as the id argument of
	 * performItemClick, so the list's item-click listener can tell delete from peek.
	 */
	public static final int EDIT_BUTTON_DELETE = 1;
	public static final int EDIT_BUTTON_PEEK = 2;
	
	private Context context;
	private List list;
	private LayoutInflater inflater;
	/**
	 * Captured once in the constructor; every row's relative time is measured against this moment,
	 * not against the time the row is bound.
	 */
	private Calendar now;
	private IconImageCacheManager cacheManager;
	/**
	 * Used to find the user's own entry in the read info, and to skip the user when choosing whose
	 * portrait to show.
	 */
	private String myUserkey;
	/**
	 * One-shot flag set by notifyDataSetChanged(boolean) and cleared by the first edit-mode row
	 * bound after it.
	 */
	private boolean animate = false;
	
	public TalkListAdapter(Context context, List list, IconImageCacheManager cacheManager) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.now = Calendar.getInstance();
		this.context = context;
		this.list = list;
		this.cacheManager = cacheManager;
		CocoDirector director = CocoDirector.getInstance();
		this.myUserkey = director.getMyUserkey();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept so editButtonHandler can call performItemClick on the list; it is refreshed on each
		// bind.
		viewParent = (ListView)parent;
		
		// A recycled view still holds the previous row's state, so the member count, unread badge
		// and edit pane below are each set or hidden explicitly.
		if (convertView == null) {	// インフレーションが必要である時（＝新規生成時を含む）
    		convertView = inflater.inflate(R.layout.itm_n_talk_room_list, null);	// レイアウトのインフレーション
		}
		TalkRoomModel talk_thread = (TalkRoomModel)list.get(position);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(talk_thread.rmd);

		((TextView)convertView.findViewById(R.id.i_txt_reg_time)).setText(DateFormatUtility.getTimeForPast(now,then));
		
		((TextView)convertView.findViewById(R.id.i_txt_last_message)).setText(talk_thread.ltxt);

		// "N" rooms hide the member count; any other type shows the size of szdetail, e.g. three
		// participants show "3".
		if(talk_thread.type.equals("N"))
			convertView.findViewById(R.id.i_txt_members).setVisibility(View.GONE);
		else {
			TextView i_txt_members = (TextView)convertView.findViewById(R.id.i_txt_members);
			i_txt_members.setVisibility(View.VISIBLE);
			i_txt_members.setText(""+talk_thread.szdetail.size());
		}
		
		TextView i_txt_unread = (TextView)convertView.findViewById(R.id.i_txt_unread); 
		// Hidden first so that a recycled row never keeps another room's badge.
		i_txt_unread.setVisibility(View.GONE);
		if(talk_thread.rz != null)	// 既読情報から自分の未読件数を表示する
		{
			for(TalkMsgReadInfo user : talk_thread.rz)
			{
				// The loop stops at the first entry for the user. A count of 0 leaves the badge
				// hidden, and a count of 5 shows "5".
				if(user.uidenc.equals(myUserkey))
				{
					if(user.ucnt > 0)
					{
						i_txt_unread.setVisibility(View.VISIBLE);
						i_txt_unread.setText(""+user.ucnt);	// TODO: Large Text
					}
					break;
				}
			}
		}
		
		PortraitView portrait = (PortraitView)convertView.findViewById(R.id.i_img_portrait);
		Bitmap bm = null;
		int size = context.getResources().getDimensionPixelSize(R.dimen.cv_portrait_size);
		// Other room types take the thumbnail of the first participant who is not the user and has
		// a non-null photoThumbPath. "C" rooms look up their group by grpid instead.
		if(!talk_thread.type.equals("C"))
		{
			for(ParticipantDetail detail : talk_thread.szdetail)	// 最初の相手の photo を出す
			{
				if(detail.uidenc.equals(myUserkey) == false && detail.photoThumbPath != null)
				{
					bm = cacheManager.getImageBitmapFromUrlInSize(detail.photoThumbPath, portrait, size, size, true);
					break;
				}
			}
		} else {
			// メンバーのパスじゃなくって、グループの photo を使う
			GroupDbManager gdb = CocoDirector.getInstance().getGroupDbManager();
			GroupModel group = gdb.findGroup(talk_thread.grpid);
			if(group != null) {
				bm = cacheManager.getImageBitmapFromUrlInSize(group.photourl, portrait, size, size, true);
			}
		}
		
		((TextView)convertView.findViewById(R.id.i_txt_title)).setText(talk_thread.getChatRoomTitle(context));

		// With no bitmap, "N" rooms get the single-person placeholder and all other types the
		// group placeholder.
		if(bm != null) {
			portrait.setImageBitmap(bm);
		} else {
			if(talk_thread.type.equals("N"))
				portrait.setImageResource(R.drawable.img_n_no_photo);
			else
				portrait.setImageResource(R.drawable.img_n_no_group_photo_small);
		}
		
		// Child 1 exists only after an edit pane has been added to this view, so on a fresh view
		// it is null. The pane is then built the first time the row enters edit mode and reused
		// with the recycled view.
		LinearLayout edit_mode = (LinearLayout)((FrameLayout)convertView).getChildAt(1);	// thumb の次、編集ビュー
		if(talk_thread.ui_edit) {
			if(edit_mode == null)	// 編集ビューがまだない場合、ここで作って差し込む
			{
				edit_mode = createEditPane();
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.CENTER_VERTICAL;
				((FrameLayout)convertView).addView(edit_mode, flp);
			}
			// Only the most recently bound edit-mode row is remembered, and button clicks report
			// that view and position.
			selectedView = convertView;
			selectedPosition = position;
			edit_mode.setVisibility(View.VISIBLE);
			// Child indexes follow createEditPane: 0 is the line, 1 the peek button, 2 the delete
			// button.
			edit_mode.getChildAt(1).setPressed(false);
			
			// Staggered entry: the line starts at 0 ms, peek at 100 ms and delete at 200 ms, and
			// each runs for 300 ms.
			if(animate)
			{
				Animation animation = createAnimation();
		    	edit_mode.getChildAt(0).startAnimation(animation);
		    	
		    	animation = createAnimation();
		    	animation.setStartOffset(100);
		    	edit_mode.getChildAt(1).startAnimation(animation);
		    	
		    	animation = createAnimation();
		    	animation.setStartOffset(200);
		    	edit_mode.getChildAt(2).startAnimation(animation);
		    	
		    	// Cleared so that later rebinds, such as from scrolling, do not replay the
		    	// animation.
		    	animate = false;
			}
		} else {
			if(edit_mode != null)
				edit_mode.setVisibility(View.GONE);
		}
    	
		return convertView;
	}
	/**
	 * v.getId() is EDIT_BUTTON_PEEK or EDIT_BUTTON_DELETE and reaches the list's listener as the
	 * item id.
	 */
	private View.OnClickListener editButtonHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewParent.performItemClick(selectedView, selectedPosition, v.getId());	// parent's item
		}
	};
	private ListView viewParent;
	private int selectedPosition;
	private View selectedView;
	
	public void notifyDataSetChanged(boolean animate) {
		// Set before the super call so the rebinding it triggers sees the flag.
		this.animate = animate;
		super.notifyDataSetChanged();
	}
	/**
	 * The order of addView fixes the child indexes that getView relies on: a grey 2-pixel line
	 * that takes the free width, then peek, then delete.
	 */
	private LinearLayout createEditPane() {
		LinearLayout view = new LinearLayout(context);
		// An alpha of 0x33 is 51/255, about 20%.
		view.setBackgroundColor(0x33FFFFFF);	// 20% white
		int padding = context.getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
		view.setPadding(padding, 0, padding, 0);
		view.setOrientation(LinearLayout.HORIZONTAL);
		
		View line = new View(context);
		line.setBackgroundColor(0xFF999999);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, 2);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.weight = 1.0f;
		view.addView(line, lp);
		lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.cv_dp_5);
		view.addView(createEditButton(EDIT_BUTTON_PEEK, R.string.l_talk_list_edit_peek), lp);
		// Both buttons share the same LayoutParams, so each gets the same left margin and vertical
		// centring.
		view.addView(createEditButton(EDIT_BUTTON_DELETE, R.string.l_common_delete), lp);
		return view;
	}
	
	protected Button createEditButton(int id, int stringResId) {
		int padding = context.getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
		AutoClickButton button = new AutoClickButton(context);
		button.setOnClickListener(editButtonHandler);
		button.setBackgroundResource(R.drawable.btn_n_round_red_small);
		// This id is what the click handler passes to performItemClick.
		button.setId(id);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setText(stringResId);
		button.setPressed(false);
		button.setPadding(padding, 0, padding, 0);
		return button;
	}
	
	/**
	 * Fades from alpha 0 to 1 while sliding in from 30 px to the left over 300 ms.
	 * AnimationSet(true) makes both parts share one interpolator.
	 */
	protected Animation createAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(300);
		animationSet.addAnimation(alphaAnimation);
		
		TranslateAnimation translateAnimation = new TranslateAnimation(-30, 0, 0, 0);
		translateAnimation.setDuration(300);
		animationSet.addAnimation(translateAnimation);
		
		return animationSet;
	}
}
