/*
 * Drives the plug-in end to end on a Robolectric device and prints what it did. It schedules two
 * local notifications through LocalNotification's static methods, fires the earliest alarm so its
 * notification is posted, and cancels both. It then broadcasts an install referrer and waits for
 * the body that ReferrerServer receives. The activity is built first, and its onCreate sets
 * UnityPlayer.currentActivity.
 */
package com.beldavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.beldavan.notification.local.LocalNotification;
import com.beldavan.referrer.ReferrerReceiver;
import com.beldavan.referrer.server.ReferrerServer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: does the Unity game's part (and Android's and Play's) on the Robolectric host, and
 * prints what the plug-in did. Run with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to standard out, so the plug-in's log lines appear between
		// the printed results.
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		// The game's C# calls, through the plug-in's static methods.
		LocalNotification.setNotification(1, "Puzzle ready", "Today's gradation is waiting", "Daily", "New", 10, true);
		// This alarm is due in 3600 seconds, after the first one's 10, so firing the next alarm
		// below posts only notification 1.
		LocalNotification.setNotification(2, "Come back", "Your puzzle misses you", "Reminder", "", 3600, false);
		System.out.println("== pending alarms: " + alarms.getScheduledAlarms().size());

		// Android fires the due alarm and delivers its broadcast.
		alarms.getNextScheduledAlarm().operation.send();
		// Runs the queued broadcast so the receiver posts the notification before it is read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = notifications.getNotification(1);
		System.out.println("== posted notification 1: title=" + n.extras.getString(Notification.EXTRA_TITLE)
				+ ", text=" + n.extras.getString(Notification.EXTRA_TEXT)
				+ ", sub text=" + n.extras.getString(Notification.EXTRA_SUB_TEXT)
				+ ", info=" + n.extras.getString(Notification.EXTRA_INFO_TEXT)
				+ ", when=" + n.when
				+ ", opens=" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// getNextScheduledAlarm removed the fired alarm from the shadow's list, so this prints 1
		// where the earlier count printed 2.
		System.out.println("== pending alarms: " + alarms.getScheduledAlarms().size());

		// Id 1 is shown and id 2 is still pending; as LocalNotificationTest checks, this cancels
		// both kinds, so both counts print 0.
		LocalNotification.cancelNotification(new int[] { 1, 2 });
		System.out.println("== after cancelNotification({1, 2}): shown notifications: " + notifications.size()
				+ ", pending alarms: " + alarms.getScheduledAlarms().size());

		// Play sends the install referrer; the receiver posts it to the stand-in server.
		String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("referrer.url");
		// The port comes from the manifest meta-data referrer.url, so the server listens at the
		// address that value names.
		ReferrerServer server = new ReferrerServer(new URL(url).getPort());
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dgoogle%26utm_medium%3Dcpc"));
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 10 seconds; a post that never arrives prints null rather than blocking the
		// run.
		String received = server.bodies.poll(10, TimeUnit.SECONDS);
		System.out.println("== stored referrer type: " + ReferrerReceiver.getReferrerType() + ", server at " + url + " received: " + received);
		ReferrerReceiver.removeReferrerType();
		// Removal leaves an empty string, so the quotes print with nothing between them.
		System.out.println("== after removeReferrerType(): stored referrer type: '" + ReferrerReceiver.getReferrerType() + "'");
		// Frees the port.
		server.stop();
	}
}
