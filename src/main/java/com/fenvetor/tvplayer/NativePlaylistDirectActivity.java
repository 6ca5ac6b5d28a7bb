/*
 * Plays a list of URLs full screen with ExoPlayer. NativePlaylistDirectPlugin starts it through
 * intent extras, and it reports back through that plugin's static callbacks. onCreate builds the
 * views, creates the player and applies the intent, and onNewIntent reapplies a new list to the
 * same player. The list repeats, and both an ended item and a playback error move on to the next
 * item through skipToNextMediaItem. A static weak reference to the live instance lets
 * finishIfRunning close it, and onDestroy releases the player and reports that playback closed.
 */
package com.fenvetor.tvplayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NativePlaylistDirectActivity extends AppCompatActivity {

	/**
	 * Extra keys shared with NativePlaylistDirectPlugin.open, which fills them.
	 */
	public static final String EXTRA_URLS = "urls";
	public static final String EXTRA_IDS = "ids";
	public static final String EXTRA_ENGINE_PREFERENCE = "enginePreference";
	public static final String EXTRA_START_INDEX = "startIndex";
	public static final String EXTRA_MUTED = "muted";

	/**
	 * Weak, so the static field does not keep a destroyed activity alive. onDestroy clears it only
	 * if it still points here, because a newer instance may already have replaced it.
	 */
	private static WeakReference<NativePlaylistDirectActivity> activeInstance = new WeakReference<>(null);
	/**
	 * While this is false, the overlay is built and its text updated, but it is never added to the
	 * layout.
	 */
	private static final boolean SHOW_NATIVE_DIAGNOSTIC_OVERLAY = false;

	private ExoPlayer player;
	private PlayerView playerView;
	private TextView diagnosticOverlay;
	/**
	 * Read only by the diagnostic overlay text.
	 */
	private String enginePreference = "auto";
	/**
	 * Blocks skipToNextMediaItem from running again while a skip is in progress. It is cleared
	 * when the skip has run, so the next item's error skips again.
	 */
	private boolean recoveringFromError = false;

	private final Player.Listener playerListener = new Player.Listener() {
		@Override
		public void onPlaybackStateChanged(int playbackState) {
			// Reaching READY reports the item that is actually playing and re-enables error
			// skipping.
			if (playbackState == Player.STATE_READY) {
				recoveringFromError = false;
				notifyCurrentPlayback();
			} else if (playbackState == Player.STATE_ENDED) {
				// An ended item is handled the same way as an error: move on to the next item.
				skipToNextMediaItem();
			}
		}

		@Override
		public void onMediaItemTransition(MediaItem mediaItem, int reason) {
			notifyCurrentPlayback();
		}

		@Override
		public void onPlayerError(PlaybackException error) {
			skipToNextMediaItem();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = new WeakReference<>(this);

		// Keeps the display on for as long as the playlist runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FrameLayout root = new FrameLayout(this);
		root.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		playerView = new PlayerView(this);
		playerView.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		playerView.setUseController(false);
		// Keeps the last frame on screen while the player resets between items.
		playerView.setKeepContentOnPlayerReset(true);
		root.addView(playerView);

		diagnosticOverlay = buildDiagnosticOverlay();
		if (SHOW_NATIVE_DIAGNOSTIC_OVERLAY) {
			root.addView(diagnosticOverlay);
		}

		setContentView(root);

		// The player must exist before media can be attached. applyPlaylistIntent also calls
		// ensurePlayer, so the order holds for later intents too.
		ensurePlayer();
		applyPlaylistIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updated so that getIntent returns the newest list.
		setIntent(intent);
		applyPlaylistIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes what onPause paused; the player is null only after onDestroy.
		if (player != null) {
			player.play();
		}
	}

	@Override
	protected void onPause() {
		if (player != null) {
			player.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (playerView != null) {
			// The view is detached before the player is released.
			playerView.setPlayer(null);
		}
		if (player != null) {
			player.removeListener(playerListener);
			player.release();
			player = null;
		}
		if (activeInstance.get() == this) {
			activeInstance = new WeakReference<>(null);
		}
		// Tells JavaScript that playback closed, whichever way the activity ends: the back key,
		// close(), or an empty list.
		NativePlaylistDirectPlugin.notifyPlaybackClosed();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the player screen outright instead of going back through history.
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Can be called off the UI thread, because finish is posted to the activity's UI thread. Does
	 * nothing when no instance is live.
	 */
	public static void finishIfRunning() {
		NativePlaylistDirectActivity instance = activeInstance.get();
		if (instance == null) return;
		instance.runOnUiThread(instance::finish);
	}

	/**
	 * Creates the player at most once per activity instance.
	 */
	private void ensurePlayer() {
		if (player != null) return;
		player = new ExoPlayer.Builder(this).build();
		player.setRepeatMode(Player.REPEAT_MODE_ALL);
		// Fills the view and crops whatever overflows it.
		player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		player.addListener(playerListener);
		playerView.setPlayer(player);
	}

	private void applyPlaylistIntent(Intent intent) {
		ensurePlayer();
		String requestedEngine = intent.getStringExtra(EXTRA_ENGINE_PREFERENCE);
		// A missing or blank preference falls back to "auto".
		enginePreference = requestedEngine != null && !requestedEngine.trim().isEmpty()
			? requestedEngine
			: "auto";
		ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA_URLS);
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
		// With nothing to play, the activity closes; onDestroy then reports the close.
		if (urls == null || urls.isEmpty()) {
			finish();
			return;
		}

		// Clamped to the list: a start index of 7 with 3 URLs gives min(7, 2) = 2, and -4 gives 0.
		int safeStartIndex = Math.max(0, Math.min(intent.getIntExtra(EXTRA_START_INDEX, 0), urls.size() - 1));
		// Playback is muted unless the extra says otherwise.
		boolean muted = intent.getBooleanExtra(EXTRA_MUTED, true);

		List<MediaItem> mediaItems = new ArrayList<>();
		for (int i = 0; i < urls.size(); i += 1) {
			String url = urls.get(i);
			// Blank URLs are dropped. The id is still looked up by the original position i, so
			// each id stays paired with its URL.
			if (url == null || url.trim().isEmpty()) continue;
			// A missing or shorter id list gives an empty id.
			String mediaId = ids != null && i < ids.size() ? ids.get(i) : "";
			mediaItems.add(new MediaItem.Builder()
				.setUri(url)
				.setMediaId(mediaId != null ? mediaId : "")
				.build());
		}

		if (mediaItems.isEmpty()) {
			finish();
			return;
		}

		// Clamped again because dropping blanks can shrink the list. With 3 URLs, one of them
		// blank, a start index of 2 becomes 1.
		player.setMediaItems(mediaItems, Math.min(safeStartIndex, mediaItems.size() - 1), 0L);
		// Volume 0 mutes playback and 1 is full volume.
		player.setVolume(muted ? 0f : 1f);
		player.prepare();
		player.play();
		notifyCurrentPlayback();
	}

	private void notifyCurrentPlayback() {
		if (player == null) return;
		// Floored at 0, so a negative index is never reported.
		int currentIndex = Math.max(0, player.getCurrentMediaItemIndex());
		MediaItem mediaItem = player.getCurrentMediaItem();
		String mediaId = mediaItem != null ? mediaItem.mediaId : "";
		// The URI lives in localConfiguration; when it is absent the URL is reported as empty.
		String url = mediaItem != null && mediaItem.localConfiguration != null
			? String.valueOf(mediaItem.localConfiguration.uri)
			: "";
		updateDiagnosticOverlay(currentIndex, player.getMediaItemCount(), mediaId, url);
		NativePlaylistDirectPlugin.notifyPlaybackIndexChanged(currentIndex, mediaId, url);
	}

	/**
	 * Advances cyclically: with 4 items at index 3, (3 + 1) % 4 = 0, and a single item restarts at
	 * index 0.
	 */
	private void skipToNextMediaItem() {
		if (player == null || recoveringFromError) return;
		recoveringFromError = true;
		try {
			int mediaItemCount = player.getMediaItemCount();
			// With no items there is nothing to skip to; the finally block still clears the flag.
			if (mediaItemCount <= 0) return;
			int currentIndex = Math.max(0, player.getCurrentMediaItemIndex());
			int nextIndex = mediaItemCount == 1 ? 0 : (currentIndex + 1) % mediaItemCount;
			player.seekTo(nextIndex, 0L);
			// prepare is called again because a player that hit an error goes idle and will not
			// play until prepared.
			player.prepare();
			player.play();
			notifyCurrentPlayback();
		} catch (Exception ignored) {
			// If the seek throws, the current item is restarted instead.
			try {
				player.stop();
				player.prepare();
				player.play();
				notifyCurrentPlayback();
			} catch (Exception recoveryError) {
				// Nothing more to try; the finally below clears the flag.
			}
		} finally {
			recoveringFromError = false;
		}
	}

	/**
	 * The overlay is built even when it is not shown, so updateDiagnosticOverlay always has a view
	 * to write to.
	 */
	private TextView buildDiagnosticOverlay() {
		TextView text = new TextView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		);
		params.gravity = Gravity.TOP | Gravity.START;
		params.setMargins(20, 20, 20, 20);
		text.setLayoutParams(params);
		text.setPadding(18, 14, 18, 14);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.argb(200, 0, 0, 0));
		// Margins and padding above are in pixels.
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		text.setTypeface(Typeface.MONOSPACE);
		text.setText("PLAYLIST ENGINE\npath: native");
		return text;
	}

	/**
	 * The index is shown 1-based, so index 0 of 5 items reads "1 / 5".
	 */
	private void updateDiagnosticOverlay(int index, int total, String mediaId, String url) {
		diagnosticOverlay.setText("PLAYLIST ENGINE\npath: native\nengine: " + enginePreference
			+ "\nitem: " + (index + 1) + " / " + total + "\nid: " + mediaId + "\nurl: " + url);
	}
}
