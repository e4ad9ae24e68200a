/*
 * Confirms an event invitation, with OK recording the action and Cancel just closing. OK
 * increments an invite counter in preferences and sends one registration record holding the
 * current time, the stored event key and the SHA-1 hex of the first hardware address found on the
 * device's network interfaces. Gson turns the record into a one-element JSON array that an
 * EventThread sends with the REGISTRATION module. When the result is not a success, the record is
 * appended to a JSON list of missed items in preferences. As with the other tagged dialogs, showMe
 * replaces any instance already shown.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.ResultMessage;
import jp.elbeza.ccnmsg.service.event.EventThread;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class EventConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = EventConfirmDialogFragment.class.getSimpleName();

	private static final String DIALOG_TAG = EventConfirmDialogFragment.class.getSimpleName();


	/**
	 * Returns the fragment under DIALOG_TAG only when it is this class; otherwise it returns null.
	 */
	public static EventConfirmDialogFragment findMe(final FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
		if(fragment == null || !(fragment instanceof EventConfirmDialogFragment)) {
			fragment = null;
		}
		return (EventConfirmDialogFragment) fragment;
	}

	public static void hideMe(final FragmentManager fragmentManager) {
		final EventConfirmDialogFragment fragment = findMe(fragmentManager);
		if(fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Hiding first keeps a single instance in the fragment manager.
	 */
	public static void showMe(final FragmentManager fragmentManager) {
		hideMe(fragmentManager);

		EventConfirmDialogFragment.newInstance().show(fragmentManager, DIALOG_TAG);
	}


	public static EventConfirmDialogFragment newInstance() {
		final EventConfirmDialogFragment dialog = new EventConfirmDialogFragment();
		return dialog;
	}

	public EventConfirmDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();

		final Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_fragment_event_confirm);

		dialog.findViewById(R.id.ok_button).setOnClickListener(this);
		dialog.findViewById(R.id.cancel_button).setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
			case R.id.ok_button:
				onOkButtonClick();
				break;
			case R.id.cancel_button:
				break;

			default:
				break;
		}

		dismissAllowingStateLoss();
	}

	/**
	 * The counter is incremented and committed before the request is sent, so it counts even
	 * failed sends. It starts from 0, so the first OK stores 1.
	 */
	private void onOkButtonClick() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int inviteCounter = sharedPreferences.getInt("jp.elbeza.ccnmsg.pref.event_invite_friend_counter", 0);
		inviteCounter++;

		final SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt("jp.elbeza.ccnmsg.pref.event_invite_friend_counter", inviteCounter);
		edit.commit();

		// With no stored key, the default empty value is sent as the event key.
		final String eventKey = sharedPreferences.getString("jp.elbeza.ccnmsg.pref.event_key", "");
		final EventThread.RegistrationItem item = new EventThread.RegistrationItem();
		item.time = Calendar.getInstance().getTimeInMillis();
		item.eventKey = eventKey;
		item.info = getObfuscationMacAddress();
		final EventThread.RegistrationItem[] items = {item};
		final Gson gson = new Gson();
		// The Gson output is re-parsed into an org.json JSONArray for addParam. If that parse
		// fails, jsonArray stays null and is still passed.
		final String json = gson.toJson(items);
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		// The Handler is created in onClick on the UI thread, so handleMessage runs there too;
		// msg.obj is expected to be a ResultMessage.
		final EventThread eventThread = new EventThread(EventThread.Module.REGISTRATION, new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				final ResultMessage resultMessage = (ResultMessage) msg.obj;
				if(!resultMessage.result.isSuccess()) {
					// 送信失敗分は未送信リストに保存
					final String missedItems = sharedPreferences.getString("jp.elbeza.ccnmsg.pref.event_missed_items", "");
					try {
						final Gson gson = new Gson();

						// The list is copied into an ArrayList because Arrays.asList is fixed-size
						// and add on it would throw.
						List<EventThread.RegistrationItem> itemList = new ArrayList<EventThread.RegistrationItem>();
						if(!TextUtils.isEmpty(missedItems)) {
							final EventThread.RegistrationItem[] missedItemArray = gson.fromJson(missedItems, EventThread.RegistrationItem[].class);
							itemList = new ArrayList<EventThread.RegistrationItem>(Arrays.asList(missedItemArray));
						}
						itemList.add(item);

						final String newMissedItems = gson.toJson(itemList);

						final SharedPreferences.Editor edit = sharedPreferences.edit();
						edit.putString("jp.elbeza.ccnmsg.pref.event_missed_items", newMissedItems);
						edit.commit();

					}
					catch(JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		});

		eventThread.addParam(EventThread.Param.EVENT_LIST.getKey(), jsonArray);
		eventThread.start();
	}


	/**
	 * Walks the interfaces in enumeration order and takes the first named one with a non-null
	 * hardware address. It gives the empty default when none qualifies or a SocketException
	 * occurs.
	 */
	private String getMacAddress() {
		String macAddress = "";
		try {
			final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			if (networkInterfaces != null) {
				while (networkInterfaces.hasMoreElements()) {
					final NetworkInterface networkInterface = networkInterfaces
							.nextElement();
					final String name = networkInterface.getName();
					if (!TextUtils.isEmpty(name)) {
						final byte[] raws = networkInterface
								.getHardwareAddress();
						if (raws != null) {
							final StringBuilder sb = new StringBuilder();
							for (final byte raw : raws) {
								// %02x prints each byte unsigned as two lowercase digits, so the
								// bytes 0x0A and 0xFF become "0aff".
								sb.append(String.format("%02x", raw));
							}
							macAddress = sb.toString();
							break;
						}
					}
				}
			}
		}
		catch(final SocketException e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * DigestUtils hashes the string's UTF-8 bytes with SHA-1, and encodeHex turns the 20-byte
	 * digest into 40 lowercase hex characters.
	 */
	private String getObfuscationMacAddress() {
		final String macAddress = getMacAddress();

		return new String(Hex.encodeHex(DigestUtils.sha1(macAddress)));
	}
}
