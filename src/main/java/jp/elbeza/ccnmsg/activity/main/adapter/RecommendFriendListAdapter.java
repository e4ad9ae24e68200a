/*
 * Array-backed list of recommended friends that reuses the contact list row layout, with the row's
 * button wired as an accept action. getView inflates a row or reuses a recycled one through its
 * ViewHolder tag. It then shows the friend's name and loads the photo URL asynchronously. When
 * there is no URL, it shows the name's first letter over the placeholder. Button clicks hand the
 * row's FriendModel to the listener.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class RecommendFriendListAdapter extends ArrayAdapter<FriendModel> implements
        IContactListAdapter {
    private static final String TAG = RecommendFriendListAdapter.class.getSimpleName();
    private OnAcceptButtonClickListener mAcceptButtonClickListener;
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mDisplayImageOptions;
    public interface OnAcceptButtonClickListener {
        void onAcceptButtonClick(final FriendModel friendModel);
    }
    public RecommendFriendListAdapter(Context context, List<FriendModel> objects,
            OnAcceptButtonClickListener listener) {
        // The resource id is 0 because getView inflates the layout itself and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, objects);
        mAcceptButtonClickListener = listener;
        mLayoutInflater = LayoutInflater.from(context);
        int profileImageSize = context.getResources().getDimensionPixelSize(R.dimen.invite_friend_list_item_profile_image_size);
        // Same image options as the contact list: memory and disk caching, rounded at the item
        // size, and one placeholder for loading, empty and failed cases.
        mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(profileImageSize))
                .showStubImage(R.drawable.shape_no_image_background)
                .showImageForEmptyUri(R.drawable.shape_no_image_background)
                .showImageOnFail(R.drawable.shape_no_image_background).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 新しくViewを生成する場合
            convertView = mLayoutInflater.inflate(ViewHolder.getLayoutResourceId(), null);
            holder = new ViewHolder(convertView);
            // ホルダーをビューにセットしておく
            convertView.setTag(holder);
        } else {
            // 再利用の場合ViewからViewHolderを取得
            holder = (ViewHolder) convertView.getTag();
        }
        final FriendModel friendModel = getItem(position);
        String displayName;
        // Prefers the locally set nickname and falls back to the friend's own nickname when the
        // local one is null or empty.
        if (TextUtils.isEmpty(friendModel.local_nickname)) {
            displayName = friendModel.nickname;
        } else {
            displayName = friendModel.local_nickname;
        }
        holder.nameTextView.setText(displayName);
        String photoUri = friendModel.photourl;
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Called even for an empty URL, so the loader shows the empty-URI placeholder and the
        // recycled view does not keep an earlier image.
        imageLoader.displayImage(photoUri, holder.profileImageView, mDisplayImageOptions);
        if (TextUtils.isEmpty(photoUri)) {
            String firstChar = "";
            if (!TextUtils.isEmpty(displayName)) {
                // A one-character name is used whole, and a longer one is cut to its first
                // character. Example: "bob" gives "b", shown as "B". An empty name leaves the text
                // blank.
                if (displayName.length() == 1) {
                    firstChar = displayName;
                } else {
                    firstChar = displayName.substring(0, 1);
                }
            }
            // Uses the default locale for the upper-casing.
            holder.profileTextView.setText(firstChar.toUpperCase());
        } else {
            holder.profileTextView.setText("");
        }
        // The listener is set again on each call so a recycled row reports the friend now at this
        // position.
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAcceptButtonClickListener != null) {
                    mAcceptButtonClickListener.onAcceptButtonClick(friendModel);
                }
            }
        });
        return convertView;
    }
}
