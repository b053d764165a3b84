package com.oa.system.USST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The polling alarm's receiver: each alarm starts one pass of MyAlarmService. */
public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MyAlarmService.class));
    }
}
