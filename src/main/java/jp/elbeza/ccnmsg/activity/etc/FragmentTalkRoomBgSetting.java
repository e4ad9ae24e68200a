/*
 * Settings screen for a chat background, for one talk room when a "ba_tid" argument is given, or
 * for the default otherwise. The user either picks a preset through FragmentTalkRoomBgChooser or
 * takes a photo or picks a gallery image. A photo or image then goes through ImageCropActivity,
 * and after cropping a list dialog asks for a text color theme. That last result saves the cropped
 * image as the custom background and stores the chosen theme index, so the steps are chained by
 * request code in onActivityResult.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.dialog.NotificationDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleListDialog;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;

public class FragmentTalkRoomBgSetting extends CommonBaseFragment
{
	private final static int REQUEST_CODE_SELECT_LIST_ITEM = 0x214;

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.scr_n_hid_talk_bg_setting;
	}

	private String	talk_tid	= null;

	public static FragmentTalkRoomBgSetting newInstance()
	{
		FragmentTalkRoomBgSetting fragment = new FragmentTalkRoomBgSetting();
		return fragment;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		Bundle arguments = getArguments();
		if( arguments != null )
		{
			talk_tid = arguments.getString( "ba_tid" );
		}
	}

	@Override
	protected void handleButtons( View button, int id )
	{
		switch( id )
		{
			// Passes the room id on and forwards the chooser's OK result, which holds the chosen
			// background id, to the hosting activity's result.
			case R.id.i_btn_select_design:
			{
				Bundle arguments = new Bundle();
				arguments.putString( "ba_tid", talk_tid );
				startFragmentForResult( new FragmentTalkRoomBgChooser(), arguments, new OnFragmentResultListener()
				{
					@Override
					public void onFragmentResult( int resultCode, Bundle data )
					{
						if( resultCode == Activity.RESULT_OK )
						{
							Intent intent = new Intent();
							intent.putExtras( data );
							getActivity().setResult( resultCode, intent );
						}
					}
				} );
			}
				break;
			case R.id.i_btn_camera:
			{
				requestForTakePicture();
			}
				break;
			case R.id.i_btn_gallery:
			{
				requestForPictureFromAlbum();
			}
				break;
		}
	}

	private void requestForTakePicture()
	{
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		// The camera writes to the shared temporary image, which the 37675 result then sends on to
		// cropping.
		intent.putExtra( MediaStore.EXTRA_OUTPUT, COCO_Variables.getTemporaryImageUri() );
		intent.putExtra( "outputFormat", Bitmap.CompressFormat.JPEG );
		startActivityForResult( intent, 37675 );
		// Called around every external activity this screen starts; onActivityResult removes it
		// again when the result arrives.
		CocoBaseActivities.unlockTemporarily();
	};

	private void requestForPictureFromAlbum()
	{
		Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
		intent.setType( "image/*" );
		startActivityForResult( intent, 37677 );
		CocoBaseActivities.unlockTemporarily();
	}

	private void requestForCropPicture( Uri uri )
	{
		Rect outRect = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame( outRect );
		Intent intent = new Intent( getActivity(), ImageCropActivity.class );
		intent.putExtra( "ba_in_uri", uri );
		intent.putExtra( "ba_out_uri", COCO_Variables.getTemporaryImageUri() );
		int width = outRect.width();
		int height = outRect.height();
		// Cropping always targets portrait, so a 1920 by 1080 visible frame becomes a 1080 by 1920
		// output.
		if( width > height )
		{
			int temp = width;
			width = height;
			height = temp;
		}
		intent.putExtra( "ba_out_width", width );
		intent.putExtra( "ba_out_height", height );
		intent.putExtra( "ba_edit_msg", getString( R.string.l_common_save ) );
		startActivityForResult( intent, 37679 );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		CocoBaseActivities.removeTemporaryUnlock();
		super.onActivityResult( requestCode, resultCode, data );
		// A cancelled step does nothing, so the chain simply stops at that step.
		if( resultCode == Activity.RESULT_OK )
		{
			switch( requestCode )
			{
				case 37677:
				{
					Uri selectedImageUri = data.getData();
					requestForCropPicture( selectedImageUri );
				}
					break;
				case 37679:
				{
					String title = getString( R.string.m_chat_bg_chooser_select_text_color );
					CharSequence[] items = TalkRoomUiSetting.getInstance().getBubbleColorThemeNames( getActivity() );
					SimpleListDialog.showMe( getChildFragmentManager(), this, REQUEST_CODE_SELECT_LIST_ITEM, title, items );
				}
					break;
				case 37675:
				{
					requestForCropPicture( COCO_Variables.getTemporaryImageUri() );
				}
					break;
				case REQUEST_CODE_SELECT_LIST_ITEM:
				{
					// Index of the chosen text color theme, or -1 if the dialog returned none.
					int which = data.getIntExtra( "bundle_param_which", -1 );
					CocoDirector.getInstance().saveTalkRoomCustomBg( talk_tid, COCO_Variables.getTemporaryImageFile() );
					// The temporary image is removed once it has been handed to
					// saveTalkRoomCustomBg.
					COCO_Variables.removeTemporaryImageFile();

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
					SharedPreferences.Editor editor = pref.edit();
					// The theme index goes to one shared key for the default background or to a
					// key with the room id added for a single room; only the default case shows a
					// confirmation.
					if( talk_tid == null )
					{
						editor.putInt( "jp.elbeza.ccnmsg.pref.talk_gcbg_tc", which ).commit();

						NotificationDialogFragment.showMe( getChildFragmentManager(), R.string.m_chat_bg_chooser_custom_applied );
					}
					else
					{
						editor.putInt( "jp.elbeza.ccnmsg.pref.talk_rcbg_tc" + talk_tid, which ).commit();
					}
					editor.commit();
					getActivity().setResult( Activity.RESULT_OK );
				}
					break;
			}
		}
	}
}
