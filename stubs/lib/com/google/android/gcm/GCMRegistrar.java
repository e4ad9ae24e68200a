// Stand-in (working) for the GCM client library class com.google.android.gcm.GCMRegistrar.
// A small replacement without Google services: register() hands out a new random registration id,
// stores it in the registrar's own SharedPreferences and delivers it by the standard REGISTRATION
// broadcast; unregister() delivers the standard "unregistered" REGISTRATION broadcast.
// Only the members the app calls.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration helper. The broadcasts go to the app's own package, where
 * {@link GCMBroadcastReceiver} hands them to the app's GCMIntentService.
 */
public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_MESSAGE_TYPE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() { }

	/**
	 * Nothing to check: registration is served by this replacement on every device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Checks that the app has a receiver for the REGISTRATION and RECEIVE broadcasts.
	 *
	 * @throws IllegalStateException if one of them has no receiver in the app's package
	 */
	public static void checkManifest(Context context) {
		// Checks only that the receivers exist, unlike the GCM library, which also checks the
		// app's declared permissions.
		String packageName = context.getPackageName();
		String[] actions = { INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE };
		for (String action : actions) {
			Intent intent = new Intent(action);
			intent.setPackage(packageName);
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
	}

	/**
	 * Hands out a new registration id, stores it and sends it to the app by the REGISTRATION
	 * broadcast.
	 */
	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored and the id is made on the device, unlike the GCM library,
		// which asks the GCM service and gets the id later.
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends the "unregistered" REGISTRATION broadcast to the app; the service then clears the
	 * stored id.
	 */
	public static void unregister(Context context) {
		// Unlike the GCM library, nothing goes to a GCM service; the app only hears its own
		// broadcast.
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * @return the stored registration id, or "" when not registered
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * @return the id that was stored before
	 */
	static String clearRegistrationId(Context context) {
		String oldRegId = getRegistrationId(context);
		setRegistrationId(context, "");
		return oldRegId;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
