package com.garrato.robo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Notification;
import android.app.NotificationManager;

/**
 * Robolectric's notification manager, also keeping the text of every notification posted: the app cancels some
 * in the same call that posts them.
 */
@Implements(NotificationManager.class)
public class PostedNoticesShadow extends ShadowNotificationManager {
	public static final List<String> TEXTS = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		TEXTS.add(String.valueOf(notification.tickerText));
		super.notify(tag, id, notification);
	}
}
