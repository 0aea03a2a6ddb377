package com.branoza.paketci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Started by MainActivity.servisBaslat and registered for the phone's call state. The state and
 * number are only present on call broadcasts.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallReceiver", intent.getAction() + " " + intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                + " " + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }
}
