/*
 * Shows a dialog listing one contact's phone numbers and email addresses, and sends an invitation
 * through the row the user taps. newInstance puts a title and a contact id into the fragment
 * arguments. onCreateDialog builds the window with an empty adapter, and onActivityCreated then
 * sets the title and starts the loader with those same arguments. ListItemLoader queries the
 * contacts provider in the background, and onLoadFinished copies its result into the adapter.
 * onItemClick reads the row's kind and value and hands a formatted message to ShareUtility, with
 * email rows going to an email send and phone rows to an SMS send.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.InviteFriendDialogFragmentListItem.Kind;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.sharelib.ShareUtility;

//友達追加
public class InviteFriendDialogFramgment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<InviteFriendDialogFragmentListItem>>, OnItemClickListener {

	private static final String TAG = InviteFriendDialogFramgment.class.getSimpleName();

	public static final String DIALOG_TAG = InviteFriendDialogFramgment.class.getSimpleName();

	private static final String ARG_PARAM_TITLE = "arg_param_cursor_title";
	private static final String ARG_PARAM_CURSOR_ID = "arg_param_cursor_id";

	/**
	 * Identifies the loader inside this fragment's LoaderManager, so initLoader with the same id
	 * reuses a running loader instead of creating a second one.
	 */
	private static final int LOADER_ID = 4001;

	private ListAdapter mAdapter;

	private TextView mTitleTextView;

	/**
	 * The cursorId is a contact id. It is later used as the CONTACT_ID filter in both queries of
	 * ListItemLoader.
	 */
	public static InviteFriendDialogFramgment newInstance(String title, long cursorId) {
		Bundle args = new Bundle();
		args.putString(ARG_PARAM_TITLE, title);
		args.putLong(ARG_PARAM_CURSOR_ID, cursorId);
		InviteFriendDialogFramgment f = new InviteFriendDialogFramgment();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();

		Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// A transparent window background lets the layout draw its own frame instead of the
		// default dialog panel.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_fragment_invite_friend);

		// Kept in a field because onActivityCreated sets the title text after the dialog is built.
		mTitleTextView = (TextView) dialog.findViewById(R.id.title_text_view);

		// Starts empty; rows only appear once onLoadFinished fills the adapter, and the empty view
		// is shown until then.
		mAdapter = new ListAdapter(context, new ArrayList<InviteFriendDialogFragmentListItem>());
		ListView listView = (ListView) dialog.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(dialog.findViewById(android.R.id.empty));
		listView.setAdapter(mAdapter);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments, neither the title nor the loader is set up, so the list stays empty.
		if (args != null) {
			// Label
			String title = args.getString(ARG_PARAM_TITLE);
			if (!TextUtils.isEmpty(title)) {
				mTitleTextView.setText(title);
			}

			// Loader初期化
			LoaderManager loaderManager = getLoaderManager();
			// The arguments bundle passes through to onCreateLoader, which reads the contact id
			// from it. If a loader with this id already exists, its result is delivered again
			// without a new query.
			loaderManager.initLoader(LOADER_ID, args, this);
		}
	}

	@Override
	public Loader<List<InviteFriendDialogFragmentListItem>> onCreateLoader(int id, Bundle args) {
		// Falls back to -1 when no arguments are given. The query then runs with "-1" as the
		// contact id.
		long cursorId = -1;
		if (args != null) {
			cursorId = args.getLong(ARG_PARAM_CURSOR_ID, -1);
		}
		Context context = getActivity();
		ListItemLoader listItemLoader = new ListItemLoader(context, cursorId);
		return listItemLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<InviteFriendDialogFragmentListItem>> loader, List<InviteFriendDialogFragmentListItem> data) {
		// A null result leaves the current rows unchanged. Otherwise the list is replaced in the
		// loader's order, with phone numbers first and then email addresses.
		if (data != null) {
			mAdapter.clear();
			for (InviteFriendDialogFragmentListItem item : data) {
				mAdapter.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<InviteFriendDialogFragmentListItem>> loader) {
		// Drops the rows when the loader's data is discarded, so the adapter never shows items the
		// loader no longer holds.
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header rows, so the click position indexes the adapter directly.
		InviteFriendDialogFragmentListItem item = mAdapter.getItem(position);
		Kind itemKind = item.kind;
		String value = item.value;

		Context context = getActivity();
		CocoDirector cococDirector = CocoDirector.getInstance();

		// 招待URLの取得
		String url = cococDirector.getInviteUrl();

		// If there is no profile the click does nothing, because both messages need the profile's
		// searchId.
		ProfileData profile = cococDirector.getProfileData();
		if (profile == null) {
			return;
		}
		String searchId = profile.searchId;

		// メールで送信
		if (itemKind.equals(Kind.EMAIL)) {
			// The email template takes the invite URL and then the searchId, and the message is
			// sent to the tapped address.
			String body = context.getString(R.string.m_invitation_message_for_email, url, searchId);
			ShareUtility.inviteViaEmal(context, body, value);
		}

		// Smsで送信
		else if (itemKind.equals(Kind.SMS)) {
			// The SMS template takes only the searchId, and the message is sent to the tapped
			// phone number.
			String message = context.getString(R.string.m_invitation_message_for_sms, searchId);
			ShareUtility.inviteViaSMS(context, message, value);
		}
	}

	/**
	 * Passes 0 as the layout resource because getView inflates its own row layout.
	 */
	private static class ListAdapter extends ArrayAdapter<InviteFriendDialogFragmentListItem> {

		private LayoutInflater mLayoutInflater;

		public ListAdapter(Context context, List<InviteFriendDialogFragmentListItem> objects) {
			super(context, 0, objects);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates and tags a holder only for new rows. Recycled rows reuse the holder stored
			// in their tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.dialog_fragment_invite_friend_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			InviteFriendDialogFragmentListItem item = getItem(position);
			// The label comes from the row's Kind as a string resource, and the value text is the
			// raw number or address.
			int labelResourceId = item.kind.getLabelResourceId();
			holder.labelTextView.setText(labelResourceId);

			holder.valueTextView.setText(item.value);

			return convertView;
		}

		private static class ViewHolder {
			public TextView labelTextView;
			public TextView valueTextView;

			public ViewHolder(View root) {
				labelTextView = (TextView) root.findViewById(R.id.label_text_view);
				valueTextView = (TextView) root.findViewById(R.id.value_text_view);
			}
		}
	}

	/**
	 * Runs two content provider queries, phones then emails, for the single contact id given at
	 * construction.
	 */
	private static class ListItemLoader extends AsyncTaskLoader<List<InviteFriendDialogFragmentListItem>> {

		private long mId;

		public ListItemLoader(Context context, long id) {
			super(context);
			mId = id;
		}

		/* (非 Javadoc)
		 * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Keeps no cached result, so every start of the loader runs both queries again.
			forceLoad();
		}

		@Override
		public List<InviteFriendDialogFragmentListItem> loadInBackground() {
			Context context = getContext();
			ContentResolver contentResolver = context.getContentResolver();
			List<InviteFriendDialogFragmentListItem> items = new ArrayList<InviteFriendDialogFragmentListItem>();

			// Smsアドレスを取得
			{
				Uri uri = CommonDataKinds.Phone.CONTENT_URI;
				String[] projection = null;
				// The contact id goes in as a bound "?" argument rather than being joined into the
				// selection text. A null projection returns every column.
				String selection = CommonDataKinds.Phone.CONTACT_ID + "=?";
				String[] selectionArgs = {
					String.valueOf(mId)
				};
				String sortOrder = null;

				Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
				if (cursor != null) {
					int columIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
					while (cursor.moveToNext()) {
						String phoneNumber = cursor.getString(columIndex);
						// Null or empty values are skipped, so no blank rows reach the list.
						if (!TextUtils.isEmpty(phoneNumber)) {
							InviteFriendDialogFragmentListItem item = new InviteFriendDialogFragmentListItem(Kind.SMS, phoneNumber);
							items.add(item);
						}
					}
					cursor.close();
				}
			}

			// Emailを取得
			{
				Uri uri = CommonDataKinds.Email.CONTENT_URI;
				String[] projection = null;
				String selection = CommonDataKinds.Email.CONTACT_ID + "=?";
				String[] selectionArgs = {
					String.valueOf(mId)
				};
				String sortOrder = null;

				Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
				if (cursor != null) {
					int columIndex = cursor.getColumnIndex(CommonDataKinds.Email.ADDRESS);
					while (cursor.moveToNext()) {
						String email = cursor.getString(columIndex);
						if (!TextUtils.isEmpty(email)) {
							// Email rows are added after every phone row.
							InviteFriendDialogFragmentListItem item = new InviteFriendDialogFragmentListItem(Kind.EMAIL, email);
							items.add(item);
						}
					}
					cursor.close();
				}
			}
			// For example, a contact with two phone numbers and one address yields SMS, SMS, EMAIL
			// in that order.
			return items;
		}
	}
}
