/*
 * Runs the Updater plugin against a local HTTP server and checks the whole path of an update. That
 * covers the download into the app's external Downloads directory, the events sent under
 * consecutive listener ids, and the intent started afterwards, which is taken from the host's
 * OTHER_STARTS queue. One route serves a small fixed body and another cuts the transfer short;
 * unknown paths get the server's 404. The server starts before MainActivity, so base is set for
 * every test, and it stops after each test.
 */
package com.fenvetor.tvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {

	/**
	 * The bytes every route serves, compared byte for byte with the saved file.
	 */
	private static final byte[] APK = "PK fake update".getBytes();

	private HttpServer server;
	private String base;
	private MainActivity main;
	/** The callback ids of the listeners: downloadCompleted, then installerOpened, installPermissionRequired, updaterError. */
	private int completed;

	@Before
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/update.apk", exchange -> {
			// The exact length is declared, so the body goes out with a Content-Length.
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.createContext("/cut.apk", exchange -> {
			// Chunked, and cut off before the last chunk.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(APK);
			body.flush();
			// Stopping the whole server inside the handler ends the connection without the final
			// chunk, and no later request in that test gets an answer.
			exchange.getHttpContext().getServer().stop(0);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		main = RobolectricHost.start().get();
		completed = RobolectricHost.listen(main, "Updater", "downloadCompleted", "installerOpened", "installPermissionRequired", "updaterError");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private JSObject download(String options) {
		return RobolectricHost.call(main, "Updater", "downloadAndInstall", options);
	}

	private File downloaded(String name) {
		return new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
	}

	@Test
	public void downloadsAndOpensTheInstaller() throws IOException {
		// With install requests allowed, the flow ends at the installer rather than at the
		// settings.
		shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);

		JSObject answer = download("{\"url\":\"" + base + "update.apk\",\"fileName\":\"u.apk\"}");

		// The immediate answer already names the file; the download itself is reported later
		// through events.
		assertEquals("u.apk", answer.getJSObject("data").getString("fileName"));
		assertNotNull(RobolectricHost.await(completed, "fileName", "u.apk"));
		assertNotNull(RobolectricHost.await(completed + 1, "fileName", "u.apk"));
		assertArrayEquals(APK, Files.readAllBytes(downloaded("u.apk").toPath()));
		// The installer is expected as the only other start, pointed at a content URI of the app's
		// file provider with read access granted.
		Intent installer = RobolectricHost.OTHER_STARTS.poll();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("content", installer.getData().getScheme());
		assertEquals("com.fenvetor.tvplayer.fileprovider", installer.getData().getAuthority());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void withoutInstallPermissionTheSettingsOpen() {
		// No fileName is given, so the file is saved under the default fenvetor-update.apk.
		download("{\"url\":\"" + base + "update.apk\"}");

		// Install requests are not allowed here, so the plugin sends installPermissionRequired and
		// opens the unknown-sources settings for this package.
		assertNotNull(RobolectricHost.await(completed + 2, "fileName", "fenvetor-update.apk"));
		assertTrue(downloaded("fenvetor-update.apk").exists());
		Intent settings = RobolectricHost.OTHER_STARTS.poll();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.fenvetor.tvplayer", settings.getDataString());
	}

	@Test
	public void anHttpErrorOrACutDownloadSendsUpdaterErrorAndKeepsNoFile() {
		download("{\"url\":\"" + base + "missing.apk\",\"fileName\":\"m.apk\"}");
		// No route handles missing.apk, so the server answers 404.
		assertNotNull(RobolectricHost.await(completed + 3, "message", "Download request failed: HTTP 404"));

		download("{\"url\":\"" + base + "cut.apk\",\"fileName\":\"c.apk\"}");
		// The 404 answer stays among those received under the same updaterError id, so the cut
		// download's error is picked out by its fileName.
		String message = RobolectricHost.await(completed + 3, "fileName", "c.apk").getJSObject("data").getString("message");
		assertTrue(message, message.startsWith("Could not download update: "));
		// No partial file is kept after the failure.
		assertFalse(downloaded("c.apk").exists());
	}

	@Test
	public void aMissingUrlIsRejected() {
		// A blank url counts as missing and is rejected in the call's own answer.
		JSObject answer = download("{\"url\":\" \"}");

		assertFalse(answer.getBool("success"));
		assertEquals("Missing url", answer.getJSObject("error").getString("message"));
	}

	@Test
	public void canInstallPackagesAnswersAsThePackageManagerSays() {
		shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);

		JSObject answer = RobolectricHost.call(main, "Updater", "canInstallPackages", "{}");

		assertTrue(answer.getJSObject("data").getBool("granted"));
	}

	@Test
	public void getInstalledVersionReadsTheManifest() {
		JSObject data = RobolectricHost.call(main, "Updater", "getInstalledVersion", "{}").getJSObject("data");

		assertEquals("com.fenvetor.tvplayer", data.getString("packageName"));
		// The version name and code come from the package manager's view of the app's manifest.
		assertEquals("1.0", data.getString("versionName"));
		assertEquals(1, (int) data.getInteger("versionCode"));
		assertEquals("android-package-manager", data.getString("source"));
	}
}
