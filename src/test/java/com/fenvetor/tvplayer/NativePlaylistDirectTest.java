package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePlaylistDirectTest {

	/** Bad: a file that does not exist fails at once. */
	private static final String BAD = "file:///nonexistent/bad.mp4";

	/** A loopback server that takes connections and never answers keeps its items loading. */
	private final ServerSocket silent;
	private final String a;
	private final String b;
	private final String c;
	private MainActivity main;
	/** The callback id of the playbackIndexChanged listener; playbackClosed's is the next. */
	private int indexChanged;

	public NativePlaylistDirectTest() throws IOException {
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		a = "http://127.0.0.1:" + silent.getLocalPort() + "/a.mp4";
		b = a.replace("a.mp4", "b.mp4");
		c = a.replace("a.mp4", "c.mp4");
	}

	@After
	public void stopServer() throws IOException {
		silent.close();
	}

	@Before
	public void start() {
		main = RobolectricHost.start().get();
		indexChanged = RobolectricHost.listen(main, "NativePlaylistDirect", "playbackIndexChanged", "playbackClosed");
	}

	private List<JSObject> open(String options) {
		return RobolectricHost.call(main, "NativePlaylistDirect", "open", options);
	}

	private Player player() {
		ViewGroup root = (ViewGroup) ((ViewGroup) RobolectricHost.playlist.get().findViewById(android.R.id.content)).getChildAt(0);
		return ((PlayerView) root.getChildAt(0)).getPlayer();
	}

	private static List<String> mediaIds(Player player) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < player.getMediaItemCount(); i++) ids.add(player.getMediaItemAt(i).mediaId);
		return ids;
	}

	@Test
	public void isAvailable() {
		JSObject answer = RobolectricHost.call(main, "NativePlaylistDirect", "isAvailable", "{}").get(0);

		assertTrue(answer.getJSObject("data").getBool("available"));
	}

	@Test
	public void openStartsThePlayerWithTheValidUrls() {
		List<JSObject> answers = open("{\"urls\":[\"" + a + "\",\"  \",\"" + b + "\"],\"ids\":[\"a\",\"blank\",\"b\"],"
			+ "\"startIndex\":1,\"enginePreference\":\"exo\"}");

		assertTrue(answers.get(0).getBool("success"));
		Intent intent = RobolectricHost.playlist.get().getIntent();
		assertEquals(Arrays.asList(a, b), intent.getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_URLS));
		assertEquals(Arrays.asList("a", "b"), intent.getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_IDS));
		assertEquals(1, intent.getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
		assertEquals("exo", intent.getStringExtra(NativePlaylistDirectActivity.EXTRA_ENGINE_PREFERENCE));
	}

	@Test
	public void startIndexIsClampedToTheValidUrls() {
		open("{\"urls\":[\"" + a + "\",\"" + b + "\",\"\"],\"startIndex\":7}");
		assertEquals(1, RobolectricHost.playlist.get().getIntent().getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
		assertEquals(Arrays.asList("", ""), RobolectricHost.playlist.get().getIntent().getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_IDS));

		open("{\"urls\":[\"" + a + "\",\"" + b + "\"],\"startIndex\":-4}");
		assertEquals(0, RobolectricHost.playlist.get().getIntent().getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
	}

	@Test
	public void openRejectsAListWithNoValidUrl() {
		JSObject none = open("{\"urls\":[]}").get(0);
		JSObject blank = open("{\"urls\":[\" \",\"\"]}").get(0);

		assertFalse(none.getBool("success"));
		assertEquals("No se recibieron videos para playlist_directo", none.getJSObject("error").getString("message"));
		assertEquals("No se recibieron URLs validas para playlist_directo", blank.getJSObject("error").getString("message"));
		assertNull(RobolectricHost.playlist);
	}

	@Test
	public void playsTheListFromTheStartIndexAndReportsTheItem() {
		List<JSObject> answers = open("{\"urls\":[\"" + a + "\",\"" + b + "\",\"" + c + "\"],\"ids\":[\"a\",\"b\",\"c\"],\"startIndex\":1}");

		Player player = player();
		assertEquals(Arrays.asList("a", "b", "c"), mediaIds(player));
		assertEquals(1, player.getCurrentMediaItemIndex());
		assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
		assertEquals(0f, player.getVolume(), 0f);
		JSObject current = RobolectricHost.event(answers, indexChanged);
		assertEquals(1, (int) current.getInteger("index"));
		assertEquals("b", current.getString("mediaId"));
		assertEquals(b, current.getString("url"));
	}

	@Test
	public void aNewIntentReplacesTheListAndMutedFalsePlaysSound() {
		open("{\"urls\":[\"" + a + "\",\"" + b + "\"]}");
		NativePlaylistDirectActivity first = RobolectricHost.playlist.get();

		open("{\"urls\":[\"" + c + "\"],\"ids\":[\"c\"],\"muted\":false}");

		assertTrue(first == RobolectricHost.playlist.get());
		assertEquals(Arrays.asList("c"), mediaIds(player()));
		assertEquals(1f, player().getVolume(), 0f);
	}

	@Test
	public void anErrorSkipsToTheNextItemWrappingPastTheLast() {
		List<JSObject> answers = open("{\"urls\":[\"" + a + "\",\"" + BAD + "\"],\"ids\":[\"a\",\"bad\"],\"startIndex\":1}");
		RobolectricHost.settle(Duration.ofMillis(200));
		answers.addAll(RobolectricHost.answers());

		assertEquals(0, player().getCurrentMediaItemIndex());
		assertEquals("a", RobolectricHost.event(answers, indexChanged).getString("mediaId"));
	}

	@Test
	public void pauseAndResumePauseAndPlay() {
		open("{\"urls\":[\"" + a + "\"]}");

		RobolectricHost.playlist.pause();
		assertFalse(player().getPlayWhenReady());
		RobolectricHost.playlist.resume();
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void backFinishesAndPlaybackClosedIsSent() {
		open("{\"urls\":[\"" + a + "\"]}");

		RobolectricHost.playlist.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		RobolectricHost.settle(Duration.ofMillis(100));

		assertTrue(RobolectricHost.playlist.get().isDestroyed());
		assertNotNull(RobolectricHost.event(RobolectricHost.answers(), indexChanged + 1));
	}

	@Test
	public void closeFinishesTheActivityAndPlaybackClosedIsSent() {
		open("{\"urls\":[\"" + a + "\"]}");

		List<JSObject> answers = RobolectricHost.call(main, "NativePlaylistDirect", "close", "{}");

		assertTrue(RobolectricHost.playlist.get().isDestroyed());
		assertNotNull(RobolectricHost.event(answers, indexChanged + 1));
	}

	@Test
	public void theDiagnosticOverlayIsWrittenButNotShown() throws Exception {
		open("{\"urls\":[\"" + a + "\",\"" + b + "\"],\"ids\":[\"a\",\"b\"],\"startIndex\":1,\"enginePreference\":\"exo\"}");

		java.lang.reflect.Field field = NativePlaylistDirectActivity.class.getDeclaredField("diagnosticOverlay");
		field.setAccessible(true);
		TextView overlay = (TextView) field.get(RobolectricHost.playlist.get());
		assertNull(overlay.getParent());
		assertEquals("PLAYLIST ENGINE\npath: native\nengine: exo\nitem: 2 / 2\nid: b\nurl: " + b, overlay.getText().toString());
	}
}
