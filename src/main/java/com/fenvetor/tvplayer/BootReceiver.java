/*
 * Launches MainActivity after the device boots, reacting to the platform boot broadcasts and
 * several device-specific boot actions. onReceive filters the action, then checks a private
 * SharedPreferences file so that a repeat broadcast arriving within fifteen seconds of one already
 * being handled is dropped. It then starts the activity directly and also arms a one-shot alarm
 * that relaunches it 3.5 seconds later. The stored pair, a timestamp and an in-flight flag, is
 * shared with markLaunchHandled, which MainActivity calls once it is created.
 */
package com.fenvetor.tvplayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "FenvetorBootReceiver";
	private static final String PREFS_NAME = "fenvetor_boot_receiver";
	private static final String KEY_LAST_BOOT_REALTIME = "last_boot_realtime";
	private static final String KEY_BOOT_LAUNCH_IN_FLIGHT = "boot_launch_in_flight";
	/**
	 * Delay before the alarm-driven retry fires, measured on the elapsed-realtime clock.
	 */
	private static final long LAUNCH_DELAY_MS = 3500L;
	/**
	 * If BOOT_COMPLETED is handled at 20000 ms and QUICKBOOT_POWERON arrives at 27000 ms, the gap
	 * is 7000 < 15000, so the second broadcast is skipped.
	 */
	private static final long DUPLICATE_WINDOW_MS = 15000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent gives a null action, which matches none of the accepted actions, so it is
		// ignored.
		if (!isSupportedBootAction(action)) {
			return;
		}

		Context appContext = context.getApplicationContext();
		if (shouldSkipDuplicateLaunch(appContext)) {
			return;
		}

		// Every broadcast that passes the guard gets both the immediate start and the delayed
		// retry.
		launchMainActivity(appContext);
		// Reintento diferido por si el arranque directo queda bloqueado.
		scheduleMainActivityLaunch(appContext);
	}

	/**
	 * Removing the timestamp and clearing the flag means the next boot broadcast always passes
	 * shouldSkipDuplicateLaunch. MainActivity.onCreate calls this.
	 */
	static void markLaunchHandled(Context context) {
		SharedPreferences prefs = context
			.getApplicationContext()
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(KEY_LAST_BOOT_REALTIME).putBoolean(KEY_BOOT_LAUNCH_IN_FLIGHT, false).apply();
	}

	/**
	 * Accepts the two platform constants plus raw action strings; null or any other string returns
	 * false.
	 */
	private static boolean isSupportedBootAction(String action) {
		return (
			Intent.ACTION_BOOT_COMPLETED.equals(action) ||
			Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) ||
			"android.intent.action.REBOOT".equals(action) ||
			"android.intent.action.ACTION_BOOT_IPO".equals(action) ||
			"android.intent.action.BOOT_POWERON".equals(action) ||
			"android.intent.action.QUICKBOOT_POWERON".equals(action) ||
			"com.htc.intent.action.QUICKBOOT_POWERON".equals(action) ||
			"com.microntek.bootcheck".equals(action)
		);
	}

	/**
	 * Returns true only when three things hold: a launch is flagged in flight, a positive
	 * timestamp is stored, and less than DUPLICATE_WINDOW_MS has passed since it. Otherwise it
	 * stamps the current time, sets the flag, and returns false, which claims this launch.
	 */
	private static boolean shouldSkipDuplicateLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long nowElapsed = SystemClock.elapsedRealtime();
		// The default of -1 means no launch is stored, so the lastHandled > 0 test fails.
		long lastHandled = prefs.getLong(KEY_LAST_BOOT_REALTIME, -1L);
		boolean launchAlreadyScheduled =
			prefs.getBoolean(KEY_BOOT_LAUNCH_IN_FLIGHT, false) &&
			lastHandled > 0L &&
			nowElapsed - lastHandled < DUPLICATE_WINDOW_MS;
		if (launchAlreadyScheduled) {
			return true;
		}

		// apply() updates the in-memory preferences at once and writes to disk later, so a second
		// broadcast in the same process already sees the claim.
		prefs
			.edit()
			.putLong(KEY_LAST_BOOT_REALTIME, nowElapsed)
			.putBoolean(KEY_BOOT_LAUNCH_IN_FLIGHT, true)
			.apply();
		return false;
	}

	private static void scheduleMainActivityLaunch(Context context) {
		Intent launchIntent = buildLaunchIntent(context);
		// This extra marks the retry launch; both paths also carry launched_from_boot from
		// buildLaunchIntent.
		launchIntent.putExtra("launched_from_boot_retry", true);
		// The fixed request code and FLAG_UPDATE_CURRENT make repeat calls reuse one
		// PendingIntent. An alarm set with an equal PendingIntent replaces the earlier alarm
		// instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			context,
			1001,
			launchIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long triggerAt = SystemClock.elapsedRealtime() + LAUNCH_DELAY_MS;
		if (alarmManager != null) {
			// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the allow-while-idle
			// variant can also fire during Doze.
			alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
			return;
		}

		// When no AlarmManager is available, the retry is sent at once with no delay.
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException exception) {
			Log.w(TAG, "No se pudo lanzar Fenvetor tras el arranque del TV Box.", exception);
		}
	}

	private static void launchMainActivity(Context context) {
		try {
			// Any exception is logged and swallowed, so onReceive still goes on to schedule the
			// delayed retry.
			context.startActivity(buildLaunchIntent(context));
		} catch (Exception exception) {
			Log.w(TAG, "Arranque inmediato bloqueado; se intentara el relanzamiento diferido.", exception);
		}
	}

	/**
	 * Builds the intent used by both launch paths. NEW_TASK is required to start an activity from
	 * a non-activity context, and SINGLE_TOP with CLEAR_TOP avoids stacking a second copy on top
	 * of a running one.
	 */
	private static Intent buildLaunchIntent(Context context) {
		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		launchIntent.putExtra("launched_from_boot", true);
		return launchIntent;
	}
}
