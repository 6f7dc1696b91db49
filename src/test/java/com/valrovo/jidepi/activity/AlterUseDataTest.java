/*
 * Tests the profile screen reached from the menu header with a phone account logged in: changing
 * the nickname, taking a gallery picture through cropping and upload, the failure paths, and the
 * three ways to leave. Saved values are checked by reloading the preferences into Constants, and
 * the menu by pausing and resuming the main screen so it reads them again. The main screen's
 * controller is kept in the field main between opening and those checks.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlterUseDataTest extends AppTest {
	private ActivityController<MainActivity> main;

	/** logged in with a phone account, the menu header opens the profile */
	private AlterUseData openFromTheMenu() {
		// The password given here only clears any stored one; the nickname and picture URL are
		// what the profile shows.
		new MySharedPreferences(app).sInFormation("手机", "13800000000", "小比", "123456", "http://api.comics.example/img/avatar_13800000000.png");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.lin_login).performClick();
		return started(main.get(), AlterUseData.class);
	}

	private static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real JPEG, so the app can decode the picked and cropped files.
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void aNewNicknameIsSentSavedAndShownInTheMenu() {
		AlterUseData profile = openFromTheMenu();
		// The nickname field opens filled with the saved nickname.
		assertEquals("小比", ((TextView) profile.findViewById(R.id.et_nickname)).getText().toString());
		type(profile, R.id.et_nickname, "大比");
		profile.findViewById(R.id.tv_send).performClick();
		waitFor("the profile saved", profile::isFinishing);
		new MySharedPreferences(app).lInFormation();
		assertEquals("大比", Constants.nickname);
		// Only the nickname changed, so the saved picture URL must stay as it was.
		assertEquals("http://api.comics.example/img/avatar_13800000000.png", Constants.figureurl);
		// Pausing and resuming makes the menu read the saved profile again.
		main.pause().resume();
		assertEquals("大比", ((TextView) main.get().findViewById(R.id.fragment_tv)).getText().toString());
	}

	@Test
	public void anEmptyNicknameIsNotSent() {
		AlterUseData profile = openFromTheMenu();
		type(profile, R.id.et_nickname, "");
		profile.findViewById(R.id.tv_send).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, profile.findViewById(R.id.pb_uploading).getVisibility());
		// Idles the looper once, so anything the tap posted has run before checking the screen
		// stayed open.
		waitFor("a moment", () -> true);
		assertFalse(profile.isFinishing());
	}

	/** a picture from the gallery, cropped */
	private void pickAndCrop(AlterUseData profile) throws Exception {
		profile.findViewById(R.id.img_head).performClick();
		// Item 0 is the dialog's first choice, the local picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 本地图片
		Intent gallery = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		writeJpeg(picked);
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picked), crop.getData());
		// Writes the file the crop screen would have produced at the path the app asked for in
		// EXTRA_OUTPUT.
		writeJpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor("the cropped picture", () -> ((ImageView) profile.findViewById(R.id.img_head)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aNewPictureIsCroppedUploadedAndShownInTheMenu() throws Exception {
		AlterUseData profile = openFromTheMenu();
		pickAndCrop(profile);
		profile.findViewById(R.id.tv_send).performClick();
		waitFor("the picture uploaded and saved", profile::isFinishing);
		new MySharedPreferences(app).lInFormation();
		// After upload the saved picture URL is the one the image host returned.
		assertEquals("http://up.tietuku.com/u/1.jpg", Constants.figureurl);
		main.pause().resume();
		ImageView header = (ImageView) main.get().findViewById(R.id.left_fragment_ima);
		// The 200 pixel width shows the menu shows the new cropped picture.
		waitFor("the new picture in the menu", () -> header.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 200);
	}

	private static void sendFails(AlterUseData profile) {
		// Clearing toasts first keeps an earlier failure message from satisfying the wait.
		ShadowToast.reset();
		profile.findViewById(R.id.tv_send).performClick();
		waitFor("the failure", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue("can send again", profile.findViewById(R.id.tv_send).isClickable());
		assertEquals(View.GONE, profile.findViewById(R.id.pb_uploading).getVisibility());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void aRefusedSaveOrUploadSaysSoAndLetsTheUserSendAgain() throws Exception {
		AlterUseData profile = openFromTheMenu();
		// One refused save, then after a new picture one 500 from the image host: both must end in
		// the same failure state.
		backend.reply("touxiangupdate", 1, 200, "{\"statue\":\"fail\"}");
		sendFails(profile);
		pickAndCrop(profile);
		backend.reply("up.tietuku.com", 1, 500, "");
		sendFails(profile);
	}

	@Test
	public void theBackLinkTheBackKeyAndARightSwipeLeave() {
		AlterUseData profile = openFromTheMenu();
		profile.findViewById(R.id.linear_back).performClick();
		assertTrue(profile.isFinishing());

		profile = Robolectric.buildActivity(AlterUseData.class).setup().get();
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(profile.isFinishing());

		profile = Robolectric.buildActivity(AlterUseData.class).setup().get();
		View page = profile.findViewById(R.id.long_linay);
		// Uses JianBoActivityTest's swipe from three quarters across the page, five pixels above
		// its bottom.
		JianBoActivityTest.swipe(page, page.getWidth() * 3 / 4, page.getHeight() - 5);
		assertTrue(profile.isFinishing());
	}
}
