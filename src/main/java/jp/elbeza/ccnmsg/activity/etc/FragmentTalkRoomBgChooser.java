/*
 * Lets the user pick a preset chat background from a grid, either for one talk room (when a
 * "ba_tid" argument resolves to a room) or as the default for all rooms. Each grid cell is backed
 * by a BgThumbModel whose d_progress is shared between the UI thread and a DownloadThread that
 * fetches the full-size image into the background folder. A click records the choice right away
 * and starts a download if the image is not yet on disk. The adapter redraws progress bars and
 * check marks from that shared state. Back is held with a waiting dialog until running downloads
 * end, and the thread then closes the fragment.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

/**
 * Cell layout built by BgThumbAdapter is relied on by index elsewhere: child 0 is the thumbnail,
 * child 1 the progress overlay and child 2 the check icon.
 */
public class FragmentTalkRoomBgChooser extends CommonBaseFragment
{
	/**
	 * Stays null when TalkRoomUiSetting returns no list.
	 */
	private ArrayList<BgThumbModel>		bg_list		= null;
	private float						thumbSize;
	/**
	 * Id of the background shown as selected; 0 means "not set" and is replaced by the stored
	 * default in onActivityCreated.
	 */
	private int							current_bg_id	= 0;

	/**
	 * Talk room being edited, or null when the default background is being edited; this choice
	 * decides where the selected id is saved.
	 */
	private TalkModels.TalkRoomModel	setting;

	private class BgThumbModel
	{
		public TalkRoomUiSetting.BgListItem		bg;
		/**
		 * Set to 1 when a download starts, so a second click on the same cell does not start
		 * another thread; reset to 0 on failure so it can be retried.
		 */
		public int								d_progress	= 0;		// 0:not-started 1-99:downloading 100:finished
		/**
		 * Also used as the lock that onBackPressed and getView take against this model.
		 */
		public DownloadThread					thread;
	}

	/**
	 * Writes into the model it owns and posts progress only to the cell whose tag still points at
	 * this thread, because recycled grid cells may have been rebound to another item.
	 */
	private class DownloadThread extends Thread
	{
		private BgThumbModel	owner;
		private View			view;

		public void setOwner( BgThumbModel o )
		{
			owner = o;
		}

		public void setDisplayView( View view )
		{
			this.view = view;
		}

		@Override
		public void run()
		{
			InputStream download_stream = null;
			int file_length = 0;
			boolean completed = false;
			// The full image is saved under the same name it is fetched by, which is how onCreate
			// later sees it as already downloaded.
			File dest = new File( CocoDirector.getInstance().getBackgroundFolder(), owner.bg.getFullname() );
			try
			{
				URL newurl = new URL( "http://img.example/common/img/bg/" + owner.bg.getFullname() );
				URLConnection connection = newurl.openConnection();
				connection.connect();
				file_length = connection.getContentLength();
				download_stream = newurl.openConnection().getInputStream();
			}
			catch( Exception e1 )
			{
				e1.printStackTrace();
			}
			// A missing or unknown content length skips the download entirely, so the model falls
			// back to 0 below.
			if( download_stream != null && file_length > 0 )
			{
				byte[] buffer = new byte[1024];
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream( dest );
					int read_len = 0;
					int total_read = 0;
					while( true )
					{
						read_len = download_stream.read( buffer );
						if( read_len == -1 )
						{
							fos.close();
							completed = true;
							break;
						}
						if( read_len != 0 )
						{
							fos.write( buffer, 0, read_len );
							total_read += read_len;
							// Percentage of bytes read; for example 512 of 2048 bytes gives 25.
							owner.d_progress = total_read * 100 / file_length;

							Activity act = getActivity();
							// Skips the UI update when the cell has been recycled for another item
							// or the fragment has no activity.
							if( view != null && view.getTag() == this && act != null )
							{
								act.runOnUiThread( updater );
							}
						}
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
					try
					{
						if( fos != null )
						{
							fos.close();
						}
					}
					catch( Exception e2 )
					{
						e2.printStackTrace();
					}
					// Drops the partial file so a later onCreate does not mark this background as
					// downloaded.
					dest.delete();
				}
			}

			// If have waiting dialog, hide it.
			synchronized( DownloadThread.this )
			{
				if( completed == false )
				{
					owner.d_progress = 0;
				}
				// The dialog is only created by onBackPressed, so finishing here completes a back
				// press that was put on hold.
				if( waiting_dialog != null )
				{
					waiting_dialog.dismiss();
					// Finish this fragment.
					finish();
				}
			}
		}

