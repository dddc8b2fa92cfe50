/*
 * Schedules and cancels repeating alarms that start a given service with a given action.
 */
package net.valvato.one.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 按指定间隔定时启动轮询服务。
 */
public class PullingUtils {

	public static void startPullingService(Context context, int seconds, Class<?> serviceClass, String action) {
		AlarmManager alarmMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		// Request code 0 with the same class and action yields the same PendingIntent, so a second
		// start replaces the earlier alarm and stop must pass the same pair.
		PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires at once, then every seconds*1000 ms (60 gives 60000); ELAPSED_REALTIME does not
		// wake a sleeping device.
		alarmMan.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000, pendIntent);
	}

	public static void stopPullingService(Context context, Class<?> serviceClass, String action) {
		AlarmManager alarmMan = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMan.cancel(pendIntent);
	}

}
