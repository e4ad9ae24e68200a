/*
 * Shows one image loaded from a URL with the Universal Image Loader. It can offer to save that
 * image as a JPEG on external storage, and it can lock the image behind a countdown that closes
 * the activity. Arguments read in onCreate drive both features: the save button appears only when
 * saving is allowed and the image is not locked, and onActivityCreated starts the loader and then
 * the countdown. The countdown is a Handler that reposts one message every second; onPause removes
 * the pending tick and onResume restarts it. Saving copies the displayed bitmap on the UI thread,
 * compresses it on a background thread, and reports back through runOnUiThread.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

public class FragmentImageViewer extends CommonBaseFragment implements View.OnClickListener {

	private static final String TAG = FragmentImageViewer.class.getSimpleName();

	private static final String PHOTO_SAVE_FOLDER = "Photo/";

	private DisplayImageOptions mDisplayImageOptions;
	private TextView mTimerTextView;
	/**
	 * Read from "ba_expire_time". A value below 60000 is treated as a duration in milliseconds
	 * counted from now; a larger value is treated as an absolute wall-clock time in milliseconds
	 * (see setRtimeFinisher).
	 */
	private long mExpaireTime;

	private ImageView mImageView;
	private String mTitle;
	private String mLocalImageUrl;
	private String mImageUrl;
	private boolean mHasSaveOption;
	private boolean mShouldLockImage;
	private ProgressDialog progress;
	/**
	 * Holds the copy of the displayed bitmap that is made for saving; onDestroy recycles it.
	 */
	private Bitmap bitmap = null;
	/** ウェイティングダイアログ */
	private WaitingDialog wait_dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			mTitle = args.getString("ba_title");
			mLocalImageUrl = args.getString("ba_local_uri");
			mImageUrl = args.getString("ba_url");
			mHasSaveOption = args.getBoolean("ba_option", false);
			mShouldLockImage = args.getBoolean("ba_lock", false);
			mExpaireTime = args.getLong("ba_expire_time", 0L);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.scr_n_etc_image_viewer, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final TextView titleTextView = (TextView) view.findViewById(R.id.i_txt_title);
		if (!TextUtils.isEmpty(mTitle)) {
			titleTextView.setText(mTitle);
		}
		final Button saveButton = (Button) view.findViewById(R.id.i_btn_save);
		saveButton.setOnClickListener(this);
		// The save button is shown only when the save option is set and the image is not locked;
		// in every other case it is removed from the layout.
		if (mHasSaveOption && !mShouldLockImage) {
			saveButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setVisibility(View.GONE);
		}

		mImageView = (ImageView) view.findViewById(R.id.i_img_image);
		mTimerTextView = (TextView) view.findViewById(R.id.i_txt_timer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A locked image whose absolute expiry has already passed closes the activity before
		// anything is loaded. A duration below 60000 skips this check, because its expiry is only
		// computed later, relative to now.
		if (mShouldLockImage && (mExpaireTime > 60000L) && (mExpaireTime - System.currentTimeMillis()) < 0L) {
			getActivity().finish();
			return;
		}
		// Caches the image both in memory and on disc.
		mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(mImageUrl, mImageView, mDisplayImageOptions);
		// Starts the countdown, which only runs when the image is locked.
		setRtimeFinisher();
	}

	@Override
	public void onDestroy() {
		// Recycles only the copy made for saving, never the bitmap that the image loader owns.
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutResourceId() {
		// not using
		return 0;
	}

	@Override
	protected void handleButtons(View button, int id) {
		// no implements
	}

	@Override
	public void onPause() {
		if (finisher != null) {
			finisher.stopFinisher();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the ticks that were stopped in onPause.
		if (finisher != null) {
			// Removing any queued tick before posting a new one keeps a single chain of
			// once-per-second messages, so the countdown cannot run twice as fast.
			finisher.stopFinisher();
			finisher.startFinisher();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.i_btn_save) {
			// Photos go to "Connect/Photo/" under the external storage root; mkdirs also creates
			// the missing parent folder.
			final File photoDir = new File(Environment.getExternalStorageDirectory(), "Connect/" + PHOTO_SAVE_FOLDER);
			if (!photoDir.exists()) {
				photoDir.mkdirs();
			}
			final String nowAsString = DateFormatUtility.getTimeStringOfNowWithoutMeta().toString();
			final String filename = "ConnectPhoto_" + nowAsString + ".jpg";
			final File savedFile = new File(photoDir, filename);

			// The name comes from the current time string, so a file with that name already exists
			// only when the same name is produced again, and the user is told it is already saved.
			if (savedFile.exists()) {
				Toast.makeText(getActivity(), R.string.e_talk_photo_alread_saved, Toast.LENGTH_LONG).show();
			} else {
				final Drawable drawable = mImageView.getDrawable();
				// Only a BitmapDrawable can be saved. If the image has not finished loading or has
				// another drawable type, a failure toast is shown.
				if (!(drawable instanceof BitmapDrawable)) {
					Toast.makeText(getActivity(), R.string.e_talk_photo_save_failed, Toast.LENGTH_LONG).show();
					return;
				}
				// An immutable ARGB_8888 copy is taken, so the background thread compresses a
				// bitmap independent of the one the ImageView holds.
				bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
				// The dialog is shown before the thread starts, and dismissed on the UI thread.
				wait_dialog = WaitingDialog.newInstance(getString(R.string.m_etc_saving_photo));
				wait_dialog.show(getFragmentManager(), null);
				new Thread() {
					@Override
					public void run() {
						FileOutputStream output;
						try {
							// If the file cannot be opened, the waiting dialog is dismissed and a
							// failure toast is shown on the UI thread.
							output = new FileOutputStream(savedFile);
						} catch (Exception e) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (wait_dialog != null) {
										wait_dialog.dismiss();
										wait_dialog = null;
									}
									Toast.makeText(getActivity(), R.string.e_talk_photo_save_failed, Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
						// Encodes the copy as a JPEG at quality 100.
						final boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (wait_dialog != null) {
									wait_dialog.dismiss();
								}
								wait_dialog = null;
								if (success) {
									Toast.makeText(getActivity(), R.string.m_talk_photo_saved, Toast.LENGTH_LONG).show();
									// Asks the media scanner to index the new file.
									getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(savedFile)));
								} else {
									// When compression fails, the partly written file is deleted
									// and an error dialog is shown instead of a toast.
									savedFile.delete();
									new SimpleNotificationDialog(null, getString(R.string.e_talk_photo_save_failed), null).show(getFragmentManager(), null);
								}
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Counts down to an absolute time using a single message with what 1. Each tick either
	 * finishes the activity once the time has passed, or shows the whole seconds left and reposts
	 * itself one second later; for example, 12500 ms left shows "12 s.".
	 */
	private class FinisherHandler extends Handler {
		private long handler_expireTime;

		public FinisherHandler(final long time) {
			handler_expireTime = time;
		}

		public void startFinisher() {
			sendEmptyMessage(1);
		}

		public void stopFinisher() {
			removeMessages(1);
		}

		@Override
		public void handleMessage(Message msg) {
			final long diff = handler_expireTime - System.currentTimeMillis();
			if (diff < 0) {
				getActivity().finish();
			} else {
				final int seconds = (int) (diff / 1000);
				mTimerTextView.setText(new StringBuilder(String.valueOf(seconds)).append(" s.").toString());
				sendEmptyMessageDelayed(1, 1000L);
			}
			super.handleMessage(msg);
		}
	}

	private FinisherHandler finisher = null;

	/**
	 * Does nothing unless the image is locked. A relative expiry below 60000 becomes absolute; for
	 * example, 10000 becomes now + 10000. That time is written to the global message model, and
	 * updateMsgRtime stores it for that message id in the database. The handler then starts from
	 * the absolute time.
	 */
	private void setRtimeFinisher() {
		if (mShouldLockImage) {
			long et = mExpaireTime;
			if (mExpaireTime < 60000L) {
				et = System.currentTimeMillis() + mExpaireTime;
				TalkModels.TalkMessageModel data = (TalkModels.TalkMessageModel) CocoDirector.getInstance().getAllPurposeGlobalObject();
				if (data != null) {
					data.ui_rtime = et;
					TalkMsgDbManager tdb = new TalkMsgDbManager(getActivity(), data.tid);
					tdb.updateMsgRtime(data.mid, data.ui_rtime);
					tdb.close();
				}
			}

			finisher = new FinisherHandler(et);
			finisher.startFinisher();
		}
	}

}
