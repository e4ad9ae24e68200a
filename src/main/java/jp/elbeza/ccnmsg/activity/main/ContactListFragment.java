/*
 * Shows a small random sample of device contacts and opens an invite dialog when a row's invite
 * button is clicked. onViewCreated binds a list adapter that starts with no cursor.
 * onActivityCreated then starts a loader whose ContactListLoader, on a background thread, reads
 * every contact that has a display name, shuffles their ids, keeps up to three and queries just
 * those rows. The resulting cursor is swapped into the adapter in onLoadFinished and removed in
 * onLoaderReset.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.InviteFriendDialogFramgment;
import jp.elbeza.ccnmsg.activity.main.adapter.ContactFriendListAdapter;

public class ContactListFragment extends Fragment
        implements ContactFriendListAdapter.OnInviteButtonClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ContactListFragment.class.getSimpleName();
    private static final int LOADER_ID = 1000;
    public static final String FRAGMENT_TAG = ContactListFragment.class.getSimpleName();
    private ContactFriendListAdapter mAdapter;

    public static ContactListFragment newInstance() {
        ContactListFragment fragment = new ContactListFragment();
        return fragment;
    }

    public ContactListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        // With a null cursor the adapter has no rows, so the empty view shows until onLoadFinished
        // swaps a cursor in.
        mAdapter = new ContactFriendListAdapter(context, null, this);
        // With these two flags, images keep loading during a slow drag and pause only while the
        // list is flung.
        boolean pauseOnScroll = false;
        boolean pauseOnFling = true;
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
        ListView listView = (ListView) view.findViewById(R.id.contact_list);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(listener);
        TextView emptyTextView = (TextView) view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyTextView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Runs after onViewCreated, so mAdapter already exists if initLoader delivers an existing
        // loader's cursor straight away; the loader is reused under LOADER_ID when the fragment is
        // recreated.
        loaderManager.initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onInviteButtonClick(String title, long id) {
        FragmentManager fragmentManager = getFragmentManager();
        InviteFriendDialogFramgment dialog = InviteFriendDialogFramgment.newInstance(title, id);
        dialog.show(fragmentManager, InviteFriendDialogFramgment.DIALOG_TAG);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // If the adapter rejects the cursor with IllegalArgumentException, the list is cleared
        // instead of the exception propagating.
        try {
            mAdapter.swapCursor(cursor);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Builds one query that has the provider pick the random rows by putting LIMIT inside the sort
     * order; onCreateLoader builds a ContactListLoader instead.
     */
    private CursorLoader createContactListCursorLoader() {
        Context context = getActivity();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = null;
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
        String[] selectionArgs = null;
        final int LIMIT = 3;
        // The text becomes "RANDOM() ASC LIMIT 3", which gives at most three random rows only if
        // the provider places the sort order straight into its SQL.
        String sortOrder = "RANDOM() ASC LIMIT " + LIMIT;
        CursorLoader cursorLoader = new CursorLoader(context,
                uri, projection, selection, selectionArgs, sortOrder);
        return cursorLoader;
    }

    private static class ContactListLoader extends CursorLoader {
        private static final int LIMIT = 3;

        public ContactListLoader(Context context) {
            super(context);
        }

        /**
         * Makes two queries: one reads all ids, and one fetches the chosen rows. Only the second
         * cursor is returned, and the CursorLoader then manages and closes it.
         */
        @Override
        public Cursor loadInBackground() {
            Cursor cursor;
            Cursor allContactListCursor = findAll();
            List<String> retrievedIds = retrieveIdsWithRandomLimit(allContactListCursor, LIMIT);
            // The full cursor is closed as soon as its ids have been copied into strings.
            allContactListCursor.close();
            cursor = findById(retrievedIds);
            return cursor;
        }

        private Cursor findAll() {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = null;
            String selection = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
            String[] selectionArgs = null;
            String sortOrder = null;
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            return cursor;
        }

        private List<String> retrieveIdsWithRandomLimit(Cursor cursor, int limit) {
            List<String> ids = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                    long id = cursor.getLong(idIndex);
                    ids.add(String.valueOf(id));
                }
            }
            // Shuffling the whole list and taking a prefix gives every contact the same chance.
            // For example, 10 ids yield 3 distinct random ones, and 2 ids yield both.
            Collections.shuffle(ids);
            int length = Math.min(limit, ids.size());
            List<String> retrievedIds = new ArrayList<>();
            for (int i = 0; i < length; ++i) {
                retrievedIds.add(ids.get(i));
            }
            return retrievedIds;
        }

        private Cursor findById(List<String> ids) {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = null;
            StringBuilder selectionBuilder = new StringBuilder();
            // Builds "_id IN (" followed by "?," for each id, then replaces the last character
            // with ")". With three ids, "_id IN (?,?,?," becomes "_id IN (?,?,?)", and each id is
            // bound to a placeholder.
            selectionBuilder.append(BaseColumns._ID).append(" IN (");
            for (String s : ids) {
                selectionBuilder.append("?").append(",");
            }
            int length = selectionBuilder.length();
            selectionBuilder.replace(length - 1, length, ")");
            // With no ids, the same replacement would produce "_id IN )", so the selection is
            // dropped to null and the query runs unfiltered with an empty args array.
            String selection = (ids.size() > 0) ? selectionBuilder.toString() : null;
            String[] selectionArgs = ids.toArray(new String[0]);
            String sortOrder = null;
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            return cursor;
        }
    }
}
