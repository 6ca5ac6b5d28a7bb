package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
import java.time.Duration;
import java.util.List;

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
		wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(16000);
		File file = File.createTempFile("background", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), wav.array());
		video = file.toURI().toString();
	}

	@After
	public void close() {
		if (!main.isDestroyed()) app.pause().stop().destroy();
	}

	private List<JSObject> show(String options) {
		return RobolectricHost.call(main, "NativeTemplateBackground", "show", options);
	}

	private static Player player() throws Exception {
		java.lang.reflect.Field field = NativeTemplateBackgroundManager.class.getDeclaredField("player");
		field.setAccessible(true);
		return (Player) field.get(NativeTemplateBackgroundManager.getInstance());
	}

	private ViewGroup container() {
		return (ViewGroup) ((ViewGroup) main.getBridge().getWebView().getParent()).getChildAt(0);
	}

	@Test
	public void isAvailable() {
		JSObject answer = RobolectricHost.call(main, "NativeTemplateBackground", "isAvailable", "{}").get(0);

		assertTrue(answer.getJSObject("data").getBool("available"));
	}

	@Test
	public void showPlaysTheVideoBeneathTheTransparentWebView() throws Exception {
		List<JSObject> answers = show("{\"videoUrl\":\"" + video + "\",\"templateId\":\"t\",\"sessionId\":\"s\"}");
		RobolectricHost.settle(Duration.ofMillis(300));
		answers.addAll(RobolectricHost.answers());

		WebView webView = main.getBridge().getWebView();
		assertTrue(answers.get(0).getBool("success"));
		assertEquals(View.VISIBLE, container().getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) container().getBackground()).getColor());
		assertTrue(container().getChildAt(0) instanceof TextureView);
		assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
		assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
		assertEquals(0f, player().getVolume(), 0f);
		assertEquals(Player.STATE_READY, player().getPlaybackState());
		JSObject event = RobolectricHost.event(answers, ready);
		assertEquals("t", event.getString("templateId"));
		assertEquals(video, event.getString("url"));
		assertEquals("s", event.getString("sessionId"));
	}

	@Test
	public void theSameUrlKeepsItsItemAndMutedFalsePlaysSound() throws Exception {
		show("{\"videoUrl\":\"" + video + "\"}");
		Object item = player().getCurrentMediaItem();

		show("{\"videoUrl\":\"" + video + "\",\"muted\":false}");

		assertSame(item, player().getCurrentMediaItem());
		assertEquals(1f, player().getVolume(), 0f);
	}

	@Test
	public void aPlayerErrorSendsBackgroundError() {
		List<JSObject> answers = show("{\"videoUrl\":\"file:///nonexistent/bg.mp4\",\"sessionId\":\"s\"}");
		RobolectricHost.settle(Duration.ofMillis(200));
		answers.addAll(RobolectricHost.answers());

		JSObject error = RobolectricHost.event(answers, ready + 1);
		assertEquals("s", error.getString("sessionId"));
		assertEquals("Source error", error.getString("message"));
	}

	@Test
	public void showRejectsABlankVideoUrl() {
		JSObject answer = show("{\"videoUrl\":\"  \"}").get(0);

		assertFalse(answer.getBool("success"));
		assertEquals("No se recibio videoUrl para el fondo nativo", answer.getJSObject("error").getString("message"));
		assertSame(main.getBridge().getWebView(), container());
	}

	@Test
	public void hideStopsAndClearsThePlayer() throws Exception {
		show("{\"videoUrl\":\"" + video + "\",\"sessionId\":\"s\"}");

		List<JSObject> answers = RobolectricHost.call(main, "NativeTemplateBackground", "hide", "{}");

		assertEquals(Player.STATE_IDLE, player().getPlaybackState());
		assertEquals(0, player().getMediaItemCount());
		assertEquals(View.GONE, container().getVisibility());
		assertEquals("s", RobolectricHost.event(answers, ready + 2).getString("sessionId"));
	}

	@Test
	public void closingMainActivityReleasesTheBackground() throws Exception {
		show("{\"videoUrl\":\"" + video + "\"}");
		ViewGroup container = container();

		app.pause().stop().destroy();

		assertNull(container.getParent());
		assertNull(player());
	}
}
