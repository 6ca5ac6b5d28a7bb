/*
 * Calls the NativeTemplateBackground plugin through RobolectricHost and inspects what it builds: a
 * looping video player held by the NativeTemplateBackgroundManager singleton, and a container view
 * placed beneath the WebView. Each test starts MainActivity, registers the three event listeners
 * and writes a short WAV file that ExoPlayer can actually prepare here. After each test
 * MainActivity is torn down, unless the test already did so. The player and container are read
 * straight from the manager's private field and from the view tree, so they show live state.
 */
package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeTemplateBackgroundTest {

	private ActivityController<MainActivity> app;
	private MainActivity main;
	private String video;
	/** The callback ids of the listeners: ready, then error and hidden. */
	private int ready;

	@Before
	public void start() throws Exception {
		app = RobolectricHost.start();
		main = app.get();
		ready = RobolectricHost.listen(main, "NativeTemplateBackground", "backgroundReady", "backgroundError", "backgroundHidden");
		// One second of 8 kHz 16-bit mono silence in a WAV file, which ExoPlayer prepares here.
		ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is the file length minus 8, so 44 + 16000 - 8 = 36 + 16000; the format chunk
		// is 16 bytes: PCM, one channel, 8000 samples a second, 16000 bytes a second (8000 × 2), 2
		// bytes a frame, 16 bits a sample; 16000 data bytes hold 8000 samples, one second.
		wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(16000);
		File file = File.createTempFile("background", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), wav.array());
		// A file URI string, passed to the plugin as videoUrl.
		video = file.toURI().toString();
	}

	@After
	public void close() {
		// closingMainActivityReleasesTheBackground destroys the activity itself, so a second
		// teardown is skipped.
		if (!main.isDestroyed()) app.pause().stop().destroy();
	}

	private JSObject show(String options) {
		return RobolectricHost.call(main, "NativeTemplateBackground", "show", options);
	}

	private static Player player() throws Exception {
		java.lang.reflect.Field field = NativeTemplateBackgroundManager.class.getDeclaredField("player");
		field.setAccessible(true);
		// The manager is a singleton read by reflection, so its player outlives any single
		// activity and can be null once released.
		return (Player) field.get(NativeTemplateBackgroundManager.getInstance());
	}

	private ViewGroup container() {
		// The background container is expected as the first child of the WebView's parent, below
		// the WebView; when none was inserted, that first child is the WebView itself.
		return (ViewGroup) ((ViewGroup) main.getBridge().getWebView().getParent()).getChildAt(0);
	}

	@Test
	public void isAvailable() {
		JSObject answer = RobolectricHost.call(main, "NativeTemplateBackground", "isAvailable", "{}");

		assertTrue(answer.getJSObject("data").getBool("available"));
	}

	@Test
	public void showPlaysTheVideoBeneathTheTransparentWebView() throws Exception {
		// The immediate answer only acknowledges the call; readiness comes later as a
		// backgroundReady event matched by sessionId.
		assertTrue(show("{\"videoUrl\":\"" + video + "\",\"templateId\":\"t\",\"sessionId\":\"s\"}").getBool("success"));

		JSObject event = RobolectricHost.await(ready, "sessionId", "s").getJSObject("data");
		assertEquals("t", event.getString("templateId"));
		assertEquals(video, event.getString("url"));
		assertEquals(Player.STATE_READY, player().getPlaybackState());
		assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
		assertEquals(0f, player().getVolume(), 0f);
		assertEquals(View.VISIBLE, container().getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) container().getBackground()).getColor());
		assertTrue(container().getChildAt(0) instanceof TextureView);
		// The WebView is made transparent, so the black container and its TextureView show through
		// it.
		assertEquals(Color.TRANSPARENT, shadowOf(main.getBridge().getWebView()).getBackgroundColor());
	}

	@Test
	public void theSameUrlKeepsItsItemAndMutedFalsePlaysSound() throws Exception {
		show("{\"videoUrl\":\"" + video + "\"}");
		Object item = player().getCurrentMediaItem();

		show("{\"videoUrl\":\"" + video + "\",\"muted\":false}");

		// Showing the same URL again keeps the current media item, and muted:false turns the
		// volume up to 1.
		assertSame(item, player().getCurrentMediaItem());
		assertEquals(1f, player().getVolume(), 0f);
	}

	@Test
	public void aPlayerErrorSendsBackgroundError() {
		show("{\"videoUrl\":\"file:///nonexistent/bg.mp4\",\"sessionId\":\"s\"}");

		// A missing file fails preparation; the error arrives under the backgroundError id, the
		// one after ready.
		assertEquals("Source error", RobolectricHost.await(ready + 1, "sessionId", "s").getJSObject("data").getString("message"));
	}

	@Test
	public void showRejectsABlankVideoUrl() {
		JSObject answer = show("{\"videoUrl\":\"  \"}");

		assertFalse(answer.getBool("success"));
		assertEquals("No se recibio videoUrl para el fondo nativo", answer.getJSObject("error").getString("message"));
		// A rejected call inserts no container, so the WebView is still the first child.
		assertSame(main.getBridge().getWebView(), container());
	}

	@Test
	public void hideStopsAndClearsThePlayer() throws Exception {
		show("{\"videoUrl\":\"" + video + "\",\"sessionId\":\"s\"}");

		RobolectricHost.call(main, "NativeTemplateBackground", "hide", "{}");

		// hide answers through backgroundHidden, two ids after ready, and leaves the player idle
		// with no items and the container gone.
		assertNotNull(RobolectricHost.await(ready + 2, "sessionId", "s"));
		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		assertEquals(0, player().getMediaItemCount());
		assertEquals(View.GONE, container().getVisibility());
	}

	@Test
	public void closingMainActivityReleasesTheBackground() throws Exception {
		show("{\"videoUrl\":\"" + video + "\"}");
		ViewGroup container = container();

		app.pause().stop().destroy();

		// Destroying MainActivity detaches the container from its parent and clears the
		// singleton's player.
		assertNull(container.getParent());
		assertNull(player());
	}
}
