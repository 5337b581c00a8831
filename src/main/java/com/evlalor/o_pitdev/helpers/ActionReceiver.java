/*
 * Opens the app's store page, a store URI built from the package of the context given at
 * construction, when the intent's "action" extra is "open_play_store". Any other intent does
 * nothing.
 */
package com.evlalor.o_pitdev.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives "open.play.store" from the update notification and opens the app's store page.
 */
public class ActionReceiver extends BroadcastReceiver {
    Context mContext;

    public ActionReceiver(Context context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("open_play_store".equals(intent.getStringExtra("action"))) {
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName()));
            // Needed because mContext need not be an Activity.
            store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(store);
        }
    }
}
