/*
 * Receives a broadcast and only writes a log line; it reads nothing from the intent and starts
 * nothing.
 */
package com.oa.system.USST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.wtf("Dev", "Received");
    }
}
