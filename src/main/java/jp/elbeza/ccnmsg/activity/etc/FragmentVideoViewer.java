/*
 * Plays a video from a URL given in the fragment arguments and, when the arguments allow it,
 * downloads that video into a subfolder of the public Movies directory. onCreate reads the
 * arguments and onViewCreated binds the views and the VideoView. onActivityCreated then picks the
 * target file, starts playback and shows a waiting dialog, which onPrepared or onError hides.
 * Pressing save restarts a loader: onCreateLoader pauses playback and shows the dialog again,
 * SaveVideoTaskLoader copies the stream to the file on a background thread, and onLoadFinished
 * hides the dialog and reports the outcome. mSavedFile is shared by createSavedFile, the save
 * loader and onLoadFinished.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

/**
 * <pre>
 * 파일 설명
 * - 비디오 재생 화면
 * <pre>
 *
 */
public class FragmentVideoViewer extends CommonBaseFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Boolean>, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener  {

	private static final String TAG 					= FragmentVideoViewer.class.getSimpleName();
	/**
	 * These ids pick the loader that onCreateLoader builds; restartLoader with the save id
	 * discards any earlier save loader, so each press downloads again.
	 */
	private static final int LOADER_ID_SAVE_VIDEO_TASK 	= 1000;
	private static final int LOADER_ID_LOAD_VIDEO_TASK 	= 1100;
	
	private VideoView	mVideoView;
	private TextView	mTitleTextView;
	private Button		mSaveButton;

	private String		mTitle;
	private String		mVideoUrl;
	private boolean		mHasSaveOption;
	private File		mSavedFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, mTitle and mVideoUrl stay null and mHasSaveOption stays false, so the
		// save button is hidden.
		Bundle bundle = getArguments();
		if ( bundle != null ) {
			mTitle	= bundle.getString("ba_title");
			mVideoUrl	= bundle.getString("ba_url");
			mHasSaveOption  = bundle.getBoolean("ba_option", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.scr_n_etc_video_viewer, container, false);
	}
	
