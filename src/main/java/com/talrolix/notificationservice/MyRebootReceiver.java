/*
 * Saves the notification settings carried by a broadcast in the default shared preferences. On
 * BOOT_COMPLETED, it replays them into NotificationService if the stored onReboot flag is true.
 * onReceive runs the store step before the reboot check, so the preferences hold whatever the last
 * broadcast with a data extra delivered.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver {

	public Context context;
	public MyRebootReceiver(){;}

	@Override
	public void onReceive(Context ncontext, Intent intent) {
		context = ncontext;

		SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

		// A broadcast without a data extra, such as the boot broadcast itself, leaves the stored
		// values untouched.
		if(ifReciverRealData(intent))
			storeNotificationData(intent, mPrefs);
		if(ifDeviceReboot(intent, mPrefs)){	
			restartNotificationService(mPrefs);
		}

	}

	private void restartNotificationService(SharedPreferences mPrefs) {
		Intent serviceIntent = new Intent(context, NotificationService.class);
        serviceIntent.putExtra("data", mPrefs.getString("data", ""));
        serviceIntent.putExtra("removePrevNotification", mPrefs.getString("removePrevNotification", ""));
        serviceIntent.putExtra("className", mPrefs.getString("className", ""));
        context.startService(serviceIntent);
	}

	private boolean ifDeviceReboot(Intent intent, SharedPreferences mPrefs) {
		// Boolean.valueOf yields true only for the text "true" in any case, so an onReboot value
		// read as the empty default disables the restart.
		return Boolean.valueOf(mPrefs.getString("onReboot", "")) && intent.getAction().equals("android.intent.action.BOOT_COMPLETED");
	}

	private void storeNotificationData(Intent intent, SharedPreferences mPrefs) {
		SharedPreferences.Editor e = mPrefs.edit();
        e.putString("data", intent.getStringExtra("data"));
        e.putString("removePrevNotification", intent.getStringExtra("removePrevNotification"));
        e.putString("className", intent.getStringExtra("className"));
        e.putString("onReboot", intent.getStringExtra("onReboot"));
        e.commit();
	}

	private boolean ifReciverRealData(Intent intent) {
		return intent.getStringExtra("data")!=null;
	}

}
