/*
 * Starts OtaUpdateService on every broadcast it receives, unless the "service" flag in the
 * "ota_share" preferences used by OtaApplication is stored as false; a missing flag counts as
 * true, so the service starts by default.
 */
package com.jalrenex.yzupdate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalrenex.yzupdate.OtaUpdateService;

public class StartReceiver extends BroadcastReceiver {

    private SharedPreferences share;

    @Override
    public void onReceive(Context context, Intent intent) {
        share = context.getSharedPreferences("ota_share",Context.MODE_PRIVATE);
        boolean isStart = share.getBoolean("service",true);
        if(isStart){
            Intent online_service = new Intent(context,OtaUpdateService.class);
            context.startService(online_service);
        }
    }
}