	@Override
	protected int getLayoutResourceId() {
		// The layout is inflated directly in onCreateView rather than through this id.
		return 0;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        Context context = getActivity();

		mTitleTextView = (TextView) view.findViewById(R.id.i_txt_title);
		if ( !TextUtils.isEmpty(mTitle) ) {
			mTitleTextView.setText(mTitle);
		}
		
		mSaveButton = (Button) view.findViewById(R.id.i_btn_save);
		mSaveButton.setOnClickListener(this);
		if (!mHasSaveOption) {
			mSaveButton.setVisibility(View.GONE);
		}
				
		Uri videoUri		 = Uri.parse(mVideoUrl);
		MediaController mc	 = new MediaController(context);

		mVideoView = (VideoView) view.findViewById(R.id.i_img_video);
        mVideoView.setVideoURI(videoUri);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setMediaController(mc);
        // Anchoring ties the controller's on-screen position to the video view.
        mc.setAnchorView(mVideoView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The timestamped target name is fixed here, before playback, so every later save in this
		// fragment writes to the same path.
		createSavedFile();
		mVideoView.start();
		// 비디오 재생 중 로딩 화면 출력
		final String text = getString(R.string.l_common_loading);
		// The dialog stays up until onPrepared or onError hides it.
		WaitingDialog.showMe(getChildFragmentManager(), text);
	}

	@Override
	protected void handleButtons(View pressedView, int buttonId) {
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();
		switch ( viewId ) {
		case R.id.i_btn_save:
			getLoaderManager().restartLoader(LOADER_ID_SAVE_VIDEO_TASK, null, this);
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
		// Every loader creation pauses playback first, so a download does not compete with
		// streaming.
		mVideoView.pause();
		
		Loader<Boolean> resultLoader = null;
		Context context = getActivity();
		switch ( id ) {
		case LOADER_ID_SAVE_VIDEO_TASK:
			resultLoader = new SaveVideoTaskLoader(context, mVideoUrl, mSavedFile);
			break;
			
		case LOADER_ID_LOAD_VIDEO_TASK:
			resultLoader = new LoadVideoTaskLoader(context, mVideoUrl);
			break;
			
		default:
			break;
		}
		
		// Hidden again in onLoadFinished.
		final String text = context.getString(R.string.l_common_loading);
		WaitingDialog.showMe(getChildFragmentManager(), text);
		
		return resultLoader;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean isSaved) {
		WaitingDialog.hideMe(getChildFragmentManager());
		Context context = getActivity();

		// Only a save result produces a toast; other loaders just dismiss the dialog.
		if ( loader instanceof SaveVideoTaskLoader ) {
			int toastRid = R.string.e_talk_video_save_failed;
			if ( isSaved ) {
				toastRid = R.string.m_talk_video_saved;
				// The scan broadcast lets media apps index the new file right away.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mSavedFile)));
				
			} else {
				// A failed or partial download is scheduled for removal through File.deleteOnExit.
				mSavedFile.deleteOnExit();
			}

			Toast.makeText(context, toastRid, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
	
	private void createSavedFile() {
		// For example "ConnectVideo_" plus the current time string plus ".mp4", under
		// Movies/<app_dir>.
		final String fileName 		= "ConnectVideo_" + DateFormatUtility.getTimeStringOfNowWithoutMeta() + ".mp4";
		final String directoryName 	= getString(R.string.app_dir);
		final File directory 		= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), directoryName);
		
		if ( !directory.exists() ) {
			// mkdirs also creates any missing parent directories.
			directory.mkdirs();
		}
		
		mSavedFile = new File(directory, fileName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mVideoView.pause();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Preparation is finished, so the loading dialog from onActivityCreated is no longer
		// needed.
		WaitingDialog.hideMe(getChildFragmentManager());
	}


	
	/**
	 * Downloads the URL into the given file and reports whether the whole stream was copied.
	 */
	private static class SaveVideoTaskLoader extends AsyncTaskLoader<Boolean> {

		private String mUrl;
		private File mSavedFile;
		/**
		 * Null until the first delivery; afterwards it holds the last delivered result.
		 */
		private Boolean mResult;
		
		public SaveVideoTaskLoader(Context context, String url, File savedFile) {
			super(context);
			mUrl		= url;
			mSavedFile	= savedFile;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// A finished download is delivered again from the cache instead of running once more.
			if ( mResult != null ) {
				deliverResult(mResult);
			} else {
				forceLoad();
			}
		}

		@Override
		public void deliverResult(Boolean data) {
			// The result is cached before it is passed on, so onStartLoading can replay it.
			mResult = data;
			super.deliverResult(data);
		}

		@Override
		public Boolean loadInBackground() {
			Boolean result = false;
			// A null or empty URL yields false without opening a connection or creating the file.
			if ( TextUtils.isEmpty(mUrl) ) {
				return result;
			}
			
			InputStream	   	input = null;
			FileOutputStream output = null;
			byte[] data;
			try {
				URL url				= new URL(mUrl);
				URLConnection conn	= url.openConnection();
				conn.connect();
				conn.getContentLength();
				
				input = conn.getInputStream();
				// Creates the target file or truncates an existing one.
				output = new FileOutputStream(mSavedFile);
			
				data = new byte[2048];
				int current = 0;
				// Copies in 2048-byte chunks until read returns -1, skipping reads that return
				// zero bytes.
				while((current = input.read(data, 0, data.length)) != -1) {
					if(current != 0) {
						output.write(data, 0, current);
					}
				}
				// Reached only when the whole stream was copied with no exception.
				result = true;
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} finally {
				// Each stream is closed on its own and close failures are ignored, so they never
				// change the result.
				if(input != null) {
					try {
						input.close();
					} catch (IOException e) {}
				}
				
				if(output != null) {
					try {
						output.close();
					} catch (IOException e) {}
				}
			}
			
			return result;
		}
	}

	/**
	 * Runs a background load on every start and delivers null. onLoadFinished unboxes the value
	 * only for SaveVideoTaskLoader, so this null is never unboxed.
	 */
	private static class LoadVideoTaskLoader extends AsyncTaskLoader<Boolean> {

		private String mUrl;
		
		public LoadVideoTaskLoader(Context context, String url) {
			super(context);
			mUrl = url;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public Boolean loadInBackground() {
			return null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The what and extra codes from MediaPlayer are logged as received.
		DebugManager.loge("video error... what? " + what + ", extra? " + extra);
		WaitingDialog.hideMe(getChildFragmentManager());
		Toast.makeText(getActivity(), R.string.m_talk_video_load_failed, Toast.LENGTH_LONG).show();
		// Returning true marks the error as handled, so the MediaPlayer does not go on to call a
		// completion listener.
		return true;
	}
}
