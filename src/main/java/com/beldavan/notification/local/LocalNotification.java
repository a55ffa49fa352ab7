/*
 * Schedules, shows and cancels local notifications for a Unity-driven app, using AlarmManager
 * broadcasts that come back to this receiver. setNotification packs the notification fields into
 * Intent extras and sets a wake-up alarm. When the alarm fires, onReceive rebuilds the
 * notification from those same extra keys and posts it; tapping it opens the app's first declared
 * activity. The int id ties the steps together: it is the extra read back, the PendingIntent
 * request code for both the alarm and the tap action, and the NotificationManager id, so
 * cancelNotification(id) can remove both the shown notification and its pending alarm. The static
 * methods do nothing unless UnityPlayer.currentActivity is non-null.
 */
package com.beldavan.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver{
	/**
	 * setNotification writes these extra keys and onReceive reads them back; changing a key on one
	 * side alone loses that field.
	 */
	private static final String ID = "notification_id";
	private static final String TITLE = "notification_title";
	private static final String TEXT = "notification_text";
	private static final String SUB_TEXT = "notification_sub_text";
	private static final String INFO = "notification_info";
	private static final String TIMESTAMP = "notification_timestamp";

	/**
	 * Runs when an alarm set by setNotification fires. Only an intent whose id extra is positive
	 * posts anything; a missing id reads as 0 and is dropped.
	 */
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent){      
		try{
			android.util.Log.d("LocalNotification.onReceive", "LocalNotification.onReceive");

			int id = 0;
			Bundle data = intent.getExtras();
			if(data != null){
				id = data.getInt(ID);
				if(id > 0){
					PackageInfo pkginfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
					// activities[0] is the first activity listed in the manifest, and the tap
					// intent launches it as the launcher entry. NEW_TASK is required because a
					// receiver context has no task of its own.
					String className = pkginfo.activities[0].name;
					Intent i = new Intent();
					i.setAction(Intent.ACTION_MAIN);
					ComponentName c = new ComponentName(context.getPackageName(), className);
					i.setComponent(c); 
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	
					// Using id as the request code keeps the tap actions of different
					// notifications apart, so each notification keeps its own PendingIntent.
					PendingIntent pi = PendingIntent.getActivity(context, id,  i, 0);
					
					// Looks up the drawable app_icon by name at run time; getIdentifier returns 0
					// if no such drawable exists.
					int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setContentIntent(pi);
					builder.setSmallIcon(iconId);
					builder.setContentTitle(data.getString(TITLE));
					builder.setContentText(data.getString(TEXT));
					builder.setSubText(data.getString(SUB_TEXT));
					builder.setContentInfo(data.getString(INFO));
					// A time is shown only when ts was true at scheduling, and it records when the
					// alarm fired rather than when it was set.
					if(data.getBoolean(TIMESTAMP)){
						builder.setWhen(System.currentTimeMillis());
					}
					
					// Tapping the notification also removes it.
					builder.setAutoCancel(true);
	
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = builder.build();
					
					// Posting under id replaces any notification already shown with the same id.
					nm.notify(id, notification);
				}
			}
		}catch (Exception e) {
			// Any failure is logged and swallowed, so it produces only a log line.
			android.util.Log.e("LocalNotification.onReceive", "LocalNotification.onReceive error : " + e.getMessage());
		}
	}

	/**
	 * Schedules a notification to appear time seconds from now; if no Unity activity is current,
	 * nothing happens.
	 */
	public static void setNotification(int id, String title, String text, String sub_text, String info, int time, boolean ts){
		Activity activity = UnityPlayer.currentActivity;
		if(activity != null){
			android.util.Log.d("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule");
			try{

				Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotification.class);

				// dataの設定：途中省略とかはしていません
				intent.putExtra(ID, id);
				intent.putExtra(TITLE, title);
				intent.putExtra(TEXT, text);
				intent.putExtra(SUB_TEXT, sub_text);
				intent.putExtra(INFO, info);
				intent.putExtra(TIMESTAMP, ts);
				
				// FLAG_CANCEL_CURRENT drops any earlier pending broadcast with the same request
				// code. Calling again with an already scheduled id therefore stops the earlier
				// alarm from delivering, and the new extras and time take effect.
				int flag = PendingIntent.FLAG_CANCEL_CURRENT;
				int requestCode = id;
				PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, flag);
		
				AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		
				// 時刻の設定
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (time * 1000L), sender);
			}catch (Exception e) {
				android.util.Log.e("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule error : " + e.getMessage());
			}
		}
	}

	/**
	 * Removes every notification the app currently shows. Pending alarms stay scheduled, so later
	 * notifications still appear.
	 */
	public static void cancelNotificationAll() {
		Activity activity = UnityPlayer.currentActivity;
		if(activity != null){
			try{
				android.util.Log.d("Notification.cancelNotificationAll", "Notification.cancelNotificationAll");
				
		        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		        if(nm != null){
		        	nm.cancelAll();
		        }
			}
			catch(Exception e) {
				android.util.Log.e("Notification.cancelNotificationAll", "Notification.cancelNotificationAll error : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Removes the shown notification for id and then cancels its pending alarm, so that
	 * notification neither stays on screen nor appears later.
	 */
	public static void cancelNotification(int id) {
		Activity activity = UnityPlayer.currentActivity;
		if(activity != null){
			try{
				android.util.Log.d("Notification.cancelNotification", "Notification.cancelNotification");
				
		        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		        if(nm != null){
			        nm.cancel(id);
			        
			        cancelNotificationSchedule(id);
		        }
			}
			catch(Exception e) {
				android.util.Log.e("Notification.cancelNotification", "Notification.cancelNotification error : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Cancels each id in turn; null or empty input only logs. A duplicate id just repeats the
	 * cancel.
	 */
	public static void cancelNotification(int[] ids) {
		android.util.Log.d("Notification.cancelNotification", "Notification.cancelNotification");
		
		if(ids == null || ids.length == 0){
			android.util.Log.d("Notification.cancelNotification", "Notification.cancelNotification : ids == null");
			return;
		}
		for(int id : ids){
			cancelNotification(id);
		}
	}
	
	/**
	 * Cancels the pending alarm for id without touching a notification that is already shown.
	 */
	public static void cancelNotificationSchedule(int id) {
		Activity activity = UnityPlayer.currentActivity;
		if(activity != null){
			try{
				
				android.util.Log.d("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule");
				
				int requestCode = id;
				
				AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				// Rebuilds a PendingIntent with the same target class and request code that
				// setNotification used. PendingIntent matching ignores extras, so this refers to
				// the scheduled one. With flags 0 a PendingIntent is created if none exists, so
				// sender is normally non-null.
				PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, new Intent(UnityPlayer.currentActivity, LocalNotification.class), 0);
				if(sender != null){
					// Cancelling both the PendingIntent and the alarm leaves no pending delivery
					// for this id.
					sender.cancel();
					if(am != null){
				        am.cancel(sender);	
					}
				}
			}
			catch(Exception e) {
				android.util.Log.e("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule error : " + e.getMessage());
			}
		}
	}
}
