/*
 * Shows one chat message as a list row: a portrait, a content frame, a status line and a resend
 * button, all built in code by the constructor. setContent puts a content view into the frame, and
 * setMessageData then binds a message model to it. setMessageData lays the row out as a centered
 * system row, a right-side row for the user's own message, or a left-side row for someone else's
 * message, and sets the click listeners. setContent must come before setMessageData, because the
 * bind step casts content_view to a View and reads its background mode. The row's ticker calls
 * tick to fade out viewed timed messages, and the resend and delete paths work through confirm
 * dialogs shown on the activity.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting.BubbleColorTheme;
import jp.elbeza.ccnmsg.activity.talk.bubble.IBubbleContentView.BackgroundMode;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkModels.TalkMessageModel;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;
import jp.elbeza.ccnmsg.view.AutoClickButton;
import jp.elbeza.ccnmsg.view.InitialImageView;

public class TT_TalkBubble extends LinearLayout{

	/**
	 * Stays null until setMessageData runs; getMessageId and tick check for that null.
	 */
	private TalkMessageModel msg_data = null;
	/**
	 * Set by setContent; its view is the only child of the i_lay_content frame.
	 */
	private IBubbleContentView content_view;
	private TalkActivity activity;
	
	/**
	 * Passes whether ui_rtime is above one minute (60,000 ms) and the raw value itself; for
	 * example, 90,000 gives true.
	 */
	private OnClickListener content_clicker = new OnClickListener(){
		@Override
		public void onClick(View v){
			content_view.onClicked( msg_data.ui_rtime > 1 * 60 * 1000, msg_data.ui_rtime);
		}
	};
	
	// A long press opens the edit menu of bubbles that offer one; the others leave it unhandled.
	private OnLongClickListener content_long_clicker = new OnLongClickListener(){
		@Override
		public boolean onLongClick(View v){
			if( content_view.getEditItems() == null ) return false;
			activity.showBubbleEditButton(content_view);
			return true;
		}
	};
	
	/**
	 * Attached to the send-failed button, which is visible only on the user's own messages in
	 * status "F"; the dialog offers resend or delete.
	 */
	private OnClickListener resendClicker = new OnClickListener(){
		@Override
		public void onClick(View v){
			
			final String title = null;
			String message = activity.getString(R.string.e_talk_send_failed);
			int positiveButtonResourceId = R.string.l_talk_resend;
			int negativeButtonResourceId = R.string.l_talk_delete;
			DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Status "W" makes changeLayout show the sending icon once the adapter rebinds
					// the rows; the message is sent again with the model's text, data, type, rd
					// and ui_rtime cast to int.
					msg_data.sta = "W";
					activity.mSendMessageDelegater.sendMessage(msg_data.txt, msg_data.mdata, msg_data.mtype, msg_data.rd, (int)msg_data.ui_rtime, false);
					activity.adapter.notifyDataSetChanged();
				}
			};
			
			DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Deletes without a second question; refresh true sets status "R" so the row
					// is dropped.
					deleteBubbleMessage( true, false );
				}
			};
			
			new SimpleConfirmDialog(
					title,
					message,
					positiveButtonResourceId,
					positiveBtnListener,
					negativeButtonResourceId,
					negativeBtnListener
					)
				.show(activity.getSupportFragmentManager(), null);
		}
	};
	
	public TT_TalkBubble( TalkActivity _activity ){
		// The view is built on the activity's base context, while dialogs and activity calls go
		// through the TalkActivity kept in activity.
		super( _activity.getBaseContext() );
		activity = _activity;
		// Builds the child views with fixed ids; every later findViewById call depends on those
		// ids.
		createBubbleView( activity.getBaseContext() );
	}
	
	public void setContent( IBubbleContentView _content_view){
		content_view = _content_view;
		content_view.setBubble( this );
		
		FrameLayout content_pane = (FrameLayout) findViewById( R.id.i_lay_content );
		// A reused row may still hold an earlier content view, so it is removed first and the
		// frame keeps exactly one child.
		if(content_pane.getChildCount() > 0 ) 
			content_pane.removeAllViews();
		
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		content_pane.addView( (View)content_view, new FrameLayout.LayoutParams( -1, -2 ));
		
	}
	
	public int getContentType(){
		// Returns -1 while no content is set.
		return ( content_view == null ) ? -1 : content_view.getType();
	}
	
	public TalkActivity getActivity(){
		return activity;
	}
	
	public String getMessageId(){
		return msg_data == null ? null : msg_data.mid;
	}
	
	// Fades a viewed timed message out during the second half of its remaining time.
	public void tick(){
		
		// Stays fully opaque unless the message is viewed ("V"), is not a date separator and has a
		// ui_rtime of at least one second.
		if( msg_data == null 
				|| msg_data.sta == null 
				|| !msg_data.sta.equals("V")
				|| msg_data.ui_date_sep
				|| msg_data.ui_rtime < 1 * 1000 ){
			setBubbleAlpha( 1 );
			return;
		}
			
		// Here ui_rtime is used as an absolute expiry time in ms; the remaining time is clamped to
		// 0 once it has passed.
		long lms= (msg_data.ui_rtime) - System.currentTimeMillis();
		if( lms < 0 ){
			lms = 0;
		}
		
		// Example: with ui_total_rtime 10,000 and lms 6,000, lms is above half, so alpha is 1; lms
		// 3,000 gives 6,000/10,000 = 0.6, and lms 0 gives 0.
		if( lms > msg_data.ui_total_rtime / 2 ){
			setBubbleAlpha( 1 );
		}else{
			setBubbleAlpha( (float)(lms * 2) / msg_data.ui_total_rtime );
		}
		
	}
	
	/**
	 * With ask set, nothing is deleted unless the user confirms; refresh is passed on to
	 * doDeleteMessage either way.
	 */
	public  void deleteBubbleMessage(final boolean refresh, boolean ask){

		if( ask ){
			String message = activity.getString(R.string.m_talk_want_to_delete_msg);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){ doDeleteMessage(refresh); }
			};
			new SimpleConfirmDialog( null, message, clickListener )
			.show(activity.getSupportFragmentManager(), null);
		}else{
			doDeleteMessage(refresh);
		}
	}
	
	public void setMessageData( TalkMessageModel data, BubbleColorTheme bg_theme ){
		msg_data = data;
		
		// Comparing the user's own key with the sender decides the side, the colors, the status
		// icons and the portrait source.
		boolean isMyMessage = CocoDirector.getInstance().getMyUserkey()
		.equals(msg_data.sndenc);

		if( content_view != null ) {
			// Content data is set before changeLayout, which reads content_view.getBackgroundMode.
			content_view.setContentData(data, bg_theme, isMyMessage);
		}
		
		changeLayout( msg_data, isMyMessage, bg_theme );
		// Sets the starting alpha right away instead of waiting for the next tick.
		tick();
		
		((View) content_view).setOnClickListener(content_clicker);
		((View) content_view).setOnLongClickListener(content_long_clicker);
	}

	
	private void createBubbleView(Context context){
		
		final int dp5	= context.getResources().getDimensionPixelSize(R.dimen.cv_dp_5);
		final int dp10	= context.getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
		
		setOrientation(HORIZONTAL);
		
		// The portrait is added first; changeLayout later moves content_holder in front of it or
		// behind it to pick a side.
		InitialImageView portrait = new InitialImageView(context);
		portrait.setId(R.id.i_img_portrait);
		int img_size = getResources().getDimensionPixelSize(
				R.dimen.cv_portrait_size);
		
		LayoutParams params = new LayoutParams(img_size, img_size);
		params.leftMargin	= (int) dp10;
		params.topMargin	= (int) dp5;
		params.rightMargin	= (int) dp10;
		params.bottomMargin	= (int) dp5;
		addView(portrait, params);
		
		RelativeLayout content_holder = new RelativeLayout(context);
		content_holder.setId(R.id.i_lay_content_holder);
		// Width 0 with weight 1 gives the holder all the width the portrait does not use.
		params = new LayoutParams(0, -2);
		params.weight = 1;
		params.topMargin = (int) dp10;
		params.bottomMargin = (int) dp10;
		addView(content_holder, params);
		
		FrameLayout content = new FrameLayout(context);
		content.setId(R.id.i_lay_content);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-2, -2);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		content_holder.addView(content, rlp);
		
		TextView status = new TextView(context);
		status.setId(R.id.i_txt_status);
		status.setTextSize(12);
		status.setCompoundDrawablePadding((int) dp5);
		status.setGravity(Gravity.CENTER);
		status.setSingleLine();
		rlp = new RelativeLayout.LayoutParams(-2, -2);
		// The status text sits under the content frame.
		rlp.addRule(RelativeLayout.BELOW, R.id.i_lay_content);
		content_holder.addView(status, rlp);
		
		// The resend button also sits under the content frame, aligned with its left edge.
		AutoClickButton failed = new AutoClickButton( context );
		failed.setBackgroundResource( R.drawable.btn_n_talk_resend );
		failed.setId( R.id.i_btn_send_failed );
		failed.setOnClickListener(resendClicker);
		
		rlp = new RelativeLayout.LayoutParams( 
				getResources().getDimensionPixelSize(R.dimen.cv_talk_send_fail_button_width),
				getResources().getDimensionPixelSize(R.dimen.cv_talk_send_fail_button_height) );
		rlp.addRule(RelativeLayout.BELOW, R.id.i_lay_content );
		rlp.addRule(RelativeLayout.ALIGN_LEFT, R.id.i_lay_content );
		content_holder.addView(failed, rlp);
	}
	
	private void doDeleteMessage(boolean refresh){
		TalkMsgDbManager tdb = activity.mTalkMsgDbManager;
		// The row is removed from the database by message id only; the "R" status marks this model
		// for the room's ticker to drop from the list on its next refresh.
		tdb.deleteMsg(msg_data.mid);
		// Without refresh the database row is gone but the model keeps its status, so the row
		// stays listed.
		if( refresh == true )
			msg_data.sta = "R"; //refresh行け
	}
	
	public void setBubbleAlpha( float v ){
		// View.setAlpha does not exist before Honeycomb, so a zero-duration AlphaAnimation with
		// fillAfter holds alpha v instead.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
			AlphaAnimation animation =
			new AlphaAnimation(v, v);
			animation.setDuration(0);
			animation.setFillAfter(true);
			startAnimation(animation);
		}else{
			this.setAlpha( v );
		}
		
	}
	
	private void changeLayout( 	final TalkMessageModel data, 
						boolean isMyMessage,
						BubbleColorTheme bg_theme
						){

		final RelativeLayout	content_holder	= (RelativeLayout) findViewById(R.id.i_lay_content_holder);
		final FrameLayout 		i_lay_content	= (FrameLayout) findViewById(R.id.i_lay_content);
		
		// Types 0 and 11 get the centered layout: no portrait, status or button, a full-width
		// frame with the system background, and no side margins on the holder.
		if( data.mtype == 0
				|| data.mtype == 11 ){
			
			findViewById( R.id.i_img_portrait ).setVisibility( View.GONE );
			findViewById( R.id.i_txt_status ).setVisibility( View.GONE );
			findViewById( R.id.i_btn_send_failed ).setVisibility( View.GONE );
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( -1, -2 );
			rlp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			rlp.addRule( RelativeLayout.CENTER_HORIZONTAL );
			
			i_lay_content.setLayoutParams( rlp );
			i_lay_content.setBackgroundResource( R.drawable.bgi_n_talk_sys_msg_x );
			
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) content_holder.getLayoutParams();
			llp.leftMargin = 0;
			llp.rightMargin = 0;
			content_holder.setLayoutParams(llp);
			
		}else{
		
		final InitialImageView	i_img_portrait	= (InitialImageView) findViewById(R.id.i_img_portrait);
		final TextView			i_txt_status	= (TextView)  findViewById(R.id.i_txt_status);
			
			i_img_portrait	.setVisibility(View.VISIBLE);
			findViewById( R.id.i_txt_status ).setVisibility( View.VISIBLE );
			
			// FULL makes the frame match the holder's width; other modes wrap their content.
			IBubbleContentView.BackgroundMode bmode = content_view.getBackgroundMode();

			RelativeLayout.LayoutParams content_rlp = new RelativeLayout.LayoutParams( 
					bmode == BackgroundMode.FULL ? ViewGroup.LayoutParams.MATCH_PARENT : -2, -2 );
			content_rlp.addRule( RelativeLayout.ALIGN_PARENT_TOP );

			LinearLayout.LayoutParams content_holder_llp = (LinearLayout.LayoutParams) content_holder.getLayoutParams();
			final int dp10 = getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
			
			RelativeLayout.LayoutParams status_rlp = (RelativeLayout.LayoutParams) i_txt_status.getLayoutParams();
			// Shows only the time part of rd.
			final CharSequence date = DateFormatUtility.getTimeOnly(data.rd);
			final int backResId;
			if (isMyMessage){
				
				// Moving the holder back in at index 0 puts it before the portrait, so the
				// portrait ends up on the right; the 10dp margin goes on the left.
				removeView( content_holder );
				content_holder_llp.leftMargin 	= dp10;
				content_holder_llp.rightMargin 	= 0;
				addView( content_holder, 0, content_holder_llp );
				
				if( bmode == BackgroundMode.FULL ){
					// Each pair of rules sets one side and clears the other with 0, because
					// status_rlp is the same object reused on every bind and would otherwise keep
					// an old rule.
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
				}else{
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
				}
				
				content_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
				content_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
				
				// Without a theme, backResId is 0 and no background is applied below.
				backResId = (bg_theme == null) ? 0 : bg_theme.disp_m;
				if(bg_theme!=null) i_txt_status.setTextColor(bg_theme.name_c_m); 
				
				// Needs a non-null sta: "W" shows the sending icon with no text, "F" hides the
				// status and shows the resend button, and any other value shows the time.
				if (data.sta.equals("W")){
					i_txt_status.setVisibility(View.VISIBLE);
					i_txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_bubble_sending, 0);
					i_txt_status.setText( "" );
					findViewById(R.id.i_btn_send_failed).setVisibility(View.GONE);
				}else if(data.sta.equals("F") ){
					i_txt_status.setVisibility(View.GONE);
					findViewById(R.id.i_btn_send_failed).setVisibility(View.VISIBLE);
					i_txt_status.setText( date );
				}else{
					i_txt_status.setVisibility(View.VISIBLE);
					findViewById(R.id.i_btn_send_failed).setVisibility(View.GONE);
					// Example: rd 1,000 with a target read time of 1,500 gives the check icon; rd
					// 2,000 gives the sent icon.
					if( data.rd <= activity.getTargetReadTime() ){
						i_txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_bubble_check, 0);
					}else{
						i_txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_bubble_sent_x, 0);
					}
					i_txt_status.setText( date );
				}
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				ProfileData profile = CocoDirector.getInstance().getProfileData();
				// The placeholder background goes first, then the nickname's first letter in upper
				// case; the saved profile.jpg is loaded over it only when that file exists.
				i_img_portrait.setImageResource( R.drawable.shape_no_image_background );
				if (profile != null) {
					i_img_portrait.setInitial(profile.nickname
							.substring(0, 1).toUpperCase(Locale.getDefault()));
				}
				File myProfileIconFile = new File(activity.getFilesDir(), "profile.jpg");
				if (myProfileIconFile.exists()) {
					imageLoader.displayImage("file:///" + myProfileIconFile.getAbsolutePath(), i_img_portrait,
							activity.imageOptions);
				}
				
			}else{
				
				// Appending the holder last keeps the portrait on the left for other people's
				// messages.
				findViewById(R.id.i_btn_send_failed).setVisibility(View.GONE);
				
				removeView( content_holder );
				content_holder_llp.leftMargin 	= 0;
				content_holder_llp.rightMargin 	= dp10;
				addView( content_holder, content_holder_llp );

				if( bmode == BackgroundMode.FULL ){
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
				}else{
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
					status_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
				}
				
				content_rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
				content_rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
				
				backResId = (bg_theme == null) ? 0 : bg_theme.disp_o;
				if(bg_theme!=null) i_txt_status.setTextColor(bg_theme.name_c_o); 
				
				// Other people's messages show only the time, with no status icon.
				i_txt_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				i_txt_status.setText( date );
	
				// The sender is looked up among the room's participants; when none is found, no
				// initial or photo is set here.
				TalkModels.TalkRoomModel.ParticipantDetail p = activity.getParticipantInfo( data.sndenc );
				if( p != null ){
					i_img_portrait.setInitial( p.nickname.substring( 0, 1).toUpperCase() );
					ImageLoader.getInstance().displayImage( p.photoThumbPath, i_img_portrait, activity.imageOptions);
				}
				
			}
			
			// status_rlp was changed in place, and setting it again makes the layout apply the new
			// rules.
			i_lay_content.setLayoutParams( content_rlp );
			i_txt_status.setLayoutParams( status_rlp );
			
			// NONE removes both the background and the padding; a backResId of 0 leaves the
			// frame's current background as it is.
			if( bmode == BackgroundMode.NONE ){
				i_lay_content.setBackgroundDrawable( null );
				i_lay_content.setPadding( 0, 0, 0, 0 );
			}else{
				if( backResId > 0 )
					i_lay_content.setBackgroundResource( backResId );
			}
			
			
			
		}
		
		
	}

}
