/*
 * Carries state between the app under test and the test thread. A shadow WebView catches the
 * scripts the bridge evaluates and queues them as raw answers, and answers() parses these into a
 * list that await searches. start() resets that state and launches MainActivity, and call() posts
 * messages into the bridge. settle() is the loop that moves the plugin thread, the main looper and
 * the clock forward, and it acts as Android for the activities the app starts or finishes.
 * Everything is static, so start() must run before the other methods.
 */
package com.fenvetor.tvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's and the web layer's parts under Robolectric, for the start command and the
 * tests: it starts the app from its launcher intent, posts plugin calls into Capacitor's
 * "androidBridge" channel as Capacitor's JavaScript does, and collects what the bridge sends back.
 */
final class RobolectricHost {

	/**
	 * Raw JSON text of answers not yet parsed; answers() drains it.
	 */
	private static final ConcurrentLinkedQueue<String> ANSWERS = new ConcurrentLinkedQueue<>();
	/** Every answer received since the start. */
	private static final List<JSObject> RECEIVED = new ArrayList<>();
	/**
	 * Answers reach the page as calls of this function, with the JSON argument between this prefix
	 * and the closing parenthesis.
	 */
	private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

	/** Keeps every script the bridge evaluates in the WebView; Robolectric keeps only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			if (script.startsWith(FROM_NATIVE)) {
				// Cuts off the prefix and the last character, so
				// window.Capacitor.fromNative({...}) leaves {...}.
				ANSWERS.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
			}
		}
	}

	/** Robolectric has no WebView provider behind ServiceWorkerController: a stand-in answers. */
	@Implements(ServiceWorkerController.class)
	public static class StandInServiceWorkerController {
		@Implementation
		public static ServiceWorkerController getInstance() {
			// Gives no service worker settings and ignores any client it is handed.
			return new ServiceWorkerController() {
				@Override
				public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
					return null;
				}

				@Override
				public void setServiceWorkerClient(ServiceWorkerClient client) {
				}
			};
		}
	}

	/** The playlist activity that the app started, once the host has created it. */
	static ActivityController<NativePlaylistDirectActivity> playlist;
	/** Intents the app started that no activity of this app takes, such as the installer. */
	static final ConcurrentLinkedQueue<Intent> OTHER_STARTS = new ConcurrentLinkedQueue<>();
	private static Looper pluginLooper;
	/**
	 * Counts up across all tests in the JVM and is never reset, so each call gets an id that no
	 * earlier answer used.
	 */
	private static int lastCallbackId;

	private RobolectricHost() {
	}

	/** Starts the activity that the launcher intent names, as Android's launcher does. */
	static ActivityController<MainActivity> start() {
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "137.0.0.0";
		// Set before the activity is built, so WebView.getCurrentWebViewPackage returns this
		// package during start-up.
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		// Clears what an earlier run left, so no stale answer, started intent or playlist activity
		// can satisfy a check in this run.
		ANSWERS.clear();
		RECEIVED.clear();
		OTHER_STARTS.clear();
		playlist = null;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// Finds the plugin thread by name once setup has started it, so settle can run its looper;
		// if none is found, the previous looper stays and settle skips it once its thread has
		// ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("CapacitorPlugins")) pluginLooper = ((HandlerThread) thread).getLooper();
		}
		// Lets start-up work run and started activities be handed out before a test looks.
		settle(Duration.ofMillis(50));
		return controller;
	}

	/** Posts one message, in the form Capacitor's JavaScript sends, and returns the answers. */
	static List<JSObject> call(MainActivity activity, String message, Duration wait) {
		MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
			.getJavascriptInterface("androidBridge");
		// Posts into the interface the bridge registered on the WebView, as the page's script
		// does.
		handler.postMessage(message);
		settle(wait);
		// Returns every answer not yet taken, which can include answers to earlier calls.
		return answers();
	}

	/** Calls a plugin method as Capacitor's JavaScript does, options given as JSON; gives its answer. */
	static JSObject call(MainActivity activity, String pluginId, String methodName, String options) {
		String message = "{\"callbackId\":\"" + (++lastCallbackId) + "\",\"pluginId\":\"" + pluginId
			+ "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}";
		call(activity, message, Duration.ZERO);
		// Listener registrations return null without waiting; every other call returns the first
		// answer under its id, or null after five seconds.
		return methodName.equals("addListener") ? null : await(lastCallbackId, null, null);
	}

	/** Adds a listener for each event, as Capacitor's addListener does; returns the first's callback id. */
	static int listen(MainActivity activity, String pluginId, String... events) {
		for (String event : events) call(activity, pluginId, "addListener", "{\"eventName\":\"" + event + "\"}");
		// The calls took the last events.length ids in order: with lastCallbackId at 3, four
		// events take 4 to 7, and 7 - 4 + 1 = 4 is returned, so event i has the returned id plus
		// i.
		return lastCallbackId - events.length + 1;
	}

	/**
	 * Runs the host until an answer to callbackId has come whose data holds key with value (any
	 * answer when key is null), and gives that answer, or null after five seconds.
	 */
	static JSObject await(int callbackId, String key, Object value) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		do {
			// RECEIVED also keeps older answers, so the first match in arrival order is returned;
			// a key and value tell a later answer apart from an earlier one under the same id.
			answers();
			for (JSObject answer : RECEIVED) {
				JSObject data = answer.getJSObject("data");
				if (answer.getString("callbackId").equals(String.valueOf(callbackId))
					&& (key == null || data != null && value.equals(data.opt(key)))) {
					return answer;
				}
			}
			// Runs one pass of the host between searches, so the awaited answer can arrive.
			settle(Duration.ZERO);
		} while (System.nanoTime() < end);
		return null;
	}

	/**
	 * Runs the plugin thread and the main thread, with the clock, for a while of real time, and
	 * does Android's part for the activities the app starts and finishes.
	 */
	static void settle(Duration wait) {
		long end = System.nanoTime() + wait.toNanos();
		do {
			// Skips the plugin looper until start has found it, and again once its thread has
			// ended.
			if (pluginLooper != null && pluginLooper.getThread().isAlive()) shadowOf(pluginLooper).idle();
			// Each pass advances the clock by 100 ms and runs main-looper work that falls due, so
			// simulated time runs well ahead of the real wait.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// Intents for other components go to OTHER_STARTS; a playlist intent reaches a live
			// playlist activity as a new intent, or builds a new activity when there is none or
			// the last one was destroyed.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (!NativePlaylistDirectActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
					OTHER_STARTS.add(next);
				} else if (playlist != null && !playlist.get().isDestroyed()) {
					playlist.newIntent(next);
				} else {
					playlist = Robolectric.buildActivity(NativePlaylistDirectActivity.class, next).setup();
				}
			}
			// Does what Android does after finish(): a finishing playlist activity is paused,
			// stopped and destroyed.
			if (playlist != null && playlist.get().isFinishing() && !playlist.get().isDestroyed()) {
				playlist.pause().stop().destroy();
			}
			try {
				// A short real sleep gives other threads time to run between passes.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt ends the wait early and keeps the interrupt flag set.
				return;
			}
		} while (System.nanoTime() < end);
	}

	/** Takes the answers that came since the last call, and keeps them among those received. */
	static List<JSObject> answers() {
		List<JSObject> taken = new ArrayList<>();
		for (String answer; (answer = ANSWERS.poll()) != null; ) {
			try {
				JSObject parsed = new JSObject(answer);
				taken.add(parsed);
				RECEIVED.add(parsed);
			} catch (JSONException e) {
				// An answer that is not valid JSON fails the run, with the raw text as the
				// message.
				throw new IllegalStateException(answer, e);
			}
		}
		return taken;
	}
}
