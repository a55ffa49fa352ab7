/*
 * Tests LocalNotification's scheduling and cancelling against Robolectric's alarm and notification
 * shadows. Each test starts a fresh UnityPlayerActivity, whose onCreate sets
 * UnityPlayer.currentActivity, and schedules through the static methods. It fires alarms with
 * fireNextAlarm, which sends the earliest pending alarm and runs the main looper so that its
 * broadcast posts the notification.
 */
package com.beldavan.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private UnityPlayerActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void stopGame() {
		// currentActivity is static, so without clearing it a later test could still find this
		// test's activity.
		UnityPlayer.currentActivity = null;
	}

	/** Fires the next due alarm as Android would, and delivers its broadcast. */
	private void fireNextAlarm() throws Exception {
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduledAlarmPostsTheNotification() throws Exception {
		long before = System.currentTimeMillis();
		LocalNotification.setNotification(7, "Title", "Text", "Sub", "Info", 60, true);

		// peek leaves the alarm queued, so fireNextAlarm below can still send it.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// A delay of 60 gives a trigger 60000 ms past the call, in RTC wall-clock time, so the
		// delay is counted in seconds.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000L);

		fireNextAlarm();
		Notification n = notifications.getNotification(7);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Sub", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals("Info", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertTrue(n.when >= before);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()), n.getSmallIcon().getResId());
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void schedulingAnIdAgainReplacesItsAlarm() throws Exception {
		LocalNotification.setNotification(3, "First", "Text", "Sub", "Info", 60, false);
		// The second call for id 3 replaces the first: one alarm is left, and it carries the title
		// Second.
		LocalNotification.setNotification(3, "Second", "Text", "Sub", "Info", 120, false);
		assertEquals(1, alarms.getScheduledAlarms().size());

		fireNextAlarm();
		assertEquals("Second", notifications.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void nothingIsPostedForIdZeroOrWithoutAnActivity() throws Exception {
		// Id 0 still schedules an alarm, since fireNextAlarm needs one to send, but firing it
		// posts nothing.
		LocalNotification.setNotification(0, "Title", "Text", "Sub", "Info", 60, false);
		fireNextAlarm();
		assertEquals(0, notifications.size());

		// With no current activity nothing is scheduled; the id-0 alarm was already removed when
		// it fired, so the list is empty.
		UnityPlayer.currentActivity = null;
		LocalNotification.setNotification(5, "Title", "Text", "Sub", "Info", 60, false);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void cancelsRemoveShownNotificationsAndPendingAlarms() throws Exception {
		for (int id = 1; id <= 4; id++) {
			// Delays of 1 to 4 seconds make the alarms fire in id order: two fires post ids 1 and
			// 2 and leave 3 and 4 pending.
			LocalNotification.setNotification(id, "Title " + id, "Text", "Sub", "Info", id, false);
		}
		fireNextAlarm();
		fireNextAlarm();
		assertEquals(2, notifications.size());
		assertEquals(2, alarms.getScheduledAlarms().size());

		// Cancels the pending alarm for id 4 only.
		LocalNotification.cancelNotificationSchedule(4);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Null and empty arrays are accepted and change nothing.
		LocalNotification.cancelNotification((int[]) null);
		LocalNotification.cancelNotification(new int[0]);
		assertEquals(2, notifications.size());

		// Id 1 is shown and id 3 is pending; both are cancelled, while the shown id 2 stays.
		LocalNotification.cancelNotification(new int[] { 1, 3 });
		assertNull(notifications.getNotification(1));
		assertNotNull(notifications.getNotification(2));
		assertEquals(0, alarms.getScheduledAlarms().size());

		// Removes the last shown notification, id 2.
		LocalNotification.cancelNotificationAll();
		assertEquals(0, notifications.size());
	}
}
