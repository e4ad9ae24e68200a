/*
 * Shows a fixed menu of invitation channels and sends the user's invite through the chosen one.
 * showMe, hideMe and findMe manage a single instance under DIALOG_TAG. onAttach picks up the host
 * activity as a QR listener if it implements the interface. onItemClick builds the invite text
 * from the profile's searchId and the invite URL, then switches on the row's AppType to call
 * ShareUtility or the QR listener.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.sharelib.ShareUtility;

// ソーシャルサービスを選択して共有
public class InviteViaOtherServiceDialogFragment extends DialogFragment implements OnItemClickListener {

	private static final String TAG = InviteViaOtherServiceDialogFragment.class.getSimpleName();

	/**
	 * The tag that findMe looks up and showMe uses, so the static helpers find the instance showMe
	 * added.
	 */
	private static final String DIALOG_TAG = InviteViaOtherServiceDialogFragment.class.getSimpleName();

	private AppListAdapter mAdapter;

	private OnInviteViaQrClickListener mOnInviteViaQrClickListener;

	/**
	 * Returns the fragment stored under DIALOG_TAG only when it is this class, and null otherwise.
	 */
	public static InviteViaOtherServiceDialogFragment findMe(FragmentManager fragmentManager) {
		Fragment f = fragmentManager.findFragmentByTag(DIALOG_TAG);
		if (f != null && f instanceof InviteViaOtherServiceDialogFragment) {
			f = (InviteViaOtherServiceDialogFragment) f;
		} else {
			f = null;
		}
		return (InviteViaOtherServiceDialogFragment) f;
	}

	public static void hideMe(FragmentManager fragmentManager) {
		InviteViaOtherServiceDialogFragment f = findMe(fragmentManager);
		if (f != null) {
			f.dismissAllowingStateLoss();
		}
	}

	/**
	 * Dismisses any earlier instance before showing a new one, so repeated calls leave at most one
	 * of these dialogs under the tag.
	 */
	public static void showMe(FragmentManager fragmentManager) {
		hideMe(fragmentManager);
		InviteViaOtherServiceDialogFragment f = newInstance();
		f.show(fragmentManager, DIALOG_TAG);
	}

	public static InviteViaOtherServiceDialogFragment newInstance() {
		InviteViaOtherServiceDialogFragment f = new InviteViaOtherServiceDialogFragment();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener stays null when the host does not implement the interface, and then the QR
		// row does nothing.
		if (activity instanceof OnInviteViaQrClickListener) {
			mOnInviteViaQrClickListener = (OnInviteViaQrClickListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();

		Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_fragment_invite_via_other_service);

		// This list sets the menu order: email, QR, SMS, KakaoTalk, Facebook. LINE and TWITTER
		// have enum values but are not listed, so they never appear.
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(ListItem.AppType.EMAIL));
		items.add(new ListItem(ListItem.AppType.QR));
		items.add(new ListItem(ListItem.AppType.SMS));
		items.add(new ListItem(ListItem.AppType.KAKAOTALK));
		items.add(new ListItem(ListItem.AppType.FACEBOOK));

		mAdapter = new AppListAdapter(context, items);
		ListView listView = (ListView) dialog.findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItem item = mAdapter.getItem(position);

		Context context = getActivity();
		CocoDirector director = CocoDirector.getInstance();

		// ProfileData
		ProfileData profile = director.getProfileData();
		// Without a profile no channel acts, not even QR, since the message needs the searchId.
		if (profile == null) {
			return;
		}

		// 招待URLの取得
		String url = director.getInviteUrl();

		// The shared body takes the searchId and then the URL. Email, KakaoTalk and Facebook use
		// it as is.
		String body = context.getString(R.string.m_invitation_message_for_other_app, profile.searchId, url);

		switch (item.type) {
			// The dialog is dismissed only after the listener has been called. With no listener
			// the tap leaves the dialog open.
			case QR: {
				if (mOnInviteViaQrClickListener != null) {
					mOnInviteViaQrClickListener.onInviteViaQrClick();
					dismissAllowingStateLoss();
				}
			} break;
			case EMAIL: {
				// メールで送信
				ShareUtility.inviteViaEmal(context, body);
			} break;
			case SMS: {
				// Smsで送信
				body = context.getString(R.string.m_invitation_message_for_sms, profile.searchId);
				ShareUtility.inviteViaSMS(context, body);
			} break;
			case KAKAOTALK: {
				// kakaoLinkで送信
				boolean isSuccess = ShareUtility.inviteViaKakao(context, body, url);
				if (!isSuccess) {
					Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
				}
			} break;
			case FACEBOOK: {
				ShareUtility.inviteViaFacebook(context, body);
			} break;
			// These rows are never added to the list, so these cases are never reached from it.
			case LINE: {
			} break;
			case TWITTER: {
			} break;
			default: {
			} break;
		}
	}

	private static class AppListAdapter extends ArrayAdapter<ListItem> {

		private LayoutInflater mLayoutInflater;

		public AppListAdapter(Context context, List<ListItem> objects) {
			super(context, 0, objects);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.dialog_fragment_invite_via_other_service_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListItem item = getItem(position);
			// Each row shows only the label of its AppType.
			holder.label.setText(item.type.getLabelResourceId());

			return convertView;
		}

		private static class ViewHolder {
			public TextView label;

			public ViewHolder(View root) {
				label = (TextView) root.findViewById(R.id.label_text_view);
			}
		}
	}

	/**
	 * Wraps one AppType per row. The adapter reads its label and onItemClick switches on it.
	 */
	private static class ListItem {
		public ListItem(AppType type) {
			this.type = type;
		}

		/**
		 * Each channel carries the string resource for its menu label.
		 */
		public static enum AppType {
			QR(R.string.l_hidden_menu_search_qr),
			EMAIL(R.string.l_hidden_menu_email),
			SMS(R.string.l_hidden_menu_sms),
			LINE(R.string.l_hidden_menu_line),
			KAKAOTALK(R.string.l_hidden_menu_kakao),
			FACEBOOK(R.string.l_hidden_menu_facebook),
			TWITTER(R.string.l_hidden_menu_twitter);

			private int mLabelResourceId;

			AppType(int resId) {
				mLabelResourceId = resId;
			}

			public int getLabelResourceId() {
				return mLabelResourceId;
			}
		}

		public AppType type;
	}

	/**
	 * Implemented by the host activity to take over the QR invite flow.
	 */
	public static interface OnInviteViaQrClickListener {
		public void onInviteViaQrClick();
	}
}
