/*
 * Exercises the login screen: field checks and a failed phone login, sign-in through a ShareSDK
 * platform whose account data is put into its local store first, the links to register and to
 * reset the password, and the three ways of leaving. After a sign-in, saved preferences are
 * reloaded into Constants to check what was stored.
 */
package com.valrovo.jidepi.sliding.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.ForgetPasswordActivity;
import com.valrovo.jidepi.activity.JianBoActivityTest;
import com.valrovo.jidepi.activity.RegisterPage;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginFragmentTest extends AppTest {

	private LoginFragment open() {
		return Robolectric.buildActivity(LoginFragment.class).setup().get();
	}

	@Test
	public void theLoginChecksItsFieldsAndAWrongPasswordFails() {
		// The account is checked before the password, so the first click reports the account and
		// the second, with an account typed, reports the password.
		LoginFragment login = open();
		login.findViewById(R.id.lin_see).performClick();
		assertEquals("帐号不能为空!!!", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_name, "13800000000");
		login.findViewById(R.id.lin_see).performClick();
		assertEquals("密码不能为空!!!", ShadowToast.getTextOfLatestToast());

		// A wrong password leaves the page open, makes the submit button clickable again with its
		// idle background, and sets no account name.
		LoginFragment wrong = logIn("13800000000", "000000");
		assertFalse(wrong.isFinishing());
		assertTrue(wrong.findViewById(R.id.lin_see).isClickable());
		assertEquals(R.drawable.loging_button0, shadowOf(wrong.findViewById(R.id.lin_see).getBackground()).getCreatedFromResId());
		assertEquals("", Constants.name);
	}

	@Test
	public void aPlatformAccountOnThePhoneSignsInAndIsRegistered() {
		// Putting a user id, nickname and icon into the platform store stands for an account
		// already authorized on the phone.
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		weibo.getDb().putUserId("wb-7");
		weibo.getDb().put("nickname", "微博用户");
		weibo.getDb().put("icon", "http://api.comics.example/img/wb-7.png");
		LoginFragment login = open();
		login.findViewById(R.id.xina).performClick();
		waitFor("the sign-in", login::isFinishing);
		assertEquals("新浪", Constants.loginmold);
		// Reloading preferences into Constants shows what the sign-in saved, not only what it set
		// in memory.
		new MySharedPreferences(app).lInFormation();
		assertEquals("wb-7", Constants.name);
		assertEquals("微博用户", Constants.nickname);
		assertEquals("http://api.comics.example/img/wb-7.png", Constants.figureurl);
	}

	@Test
	public void withoutThePlatformAccountTheSignInFails() {
		LoginFragment login = open();
		// WeChat has nothing in its store, so authorization fails with a toast and nothing is
		// saved.
		login.findViewById(R.id.wechat).performClick();
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		waitFor("a moment", () -> true);
		assertFalse(login.isFinishing());
		new MySharedPreferences(app).lInFormation();
		assertEquals("", Constants.name);
	}

	@Test
	public void theLinksOpenRegisterAndForgotPassword() {
		LoginFragment login = open();
		login.findViewById(R.id.enroll_user_name).performClick();
		started(login, RegisterPage.class);
		login.findViewById(R.id.forget_password).performClick();
		started(login, ForgetPasswordActivity.class);
	}

	@Test
	public void theBackLinkTheBackKeyAndARightSwipeLeave() {
		LoginFragment login = open();
		login.findViewById(login.OUT).performClick();
		assertTrue(login.isFinishing());

		login = open();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());

		login = open();
		View page = login.findViewById(R.id.long_linay);
		// The swipe runs near the bottom edge of the page layout over three quarters of its width,
		// using the comic page test's helper.
		JianBoActivityTest.swipe(page, page.getWidth() * 3 / 4, page.getHeight() - 5);
		assertTrue(login.isFinishing());
	}
}
