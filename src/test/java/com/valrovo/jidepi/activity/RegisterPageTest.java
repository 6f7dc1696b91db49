/*
 * Covers registration and password reset, which use the same field ids: phone, password, repeated
 * password and a submit button. Each check submits through submit, reads the toast and whether the
 * page finished, and confirms the effect by logging in.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterPageTest extends AppTest {

	/**
	 * Toasts are reset first, so the wait ends only on this submission's answer; a finishing page
	 * means the request was accepted.
	 */
	private static <T extends Activity> T submit(Class<T> page, String name, String pwd, String pwd2) {
		ShadowToast.reset();
		T activity = Robolectric.buildActivity(page).setup().get();
		type(activity, R.id.cellphone_number, name);
		type(activity, R.id.pwd, pwd);
		type(activity, R.id.pwd2, pwd2);
		activity.findViewById(R.id.lin_see).performClick();
		waitFor("an answer", () -> ShadowToast.getTextOfLatestToast() != null);
		return activity;
	}

	@Test
	public void aRegisteredAccountLogsIn() {
		assertTrue(submit(RegisterPage.class, "13911112222", "abc123", "abc123").isFinishing());
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		assertTrue(logIn("13911112222", "abc123").isFinishing());
		assertEquals("13911112222", Constants.name);
	}

	@Test
	public void registerRefusesWhatItChecks() {
		// Mismatched passwords, an empty phone and an already registered phone are each refused
		// with their own toast.
		assertFalse(submit(RegisterPage.class, "13911112222", "abc123", "abc124").isFinishing());
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(submit(RegisterPage.class, "", "abc123", "abc123").isFinishing());
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(submit(RegisterPage.class, "13800000000", "abc123", "abc123").isFinishing());
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		// The mismatched submission stopped before registering, so this account cannot log in.
		assertFalse("the mismatched account was not registered", logIn("13911112222", "abc123").isFinishing());
	}

	@Test
	public void aResetPasswordReplacesTheOldOne() {
		// After the reset only the new password logs in; resetting an unregistered phone, or with
		// mismatched passwords, is refused.
		assertTrue(submit(ForgetPasswordActivity.class, "13800000000", "654321", "654321").isFinishing());
		assertFalse(logIn("13800000000", "123456").isFinishing());
		assertTrue(logIn("13800000000", "654321").isFinishing());

		assertFalse(submit(ForgetPasswordActivity.class, "13700000000", "654321", "654321").isFinishing());
		assertEquals("该手机号还没有注册", ShadowToast.getTextOfLatestToast());
		assertFalse(submit(ForgetPasswordActivity.class, "13800000000", "1", "2").isFinishing());
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
	}
}
