// Stand-in (working) for the GCM client library class com.google.android.gcm.GCMBaseIntentService.
// Dispatches the standard REGISTRATION and RECEIVE intents to the subclass's callbacks.
// Only the members the app uses.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCM service. {@link GCMBroadcastReceiver} starts it with the broadcast's
 * action and extras.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Called for SERVICE_NOT_AVAILABLE.
	 *
	 * @return true to register again
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			String messageType = intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE);
			if (messageType == null) {
				onMessage(context, intent);
			} else if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(messageType)) {
				String total = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
				onDeletedMessages(context, total != null ? Integer.parseInt(total) : 0);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
			onUnregistered(context, oldRegistrationId);
		} else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (onRecoverableError(context, error)) {
				// Registers again at once, unlike the GCM library, which retries after a growing
				// backoff delay set with an alarm.
				GCMRegistrar.register(context, mSenderIds);
			}
		} else {
			onError(context, error);
		}
	}
}
