/*
 * Exposes native playlist playback to the web layer as a Capacitor plugin. open validates and
 * cleans the URL and id arrays sent from JavaScript, then starts NativePlaylistDirectActivity with
 * them as extras; close finishes that activity. The activity calls the static notify methods,
 * which reach the most recently loaded plugin through a weak reference and emit events to
 * JavaScript listeners.
 */
package com.fenvetor.tvplayer;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@CapacitorPlugin(name = "NativePlaylistDirect")
public class NativePlaylistDirectPlugin extends Plugin {

	/**
	 * Set in load; while it is empty, notifications are dropped.
	 */
	private static WeakReference<NativePlaylistDirectPlugin> activeInstance = new WeakReference<>(null);

	@Override
	public void load() {
		super.load();
		activeInstance = new WeakReference<>(this);
	}

	@PluginMethod
	public void isAvailable(PluginCall call) {
		JSObject result = new JSObject();
		result.put("available", true);
		call.resolve(result);
	}

	@PluginMethod
	public void open(PluginCall call) {
		JSArray urlsArray = call.getArray("urls");
		JSArray idsArray = call.getArray("ids");

		if (urlsArray == null || urlsArray.length() == 0) {
			call.reject("No se recibieron videos para playlist_directo");
			return;
		}

		ArrayList<String> urls = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		// Ids are appended in step with URLs, so both lists keep the same length and a blank URL
		// drops its id too. URLs ["a", "", "b"] with ids ["1", "2", "3"] become ["a", "b"] and
		// ["1", "3"].
		for (int i = 0; i < urlsArray.length(); i += 1) {
			String url = urlsArray.optString(i, "").trim();
			if (url.isEmpty()) continue;
			urls.add(url);
			ids.add(idsArray != null ? idsArray.optString(i, "").trim() : "");
		}

		if (urls.isEmpty()) {
			call.reject("No se recibieron URLs validas para playlist_directo");
			return;
		}

		// Clamped against the filtered list, which is the list the activity receives.
		int startIndex = Math.max(0, Math.min(call.getInt("startIndex", 0), urls.size() - 1));
		boolean muted = call.getBoolean("muted", true);
		String enginePreference = call.getString("enginePreference", "auto");
		Intent intent = new Intent(getActivity(), NativePlaylistDirectActivity.class);
		intent.putStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_URLS, urls);
		intent.putStringArrayListExtra(NativePlaylistDirectActivity.EXTRA_IDS, ids);
		intent.putExtra(NativePlaylistDirectActivity.EXTRA_ENGINE_PREFERENCE, enginePreference);
		intent.putExtra(NativePlaylistDirectActivity.EXTRA_START_INDEX, startIndex);
		intent.putExtra(NativePlaylistDirectActivity.EXTRA_MUTED, muted);
		// REORDER_TO_FRONT brings a running instance forward, and that instance receives the new
		// list through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActivity().startActivity(intent);
		// Resolves once the start is requested, not when playback begins.
		call.resolve();
	}

	@PluginMethod
	public void close(PluginCall call) {
		NativePlaylistDirectActivity.finishIfRunning();
		call.resolve();
	}

	public static void notifyPlaybackIndexChanged(int index, String mediaId, String url) {
		NativePlaylistDirectPlugin instance = activeInstance.get();
		if (instance == null) return;

		JSObject payload = new JSObject();
		payload.put("index", index);
		payload.put("mediaId", mediaId != null ? mediaId : "");
		payload.put("url", url != null ? url : "");
		// The true argument asks Capacitor to keep the event until a listener consumes it.
		instance.notifyListeners("playbackIndexChanged", payload, true);
	}

	public static void notifyPlaybackClosed() {
		NativePlaylistDirectPlugin instance = activeInstance.get();
		if (instance == null) return;
		instance.notifyListeners("playbackClosed", new JSObject(), true);
	}
}
