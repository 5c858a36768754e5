/*
 * Checks the plug-in through the calls a Unity player makes: each test starts the service from the
 * intent that NotificationActivity.createService asked for, then reads what reaches Robolectric's
 * shadow NotificationManager. The tests cover posted content, icon fallbacks, the optional sound,
 * lights, vibration and colour, and whether earlier notifications are cleared. They also cover a
 * null start intent, an unknown target class, stopping the service, cancelling single ids and
 * restarting after boot.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    /**
     * A fresh activity and manager per test, set in setUp, so notifications from one test never
     * carry into the next.
     */
    private Activity player;
    private NotificationManager nm;

    @Before
    public void setUp() {
        player = Robolectric.buildActivity(Activity.class).setup().get();
        nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The player's call, then the service started from the intent that it asked for, as Android would.
    private ServiceController<NotificationService> createService(String data, String removePrevNotification) {
        NotificationActivity.instance().createService(player, data, removePrevNotification,
                Activity.class.getName(), "true");
        Intent intent = shadowOf(player.getApplication()).getNextStartedService();
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Null when no notification with this id is active.
     */
    private Notification posted(int id) {
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Postings come after their delay rather than when the start call returns, so tests poll every
     * 50 ms and fail with "timed out" after 5 seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /**
     * Id 99 is used by no data string here, so it stands for a notification that was already
     * showing before the service started.
     */
    private void postEarlier() {
        nm.notify(99, new Notification.Builder(player).setSmallIcon(R.drawable.app_icon).build());
    }

    @Test
    public void createServiceClearsEarlierThenPostsEachAfterItsDelay() throws Exception {
        postEarlier();
        createService("2;1;0;Ticker one;Title one;Text one;false;;;false;false;0;0;0;0;"
                + "2;1;Ticker two;Title two;Text two;false;;;false;false;0;0;0;0", "true");
        // Removal of earlier notifications is asked for with "true", and entry 2 waits 1 second,
        // so neither is showing yet.
        assertNull(posted(99));
        assertNull(posted(2));
        waitFor(() -> posted(1) != null && posted(2) != null);

        for (int id = 1; id <= 2; id++) {
            Notification n = posted(id);
            String word = id == 1 ? " one" : " two";
            assertEquals("Ticker" + word, n.tickerText.toString());
            assertEquals("Title" + word, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Text" + word, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // The content intent opens the class name passed to createService.
            assertEquals(Activity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void iconsAndOptionsFollowTheDataAndEarlierStayUnlessAsked() throws Exception {
        postEarlier();
        // Entry 1 turns every option on and names a small icon that does not exist; entry 2 leaves
        // the small icon empty and names a large icon that does not exist.
        createService("2;1;0;T;T;T;true;no_such_icon;app_icon;true;true;-16711936;300;700;-65536;"
                + "2;0;T;T;T;false;;no_such_icon;false;false;-16711936;300;700;0", "false");
        waitFor(() -> posted(1) != null && posted(2) != null);
        // With "false", notification 99 is left in place.
        assertNotNull(posted(99));

        Notification asked = posted(1);
        assertEquals(R.drawable.app_icon, asked.getSmallIcon().getResId());
        assertNotNull(asked.getLargeIcon());
        assertNotNull(asked.sound);
        assertTrue((asked.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(-16711936, asked.ledARGB);
        assertEquals(300, asked.ledOffMS);
        assertEquals(700, asked.ledOnMS);
        assertEquals(Notification.DEFAULT_VIBRATE, asked.defaults);
        assertEquals(-65536, asked.color);

        Notification plain = posted(2);
        // An empty small-icon name falls back to app_icon, as an unknown name does for entry 1.
        assertEquals(R.drawable.app_icon, plain.getSmallIcon().getResId());
        assertNull(plain.getLargeIcon());
        assertNull(plain.sound);
        // LED values are present, but the flag for lights is false, so no lights flag is set and
        // no defaults are added.
        assertEquals(0, plain.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(0, plain.defaults);
        assertEquals(0, plain.color);
    }

    @Test
    public void startSurvivesSystemRestartAndUnknownClass() {
        // A sticky service restarted after its process was killed gets a null intent.
        Robolectric.buildService(NotificationService.class).create().get().onStartCommand(null, 0, 1);

        NotificationActivity.instance().createService(player, "1;3;0;T;T;T;false;;;false;false;0;0;0;0",
                "false", "no.such.Player", "false");
        Intent intent = shadowOf(player.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void destroyServiceClearsPostedAndDropsPending() throws Exception {
        ServiceController<NotificationService> service = createService(
                "2;1;0;T;T;T;false;;;false;false;0;0;0;0;2;1;T;T;T;false;;;false;false;0;0;0;0", "true");
        waitFor(() -> posted(1) != null);

        // Robolectric only records the stop request, so the controller runs onDestroy by hand.
        NotificationActivity.instance().destroyService(player);
        assertEquals(NotificationService.class.getName(),
                shadowOf(player.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, nm.getActiveNotifications().length);
        // This waits 1.5 s, past entry 2's 1-second delay, to show that a pending posting is
        // dropped, not just late.
        Thread.sleep(1500);
        assertNull(posted(2));
    }

    @Test
    public void removeNotificationCancelsEachItsOwn() throws Exception {
        // Three entries, ids 7, 8 and 9, all with delay 0, so waiting for 9 covers the other two.
        createService("3;7;0;T;T;T;false;;;false;false;0;0;0;0;8;0;T;T;T;false;;;false;false;0;0;0;0;"
                + "9;0;T;T;T;false;;;false;false;0;0;0;0", "false");
        waitFor(() -> posted(9) != null);

        NotificationActivity.instance().removeNotification(player, 7, 1);
        NotificationActivity.instance().removeNotification(player, 8, 1);
        waitFor(() -> posted(7) == null && posted(8) == null);
        // Cancelling 7 and 8 leaves 9 showing.
        assertNotNull(posted(9));
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenOnRebootIsTrue() {
        String data = "1;5;0;T;T;T;false;;;false;false;0;0;0;0";
        for (String onReboot : new String[] {"true", "false"}) {
            NotificationActivity.instance().createService(player, data, "true", Activity.class.getName(), onReboot);
            // Running the main looper's queued work, then clearing the recorded starts, ensures
            // that the only started service found later comes from the boot broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(player.getApplication()).clearStartedServices();

            player.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent restart = shadowOf(player.getApplication()).getNextStartedService();
            // With onReboot "false", the boot broadcast starts nothing.
            if (onReboot.equals("false")) {
                assertNull(restart);
                continue;
            }
            assertEquals(NotificationService.class.getName(), restart.getComponent().getClassName());
            // The restart carries the same data, removal flag and class name that were given to
            // createService.
            assertEquals(data, restart.getStringExtra("data"));
            assertEquals("true", restart.getStringExtra("removePrevNotification"));
            assertEquals(Activity.class.getName(), restart.getStringExtra("className"));
        }
    }
}
