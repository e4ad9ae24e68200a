/*
 * Lists talk members with a rounded thumbnail, a display name, an initial letter when there is no
 * image, and an optional comment. Rows are filtered by the inherited search string, and rows that
 * do not match are hidden with GONE rather than removed. Any row whose userkey equals the current
 * user's key takes its image from a local profile.jpg instead of the member's thumbnail URL. The
 * current user's key is read once, in the constructor.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class MemberListAdapter extends SearchableAdapter {

	private static final String TAG = MemberListAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;
    private List<FriendModel> mList;
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Copied from CocoDirector at construction, so a later change of the user key is not seen by
     * this adapter instance.
     */
    private String mMyUserKey;

	public MemberListAdapter(Context context, List<FriendModel> list) {
		mLayoutInflater = LayoutInflater.from(context);
        mList = list;
        
        int imagePixelSize = context.getResources().getDimensionPixelSize(R.dimen.friend_list_item_image_size_middle);
        mMyUserKey = CocoDirector.getInstance().getMyUserkey();
        mDisplayImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(imagePixelSize))
        .showImageForEmptyUri(R.drawable.shape_no_image_background_fill)
        .showImageOnFail(R.drawable.shape_no_image_background_fill)
        .showStubImage(R.drawable.shape_no_image_background_fill).build();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not a stable member id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
        // The ViewHolder kept in the tag means the child lookups happen only when a row is first
        // inflated.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.itm_n_talk_member_list, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        boolean isVisible;
        FriendModel model = mList.get(position);
        // A non-null but empty local_nickname is still the filter key, although the display name
        // below falls back to nickname in that case.
        if (model.local_nickname!= null) {
        	isVisible = isVisible(model.local_nickname);
        }else{
        	isVisible = isVisible(model.nickname);
        }

        
        if (isVisible) {
            viewHolder.componentContainer.setVisibility(View.VISIBLE);
            
            // Stays empty for the own row when no profile file exists, which yields the empty-URI
            // drawable and the initial letter.
            String uriString = "";
            
            // TextUtils.equals treats two nulls as equal, so a member with a null userkey counts
            // as the current user when the stored key is also null.
            if (TextUtils.equals(mMyUserKey, model.userkey)) {
            	File userImageFile = new File(convertView.getContext().getFilesDir(), "profile.jpg");
                if (userImageFile.exists()) {
                	uriString = "file:///" + userImageFile.getAbsolutePath();
                }
            }else{        	
				// Other members use their thumbnail URL as given, which may be null or empty.
				uriString = model.photothumburl;
            }
            
        	//UIL
        	ImageLoader iamgeLoader = ImageLoader.getInstance();

        	iamgeLoader.displayImage(uriString, viewHolder.profileImageView,mDisplayImageOptions);
                		
            String nickname;
            if (TextUtils.isEmpty(model.local_nickname)) {
                nickname = model.nickname;
            } else {
                nickname = model.local_nickname;
            }
            viewHolder.nicknameTextView.setText(nickname);
            // The letter decision uses the URI actually passed to the loader, so the own row
            // without a profile file also shows an initial.
            if (TextUtils.isEmpty(uriString)) {
            	String firstletter;
            	if (TextUtils.isEmpty(nickname)) {
            		// An empty or null nickname gives an empty letter.
            		firstletter = "";
            	}else{
            		firstletter = TextUtils.substring(nickname, 0, 1);
            	}
            	// Upper-cases the first character with the default locale; "bob" becomes "B".
            	viewHolder.profileTextView.setText(firstletter.toUpperCase(Locale.getDefault()));
            }else{
            	viewHolder.profileTextView.setText("");
            }
            
            
            // Visibility is set in both branches so a recycled row never shows the previous
            // member's comment.
            if (TextUtils.isEmpty(model.comment)) {
                viewHolder.commentTextView.setVisibility(View.GONE);
            } else {
                viewHolder.commentTextView.setVisibility(View.VISIBLE);
                viewHolder.commentTextView.setText(model.comment);
            }
        } else { 
        
        	// The row stays counted by getCount but its content collapses.
        	viewHolder.componentContainer.setVisibility(View.GONE);
        }

        return convertView;
	}

	private class ViewHolder {
        public View componentContainer;
        public ImageView profileImageView;
        public TextView profileTextView;
        public TextView nicknameTextView;
        public TextView commentTextView;

        public ViewHolder(View view) {
            componentContainer = view.findViewById(R.id.i_lay_data);
            profileImageView = (ImageView) view.findViewById(R.id.thumbnail_image_view);
            profileTextView = (TextView) view.findViewById(R.id.thumbnail_text_view);
            nicknameTextView = (TextView) view.findViewById(R.id.nickname_text_view);
            commentTextView = (TextView) view.findViewById(R.id.comment_text_view);
        }
    }

}
