/*
 * Drives the notification plug-in end to end under Robolectric: an activity calls
 * NotificationActivity.createService with a data string, the service is built from the intent that
 * call started, and once the longest delay in the data has passed, the title and text of every
 * active notification are printed.
 */
package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays the Unity player's part, and no more: an activity calls the plug-in, Robolectric is Android.
// Run it with `mvn -q test -Dtest=Example`, and -Ddata='...' for a data string of your own.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The data system property replaces this string when it is given; field 0 is the entry
        // count, and each entry is 14 fields that start with id and delay.
        String data = System.getProperty("data", "2;1;0;Ticker one;First;Posted at once;false;app_icon;;false;false;0;0;0;0;"
                + "2;1;Ticker two;Second;Posted after a second;true;;;true;false;0;0;0;0");
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();

        NotificationActivity.instance().createService(player, data, "true", player.getClass().getName(), "true");
        Intent intent = shadowOf(player.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);

        String[] parts = data.split(";");
        int longest = 0;
        // With 14 fields per entry after the count, delays sit at 2, 16, 30 and so on; the
        // built-in data gives delays 0 and 1.
        for (int i = 2; i < parts.length; i += 14)
            longest = Math.max(longest, Integer.parseInt(parts[i]));
        // Delays are in seconds, so a longest delay of 1 sleeps 1500 ms, half a second past the
        // last posting.
        Thread.sleep(longest * 1000L + 500);

        NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println(posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
