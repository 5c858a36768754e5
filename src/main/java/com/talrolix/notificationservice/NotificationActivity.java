/*
 * Starts NotificationService with encoded notification data. It also sends the same settings, plus
 * an onReboot flag, to MyRebootReceiver so they can be replayed after a device restart. The shared
 * instance keeps the last Context passed to any method in a field, and removeNotification reads
 * that field when its task is created. destroyService stops the service, and removeNotification
 * cancels one posted notification after a delay.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationActivity {

    /**
     * Every constructor call overwrites this, so instance() returns the most recently created
     * object.
     */
    static NotificationActivity INSTANCE = null;

    public NotificationActivity() {
        INSTANCE = this;
    }

    public static NotificationActivity instance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationActivity();
        }
        return INSTANCE;
    }

    static NotificationParams nParam;
    Context context;


    public void createService(Context ctx, String notifications, String removePrevNotification, String className, String onReboot) {
        context = ctx;

        Intent notificationIntent = new Intent(context, NotificationService.class)
                .putExtra("data", notifications);
        notificationIntent.putExtra("removePrevNotification", removePrevNotification);
        notificationIntent.putExtra("className", className);
        context.startService(notificationIntent);



        Intent rebootIntent = new Intent(context, MyRebootReceiver.class);
        rebootIntent.putExtra("data",notifications);
        rebootIntent.putExtra("removePrevNotification", removePrevNotification);
        rebootIntent.putExtra("className", className);
        rebootIntent.putExtra("onReboot", onReboot);
        // The receiver stores these extras only when data is non-null. This action is not
        // BOOT_COMPLETED, so this broadcast never triggers a restart by itself.
        rebootIntent.setAction("com.talrolix.notificationservice.MyRebootReceiver");
        context.sendBroadcast(rebootIntent);
    }

    public void destroyService(Context ctx) {
        context = ctx;
        context.stopService(new Intent(context, NotificationService.class));
    }


    public void removeNotification(Context ctx, int notificationId, int delay) {
        context = ctx;

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {

            // Initialized when schedule is called, so it uses the context field as it is at that
            // moment, not when the task runs.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            public void run() {

                nm.cancel(notificationId);

            }
        }, delay, TimeUnit.SECONDS);
        scheduler.shutdown();
    }
}