		private Runnable	updater	= new Runnable()
									{
										@Override
										public void run()
										{
											View downloader = ((FrameLayout) view).getChildAt( 1 );
											if( owner.d_progress >= 100 )
											{
												downloader.setVisibility( View.GONE );
											}
											else
											{
												// Drawable levels run from 0 to 10000, and the
												// overlay shrinks as progress grows; 25 percent
												// gives a level of 7500.
												int level = 10000 - owner.d_progress * 100;
												downloader.getBackground().setLevel( level );
											}
										}
									};
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Prepare background image list.
		List<TalkRoomUiSetting.BgListItem> bgs = TalkRoomUiSetting.getInstance().getBgList( getActivity() );
		if( bgs != null )
		{
			bg_list = new ArrayList<BgThumbModel>();
			for( TalkRoomUiSetting.BgListItem bg : bgs )
			{
				BgThumbModel t = new BgThumbModel();
				t.bg = bg;
				// Backgrounds whose full image already exists are marked finished, so a click
				// applies them without downloading.
				File full_bg = new File( CocoDirector.getInstance().getBackgroundFolder(), t.bg.getFullname() );
				if( full_bg.exists() == true )
				{
					t.d_progress = 100;
				}
				bg_list.add( t );
			}
		}
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.scr_n_hid_talk_bg_list;
	}

