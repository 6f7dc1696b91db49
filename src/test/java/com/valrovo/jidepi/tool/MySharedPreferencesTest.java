/*
 * Checks MySharedPreferences: sInFormation stores the login mode, account, nickname and avatar and
 * sets the Constants fields, where a null argument keeps the stored value and an empty one clears
 * it, and lInFormation reads them back; the run flags and download id have defaults until set.
 */
package com.valrovo.jidepi.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrovo.jidepi.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySharedPreferencesTest {
	private final MySharedPreferences sp = new MySharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void nullKeepsTheStoredValueAndEmptyClearsIt() {
		sp.sInFormation("手机", "13800000000", "小比", "123456", "http://a/1.png");
		sp.sInFormation(null, null, "大比", null, null); // AlterUseData: a new nickname only
		// Blanking the fields first means the asserts below can pass only on values lInFormation
		// read back.
		Constants.name = Constants.nickname = Constants.figureurl = Constants.loginmold = "";
		sp.lInFormation();
		assertEquals("13800000000", Constants.name);
		assertEquals("大比", Constants.nickname);
		assertEquals("http://a/1.png", Constants.figureurl);
		assertEquals("手机", Constants.loginmold);

		sp.sInFormation("", "", "", "", ""); // logout
		assertEquals("", Constants.name);
		assertEquals("", Constants.loginmold);
		sp.lInFormation();
		assertEquals("", Constants.nickname);
	}

	@Test
	public void runStateDefaultsUntilSet() {
		assertTrue(sp.lIsRunFirst());
		assertFalse(sp.lIsRunUpdateTips());
		assertEquals(0, sp.lDownID());
		sp.sIsRunFirst(false);
		sp.sIsRunUpdateTips(true);
		sp.sDownID(7);
		assertFalse(sp.lIsRunFirst());
		assertTrue(sp.lIsRunUpdateTips());
		assertEquals(7, sp.lDownID());
	}
}
