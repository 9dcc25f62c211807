/*
 * Clears the stored repeat count for a notification when the user dismisses it, using the number
 * sendNotification put in its delete intent.
 */
package com.log.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotiDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("sws test", "onReceive :" + intent.toString());
        MyFirebaseMessagingService.deleteCount(intent.getIntExtra("notiNumber", 0));
    }
}
