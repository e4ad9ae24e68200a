/*
 * Shows a fixed-size video placeholder icon for a video message and, when tapped, opens the
 * message's media URL in SimpleViewActivity's video viewer. setContentData keeps the "video"
 * object from the message JSON. onClicked reads "mediaurl" from it and starts the viewer through
 * the activity of the bubble given by setBubble. This content offers no edit items.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

import org.json.JSONException;
import org.json.JSONObject;

public class BC_BubbleVideo extends ImageView implements IBubbleContentView {
    private static final String TAG = BC_BubbleVideo.class.getSimpleName();
    private JSONObject			mdata;
    private	TT_TalkBubble		bubble;

    public BC_BubbleVideo(Context context)
    {
        super(context);
        setBackgroundResource(R.drawable.bgi_n_bubble_video_x);
        setImageResource(R.drawable.ico_n_video_message);
        setScaleType(ScaleType.CENTER);
    }

    /**
     * Ignores the parent's size constraints and always measures exactly to the thumbnail width and
     * height dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = getResources().getDimensionPixelSize(R.dimen.cv_talk_video_thumb_width);
        int h = getResources().getDimensionPixelSize(R.dimen.cv_talk_video_thumb_height);

        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    public BackgroundMode getBackgroundMode()
    {
        return BackgroundMode.WRAP;
    }

    @Override
    public void setContentData(TalkModels.TalkMessageModel data, TalkRoomUiSetting.BubbleColorTheme bg_theme, boolean bIsMine)
    {
        try {
            // If parsing fails, mdata keeps its previous value, which is null on a new view, and a
            // click then does nothing.
            mdata = new JSONObject(data.mdata).getJSONObject("video");
        } catch (JSONException e) {}
    }

    // get data type
    @Override
    public int getType()
    {
        return 9;
    }

    @Override
    public void setBubble(TT_TalkBubble bubble)
    {
        this.bubble = bubble;
    }

    // return edit button items.
    @Override
    public CharSequence[] getEditItems()
    { return null; }

    // do action edit button action.
    @Override
    public void doEditButtonAction(int index)
    {}

    @Override
    public void onClicked(boolean inSecretMode, long lockTime)
    {
        // Nothing is launched when there is no video object or it has no mediaurl string.
        if(mdata != null)
        {
            String url = null;
            try { url = mdata.getString("mediaurl"); } catch (JSONException e) {}

            if(url != null)
            {
                // The same two-element array of zeros is passed as both the start and end
                // animation extra.
                int[] noanim = new int[2];
                Intent it = new Intent(getContext(), SimpleViewActivity.class);
                it.putExtra("viewer_type", SimpleViewActivity.ViewType.VIDEO_VIEWER);
                it.putExtra("animation_init", noanim);
                it.putExtra("animation_end", noanim);
                it.putExtra("ba_url", url);
                // The option is true only outside secret mode.
                it.putExtra("ba_option", !inSecretMode);
                it.putExtra("ba_title", getContext().getString(R.string.l_talk_video_title));
                // Started from the bubble's activity, so setBubble must have run first.
                bubble.getActivity().startActivity(it);
            }
        }
    }

    @Override
    public View getInteractiveView()
    {
        return null;
    }

    @Override
    public boolean unlockContent(TalkModels.TalkMessageModel msgd)
    {
        return false;
    }

    @Override
    public void displayUnlockedState(FrameLayout framelayout)
    {}
}
