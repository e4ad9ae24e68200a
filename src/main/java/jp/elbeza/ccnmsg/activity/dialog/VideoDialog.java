/*
 * Shows a custom layout in a dialog with no title and a transparent background, giving one shared
 * click handler to every button in the layout. When the layout holds the tutorial VideoView, it
 * plays the given URI in a loop. setButtonListener must be called before the view is created,
 * because registerButtons sets the handler on the views only at creation. The URL and layout id
 * are saved in instance state and restored in onCreateView, but the handler is not. For the
 * invite-friend layout, onActivityCreated also fills in the profile's search id and hides
 * i_btn_line when ShareUtility.hasLine returns false.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.sharelib.ShareUtility;

public class VideoDialog extends DialogFragment {
    private String video_url;
    private View.OnClickListener buttonHandler;
    private int layout_res_id;
    private View myView = null;

    public VideoDialog() {
    }

    public VideoDialog(String url, int layout_res_id) {
        this.video_url = url;
        this.layout_res_id = layout_res_id;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_url", video_url);
        outState.putInt("layout_res_id", layout_res_id);
    }

    public void setButtonListener(View.OnClickListener buttonHandler) {
        this.buttonHandler = buttonHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            video_url = savedInstanceState.getString("video_url");
            layout_res_id = savedInstanceState.getInt("layout_res_id");
        }
        // The window feature is requested here because onCreateView runs before DialogFragment
        // sets the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myView = inflater.inflate(layout_res_id, null);
        // The root is cast to ViewGroup, so the layout passed as layout_res_id must have a
        // ViewGroup root.
        registerButtons((ViewGroup) myView);

        getDialog().setCanceledOnTouchOutside(false);

        return myView;
    }

    /**
     * Walks the tree depth first. Buttons, image buttons and radio buttons get the handler. Other
     * ViewGroups are descended into, and a FrameLayout with an id other than -1 (View.NO_ID) also
     * gets the handler. The root itself is never given the handler; for example, a LinearLayout
     * root holding a FrameLayout with an id, which in turn holds an ImageButton, wires both the
     * FrameLayout and the ImageButton.
     */
    protected void registerButtons(ViewGroup parent) {
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);

            if (child instanceof Button
                    || child instanceof ImageButton
                    || child instanceof RadioButton
                    ) {
                child.setOnClickListener(buttonHandler);
            } else if (child instanceof ViewGroup) {
                // FrameLayouts with an id also act as buttons
                if (child instanceof FrameLayout && -1 != child.getId()) {
                    child.setOnClickListener(buttonHandler);
                }
                registerButtons((ViewGroup) child);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // myView is already set here, because onCreateView runs before onActivityCreated.
        if (layout_res_id == R.layout.pop_n_invite_friend) {
            ProfileData profile = CocoDirector.getInstance().getProfileData();

            ((TextView)myView.findViewById(R.id.i_txt_pop_message)).setText(getString(R.string.m_friend_list_pop_invite_friend, profile.searchId));

            if (!ShareUtility.hasLine(getActivity().getBaseContext())) {
                myView.findViewById(R.id.i_btn_line).setVisibility(View.GONE);
            }
        }

        VideoView videoView = (VideoView) myView.findViewById(R.id.i_vid_tutorial);
        if (null != videoView) {
            // Playback starts at once; looping is switched on when the MediaPlayer reports it is
            // prepared.
            videoView.setVideoURI(Uri.parse(video_url));
            videoView.start();

            // Putting the video surface on top makes it draw above the dialog window rather than
            // behind it.
            videoView.setZOrderOnTop(true);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }
    }
}
