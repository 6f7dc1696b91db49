/*
 * Runs the splash twice in one test. With the backup hosts cleared, the first run fills both from
 * the service, moves on to the guide and must keep the device id out of the Splash log tag. A
 * second run then goes straight to MainActivity.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SplashTest extends AppTest {

	@Test
	public void firstRunAsksBackupHostsThenGuideLaterRunsHome() {
		Constants.reserveUrl1 = Constants.reserveUrl2 = "";
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// A started activity marks the end of the splash's work, by which point both hosts are
		// set.
		waitFor("the guide", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("api.service-host.example", Constants.reserveUrl1);
		assertEquals("api.service.example", Constants.reserveUrl2);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Splash"))
			assertFalse("the device id is not logged: " + item.msg, item.msg.contains(DEVICE_ID));
		started(splash, WelcomeActivity.class);

		Splash again = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("home", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
