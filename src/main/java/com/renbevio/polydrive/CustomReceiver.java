/*
 * Wraps each received broadcast as the "intent" extra of a new intent and starts TrackingService
 * with it. This hands the work to the service instead of doing it in the receiver.
 */
package com.renbevio.polydrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CustomReceiver extends BroadcastReceiver {

    public CustomReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent in) {

        try {
            Intent intent = new Intent(context, TrackingService.class);
            intent.putExtra("intent",in);
            context.startService(intent);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
