/*
 * Runs the app once as a console session: each message line goes through RobolectricHost into the
 * bridge, and what comes back is printed, both the answers and any activity start meant for
 * another component.
 */
package com.fenvetor.tvplayer;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start in its host, Robolectric: run by the README's start command, not by the tests.
 * It launches MainActivity, then sends each line of the file named by -Dcalls (one message as
 * Capacitor's JavaScript posts it) through the bridge and prints every answer the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		MainActivity activity = RobolectricHost.start().get();
		System.out.println("started " + activity.getComponentName().flattenToShortString());
		// The path comes from the calls system property; without it Paths.get receives null and
		// the run fails.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) continue;
			System.out.println("-> " + line);
			// Each message gets two seconds of real time; answers that arrive later are printed
			// after the next message.
			for (JSObject answer : RobolectricHost.call(activity, line, Duration.ofSeconds(2))) {
				System.out.println("<- " + answer);
			}
			// Drains the starts collected for other components, such as the installer, after each
			// message.
			for (Intent intent; (intent = RobolectricHost.OTHER_STARTS.poll()) != null; ) {
				System.out.println("startActivity " + intent);
			}
		}
	}
}
