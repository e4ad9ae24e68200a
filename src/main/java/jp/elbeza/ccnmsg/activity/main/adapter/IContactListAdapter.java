/*
 * Holds the ViewHolder and item layout shared by the contact and recommended-friend list adapters.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;

public interface IContactListAdapter {
    public static class ViewHolder {
        public ImageView profileImageView;
        public TextView profileTextView;
        public TextView nameTextView;
        public ImageButton inviteButton;
        public static int getLayoutResourceId() {
            return R.layout.fragment_invite_friend_list_item;
        }
        /**
         * Looks up the four child views once per inflated row, so binding later needs no
         * findViewById calls. The view passed in must come from getLayoutResourceId's layout.
         */
        public ViewHolder(View view) {
            profileImageView = (ImageView) view.findViewById(R.id.profile_image_view);
            profileTextView = (TextView) view.findViewById(R.id.profile_text_view);
            nameTextView = (TextView) view.findViewById(R.id.name_text_view);
            inviteButton = (ImageButton) view.findViewById(R.id.add_button);
        }
    }
}
