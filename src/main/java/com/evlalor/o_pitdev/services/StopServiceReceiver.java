/*
 * Broadcast receiver that stops ble_service whenever it receives an intent, whatever its action or
 * extras.
 */
package com.evlalor.o_pitdev.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopServiceReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 333;

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, ble_service.class));
    }
}
