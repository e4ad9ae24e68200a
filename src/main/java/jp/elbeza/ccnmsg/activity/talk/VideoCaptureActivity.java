/*
 * Records a short video from the default camera into a temporary file and then hands that file to
 * a preview screen. onResume creates the recorder, surfaceCreated opens the camera and attaches it
 * to the recorder, and surfaceChanged picks a preview size and resizes the SurfaceView to fit. The
 * shutter button starts recording and a once-per-second timer whose task posts elapsed
 * milliseconds to a handler on the main thread; the handler shows hh:mm:ss and ends the recording
 * at the ten-second mark. Stopping releases the recorder, and after a two-second wait the preview
 * screen is started for a result; an OK result with data is passed back to this screen's caller.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.common.COCO_Variables;

public class VideoCaptureActivity
        extends CocoBaseActivities.CocoBaseFragmentActivity
        implements SurfaceHolder.Callback, View.OnClickListener
{
    private static final String TAG = VideoCaptureActivity.class.getSimpleName();

    /**
     * Milliseconds, passed to MediaRecorder.setMaxDuration when the recorder is configured.
     */
    private static final int MAX_CAPTURE_TIME = 50000;

    private static final int TIMER_COUNTER_PERIOD = 1000;

    /**
     * Runs on the Timer's own thread, so it only computes elapsed time and posts it; views are
     * touched only by the handler.
     */
    private static class TimerCounterTask
            extends TimerTask
    {
        private long mStartDatetime;

        private Handler mHander;

        public TimerCounterTask(Handler hander)
        {
            mHander = hander;
            // The start time is taken at construction, right before scheduling with zero delay, so
            // the first run reports about 0.
            mStartDatetime = Calendar.getInstance().getTimeInMillis();
        }

        @Override
        public void run()
        {
            long now = Calendar.getInstance().getTimeInMillis();
            // Boxed so it can travel in Message.obj; the handler casts it back to Long.
            Long diff = now - mStartDatetime;

            Message message = Message.obtain();
            message.obj = diff;

            mHander.sendMessage(message);
        }
    }

    private static class CountTimerHander
            extends Handler
    {
        private static final String STRING_FORMAT = "%02d";

        /**
         * A weak reference, so a queued message does not keep a finished activity reachable; a
         * cleared reference makes the tick a no-op.
         */
        private WeakReference<VideoCaptureActivity> mActivityReference;

        public CountTimerHander(VideoCaptureActivity activity)
        {
            this.mActivityReference = new WeakReference<VideoCaptureActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Long counter = (Long) msg.obj;
            long hour, min, sec;

            // Worked example: counter 10300 gives sec 10300 / 1000 % 60 = 10, min 0 and hour 0, so
            // the text is "00:00:10" and the check below ends the recording.
            sec  = counter % (60 * 60 * 60 * 1000) / 1000 % 60;
            min  = counter % (60 * 60 * 1000) / 1000 / 60 % 60;
            hour = counter / (60 * 60 * 1000);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(String.format(STRING_FORMAT, hour))
                    .append(":").append(String.format(STRING_FORMAT, min))
                    .append(":").append(String.format(STRING_FORMAT, sec));

            VideoCaptureActivity activity = mActivityReference.get();
            if (activity != null)
            {
                // Reachable directly because the handler is nested inside the activity.
                activity.mTimerTextVeiw.setText(stringBuilder.toString());

                // Ticks start at 0 and come about once a second, so the first tick at ten seconds
                // or later stops and moves on; stopRecording cancels the timer so no further ticks
                // follow.
                if (sec >= 10L)
                {
                    activity.stopRecording();
                    activity.moveToMoviePreview();
                }
            }
        }
    }

    /**
     * True from the shutter press that starts recording until a stop, a failed start or onPause;
     * the shutter handler uses it to choose between start and stop.
     */
    private boolean mRecording;

    private SurfaceHolder mSurfaceHolder;

    private MediaRecorder mMediaRecorder;

    private Camera mCamera;

    private SurfaceView mCameraPreviewSurfaceView;

    /**
     * After a preview size is chosen these hold the camera size swapped for the 90-degree
     * rotation; initializeMediaRecorder swaps them back for the frame size.
     */
    private int mPreviewSizeWidth;

    private int mPreviewSizeHeight;

    /**
     * Display size in pixels, read once in onCreate; its x/y ratio and area are matched against
     * camera sizes.
     */
    private Point mDisplaySize;

    private ImageButton mShutterButton;

    private TextView mTimerTextVeiw;

    /**
     * Output path for the recording, also passed to the preview screen.
     */
    private File mSavedVideoFile;

    private Timer mTimer;

    private CountTimerHander mCountTimerHander;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_capture);

        mCameraPreviewSurfaceView = (SurfaceView) findViewById(R.id.camera_preview_surface_view);
        mSurfaceHolder = mCameraPreviewSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mShutterButton = (ImageButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnClickListener(this);

        mTimerTextVeiw = (TextView) findViewById(R.id.timer_text_view);

        // 録画時のファイルの保存先を取得
        mSavedVideoFile = COCO_Variables.createTemporaryVideoPath(this);

        checkCameraHardware(this);

        mDisplaySize = new Point();
        overrideGetSize(this, mDisplaySize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 37676 is the request code used in moveToMoviePreview; only an OK result with data is
        // relayed and closes this screen, any other result leaves it open.
        if (resultCode == RESULT_OK && requestCode == 37676 && data != null)
        {
            // MoviePreviewActivityからの動画送信の結果を返す
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The recorder is released on pause and a fresh one is made in onResume; the camera itself
        // is released separately in surfaceDestroyed.
        if (mMediaRecorder != null)
        {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecording = false;
        }

        if (mTimer != null)
        {
            mTimer.cancel();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new recorder is needed on each resume because onPause and stopRecording release and
        // null the previous one.
        mMediaRecorder = new MediaRecorder();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.shutter_button:
                onShutterButtonClick();
                break;

            default:
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // A null camera means surfaceCreated could not open one, so there is nothing to configure.
        if (mCamera == null)
        {
            return;
        }

        try
        {
            mCamera.stopPreview();
        }
        catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // The preview is rotated 90 degrees, which is why camera widths and heights are swapped
        // below.
        mCamera.setDisplayOrientation(90);

        // カメラパラメタを取得し、アクティビティに合わせてFrameLayoutのサイズを調整
        Camera.Parameters cameraParameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = cameraParameters.getSupportedPictureSizes();

        float displaySizeRetio = (float) mDisplaySize.x / (float) mDisplaySize.y;
        int diaplayArea = mDisplaySize.x * mDisplaySize.y;

        // Sorted largest area first, so getFineSupportedSize returns the largest size that fits
        // the display.
        Comparator<Camera.Size> cameraSizeComparator = Collections.reverseOrder(new CameraSizeComparator());
        Collections.sort(supportedPreviewSizes, cameraSizeComparator);
        Collections.sort(supportedPictureSizes, cameraSizeComparator);

        Camera.Size previewSize = getFineSupportedSize(supportedPreviewSizes, displaySizeRetio, diaplayArea);
        Camera.Size pictureSize = getFineSupportedSize(supportedPictureSizes, displaySizeRetio, diaplayArea);
        getSupportedVideoSize(cameraParameters, displaySizeRetio, diaplayArea);

        mPreviewSizeWidth = width;
        mPreviewSizeHeight = height;

        // With no matching size, the preview dimensions stay equal to the surface size, the ratios
        // below are both 1 and the view keeps the surface size.
        if (previewSize != null)
        {
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            
            // Rotate camera
            mPreviewSizeWidth = previewSize.height;
            mPreviewSizeHeight = previewSize.width;
            
            mCamera.setParameters(cameraParameters);
        }

        if (pictureSize != null)
        {
            cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // Scales the rotated preview to fit inside the surface while keeping its aspect: a
        // 1080x1920 surface with a 720x960 preview gives ratios 1.5 and 2.0, min 1.5, so the view
        // becomes 1080x1440.
        float widthRatio = (float) width / (float) mPreviewSizeWidth;
        float heightRatio = (float) height / (float) mPreviewSizeHeight;
        float previewRetio = Math.min(widthRatio, heightRatio);

        int actualWidth = (int) (mPreviewSizeWidth * previewRetio);
        int actualHeight = (int) (mPreviewSizeHeight * previewRetio);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCameraPreviewSurfaceView.getLayoutParams();
        layoutParams.width = actualWidth;
        layoutParams.height = actualHeight;
        mCameraPreviewSurfaceView.setLayoutParams(layoutParams);
        mCameraPreviewSurfaceView.invalidate();

        try
        {
            // The preview is restarted on the holder after the layout change; a failure is only
            // printed.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Opened when the surface exists and released in surfaceDestroyed, so the camera's
        // lifetime follows the surface; the recorder is bound to it here.
        mCamera = getCameraInstance();

        if (mCamera != null)
        {
            mMediaRecorder.setCamera(mCamera);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Above Gingerbread MR1, applies the same ratio and area rule to the supported video sizes;
     * null on older levels or when the camera reports no video sizes.
     */
    private Camera.Size getSupportedVideoSize(Camera.Parameters cameraParameters, float ratio, int area)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            List<Camera.Size> supportedVideoSizes = cameraParameters.getSupportedVideoSizes();

            // おそらく、supportedVideoSizesとsupportedPreviewSizesは同じデータが入る
            if (supportedVideoSizes != null)
            {
                return getFineSupportedSize(supportedVideoSizes, ratio, area);
            }
        }

        return null;
    }

    /**
     * MediaRecorder needs this order: sources first, then the profile, then output file,
     * orientation, duration and preview surface; prepare is called by the caller. Setup exceptions
     * are printed here, so a bad configuration shows up when prepare or start throws.
     */
    private void initializeMediaRecorder(Camera.Size videoSize)
    {
        try
        {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            CamcorderProfile camcorderProfile = getCamcorderProfile();
            camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
            // Swapped back because mPreviewSizeHeight holds the camera width: a 1280x720 preview
            // stored as 720x1280 records 1280x720 frames.
            camcorderProfile.videoFrameWidth = mPreviewSizeHeight;
            camcorderProfile.videoFrameHeight = mPreviewSizeWidth;
            mMediaRecorder.setProfile(camcorderProfile);

            mMediaRecorder.setOutputFile(mSavedVideoFile.getAbsolutePath());
            // Marks the file for playback rotated 90 degrees, matching setDisplayOrientation(90)
            // on the preview.
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setMaxDuration(MAX_CAPTURE_TIME);

            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first size in list order whose area is no larger than area and whose
     * height/width equals ratio exactly as a float. A 1080x1920 display gives ratio 0.5625 and
     * area 2073600; a 1920x1080 size has the same area, is not skipped, and 1080/1920 = 0.5625
     * matches.
     */
    private Camera.Size getFineSupportedSize(List<Camera.Size> supportedSizes, float ratio, int area)
    {
        for (Camera.Size supportedSize : supportedSizes)
        {
            int supportedSizeArea = supportedSize.width * supportedSize.height;

            if (area < supportedSizeArea) continue;

            float supportedSizeRatio = (float) supportedSize.height / (float) supportedSize.width;

            if (supportedSizeRatio == ratio)
            {
                return supportedSize;
            }
        }

        return null;
    }

    /**
     * 端末にカメラハードウェアがあるかチェック
     *
     * @param context アプリケーションコンテキスト
     * @return True: JAVA APIでカメラが操作できる
     */
    private boolean checkCameraHardware(Context context)
    {
        boolean backCamera = hasBackCamera(context);
        boolean frontCamera = hasFrontCamera(context);

        // 1台以上カメラハードウェアが有る場合
        if (backCamera || frontCamera)
        {
            // カメラハードウェアあり。

            return true;
        }
        else
        {
            // カメラハードウェア無し。
            return false;
        }
    }

    private boolean hasFrontCamera(Context context)
    {
        boolean hasFrontCamera = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);

        return hasFrontCamera;
    }

    private boolean hasBackCamera(Context context)
    {
        boolean hasBackCamera = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);

        return hasBackCamera;
    }

    /**
     * 背面カメラインスタンスの取得
     *
     * @return カメラインスタンス、取得できない場合はnull
     */
    private static Camera getCameraInstance()
    {
        Camera c = null;

        try
        {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
			// Camera is not available (in use or does not exist)
		}

        return c; // returns null if camera is unavailable
    }

    /**
     * Fills outSize with the default display's width and height in pixels as currently oriented.
     */
    private static void overrideGetSize(Context context, Point outSize)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        outSize.x = width;
        outSize.y = height;
    }

    /**
     * Toggles recording: the first press starts it, the next stops it and opens the preview.
     */
    private void onShutterButtonClick()
    {
        // No camera, or the recorder was released by a stop and the preview is about to open.
        if (mCamera == null || mMediaRecorder == null)
        {
            return;
        }

        if (!mRecording)
        {
            mRecording = true;

            // The camera is unlocked so the recorder can use it; it is locked again on stop or on
            // a failed start.
            mCamera.unlock();
            initializeMediaRecorder(null);

            try
            {
                mMediaRecorder.prepare();
                mMediaRecorder.start();

                // 一秒each の タイマーカウンターの処理をする
                mTimer = new Timer();
                mCountTimerHander = new CountTimerHander(this);
                TimerCounterTask task = new TimerCounterTask(mCountTimerHander);
                // Zero delay, so the first tick shows 00:00:00 at once, then one tick every
                // TIMER_COUNTER_PERIOD milliseconds.
                mTimer.scheduleAtFixedRate(task, 0, TIMER_COUNTER_PERIOD);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // On a failed start the camera is locked back to this activity and the toggle
                // reset, so the next press tries to start again.
                mCamera.lock();
                mRecording = false;
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();

                mCamera.lock();
                mRecording = false;
            }
        }
        else
        {
            stopRecording();
            moveToMoviePreview();
        }
    }

    /**
     * Expects a running recording: it calls stop on the recorder and leaves mMediaRecorder null,
     * so shutter presses return early until onResume creates a new one.
     */
    private void stopRecording()
    {
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;

        mCamera.lock();
        mRecording = false;

        if (mTimer != null)
        {
            mTimer.cancel();
        }
    }

    private void moveToMoviePreview()
    {
        // The two-second wait runs off the main thread; onPostExecute then starts the preview on
        // the main thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // 2秒経ってから次行く
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // 動画をの送信の準備をする
                Intent intent = new Intent(VideoCaptureActivity.this, MoviePreviewActivity.class);
                intent.putExtra("bundle_arg_temp_video_path", mSavedVideoFile.getAbsolutePath());
                startActivityForResult(intent, 37676);
            }
        }.execute();
    }

    /**
     * QUALITY_HIGH above Gingerbread MR1, otherwise QUALITY_LOW; the caller overwrites the format,
     * codecs and frame size afterwards.
     */
    private static CamcorderProfile getCamcorderProfile()
    {
        CamcorderProfile camcorderProfile;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        else
        {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }

        return camcorderProfile;
    }

    /**
     * Orders sizes by pixel area, smallest first; surfaceChanged reverses it to try the largest
     * first.
     */
    private static class CameraSizeComparator
            implements Comparator<Camera.Size>
    {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs)
        {
            int lArea = lhs.width * lhs.height;
            int rArea = rhs.width * rhs.height;

            return lArea - rArea;
        }
    }
}
