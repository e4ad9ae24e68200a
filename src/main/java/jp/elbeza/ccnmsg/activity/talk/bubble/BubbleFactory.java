/*
 * Builds or recycles a TT_TalkBubble for a list row. A recycled bubble keeps its frame and gets
 * new content only when its content type differs from the message's mtype. Message data and color
 * theme are applied last in both cases. createContent maps each mtype to its content class.
 */
package jp.elbeza.ccnmsg.activity.talk.bubble;

import android.view.View;

import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

public class BubbleFactory {
    public static TT_TalkBubble makeTalkBubble(TalkActivity activity, View convertview, TalkModels.TalkMessageModel msgd, TalkRoomUiSetting.BubbleColorTheme bg_theme)
    {
        TT_TalkBubble bubble;
        // A missing convertview or one of another view class cannot be reused, so a fresh bubble
        // with matching content is built.
        if(convertview == null || !(convertview instanceof TT_TalkBubble))
            bubble = createTalkBubble(activity, msgd);
        else
        {
            bubble = (TT_TalkBubble) convertview;
            // A recycled bubble showing text (type 1) that now gets a photo message (mtype 4)
            // receives a new BC_BubblePhoto; with matching types the existing content view is
            // kept.
            if(bubble.getContentType() != msgd.mtype)
                bubble.setContent(createContent(activity, msgd));
        }

        if(bubble != null)
            bubble.setMessageData(msgd, bg_theme);

        return bubble;
    }

    private static IBubbleContentView createContent(TalkActivity activity, TalkModels.TalkMessageModel msgd)
    {
        IBubbleContentView content;
        switch(msgd.mtype)
        {
            case 1: // text
                content = new BC_BubbleText(activity);
                break;

            case 4: // photo
                content = new BC_BubblePhoto(activity);
                break;

            case 9: // video
                content = new BC_BubbleVideo(activity);
                break;

            case 6: // contact
                content = new BC_BubbleContact(activity);
                break;

            case 10: // knock knock
                content = new BC_BubbleKnockKnock(activity);
                break;

            case 11: // screen capture
                content = new BC_BubbleScreenCapture(activity);
                break;

            case 0: // system message
                content = new BC_BubbleSysMsg(activity);
                break;

            // Any mtype not listed, such as 2 or 5, gets the "not supported" content.
            default:
                content = new BC_BubbleUnsupported(activity);
        }
        return content;
    }

    private static TT_TalkBubble createTalkBubble(TalkActivity activity, TalkModels.TalkMessageModel msgd)
    {
        // The content is created first and attached before the bubble is returned.
        IBubbleContentView content = createContent(activity, msgd);
        TT_TalkBubble bubble = new TT_TalkBubble(activity);
        bubble.setContent(content);
        return bubble;
    }
}