	@Override
	protected void handleButtons( View button, int id )
	{
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		String tid = null;

		tid = getArguments().getString( "ba_tid" );
		setting = null;

		final TalkListDbManager talk_list_db = CocoDirector.getInstance().getTalkListDbManager();
		if( tid != null )
		{
			setting = talk_list_db.getTalkData( tid );
		}

		if( setting != null )
		{
			current_bg_id = setting.bg_id;
		}

		// A room with no background of its own falls back to the saved default, and to 1 if no
		// default was saved.
		if( current_bg_id == 0 )
		{
			current_bg_id = PreferenceManager.getDefaultSharedPreferences( getActivity() ).getInt( "jp.elbeza.ccnmsg.pref.talk_bg_id", 1 );
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		final GridView i_lst_bgs = (GridView) getView().findViewById( R.id.i_lst_bgs );
		thumbSize = getResources().getDimension( R.dimen.cv_talk_bg_thumb_size );
		// As many fixed-size thumbnails as fit across the screen, with the leftover width split
		// into spacing; 1080 pixels with 300-pixel thumbs gives 3 columns, 180 left over, spacing
		// 60 and top and bottom padding 30.
		final int columns = (int) (displayMetrics.widthPixels / thumbSize);
		i_lst_bgs.setNumColumns( columns );
		int verticalSpacing = (int) (displayMetrics.widthPixels - columns * thumbSize);
		verticalSpacing /= columns;
		i_lst_bgs.setVerticalSpacing( verticalSpacing );
		verticalSpacing /= 2;
		i_lst_bgs.setPadding( 0, verticalSpacing, 0, verticalSpacing );

		final BgThumbAdapter adapter = new BgThumbAdapter( bg_list );
		i_lst_bgs.setAdapter( adapter );
		i_lst_bgs.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, final View convertView, final int position, long id )
			{
				// Ask whether to apply to all rooms when changing the default background.
				if( setting == null )
				{
					DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							startDownloadAndApply( position, convertView, adapter );

							// remove all background style.
							talk_list_db.clearTalkRoomBg();
							// Runs after the new default is applied, so every room then shows the
							// default.
							CocoDirector.getInstance().removeAllTalkRoomCustomBgs();
						}
					};

					DialogInterface.OnClickListener no = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							startDownloadAndApply( position, convertView, adapter );
						}
					};
					SimpleConfirmDialog dialog = new SimpleConfirmDialog( null, getString( R.string.m_chat_bg_apply_to_all_room ), yes, no );
					dialog.show( getFragmentManager(), null );
				}
				else
				{
					startDownloadAndApply( position, convertView, adapter );
				}
			}
		} );
	}

	/**
	 * The selection takes effect at once even while the image is still downloading.
	 */
	private void startDownloadAndApply( int position, View view, BgThumbAdapter adapter )
	{
		BgThumbModel thumb = bg_list.get( position );
		if( thumb.d_progress == 0 )
		{
			thumb.d_progress = 1;
			thumb.thread = new DownloadThread();
			thumb.thread.setOwner( thumb );
			thumb.thread.setDisplayView( view );
			// Tagging the cell with the thread lets the thread check that the cell still shows its
			// item before updating it.
			view.setTag( thumb.thread );
			thumb.thread.start();
		}

		current_bg_id = thumb.bg.id;

		if( setting != null )
		{
			// For a room only the in-memory model changes; the id goes back to the caller as the
			// fragment result when back is pressed.
			setting.bg_id = current_bg_id;
			CocoDirector.getInstance().removeTalkRoomCustomBg( setting.tid );
		}
		else
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt( "jp.elbeza.ccnmsg.pref.talk_bg_id", current_bg_id );
			editor.commit();
			CocoDirector.getInstance().removeTalkRoomCustomBg( null );
		}
		adapter.notifyDataSetChanged();
	}

	private WaitingDialog	waiting_dialog	= null;

	/**
	 * Returns true to take over the back press while any download is between 1 and 99 percent; the
	 * thread finishes the fragment once it ends.
	 */
	@Override
	public boolean onBackPressed()
	{
		DebugManager.logd( "back pressend..." );

		// Only room edits return a result; the default choice has already been saved to
		// preferences.
		if( setting != null )
		{
			Bundle data = new Bundle();
			data.putInt( "ba_bg_id", current_bg_id );
			setFragementResult( Activity.RESULT_OK, data );
		}

		// Check for downloading status.
		for( BgThumbModel thumb : bg_list )
		{
			if( thumb.thread == null )
			{
				continue;
			}
			synchronized( thumb.thread )
			{
				if( thumb.d_progress > 0 && thumb.d_progress < 100 )
				{
					waiting_dialog = WaitingDialog.newInstance( getString( R.string.m_chat_bg_downloading_wait ) );
					waiting_dialog.show( getFragmentManager(), null );
					return true;
				}
			}
		}

		return false;
	}

	private class BgThumbAdapter extends BaseAdapter
	{
		private List<BgThumbModel> bgs;

		public BgThumbAdapter( List<BgThumbModel> bgs )
		{
			this.bgs = bgs;
		}

		@Override
		public int getCount()
		{
			return bgs.size();
		}

		/**
		 * Items are read straight from the list by position, so getItem and getItemId are never
		 * relied on.
		 */
		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			if( convertView == null )
			{
				FrameLayout frame = new FrameLayout( getActivity() );

				ImageView thumb = new ImageView( getActivity().getBaseContext() );
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( (int) thumbSize, (int) thumbSize );
				flp.gravity = Gravity.CENTER;
				frame.addView( thumb, flp );

				TextView downloader = new TextView( getActivity() );
				flp = new FrameLayout.LayoutParams( (int) thumbSize, (int) thumbSize );
				flp.gravity = Gravity.CENTER;
				downloader.setText( "downloading..." );
				downloader.setTextColor( Color.BLACK );
				downloader.setGravity( Gravity.CENTER );
				downloader.setBackgroundResource( R.drawable.bgi_n_download_item_level_x );
				frame.addView( downloader, flp );

				ImageView check = new ImageView( getActivity() );
				check.setBackgroundColor( Color.TRANSPARENT );
				check.setImageResource( R.drawable.btn_n_check_x );
				flp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
				flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				flp.bottomMargin = flp.rightMargin = getResources().getDimensionPixelSize( R.dimen.cv_dp_4 );
				frame.addView( check, flp );

				convertView = frame;
			}

			BgThumbModel t = bgs.get( position );

			FrameLayout frame = (FrameLayout) convertView;
			ImageView bg = (ImageView) frame.getChildAt( 0 );
			ImageLoader.getInstance().displayImage( "assets://bg_thumb/" + t.bg.getThumbname(), bg );

			// Build up downloading level, if have
			if( t.d_progress == 0 || t.d_progress == 100 )
			{
				View downloader = frame.getChildAt( 1 );
				downloader.setVisibility( View.GONE );
			}
			else
			{
				View downloader = frame.getChildAt( 1 );
				downloader.setVisibility( View.VISIBLE );
				int level = 10000 - t.d_progress * 100;
				downloader.getBackground().setLevel( level );

				// Rebinds the running thread to whichever cell now shows its item, so progress
				// updates follow the item when cells are recycled.
				synchronized( t.thread )
				{
					t.thread.setDisplayView( convertView );
					convertView.setTag( t.thread );
				}
			}

			// Build up check icon
			ImageView check_status = (ImageView) frame.getChildAt( 2 );
			// The selected background shows the checked icon; any other finished one shows
			// nothing; one not yet downloaded shows a download icon.
			if( current_bg_id == t.bg.id )
			{
				check_status.setImageResource( R.drawable.btn_n_check_on );
				check_status.setVisibility( View.VISIBLE );
			}
			else if( t.d_progress == 100 )
			{
				check_status.setVisibility( View.GONE );
			}
			else
			{
				check_status.setImageResource( R.drawable.ico_n_bg_download );
				check_status.setVisibility( View.VISIBLE );
			}

			return convertView;
		}
	}
}
