/*
 * Plays a video from a file path given in the launching intent and reports whether the user
 * accepted it. onCreate reads the path, sends both buttons to onClick and, when a path is present,
 * starts playback with a media controller. Each button finishes with RESULT_CANCELED or RESULT_OK
 * and returns the launching intent as result data, so the caller gets its own extras, the path
 * included, back.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;

public class MoviePreviewActivity extends  CocoBaseActivities.CocoBaseFragmentActivity implements android.view.View.OnClickListener  {

    private VideoView mVideoView ;
    private String mTempVideoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie_preview);

        Intent intent = getIntent();
        if( intent != null ){
            mTempVideoPath = intent.getStringExtra( "bundle_arg_temp_video_path");
        }

        //ボタン
        findViewById( R.id.cancel_button).setOnClickListener(this);
        findViewById( R.id.ok_button).setOnClickListener(this);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        // With no path extra nothing plays, yet both buttons still close the screen with a result.
        if( mTempVideoPath != null ){
            mVideoView.setVideoPath(mTempVideoPath);
            mVideoView.start();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                onCancelButtonClick();
                break;
            case R.id.ok_button:
                onOkButtonClick();
                break;
            default:
                break;
        }
    }

    private void onCancelButtonClick(){
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }

    private void onOkButtonClick(){
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
