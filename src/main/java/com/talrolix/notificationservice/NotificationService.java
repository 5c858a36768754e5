/*
 * Turns an encoded string of notification settings into notifications posted after per-entry
 * delays. onStart resolves the target activity class, parses the data, optionally clears existing
 * notifications, and schedules one task per entry on a single-thread scheduler. Each task builds
 * its notification through the path for the running API level, applies sound, light and vibration
 * options, and posts it under its own ID. nm and removePrevNotifications are set in onStart and
 * read again by the tasks and by onDestroy.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationService extends Service {

	NotificationManager nm;
	/**
	 * Holds only the future of the last task scheduled, so cancelling it in onDestroy affects that
	 * one entry; the others are stopped by shutdownNow.
	 */
	ScheduledFuture<?> thread;
	ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	private String removePrevNotifications;

	/**
	 * Stride between notifications in the split data; it must equal the fourteen fields parse
	 * reads at offsets 0 to 13.
	 */
	private int paramCount = 14;

	private String TAG_WARNING = "File not found";
	private String TAG_ERROR = "Class not found";

	public NotificationService() {
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (removeAllPreviousNotifications(removePrevNotifications))
			nm.cancelAll();

		// shutdownNow discards delayed tasks that have not started, so notifications still waiting
		// on their delay are never posted.
		scheduler.shutdownNow();
		if (thread != null)
			thread.cancel(true);

	}

	public void onStart(Intent intent, int startId) {
		super.onCreate();
		if (intent == null)
			return;

		Context context = getApplicationContext();
		final Resources res = context.getResources();

		// An unresolvable className ends the start request before anything is parsed or cancelled.
		Class<?> activityClass = null;
		try {
			activityClass = Class.forName(intent.getStringExtra("className"));
		} catch (ClassNotFoundException e1) {
			Log.e(TAG_ERROR, "Class " + intent.getStringExtra("className")
					+ " not found");
			e1.printStackTrace();
			return;
		}
		final Intent activityIntent = new Intent(context, activityClass);

		final NotificationParams[] nParams = parse(intent
				.getStringExtra("data"));

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		removePrevNotifications = intent
				.getStringExtra("removePrevNotification");

		// Cleared before scheduling, so only notifications from this request remain; any value
		// other than "true" keeps existing ones.
		if (removeAllPreviousNotifications(removePrevNotifications))
			nm.cancelAll();

		for (int i = 0; i < nParams.length; i++) {
			final int j = i;
			thread = scheduler.schedule(new Runnable() {
				public void run() {

					long when = System.currentTimeMillis();
					// Every task wraps the same activity intent with request code 0, so all
					// notifications from one request open the className activity.
					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, activityIntent, 0);

					Notification notification;

					if (ifBuildSdkVersionLowerThan16()) {
						notification = CreateNotificationForSdkVersionLowerThan16(
								context, nParams[j], pendingIntent, res, when);
					} else {
						notification = CreateNotificationForSdkVersionHigherThan15(
								context, nParams[j], pendingIntent, res, when);
					}

					notification = setNotificationOptions(notification,
							nParams[j]);

					nm.notify(nParams[j].notificationID, notification);
				}

			}, nParams[i].delayInSeconds, TimeUnit.SECONDS);
		}

	}

	private boolean removeAllPreviousNotifications(
			String removePrevNotification) {
		return Boolean.valueOf(removePrevNotification);
	}

	private boolean ifBuildSdkVersionLowerThan16() {
		// ICE_CREAM_SANDWICH_MR1 is API 15, so the legacy path runs on API 15 and below.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	private Notification CreateNotificationForSdkVersionLowerThan16(
			Context context, NotificationParams sParam,
			PendingIntent pendingIntent, Resources res, long when) {
		Notification notification = new Notification(setImage(context, sParam,
				res), sParam.tickerText, when);
		notification.setLatestEventInfo(NotificationService.this,
				sParam.contentTitle, sParam.contentText, pendingIntent);

		return notification;
	}

	private Notification CreateNotificationForSdkVersionHigherThan15(
			Context context, NotificationParams sParam,
			PendingIntent pendingIntent, Resources res, long when) {

		Notification.Builder notifBuilder = new Notification.Builder(context);
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setTicker(sParam.tickerText);
		notifBuilder.setContentTitle(sParam.contentTitle);
		notifBuilder.setContentText(sParam.contentText);
		notifBuilder.setWhen(when);
		notifBuilder.setSmallIcon(setImage(context, sParam, res));
		notifBuilder.setLargeIcon(setBitmap(context, sParam, res));

		// The accent color is applied only on API 21 and later.
		if (ifBuildSdkVersionHigherThan20())
			notifBuilder.setColor(sParam.color);

		return notifBuilder.build();
	}

	private Notification setNotificationOptions(Notification notification,
			NotificationParams sParam) {

		// Clearing defaults first means only the options switched on below take effect.
		notification.defaults = 0;

		if (ifSetSound(sParam)) {
			notification.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if (ifSetLights(sParam)) {
			setLights(notification, sParam);

		}
		if (ifSetVibration(sParam)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	private void setLights(Notification notification, NotificationParams sParam) {
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = sParam.ledARGB;
		notification.ledOffMS = sParam.ledOffMS;
		notification.ledOnMS = sParam.ledOnMS;
	}

	private boolean ifSetVibration(NotificationParams sParam) {
		return sParam.vibration;
	}

	private boolean ifSetLights(NotificationParams sParam) {
		return sParam.lights;
	}

	private boolean ifSetSound(NotificationParams sParam) {
		return sParam.sound;
	}

	private int setImage(Context context, NotificationParams sParam,
			Resources res) {
		// Default icon, used when no small icon name is given or no matching drawable exists.
		int image = R.drawable.app_icon;
		if (ifSmallIconSet(sParam)) {
			int notificationImageId = 0;

			// On API 21 and later, a drawable name with an "_n" suffix is tried first: for
			// smallIcon "bell" it looks up "bell_n", then falls back to "bell". getIdentifier
			// returns 0 when nothing matches, which ifImageFileFound treats as missing.
			if (ifBuildSdkVersionHigherThan20()) {
				notificationImageId = res.getIdentifier(sParam.smallIcon + "_n",
						"drawable", context.getPackageName());
			}

			if (!ifImageFileFound(notificationImageId))
				notificationImageId = res.getIdentifier(sParam.smallIcon,
						"drawable", context.getPackageName());

			if (!ifImageFileFound(notificationImageId)) {
				if (ifBuildSdkVersionHigherThan20()) {
					Log.w(TAG_WARNING, "File " + sParam.smallIcon
							+ "_n" + " for small icon not found , set default icon");
				} else {
					Log.w(TAG_WARNING, "File " + sParam.smallIcon
							+ " for small icon not found , set default icon");
				}

			} else {
				image = notificationImageId;
			}
		}
		return image;
	}

	private boolean ifImageFileFound(int notificationImageId) {
		return notificationImageId != 0;
	}

	private boolean ifBuildSdkVersionHigherThan20() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private boolean ifSmallIconSet(NotificationParams sParam) {
		// parse always stores a string here, so an empty field in the data is how the default icon
		// is requested.
		return sParam.smallIcon.length() > 0;
	}

	private Bitmap setBitmap(Context context, NotificationParams sParam,
			Resources res) {

		// The large icon is optional: an empty name or a resource that decodes to null leaves the
		// builder without one.
		if (ifLargeIconSet(sParam)) {
			Bitmap image = BitmapFactory.decodeResource(
					res,
					res.getIdentifier(sParam.largeIcon, "drawable",
							context.getPackageName()));
			if (ifBitmapFileFound(image))
				return image;
			else
				Log.w(TAG_WARNING, "File " + sParam.largeIcon
						+ " for bitmap not found, no larege image will be set");

		}

		return null;
	}

	private boolean ifBitmapFileFound(Bitmap image) {
		return image != null;
	}

	private boolean ifLargeIconSet(NotificationParams sParam) {
		return sParam.largeIcon.length() > 0;
	}

	// Input is ';'-separated: the notification count, then paramCount fields per notification.
	private NotificationParams[] parse(String params) {

		// split drops trailing empty strings, so the last field of the final entry must not be
		// empty; empty fields in between stay and become empty texts or icon names.
		String[] parts = params.split(";");

		// A count larger than the entries supplied runs the index past parts and throws
		// ArrayIndexOutOfBoundsException; non-numeric numbers throw NumberFormatException, which
		// onStart does not catch.
		int numOfNotification = Integer.parseInt(parts[0]);

		NotificationParams[] nParams = new NotificationParams[numOfNotification];

		int arrayIndex = 0;
		// Index 0 holds the count, so the first entry starts at 1; the second starts at 15, and
		// its notificationID is parts[15].
		int splitIndex = 1;

		while (arrayIndex < numOfNotification) {

			nParams[arrayIndex] = new NotificationParams();
			nParams[arrayIndex].notificationID = Integer
					.parseInt(parts[splitIndex]);
			nParams[arrayIndex].delayInSeconds = Integer
					.parseInt(parts[splitIndex + 1]);
			nParams[arrayIndex].tickerText = parts[splitIndex + 2];
			nParams[arrayIndex].contentTitle = parts[splitIndex + 3];
			nParams[arrayIndex].contentText = parts[splitIndex + 4];
			// Boolean.valueOf gives true only for "true" in any case; anything else, including an
			// empty field, means false.
			nParams[arrayIndex].vibration = Boolean
					.valueOf((parts[splitIndex + 5]));
			nParams[arrayIndex].smallIcon = parts[splitIndex + 6];
			nParams[arrayIndex].largeIcon = parts[splitIndex + 7];
			nParams[arrayIndex].sound = Boolean.valueOf((parts[splitIndex + 8]));
			nParams[arrayIndex].lights = Boolean.valueOf((parts[splitIndex + 9]));
			nParams[arrayIndex].ledARGB = Integer
					.parseInt(parts[splitIndex + 10]);
			nParams[arrayIndex].ledOffMS = Integer
					.parseInt(parts[splitIndex + 11]);
			nParams[arrayIndex].ledOnMS = Integer
					.parseInt(parts[splitIndex + 12]);
			nParams[arrayIndex].color = Integer
					.parseInt(parts[splitIndex + 13]);

			arrayIndex++;
			splitIndex = splitIndex + paramCount;
		}
		return nParams;
	}

}
