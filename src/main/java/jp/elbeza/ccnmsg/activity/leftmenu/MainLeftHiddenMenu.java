/*
 * Builds and runs the left sliding menu of the main screen. initializeView stacks a profile row, a
 * search-ID row and titled item rows into i_lay_menus, and gives each item row a view id equal to
 * a MenuItems ordinal. Clicks come back through handleButtons with that id, which maps it to the
 * enum and starts the matching screen; the search-ID row instead opens an editor for a result.
 * onActivityResult sends the edited ID through a SettingThread, and the waiting dialog it creates
 * is shown by onPostResume. onProfileChanged and checkNewsTag later find rows built here by the
 * same ids and refresh them.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.BaseHiddenMenuHelper;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.CocoError;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;
import jp.elbeza.ccnmsg.view.PortraitView;
import jp.elbeza.sharelib.ShareUtility;

/**
 * 메인의 좌측 숨겨진 메뉴
 */
public class MainLeftHiddenMenu extends BaseHiddenMenuHelper {

	/**
	 * View id for the search-ID row, set far above every MenuItems ordinal (0 to 13) so
	 * handleButtons can test for it before doing the ordinal lookup.
	 */
	private static final int SEARCH_ID_FIELD_VIEW_ID	= 836568;
	
	/**
	 * Non-null only while a search-ID change is pending. onActivityResult creates it, onPostResume
	 * shows it, and the SettingThread listener dismisses it and sets it back to null on the UI
	 * thread.
	 */
	private WaitingDialog waiting_dialog = null;
	public MainLeftHiddenMenu(FragmentActivity activity, SlidingMenu menu) {
		super(activity, menu);
	}
	
    /**
     * Ordinals double as view ids for the menu rows, so the order here must stay in step with the
     * id counter in initializeView. For example, ID_NEWS is ordinal 5 and is the second row
     * created.
     */
    public enum MenuItems {
    	ID_EDIT_PROFILE,
    	ID_MAKE_STAMP,
    	ID_MY_STAMP_EDIT,
    	ID_STAMP_DOWNLOAD,
    	ID_RECOMMEND_STAMP,
    	
    	ID_NEWS,
    	ID_CONTACT_US,
    	
    	ID_REGISTER_EMAIL,
    	ID_TALKROOM_SETTING,
    	ID_ALARM_SETTING,
    	ID_MANAGE_FRIEND,
    	ID_MANAGE_PRIVACY,
    	
    	ID_HELP,
    	ID_ABOUT
    }
    
	/**
	 * Activity별 구현해야하는 Layout Resource
	 */
	@Override protected int getLayoutResId() {   	
    	return R.layout.scr_n_hidden_menu;
    }
    
