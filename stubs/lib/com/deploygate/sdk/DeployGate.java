// Stand-in (plain) for the DeployGate SDK class com.deploygate.sdk.DeployGate.
// Only the member the app calls; it does nothing.
package com.deploygate.sdk;

import android.app.Application;

/**
 * Test distribution service hook. Not connected to anything here.
 */
public final class DeployGate {

	private DeployGate() { }

	/**
	 * Does nothing here, where the DeployGate SDK's install connects the app to the DeployGate
	 * service.
	 */
	public static void install(Application app) {
	}
}
