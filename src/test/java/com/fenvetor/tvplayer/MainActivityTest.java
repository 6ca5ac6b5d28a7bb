/*
 * Starts MainActivity through RobolectricHost and checks three things: the Capacitor bridge comes
 * up with its WebView and three plugins, a boot broadcast is let through again once the activity
 * has started, and back is handled. Back steps back in web history when there is any; otherwise
 * the task goes to the background and the activity stays alive.
 */
package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startLoadsThePluginsAndClearsTheBootFlag() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		// The host's start drains the queue of started activities, so the launch from the first
		// broadcast is gone before the later check, which sees only the second broadcast's launch.
		MainActivity activity = RobolectricHost.start().get();

		assertNotNull(activity.getBridge().getWebView());
		assertNotNull(activity.getBridge().getPlugin("NativePlaylistDirect"));
		assertNotNull(activity.getBridge().getPlugin("NativeTemplateBackground"));
		assertNotNull(activity.getBridge().getPlugin("Updater"));
		// A boot broadcast right after the start is not taken for a duplicate of the first.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void backGoesBackInWebHistoryOrMovesTheTaskBack() {
		MainActivity activity = RobolectricHost.start().get();
		ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
		webView.setCanGoBack(true);

		// With web history to return to, back steps the WebView back once and keeps the task in
		// front.
		activity.onBackPressed();

		assertEquals(1, webView.getGoBackInvocations());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		webView.setCanGoBack(false);
		// onKeyUp must report the back key as consumed; with no history left, goBack is not called
		// again and the task moves back instead of finishing.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		assertEquals(1, webView.getGoBackInvocations());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}
}
