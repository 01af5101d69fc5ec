package com.jallemex.zodiacapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is a broadcast reciever which recive message send by alarm
 * intent.
 */
public class CheckNewLeadsReceiver extends BroadcastReceiver {

    public static String ACTION_ALARM = "com.inbussol";

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Service started   Receiver ////  /");
        // Each alarm broadcast starts UpdateNotificationService, which decides whether today's
        // notification is still due.
        context.startService(new Intent(context, UpdateNotificationService.class));
    }
}
