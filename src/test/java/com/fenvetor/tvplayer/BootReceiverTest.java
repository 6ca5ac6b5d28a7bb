/*
 * Drives BootReceiver directly with boot-style broadcasts and checks, through Robolectric's
 * shadows, which activity it starts and which alarm it sets. The helper boot() sends one broadcast
 * and returns the activity intent it produced, or null when the receiver started nothing, so tests
 * can count launches. The cases cover a first boot, the skip of a repeat within fifteen seconds
 * and how markLaunchHandled lifts it, and broadcasts that must be ignored.
 */
package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	/**
	 * Returns null when the receiver started no activity; each started intent is taken off the
	 * queue, so a later call sees only its own launch.
	 */
	private Intent boot() {
		new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootStartsMainActivityAndSchedulesARetry() {
		long now = SystemClock.elapsedRealtime();

		Intent started = boot();

		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("launched_from_boot", false));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The retry alarm is due 3500 ms of elapsed realtime after the boot, measured from the
		// clock value read before the broadcast.
		assertEquals(now + 3500, alarm.getTriggerAtMs());
		Intent retry = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
		assertTrue(retry.getBooleanExtra("launched_from_boot_retry", false));
	}

	@Test
	public void aSecondBootInsideFifteenSecondsIsSkippedUnlessTheLaunchWasHandled() {
		assertNotNull(boot());
		// At 14999 ms after the first launch the repeat is inside the window and nothing starts;
		// one more millisecond, 15000 ms in all, lets the next boot through.
		ShadowSystemClock.advanceBy(Duration.ofMillis(14999));
		assertNull(boot());

		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertNotNull(boot());

		// The third launch would block an immediate repeat, but marking the launch handled lets a
		// fourth boot start at once.
		BootReceiver.markLaunchHandled(app);
		assertNotNull(boot());
	}

	@Test
	public void otherActionsAreIgnored() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		// A null intent must be tolerated without an exception, like a non-boot action.
		new BootReceiver().onReceive(app, null);

		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(alarms.getNextScheduledAlarm());
	}
}
