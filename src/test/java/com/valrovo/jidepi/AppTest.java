package com.valrovo.jidepi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valrovo.jidepi.sliding.fragment.LoginFragment;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;

/**
 * The app installed on a phone, with the backend replacement up: the manifest's permissions granted,
 * a device id, a mounted SD card with free space, and nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The fixed id the telephony shadow reports for this device.
	 */
	public static final String DEVICE_ID = "860000000000001";
	protected Backend backend;
	protected Application app;

	@Before
	public void installApp() throws Exception {
		// A fresh backend for each test, stopped in @After.
		backend = Backend.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block count, free blocks and available blocks, so the SD card reports free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Preferences are empty in a new test, so this loads "" into Constants: nobody is logged
		// in.
		new MySharedPreferences(app).lInFormation();
		// Static fields outlive a test in the same JVM, so they are reset here.
		Constants.isSucceedComment = false;
		LoginFragment.plat = null;
		// Drops third-party accounts the share library may still hold from an earlier test.
		for (String name : new String[] { QQ.NAME, SinaWeibo.NAME, Wechat.NAME })
			ShareSDK.getPlatform(name).removeAccount();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** lets the main looper run what the app's threads posted, until the condition holds */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Each wait gives up after 15 seconds.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// idle() only runs what is already posted; work from background threads needs real
			// time, hence the short sleep between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked once more before the deadline fails the test.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** types into a field, as a user who tapped it first */
	public static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// Without this the shadow's current focus stays unset.
		shadowOf(activity).setCurrentFocus(field); // Robolectric does not follow the focus itself
		field.setText(text);
	}

	/** the login screen, filled in and sent; done when it closes or says it failed */
	public static LoginFragment logIn(String name, String pwd) {
		// Cleared so a failure toast left from an earlier login cannot end the wait at once.
		ShadowToast.reset();
		LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
		type(login, R.id.user_name, name);
		type(login, R.id.password, pwd);
		login.findViewById(R.id.lin_see).performClick();
		// Finishing means success; the "登录失败" toast means failure.
		waitFor("the login", () -> login.isFinishing() || "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		return login;
	}

	/** the activity that {@code from} started last, brought up as Android would */
	public static <T extends Activity> T started(Activity from, Class<T> type) {
		// getNextStartedActivity() consumes the intent, so each call returns a different started
		// activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
				intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
