/*
 * Cursor-backed list of phone contacts with an invite button on each row. newView inflates the
 * shared ViewHolder layout and attaches the holder as the view's tag. bindView reads the display
 * name, photo id and contact id from the current cursor row and fills that holder. For a contact
 * with a photo, the image loads asynchronously. Otherwise a placeholder is shown with the name's
 * first letter. Invite clicks go to the listener with the contact's name and id.
 */
package jp.elbeza.ccnmsg.activity.main.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Locale;

import jp.elbeza.ccnmsg.R;

public class ContactFriendListAdapter extends CursorAdapter {
    private static final String PHOTO_PATH = "content://com.android.contacts/data/";
    private static final String TAG = ContactFriendListAdapter.class.getSimpleName();
    private OnInviteButtonClickListener mInviteButtonClickListener;
    private DisplayImageOptions mDisplayImageOptions;
    public ContactFriendListAdapter(Context context, Cursor c, OnInviteButtonClickListener listener) {
        // The flag registers a content observer on the cursor, so changes in the contact data
        // reach the adapter.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mInviteButtonClickListener = listener;
        int profileImageSize = context.getResources().getDimensionPixelSize(R.dimen.invite_friend_list_item_profile_image_size);
        // Images are cached in memory and on disk and drawn rounded at the list item size. The
        // same placeholder is used while loading, for an empty URI and on failure.
        mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(profileImageSize))
                .showStubImage(R.drawable.shape_no_image_background)
                .showImageForEmptyUri(R.drawable.shape_no_image_background)
                .showImageOnFail(R.drawable.shape_no_image_background).build();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having stored the holder as the tag, since every row view comes from
        // newView.
        IContactListAdapter.ViewHolder holder = (IContactListAdapter.ViewHolder) view.getTag();
        // cursorからデータを取得
        int displayNameColumnIndex =
                cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        final String displayName = cursor.getString(displayNameColumnIndex);
        holder.nameTextView.setText(displayName);
        int photoColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
        final long photoId = cursor.getLong(photoColumnIndex);
        // Builds a contacts data URI from the photo row id. Example: photo id 42 gives PHOTO_PATH
        // followed by "42".
        final String photoUri = PHOTO_PATH + photoId;
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A photo id of 0 means the contact has no photo (getLong also returns 0 for a null
        // column). The pending load for this recycled view is cancelled so an image started for an
        // earlier row cannot land here later.
        if (photoId == 0) {
            imageLoader.cancelDisplayTask(holder.profileImageView);
            holder.profileImageView.setImageResource(R.drawable.shape_no_image_background);
            String firstChar = "";
            if (null != displayName) {
                // An empty name is used as is, and a longer one is cut to its first character.
                // Example: "alice" gives "a", which is shown as "A".
                if (TextUtils.isEmpty(displayName)) {
                    firstChar = displayName;
                } else {
                    firstChar = displayName.substring(0, 1);
                }
            }
            holder.profileTextView.setText(firstChar.toUpperCase(Locale.getDefault()));
        } else {
            imageLoader.displayImage(photoUri, holder.profileImageView, mDisplayImageOptions);
            // Clears any letter left on the recycled view from a row without a photo.
            holder.profileTextView.setText("");
        }
        final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // A new listener is set on each bind, so a recycled row captures the current row's name
        // and id rather than older ones.
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInviteButtonClickListener != null) {
                    mInviteButtonClickListener.onInviteButtonClick(displayName, id);
                }
            }
        });
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // レイアウトファイルからViewを作成
        View view = inflater.inflate(IContactListAdapter.ViewHolder.getLayoutResourceId(), null);
        IContactListAdapter.ViewHolder holder = new IContactListAdapter.ViewHolder(view);
        // ホルダーをビューにセットしておく
        view.setTag(holder);
        return view;
    }

    public interface OnInviteButtonClickListener {
        void onInviteButtonClick(String displayName, long id);
    }
}
