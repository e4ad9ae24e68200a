/*
 * Lets the user check friends to add to a talk thread and sends the invitation to the server.
 * onCreate reads the thread id and current participant keys from the intent, and onResume starts a
 * loader that reads all friends from the local database in the background and drops those already
 * participating. Tapping a row flips the friend's ui_edit flag, which the adapter shows as the
 * check button's selected state. The OK button gathers the flagged keys together with the current
 * participants into one invite request and closes the screen only when it succeeds.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.common.CocoError;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkThread;

import org.json.JSONArray;

/**
 * 参加者追加画面
 */
public class PickFriendActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements View.OnClickListener

        , AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<FriendModel>> {

    private static final String TAG = PickFriendActivity.class.getSimpleName();
    //クエリからの取得コード
    private static final int FRIEND_LIST_LOADER_ID = 9001;

    //Bundleパラメータ
    public static final String BUNDLE_PARAM_TID = "tid";
    /**
     * Read as a String array extra; a missing array leaves the participant list empty.
     */
    public static final String BUNDLE_PARAM_PERTICIPANTS = "participants";

    private ListView mListView;
    private ListAdapter mAdapter;

    private String mTid;
    /**
     * The same list object is handed to the loader, so keys appended here in onClick also take
     * part in the loader's filtering on its next load.
     */
    private List<String> mPerticipants;

    //======================================================
    // デフォルトメソッドのオーバーライド
    //======================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_friend);

        Intent intent = getIntent();
        mTid = intent.getStringExtra(BUNDLE_PARAM_TID);
        String[] participants = intent.getStringArrayExtra(BUNDLE_PARAM_PERTICIPANTS);
        mPerticipants = new ArrayList<>();
        if (participants != null) {
            for (String participant : participants) {
                mPerticipants.add(participant);
            }
        }

        mListView = (ListView) findViewById(R.id.list_view);
        // Starts empty; rows arrive through onLoadFinished once the loader delivers.
        mAdapter = new ListAdapter(this, new ArrayList<FriendModel>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(PickFriendActivity.this);

        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LoaderManager loaderManager = getSupportLoaderManager();
        // initLoader builds a loader through onCreateLoader only if none with this id exists yet;
        // otherwise it reuses the existing one and redelivers its last result.
        loaderManager.initLoader(FRIEND_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onClick(View v) {
        // 選択された参加者をRestApiで非同期に送信

        final int length = mAdapter.getCount();
        for( int i=0; i<length; i++){
            FriendModel model = mAdapter.getItem(i);
            if( model.ui_edit ){
                // Checked keys are appended after the existing participants, so the senders array
                // holds both groups, e.g. participants [a] plus checked b and c gives [a, b, c].
                mPerticipants.add(model.userkey);
            }
        }
        // The request goes out whenever the combined list is non-empty, even if no friend was
        // checked but participants were passed in.
        if( mPerticipants.isEmpty() == false ) {

            JSONArray jsonArray = new JSONArray(mPerticipants);
            if (jsonArray != null) {
                TalkThread thread = new TalkThread("/rpc/talk/thread/invite");
                thread.addParam("tid", mTid);
                thread.addParam("senders", jsonArray);
                // The listener posts its work with runOnUiThread because finish and Toast must run
                // on the main thread.
                thread.setCompleteListener(new CocoCompleteListener() {
                    @Override
                    public void onComplete(final CocoResultModel response, Object obj) {
                        // A sent invite closes the screen; a failed one shows why and the screen
                        // stays open.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.isSuccess()) {
                                    finish();
                                } else {
                                    // The error code is mapped to a string resource for the
                                    // message.
                                    Toast.makeText(getBaseContext(), CocoError.getErrorResourceId(response.getEcode()), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendModel model = mAdapter.getItem(position);
        // Only the in-memory flag changes; notifyDataSetChanged redraws the rows so the check
        // button reflects it.
        model.ui_edit = !model.ui_edit;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<List<FriendModel>> onCreateLoader(int id, Bundle args) {
        // Passes the activity's own participant list, not a copy.
        return new ListLoader(this, mPerticipants);
    }

    @Override
    public void onLoadFinished(Loader<List<FriendModel>> loader, List<FriendModel> data) {
        // Replaces the whole list; a null result from the loader leaves it empty.
        mAdapter.clear();

        if (data != null) {
            for (FriendModel model : data) {
                mAdapter.add(model);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<FriendModel>> loader) {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // ローダー
    //
    private static class ListLoader extends AsyncTaskLoader<List<FriendModel>> {

        private List<String> mParticipants;
        public ListLoader(Context context, List<String> participants) {
            super(context);
            // A null list becomes an empty one, so loadInBackground can always iterate it.
            mParticipants = participants!=null ? participants : new ArrayList<String>();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a new database read each time the loader is started; no earlier result is
            // kept here to deliver instead.
            forceLoad();
        }

        @Override
        public List<FriendModel> loadInBackground() {

            FriendsDbManager db = new FriendsDbManager(getContext());
            List<FriendModel> list = db.getFriendsList();
            if (list != null) {
                //参加者以外の友達リストを作成
                Iterator<FriendModel> it = list.iterator();
                FriendModel model;
                while(it.hasNext())
                {
                    model = it.next();

                    // The participant list is copied to an array for each friend, and the friend
                    // is removed on the first matching key; e.g. friends [a, b, c] with
                    // participants [b] leave [a, c]. A null list from the database is returned as
                    // is.
                    String[] str = mParticipants.toArray(new String[mParticipants.size()]);
                    for( String p : str  ){
                        // TextUtils.equals treats two nulls as equal, so a friend with no userkey
                        // is dropped if the participant list holds a null.
                        if( TextUtils.equals(model.userkey, p)) {
                            it.remove();
                            break;
                        }
                    }

                }
            }
            return list;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // リストアダプタ
    //
    private static class ListAdapter extends ArrayAdapter<FriendModel> {

        private LayoutInflater mLayoutInflater;
        private DisplayImageOptions mImageOptions;

        public ListAdapter(Context context, List<FriendModel> list) {
            // The resource id 0 is not used because getView inflates its own row layout.
            super(context, 0, list);

            mLayoutInflater = LayoutInflater.from(context);

            int size = context.getResources().getDimensionPixelSize(R.dimen.friend_list_item_image_size_middle);
            // The corner radius equals the middle image size in pixels, and one placeholder
            // drawable stands in while loading, for an empty URL and on failure; images are cached
            // in memory and on disk.
            mImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(size))
                    .showImageForEmptyUri(R.drawable.shape_no_image_background)
                    .showImageOnFail(R.drawable.shape_no_image_background)
                    .showStubImage(R.drawable.shape_no_image_background)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent; the holder is stored as the tag so recycled
                // rows skip the findViewById lookups.
                convertView = mLayoutInflater.inflate(R.layout.activity_pick_friend_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FriendModel frienModel = getItem(position);

                String name = frienModel.nickname;
                String localName = frienModel.local_nickname;
                String url = frienModel.photothumburl;
                // A non-empty local nickname takes priority over the friend's own nickname.
                if( TextUtils.isEmpty(localName) == false ){
                    name = localName;
                }

                // プロフィール画像
                holder.profileImageView.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(url, holder.profileImageView, mImageOptions);
                // プロフィールテキスト
                holder.profileTextView.setText("");
                // Without a photo URL the first character of the name is shown, e.g. a name "abc"
                // shows "a"; otherwise the text stays empty so a recycled row doesn't keep an old
                // letter.
                if (TextUtils.isEmpty(url)) {
                    String text = "";
                    if (TextUtils.isEmpty(name) == false) {
                        text = TextUtils.substring(name, 0, 1);
                    }
                    holder.profileTextView.setText(text);
                }

                // 名前
                holder.nameTextView.setText(name);

                // Selected state mirrors the ui_edit flag toggled in onItemClick.
                holder.checkButton.setSelected(frienModel.ui_edit);

            return convertView;
        }

        private static class ViewHolder {
            public ImageView profileImageView;
            public TextView profileTextView;
            public TextView nameTextView;
            public ImageButton checkButton;

            public ViewHolder(View view) {
                profileImageView = (ImageView) view.findViewById(R.id.profile_image_view);
                profileTextView = (TextView) view.findViewById(R.id.profile_text_view);
                nameTextView = (TextView) view.findViewById(R.id.name_text_view);
                checkButton  = (ImageButton) view.findViewById(R.id.check_button);
            }
        }
    }
}
