/*
 * Calls the NativePlaylistDirect plugin through RobolectricHost and checks both the intent it
 * builds for NativePlaylistDirectActivity and the player that activity then runs. Each test starts
 * MainActivity and registers the playbackIndexChanged and playbackClosed listeners. The host turns
 * the plugin's activity start into a real playlist activity and reuses it for later intents, so
 * intent() and player() always read the current one. Media URLs point at a local socket that never
 * answers, which keeps items loading instead of ending or failing, while BAD fails at once to
 * exercise skipping.
 */
package com.fenvetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePlaylistDirectTest {

	/** A file that does not exist fails at once. */
	private static final String BAD = "file:///nonexistent/bad.mp4";

	/** A loopback server that takes connections and never answers keeps its items loading. */
	private final ServerSocket silent;
	private final String a;
	private final String b;
	private MainActivity main;
	/** The callback id of the playbackIndexChanged listener; playbackClosed's is the next. */
	private int indexChanged;

	public NativePlaylistDirectTest() throws IOException {
		// Port 0 takes any free port, and the backlog of 50 queues connections that are never
		// accepted, so HTTP requests to it hang.
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		a = "http://127.0.0.1:" + silent.getLocalPort() + "/a.mp4";
		// b differs from a only in its path, so both reach the same silent server.
		b = a.replace("a.mp4", "b.mp4");
	}

	@Before
	public void start() {
		main = RobolectricHost.start().get();
		indexChanged = RobolectricHost.listen(main, "NativePlaylistDirect", "playbackIndexChanged", "playbackClosed");
	}

	@After
	public void stopServer() throws IOException {
		silent.close();
	}

	private JSObject openUrls(String... urls) {
		// Joins the URLs into one JSON array, so openUrls(x, y) posts {"urls":["x","y"]} with no
		// ids or other options.
		return RobolectricHost.call(main, "NativePlaylistDirect", "open", "{\"urls\":[\"" + String.join("\",\"", urls) + "\"]}");
	}

	private JSObject open(String options) {
		return RobolectricHost.call(main, "NativePlaylistDirect", "open", options);
	}

	private Intent intent() {
		return RobolectricHost.playlist.get().getIntent();
	}

	private Player player() {
		// Walks the content view: its first child is the activity's root layout, whose first child
		// is the PlayerView; changing that layout order breaks this lookup.
		ViewGroup root = (ViewGroup) ((ViewGroup) RobolectricHost.playlist.get().findViewById(android.R.id.content)).getChildAt(0);
		return ((PlayerView) root.getChildAt(0)).getPlayer();
	}

	private List<String> mediaIds() {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < player().getMediaItemCount(); i++) ids.add(player().getMediaItemAt(i).mediaId);
		return ids;
	}

	@Test
	public void isAvailable() {
		JSObject answer = RobolectricHost.call(main, "NativePlaylistDirect", "isAvailable", "{}");

		assertTrue(answer.getJSObject("data").getBool("available"));
	}

	@Test
	public void openDropsBlankUrlsWithTheirIdsAndStartsThePlayer() {
		// The blank middle URL is dropped together with the id at the same position, leaving a and
		// b; startIndex 1 is passed on as given and now points at b.
		JSObject answer = open("{\"urls\":[\"" + a + "\",\"  \",\"" + b + "\"],\"ids\":[\"a\",\"blank\",\"b\"],"
			+ "\"startIndex\":1,\"enginePreference\":\"exo\"}");

		assertTrue(answer.getBool("success"));
		assertEquals(Arrays.asList(a, b), intent().getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_URLS));
		assertEquals(Arrays.asList("a", "b"), intent().getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_IDS));
		assertEquals(1, intent().getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
		assertEquals("exo", intent().getStringExtra(NativePlaylistDirectActivity.EXTRA_ENGINE_PREFERENCE));
	}

	@Test
	public void startIndexIsClampedToTheValidUrls() {
		// Three URLs with the last one empty leave two valid ones, so startIndex 7 is clamped to
		// 1, the last valid index.
		open("{\"urls\":[\"" + a + "\",\"" + b + "\",\"\"],\"startIndex\":7}");
		assertEquals(1, intent().getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
		// With no ids given, each kept URL gets an empty id.
		assertEquals(Arrays.asList("", ""), intent().getStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_IDS));

		open("{\"urls\":[\"" + a + "\",\"" + b + "\"],\"startIndex\":-4}");
		// A negative startIndex is clamped to 0.
		assertEquals(0, intent().getIntExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, -1));
	}

	@Test
	public void openRejectsAListWithNoValidUrl() {
		JSObject none = open("{\"urls\":[]}");
		JSObject blank = openUrls(" ", "");

		assertFalse(none.getBool("success"));
		assertEquals("No se recibieron videos para playlist_directo", none.getJSObject("error").getString("message"));
		assertEquals("No se recibieron URLs validas para playlist_directo", blank.getJSObject("error").getString("message"));
		// start() reset playlist to null, so null here means no playlist activity was started.
		assertNull(RobolectricHost.playlist);
	}

	@Test
	public void playsTheListFromTheStartIndexAndReportsTheItem() {
		open("{\"urls\":[\"" + a + "\",\"" + b + "\"],\"ids\":[\"a\",\"b\"],\"startIndex\":1}");

		assertEquals(Arrays.asList("a", "b"), mediaIds());
		assertEquals(1, player().getCurrentMediaItemIndex());
		assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
		// Without muted:false the player runs at volume 0.
		assertEquals(0f, player().getVolume(), 0f);
		// Waits for a playbackIndexChanged answer whose data has index 1; it carries the id and
		// URL of the item at that index.
		JSObject current = RobolectricHost.await(indexChanged, "index", 1).getJSObject("data");
		assertEquals("b", current.getString("mediaId"));
		assertEquals(b, current.getString("url"));

		// Pausing and resuming the activity through its controller turns playWhenReady off and
		// back on.
		RobolectricHost.playlist.pause();
		assertFalse(player().getPlayWhenReady());
		RobolectricHost.playlist.resume();
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void aNewIntentReplacesTheListAndMutedFalsePlaysSound() {
		openUrls(a, b);
		NativePlaylistDirectActivity first = RobolectricHost.playlist.get();

		open("{\"urls\":[\"" + b + "\"],\"ids\":[\"b\"],\"muted\":false}");

		// The second open reaches the still-running activity as a new intent, so the same instance
		// now holds only b and plays at volume 1.
		assertSame(first, RobolectricHost.playlist.get());
		assertEquals(Arrays.asList("b"), mediaIds());
		assertEquals(1f, player().getVolume(), 0f);
	}

	@Test
	public void errorsSkipEachFailingItemWrappingPastTheLast() {
		// Playback starts on the first BAD item; it fails, the next BAD item fails too, and the
		// list wraps to a at index 0, which stays loading on the silent server, so the player
		// stays there.
		open("{\"urls\":[\"" + a + "\",\"" + BAD + "\",\"" + BAD + "\"],\"ids\":[\"a\",\"bad\",\"bad2\"],\"startIndex\":1}");

		JSObject next = RobolectricHost.await(indexChanged, "index", 0).getJSObject("data");

		assertEquals("a", next.getString("mediaId"));
		assertEquals(0, player().getCurrentMediaItemIndex());
	}

	@Test
	public void backFinishesAndPlaybackClosedIsSent() {
		openUrls(a);

		RobolectricHost.playlist.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// The back key finishes the activity, the host's settle destroys it, and a playbackClosed
		// answer arrives under the id after indexChanged.
		assertNotNull(RobolectricHost.await(indexChanged + 1, null, null));
		assertTrue(RobolectricHost.playlist.get().isDestroyed());
	}

	@Test
	public void closeFinishesTheActivityAndPlaybackClosedIsSent() {
		openUrls(a);

		RobolectricHost.call(main, "NativePlaylistDirect", "close", "{}");

		assertNotNull(RobolectricHost.await(indexChanged + 1, null, null));
		assertTrue(RobolectricHost.playlist.get().isDestroyed());
	}

	@Test
	public void theDiagnosticOverlayIsWrittenButNotShown() throws Exception {
		open("{\"urls\":[\"" + a + "\",\"" + b + "\"],\"ids\":[\"a\",\"b\"],\"startIndex\":1,\"enginePreference\":\"exo\"}");

		// The overlay is a private field read by reflection, so renaming the field breaks this
		// test.
		java.lang.reflect.Field field = NativePlaylistDirectActivity.class.getDeclaredField("diagnosticOverlay");
		field.setAccessible(true);
		TextView overlay = (TextView) field.get(RobolectricHost.playlist.get());
		assertNull(overlay.getParent());
		// A null parent means the overlay is never added to the view tree, yet its text is kept
		// current; the item number is 1-based, so startIndex 1 shows as 2 / 2.
		assertEquals("PLAYLIST ENGINE\npath: native\nengine: exo\nitem: 2 / 2\nid: b\nurl: " + b, overlay.getText().toString());
	}
}