	@Override protected void initializeView(View view) {
    	// One set of layout params, full width and wrapped height, is shared by every row added to
    	// i_lay_menus.
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	LinearLayout	i_lay_menus	= (LinearLayout)		view.findViewById(R.id.i_lay_menus);
    	
    	{	/* Portrait */
	    	LinearLayout portraitLayer = (LinearLayout) inflater.inflate(R.layout.itm_n_hidden_profile, null);
	    	
	    	// Ordinal 0, so a tap on the profile row reaches handleButtons as ID_EDIT_PROFILE.
	    	portraitLayer.setId(MenuItems.ID_EDIT_PROFILE.ordinal());
	    	portraitLayer.setOnClickListener(buttonHandler);
	    	i_lay_menus.addView(portraitLayer, lp);
	    	
	    	ProfileData profile = CocoDirector.getInstance().getProfileData();
	    	PortraitView portrait = (PortraitView) portraitLayer.findViewById(R.id.i_img_portrait);
	        IconImageCacheManager cacheManager = new IconImageCacheManager(activity);
	        Bitmap photo = null;
	        
	        // Reads the local profile.jpg through the cache manager and passes it the portrait
	        // view; if no bitmap comes back, the placeholder image is used.
	        if ( cacheManager != null )
	        	photo = cacheManager.getImageBitmapFromLocalFile("", "profile.jpg", portrait);
	        
	        if ( photo != null )
	        	portrait.setImageBitmap(photo);
	        else
	        	portrait.setImageResource(R.drawable.img_n_no_photo);
	        
	        TextView nickname = (TextView) portraitLayer.findViewById(R.id.i_txt_nickname);
	        nickname.setText(profile.nickname);
	        
	        
	        /* Search ID */
	    	
	    	LinearLayout idLayer = (LinearLayout) this.getMenuItemView(R.drawable.ico_n_hidden_id, R.string.l_hidden_menu_id, SEARCH_ID_FIELD_VIEW_ID);
	    	
	    	// The search ID text is appended after the children built by getMenuItemView. Later
	    	// code reads it back as child index 2 of this row.
	    	TextView idtext = new TextView(this.getBaseContext());
	    	idtext.setBackgroundResource(R.drawable.bgi_n_hidden_id);
	    	idtext.setGravity(Gravity.CENTER);
	    	idtext.setText(profile.searchId);
	    	idtext.setTextColor(activity.getResources().getColor(R.color.c_base_text_red));
	    	idtext.setTextSize(15);
	    	
	    	// Zero width with weight 1 makes the ID text fill whatever width is left in the row,
	    	// between the 20dp left margin and the 10dp right margin.
	    	LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
	    	plp.weight			= 1.0f;
	    	plp.gravity			= Gravity.CENTER_VERTICAL;
	    	plp.rightMargin		= activity.getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
	    	plp.leftMargin		= activity.getResources().getDimensionPixelSize(R.dimen.cv_dp_20);
	    	
	    	idLayer.addView(idtext, plp);
	    	i_lay_menus.addView(idLayer, lp);
    	}
    	
    	// Starts at 4, the ordinal of ID_RECOMMEND_STAMP, because ordinals 1 to 3 get no row. Each
    	// id++ below takes the next ordinal, so the rows must be added in enum order: news gets 5,
    	// contact 6, and so on up to about at 13.
    	int id = 4;
    	
    	{	/* Category of my stamps */
    		i_lay_menus.addView(this.getMenuTitleView(R.string.l_hidden_menu_title_my), lp);
    		i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_edit_stamp, R.string.l_hidden_menu_recommend_stamp, id++), lp);
	    	
    	}

        {	/* Category of news */
	    	i_lay_menus.addView(this.getMenuTitleView(R.string.l_hidden_menu_title_notice), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_info, 		R.string.l_hidden_menu_news, 		id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_help, 		R.string.l_hidden_menu_contact_us, 	id++), lp);
    	}
        
        {	/* settings */
	    	i_lay_menus.addView(this.getMenuTitleView(R.string.l_hidden_menu_title_setting), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_mail, 				R.string.l_hidden_menu_register_mail_address, 	id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_talk_setting,		R.string.l_hidden_menu_talk_room_setting, 		id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_alarm,				R.string.l_hidden_menu_alarm_setting, 			id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_friend_setting,	R.string.l_hidden_menu_manage_friend, 			id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_privacy,			R.string.l_hidden_menu_manage_privacy, 			id++), lp);
    	}
        
        {	/* FAQ & About */
	    	i_lay_menus.addView(this.getMenuTitleView(R.string.l_hidden_menu_title_other), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_help, 	R.string.l_hidden_menu_help, 	id++), lp);
	    	i_lay_menus.addView(this.getMenuItemView(R.drawable.ico_n_hidden_connect, 	R.string.l_hidden_menu_about, 	id++), lp);
        }

	}

	/**
	 * Called with the clicked view's id. The search-ID id is checked first, and any other id is
	 * treated as a MenuItems ordinal.
	 */
	protected void handleButtons(View button, int id)
    {
    	if ( id == SEARCH_ID_FIELD_VIEW_ID ) {
    		ProfileData profile = CocoDirector.getInstance().getProfileData();
            Intent			intent = new Intent(getBaseContext(), SimpleViewActivity.class);
            
            intent.putExtra("viewer_type",		SimpleViewActivity.ViewType.EDITOR);
            intent.putExtra("animation_init",	new int[] { R.anim.enter_from_bottom, R.anim.exit_to_back });
            intent.putExtra("animation_end",	new int[] { R.anim.enter_from_back, R.anim.exit_to_bottom });
            intent.putExtra("ba_title",			getString(R.string.l_edit_profile_id));
            intent.putExtra("ba_edit_msg",		getString(R.string.l_edit_profile_enter_id));
            intent.putExtra("ba_count",			15);	
            intent.putExtra("ba_edit_default",	profile.searchId);

    		// This request code must match the one checked in onActivityResult, which receives the
    		// edited ID.
    		activity.startActivityForResult(intent, 37698);
    	}
    	else {
	    	final MenuItems[] items = MenuItems.values();
	
	    	// Ids at or beyond the enum size do nothing. For example, 13 maps to ID_ABOUT and 14
	    	// is ignored.
	    	if ( id < items.length ) {
	    		final MenuItems itemId = items[id]; 
	    		
	    		if ( itemId == MenuItems.ID_CONTACT_US ) {
	
	    			if ( this.activity != null ) {
			    		boolean isMainScreen = activity instanceof MainScreenWithPager;
	    			}

		            // Contact us sends an email instead of starting a menu screen, so it skips the
		            // intent flags below.
		            ShareUtility.sendContactUsEmail(activity);
	    		}
	    		else {
	    			Intent intent;
	    			// Items with no dedicated factory, such as ID_RECOMMEND_STAMP and
	    			// ID_TALKROOM_SETTING, fall through to a plain LeftHiddenMenuActivity intent.
	    			if ( itemId == MenuItems.ID_EDIT_PROFILE )
	    				intent	= new Intent(getBaseContext(), EditProfileActivity.class);
	    			else if ( itemId == MenuItems.ID_NEWS )
	    				intent	= LeftHiddenMenuActivity.newNewsIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_REGISTER_EMAIL )
	    				intent	= LeftHiddenMenuActivity.newRegisterEmailIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_ALARM_SETTING )
	    				intent	= LeftHiddenMenuActivity.newNotificationSettingIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_MANAGE_FRIEND )
	    				intent	= LeftHiddenMenuActivity.newManageFriendIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_MANAGE_PRIVACY )
	    				intent	= LeftHiddenMenuActivity.newPrivacySettingIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_HELP )
	    				intent	= LeftHiddenMenuActivity.newHelpIntent(getBaseContext());
	    			else if ( itemId == MenuItems.ID_ABOUT )
	    				intent	= LeftHiddenMenuActivity.newAboutIntent(getBaseContext());
	    			else
	    				intent	= new Intent(getBaseContext(), LeftHiddenMenuActivity.class);
	    			// CLEAR_TOP together with SINGLE_TOP brings an existing instance of the target
	    			// activity to the front and delivers the intent to it, instead of stacking a
	    			// new copy.
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			activity.startActivity(intent);
	    		}
	    	}
    	}
    }
    
	/**
	 * onActivityResult runs before the activity resumes, so the dialog created there is only shown
	 * here, once the activity is resumed.
	 */
	public void onPostResume() {
		if ( this.waiting_dialog != null ) {
			this.waiting_dialog.show(activity.getSupportFragmentManager(), null);
		}
	}
	
    /**
     * Returns true only when it has handled an OK result from the search-ID editor, so the caller
     * can skip other handlers.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ( requestCode == 37698 ) {
    		if ( resultCode == Activity.RESULT_OK ) {
    			final LinearLayout menu_item = (LinearLayout) this.findViewById(SEARCH_ID_FIELD_VIEW_ID); 
				// Child index 2 is the ID text added in initializeView. It stays null if the row
				// is not found, and each later use checks for that.
				final TextView idtext	= menu_item != null ? (TextView)menu_item.getChildAt(2) : null;
	   			
		    	waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_common_making_changes));
	
	   			final TextView view		= idtext;
	   			final String resultString = data.getStringExtra("ba_edit_msg");
				SettingThread t = new SettingThread("/rpc/setting/profile/setsearchid");
				
				t.addParam("searchid", resultString);
				// Server outcome: if the call failed, the text reverts to the stored ID and an
				// error-code message or a generic message is shown. If the detail string is "DUP",
				// the text reverts and a duplicate-ID message is shown. Otherwise the new ID is
				// stored and saved. View and dialog changes are posted with runOnUiThread.
				t.setCompleteListener(new CocoCompleteListener() {
					public void onComplete(final CocoResultModel result, Object obj) {

						activity.runOnUiThread(new Runnable() { public void run() {
							if ( waiting_dialog != null )
								waiting_dialog.dismiss();
							waiting_dialog = null;
						}});
						
						final ProfileData profile	= CocoDirector.getInstance().getProfileData();
						String resultdetail				= (String) obj;
						
						if ( !result.isSuccess() ) {
				    		activity.runOnUiThread(new Runnable() { public void run() {
				    			if ( view != null )
				    				view.setText(profile.searchId);
		    					if ( result.getEcode() != 0 )
		    				        Toast.makeText(MainLeftHiddenMenu.this.getBaseContext(), CocoError.getErrorResourceId(result.getEcode()), Toast.LENGTH_LONG).show();
		    					else
		    				        Toast.makeText(MainLeftHiddenMenu.this.getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
				    		}});
						}
						else if ( resultdetail.equals("DUP") ) {
				    		activity.runOnUiThread(new Runnable() { public void run() {
				    			if ( view != null )
				    				view.setText(profile.searchId);
	    				        Toast.makeText(MainLeftHiddenMenu.this.getBaseContext(), R.string.e_edit_profile_dup_id, Toast.LENGTH_LONG).show();
				    		}});
						}
						else {
			    			// The profile is updated only after the server accepts the ID, so a
			    			// failure leaves the stored value unchanged for the revert paths
			    			// above.
			    			profile.searchId = resultString;
			    			CocoDirector.getInstance().saveProfileData(profile);
						}
					}
				});
				t.start();
				
				// The new ID is shown right away, before the server answers; the listener restores
				// the old value if the change is rejected.
				if ( idtext != null )
					idtext.setText(resultString);
				
	    		return true;
    		}
    	}		
    	
    	return false;
    }

	/**
	 * Refreshes the portrait, nickname and search ID in rows already built by initializeView;
	 * views that cannot be found are skipped.
	 */
	public void onProfileChanged(Intent intent) {
		ProfileData profile = CocoDirector.getInstance().getProfileData();
    	IconImageCacheManager cacheManager = new IconImageCacheManager(activity);
    	PortraitView portrait = (PortraitView)findViewById(R.id.i_img_portrait);
    	
    	if ( cacheManager != null )
    		cacheManager.getImageBitmapFromLocalFile("", "profile.jpg", portrait);
    	
    	((TextView)findViewById(R.id.i_txt_nickname)).setText(profile.nickname);
    	
    	LinearLayout	menu_item	= (LinearLayout) findViewById(SEARCH_ID_FIELD_VIEW_ID);
    	
    	if ( menu_item != null ) {
    		// Same child index 2 as in initializeView, where the ID text was appended.
    		TextView idtext	= (TextView)menu_item.getChildAt(2);
    		if ( idtext != null )
    			idtext.setText(profile.searchId);
    	}
	}

	/**
	 * news tag 확인
	 */
	public void checkNewsTag(boolean hasNewNews) {
    	// The news row is found by the ordinal of ID_NEWS, which initializeView assigned as that
    	// row's view id.
    	LinearLayout		menu_item	= (LinearLayout) this.findViewById(MenuItems.ID_NEWS.ordinal());;
    	
    	if ( menu_item != null ) {
    		TextView iconViewer = (TextView)menu_item.getChildAt(2);

    		// initializeView adds no third child to the news row, so the first call appends a
    		// weighted TextView to hold the tag, and later calls reuse it.
    		if ( iconViewer == null ) {
		    	iconViewer = new TextView(this.getBaseContext());
				LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		    	plp.weight			= 1.0f;
		    	plp.gravity			= Gravity.CENTER_VERTICAL;
		    	menu_item.addView(iconViewer, plp);
    		}
    		
    		if ( hasNewNews ) {
    			// The tag is drawn as a right-side compound drawable, and all four zeros clear it.
    			iconViewer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_new_tag, 0);
    		}
    		else {
    			iconViewer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    		}
    	}		
	}
}
