/*
 * Reacts to the Decline broadcast from the ringing notification: it removes the incoming-call
 * notification, then passes the caller id from the intent extras to CallSignal.reportDeclined.
 */
package com.cymedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the Decline action of the ringing notification. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored, so nothing is cancelled or reported.
        if (!CallNotifier.ACTION_DECLINE.equals(intent.getAction())) return;
        CallNotifier.cancelIncomingCall(context);
        // Group invites carry no caller id, so CallSignal sends nothing for them.
        CallSignal.reportDeclined(context, intent.getStringExtra(CallNotifier.EXTRA_CALLER_ID));
    }
}
