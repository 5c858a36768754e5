/*
 * Plain holder for one scheduled notification's settings. NotificationService.parse fills each
 * field directly from the encoded string, and the scheduled task reads them to build and post the
 * notification.
 */
package com.talrolix.notificationservice;

import java.io.Serializable;

public class NotificationParams implements Serializable {


	/**
	 * delayInSeconds counts from the start request that parsed it.
	 */
	public int notificationID, delayInSeconds;
	public boolean vibration, sound, lights;
	public String largeIcon, smallIcon, tickerText, contentText, contentTitle;
	public int ledARGB, ledOffMS, ledOnMS, color;

	void NotificationParams(int id, boolean v, String t, String ct, String ctt,
			int d, String si, String li, boolean s, boolean l, int x, int y,
			int z, int c) {
		this.notificationID = id;
		this.vibration = v;
		this.tickerText = t;
		this.contentText = ctt;
		this.contentTitle = ct;
		this.delayInSeconds = d;
		this.smallIcon = si;
		this.largeIcon = li;
		this.sound = s;
		this.lights = l;
		this.ledARGB = x;
		this.ledOffMS = y;
		this.ledOnMS = z;
		this.color = c;
	}

}
