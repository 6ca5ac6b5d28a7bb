/*
 * Plays a looping video behind the app's web view as a native background. show, hide and release
 * post their work to the UI thread. There, one shared instance keeps a black container holding a
 * TextureView, placed beneath the web view, and one ExoPlayer that renders into it. The template,
 * URL and session ids of the current show are kept in fields and attached to every ready, error
 * and hidden event sent through NativeTemplateBackgroundPlugin. hide stops playback but keeps the
 * player and views for reuse, while release tears them down so the next show rebuilds them.
 */
package com.fenvetor.tvplayer;

import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class NativeTemplateBackgroundManager {
    /**
     * One instance for the whole process, so every call from the plugin acts on the same player
     * and views.
     */
    private static final NativeTemplateBackgroundManager INSTANCE = new NativeTemplateBackgroundManager();

    private FrameLayout container;
    private TextureView textureView;
    private ExoPlayer player;
    /**
     * Empty means nothing is loaded; hide and release reset it, so the next show always prepares
     * its URL.
     */
    private String currentUrl = "";
    private String currentTemplateId = "";
    private String currentSessionId = "";

    /**
     * Each event is tagged with the current fields as they are when the callback runs. Ready can
     * be sent more than once for one show: once on STATE_READY and again on the first rendered
     * frame.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_READY) {
                NativeTemplateBackgroundPlugin.notifyBackgroundReady(currentTemplateId, currentUrl, currentSessionId);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            NativeTemplateBackgroundPlugin.notifyBackgroundReady(currentTemplateId, currentUrl, currentSessionId);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            NativeTemplateBackgroundPlugin.notifyBackgroundError(currentTemplateId, currentUrl, currentSessionId,
                    error != null ? error.getMessage() : "Unknown playback error");
        }
    };

    public static NativeTemplateBackgroundManager getInstance() {
        return INSTANCE;
    }

    /**
     * The blank check trims the URL, but the URL is passed on and compared untrimmed.
     */
    public void show(MainActivity activity, String templateId, String url, String sessionId, boolean muted) {
        if (activity == null || url == null || url.trim().isEmpty()) {
            return;
        }

        activity.runOnUiThread(() -> {
            ensureAttached(activity);
            ensurePlayer(activity);

            // The ids are replaced before this show's media is prepared, so its ready and error
            // events carry the new ids; null becomes empty.
            currentTemplateId = templateId == null ? "" : templateId;
            currentSessionId = sessionId == null ? "" : sessionId;

            container.setVisibility(View.VISIBLE);
            // Muted maps to volume 0 and unmuted to full volume 1; this runs on every call, so a
            // repeat show can change only the sound.
            player.setVolume(muted ? 0f : 1f);

            // After a playback error the same URL is prepared again, so show retries it.
            if (!url.equals(currentUrl) || player.getPlayerError() != null) {
                currentUrl = url;
                player.setMediaItem(MediaItem.fromUri(url));
                player.prepare();
            }

            // play runs every time. Example: showing the same URL twice with no error skips the
            // prepare block, so the second call only updates the ids and volume and resumes the
            // running video.
            player.play();
        });
    }

    public void hide(MainActivity activity) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            // The player is kept rather than released, so a later show reuses it; with its items
            // cleared and currentUrl reset, that show prepares again.
            if (player != null) {
                player.pause();
                player.stop();
                player.clearMediaItems();
            }

            currentUrl = "";
            currentTemplateId = "";
            // The id is captured before clearing so the hidden event reports the session that was
            // showing.
            String hiddenSessionId = currentSessionId;
            currentSessionId = "";

            if (container != null) {
                container.setVisibility(View.GONE);
            }

            NativeTemplateBackgroundPlugin.notifyBackgroundHidden(hiddenSessionId);
        });
    }

    public void release(MainActivity activity) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (player != null) {
                // The listener is removed first so no ready or error event is sent while the
                // player shuts down.
                player.removeListener(playerListener);
                player.clearVideoSurface();
                player.release();
                player = null;
            }

            if (container != null && container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }

            // With the views and player null, ensureAttached and ensurePlayer build fresh ones on
            // the next show.
            container = null;
            textureView = null;
            currentUrl = "";
            currentTemplateId = "";
            currentSessionId = "";
        });
    }

    private void ensureAttached(MainActivity activity) {
        // Returns without attaching when the bridge or its web view is absent, leaving the
        // container as it was.
        WebView webView = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
        if (webView == null) {
            return;
        }

        // The web view must be transparent so the video behind it shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(1f);
        if (webView.getBackground() != null) {
            webView.getBackground().setAlpha(0);
        }

        ViewGroup parent = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
        if (parent == null) {
            return;
        }

        // Built once. The container starts hidden with a black fill, which shows while no frame is
        // drawn, and the non-opaque TextureView fills it.
        if (container == null) {
            container = new FrameLayout(activity);
            container.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            container.setBackgroundColor(Color.BLACK);
            container.setVisibility(View.GONE);

            textureView = new TextureView(activity);
            textureView.setOpaque(false);
            textureView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            container.addView(textureView);
        }

        // Place the video container beneath the web view.
        if (container.getParent() != parent) {
            // Moves the container if it sits under another parent. Index 0 makes it the first
            // child, drawn before and so behind the web view.
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            parent.addView(container, 0);
        }
    }

    private void ensurePlayer(MainActivity activity) {
        if (player != null) {
            return;
        }

        player = new ExoPlayer.Builder(activity).build();
        // Repeat-one loops the single media item endlessly; crop scaling fills the view and trims
        // the overflowing edges.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.addListener(playerListener);

        // The surface is attached only when the player is created, and only if ensureAttached has
        // already built the texture view.
        if (textureView != null) {
            player.setVideoTextureView(textureView);
        }
    }
}
