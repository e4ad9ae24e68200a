package jp.elbeza.ccnmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Test shadow for a Robolectric limit: Robolectric gives a registered receiver its pending result when a
 * broadcast is sent, not when it is delivered, so two broadcasts to one receiver before the main looper
 * runs (the app's worker threads send several at once) finish the later result twice. Android delivers
 * each with its own result; here the second finish is ignored.
 */
@Implements(BroadcastReceiver.class)
public class OneFinishReceiverShadow extends ShadowBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        try {
            super.onReceive(context, intent, abort);
        } catch (IllegalStateException e) {
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
        }
    }
}
