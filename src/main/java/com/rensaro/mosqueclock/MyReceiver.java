/*
 * Passes a broadcast's integer waktu extra on to MainActivity, showing a toast with the value and
 * then starting the activity in a new task.
 */
package com.rensaro.mosqueclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the extra is absent.
        int waktu = bundle.getInt("waktu");

        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.putExtra("waktu", waktu);
        // Needed because a receiver's context is not an activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Toast.makeText(context, "wwwww"+waktu, Toast.LENGTH_LONG).show();
        context.startActivity(myIntent);

    }
}
