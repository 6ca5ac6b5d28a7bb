/*
 * Hosts the Capacitor web app, registers the three native plugins, and clears the boot launch
 * guard once it is created. Back, from either the key or the system callback, first steps back
 * through the WebView history. When there is no history it moves the task to the background,
 * finishing only if that fails. On destroy it hides and then releases the shared template
 * background.
 */
package com.fenvetor.tvplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which builds the bridge that loads them.
		registerPlugin(NativePlaylistDirectPlugin.class);
		registerPlugin(NativeTemplateBackgroundPlugin.class);
		registerPlugin(UpdaterPlugin.class);
		super.onCreate(savedInstanceState);
		BootReceiver.markLaunchHandled(this);
	}

	@Override
	public void onDestroy() {
		NativeTemplateBackgroundManager.getInstance().hide(this);
		NativeTemplateBackgroundManager.getInstance().release(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		handleBackNavigation();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackNavigation();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	private void handleBackNavigation() {
		WebView webView = getBridge() != null ? getBridge().getWebView() : null;
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return;
		}

		if (!moveTaskToBack(true)) {
			finish();
		}
	}
}
