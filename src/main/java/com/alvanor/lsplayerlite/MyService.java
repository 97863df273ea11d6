/*
 * Keeps the daily alarm scheduled while the service lives: each start command sets it through an
 * Alarm instance, destruction cancels it, and START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package com.alvanor.lsplayerlite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    Alarm alarm = null;

    @Override
    public void onCreate() {

        alarm = new Alarm();
        Log.e("hi","service create");
    }

    @Override
    public void onDestroy() {
    	Log.e("hi","service destroy");
        alarm.CancelAlarm(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.e("hi","setting alarm");
        alarm.SetAlarm(this);

        // keep service running until explicitly stopped
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}

}
