// Stand-in (working) for the GCM client library class com.google.android.gcm.GCMBroadcastReceiver.
// Hands the REGISTRATION and RECEIVE broadcasts to the service <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the two GCM actions; starts the app's GCMIntentService with the
 * same action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)
				|| GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			Intent service = new Intent(action);
			service.putExtras(intent);
			service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
			// Starts the service without taking a wake lock, unlike the GCM library's receiver.
			context.startService(service);
		}
	}
}
