/*
 * Drives the comic page end to end against the test backend. Each test builds JianBoActivity from
 * an intent carrying a MyInfoTime and an int "name" extra, then checks header texts, list rows,
 * counters and drawables. What the server stored is read back through the same Getpacdata
 * endpoints with getJson. List rows keep a fixed order: pictures (type 0), then one footer row
 * (type 1), then comments (type 2). The controller field holds the page opened last, so a test can
 * pause, resume or hand it a result.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.sliding.fragment.LoginFragment;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.task.util.FileManager;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.utils.getJson;
import com.valrovo.jidepi.view.CustomListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class JianBoActivityTest extends AppTest {
	/**
	 * Base of the data endpoints; the helpers append an action and a query to it to read what the
	 * app stored.
	 */
	private static final String API = "http://api.comics.example/Getpacdata/";
	/**
	 * Set by open to the latest page, so pause, resume and result delivery act on that one; pages
	 * built directly do not replace it.
	 */
	private ActivityController<JianBoActivity> controller;

	/**
	 * The MyInfoTime fixes the date and author shown in the header. The comic page reads name to
	 * decide what its footer row does: 1 opens the author's works and 0 finishes the page.
	 */
	private Intent intent(String id, String title, int name) {
		return new Intent(app, JianBoActivity.class)
				.putExtra("cartonInfo", new MyInfoTime(id, "false", "2015-07-05", "", "老王", title)).putExtra("name", name);
	}

	/**
	 * setup runs create through resume; the page counts as loaded once the list view has an
	 * adapter, since list returns null before that.
	 */
	private JianBoActivity open(String id, String title, int name) {
		controller = Robolectric.buildActivity(JianBoActivity.class, intent(id, title, name)).setup();
		JianBoActivity comic = controller.get();
		waitFor("the comic and its comments", () -> list(comic) != null);
		return comic;
	}

	/**
	 * The list view wraps its adapter with header and footer views, so the inner adapter is
	 * returned to count only the page's own rows; null means nothing has been set yet.
	 */
	private static ListAdapter list(JianBoActivity comic) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((CustomListView) comic.findViewById(R.id.listView)).getAdapter();
		return adapter == null ? null : adapter.getWrappedAdapter();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id that the view's background was created from; this is how
	 * liked and collected states are told apart.
	 */
	private static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Reads the comic's record as the server holds it for the given account, including its like
	 * and share counters.
	 */
	private static JSONObject comicData(String id, String account) throws Exception {
		return new JSONObject(getJson.getJsonString(API + "getpic?id=" + id + "&username=" + account));
	}

	/**
	 * Stores a phone login in preferences before a page opens, so the page starts logged in
	 * without going through the login screen.
	 */
	private static void logInAsXiaoBi(android.content.Context app) {
		new MySharedPreferences(app).sInFormation("手机", "13800000000", "小比", "123456", "");
	}

	@Test
	public void readShowsTheComicItsPicturesFooterAndCommentsAndMarksItSeen() throws Exception {
		// Comic 11 has four pictures and no comments.
		JianBoActivity comic = open("11", "最后的决战", 1);
		assertEquals("最后的决战", text(comic, R.id.caricature_name));
		assertEquals("作者:老王", text(comic, R.id.caricature_author));
		assertEquals("2015-07-05", text(comic, R.id.caricature_time));

		ListAdapter rows = list(comic);
		CustomListView listView = (CustomListView) comic.findViewById(R.id.listView);
		assertEquals(4 + 1, rows.getCount()); // four pictures, the footer row, no comments
		for (int i = 0; i < 4; i++)
			assertEquals(0, rows.getItemViewType(i));
		assertEquals(1, rows.getItemViewType(4));
		// Each getView call gets a null convertView, so a fresh row is inflated and its own layout
		// params are read.
		assertEquals(300 + 20 * 2, rows.getView(1, null, listView).findViewById(R.id.relative_iamge_item).getLayoutParams().height);
		assertEquals("0", text(comic, R.id.news_text)); // the server says "null"
		assertEquals("0", text(comic, R.id.contacts_text));
		assertEquals("1", text(comic, R.id.message_text));

		// Opened without a login, the comic is recorded as seen under the device id, and the first
		// page of that list must carry it with comic_hadsee true.
		waitFor("the comic marked seen for the phone", () -> getJson.getJsonString(API + "gettup?page=1&username=" + DEVICE_ID)
				.contains("\"comic_id\":\"11\",\"comic_height\":\"320\",\"create_time\":\"2015-07-05\",\"comic_thumb\":\"http://api.comics.example/img/comic11.png\",\"author_name\":\"青木\",\"comic_title\":\"最后的决战\",\"comic_hadsee\":\"true\""));
	}

	@Test
	public void commentsFollowThePicturesAndLoadMoreToTheEndMarker() {
		// Comic 12 has one picture, so index 0 is the picture, index 1 the footer row and index 2
		// onward the comments: 1 + 1 + 4 rows on the first page.
		JianBoActivity comic = open("12", "周末", 1);
		ListAdapter rows = list(comic);
		CustomListView listView = (CustomListView) comic.findViewById(R.id.listView);
		assertEquals("6", text(comic, R.id.news_text));
		assertEquals(1 + 1 + 4, rows.getCount());
		assertEquals(2, rows.getItemViewType(2));
		assertEquals("最新的评论", ((TextView) rows.getView(2, null, listView).findViewById(R.id.comment_neirong)).getText().toString());

		// The load-more text sits inside the clickable footer view, so its parent is the view that
		// gets the click.
		View footer = (View) listView.findViewById(R.id.load_more).getParent();
		footer.performClick();
		// Page 2 adds two comments, giving 1 + 1 + 6 = 8 rows, with the earliest comment at index
		// 7.
		waitFor("page 2", () -> rows.getCount() == 1 + 1 + 6);
		assertEquals("第一条评论", ((TextView) rows.getView(7, null, listView).findViewById(R.id.comment_neirong)).getText().toString());
		footer.performClick();
		// A third request brings nothing more; the footer text shows the end marker and the count
		// stays at 8.
		waitFor("the end marker", () -> text(comic, R.id.load_more).equals("更多"));
		assertEquals(1 + 1 + 6, rows.getCount());
	}

	@Test
	public void commentingNeedsALoginThenTheNewCommentLeadsAndCountsOneMore() {
		// With no stored login, the comment button only shows a toast and opens the login screen.
		JianBoActivity loggedOut = open("12", "周末", 1);
		loggedOut.findViewById(loggedOut.comment).performClick();
		assertEquals("请先登录，再评论！", ShadowToast.getTextOfLatestToast());
		started(loggedOut, LoginFragment.class);

		logInAsXiaoBi(app);
		JianBoActivity comic = open("12", "周末", 1);
		CustomListView listView = (CustomListView) comic.findViewById(R.id.listView);
		View footer = (View) listView.findViewById(R.id.load_more).getParent();
		footer.performClick();
		// Loading page 2 first lets the later check show that a new comment resets the list to
		// page 1 instead of appending to it.
		waitFor("page 2", () -> list(comic).getCount() == 1 + 1 + 6);
		comic.findViewById(comic.comment).performClick();
		DiscussDialogActivity discuss = started(comic, DiscussDialogActivity.class);
		type(discuss, R.id.discuss_et, "新评论");
		discuss.findViewById(R.id.comment_submission).performClick();
		waitFor("the comment to be sent", discuss::isFinishing);

		// Pausing and resuming is what makes the page reload its comments after the dialog has
		// finished.
		controller.pause().resume();
		// The reload brings back a first page of four with the new comment first, and the counter
		// rises from 6 to 7. Page 2 then holds the other three, for 1 + 1 + 7 = 9 rows.
		waitFor("the comments again", () -> list(comic).getCount() == 1 + 1 + 4
				&& ((TextView) list(comic).getView(2, null, listView).findViewById(R.id.comment_neirong)).getText().toString().equals("新评论"));
		assertEquals("7", text(comic, R.id.news_text));
		footer.performClick();
		waitFor("page 2 again", () -> list(comic).getCount() == 1 + 1 + 7);
	}

	@Test
	public void aBrokenCommentListStillShowsTheComic() {
		// The comment list request gets an HTML body with status 200, which is not JSON.
		backend.reply("commentlist", 1, 200, "<html>busy</html>");
		JianBoActivity comic = open("11", "最后的决战", 1);
		// Only the four pictures and the footer appear, and the loading spinner is hidden all the
		// same.
		assertEquals(4 + 1, list(comic).getCount());
		assertEquals(View.GONE, comic.findViewById(R.id.loading_iamg).getVisibility());
	}

	@Test
	public void aCommentSentBeforeTheComicCameIsCountedWithoutACrash() {
		// The comic request fails with status 500 and an empty body, and a sent comment is flagged
		// before the page opens.
		backend.reply("getpic", 2, 500, "");
		Constants.isSucceedComment = true;
		// Built without open, because open waits for a list adapter.
		JianBoActivity comic = Robolectric.buildActivity(JianBoActivity.class, intent("12", "周末", 1)).setup().get();
		assertEquals("1", text(comic, R.id.news_text));
	}

	@Test
	public void withoutADeviceIdALikeIsStillShown() {
		// With no device id and no login, a like still raises the shown count from 0 to 1.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		JianBoActivity comic = open("12", "周末", 1);
		comic.findViewById(comic.PRAISE).performClick();
		assertEquals("1", text(comic, R.id.message_text));
	}

	@Test
	public void aLikeCountsOnceAndAComicLikedBeforeOpensLiked() throws Exception {
		logInAsXiaoBi(app);
		JianBoActivity comic = open("12", "周末", 1);
		assertEquals("0", text(comic, R.id.message_text));
		// The first like updates the count and the icon at once, before the server answers.
		comic.findViewById(comic.PRAISE).performClick();
		assertEquals("1", text(comic, R.id.message_text));
		assertEquals(R.drawable.activity_paise, background(comic, R.id.message_image));
		// The server record is polled until it reports this account's like; a failed read counts
		// as not yet.
		waitFor("the server to count it", () -> {
			try {
				return comicData("12", "13800000000").getString("hadzan").equals("true");
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("1", comicData("12", "13800000000").getString("frequency_zan"));
		// A second like is refused on the page with a toast, and the count stays at 1.
		comic.findViewById(comic.PRAISE).performClick();
		assertEquals("你已经点赞了", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(comic, R.id.message_text));

		// In the backend data, comic 11 is already liked by this account, so it opens with the
		// liked icon and refuses another like.
		JianBoActivity likedBefore = open("11", "最后的决战", 1);
		assertEquals(R.drawable.activity_paise, background(likedBefore, R.id.message_image));
		likedBefore.findViewById(likedBefore.PRAISE).performClick();
		assertEquals("你已经点赞了", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Whether the test account's first collection page lists the given comic id.
	 */
	private static boolean collected(String id) {
		return getJson.getJsonString(API + "collectlist?username=13800000000&page=1").contains("\"comic_id\":\"" + id + "\"");
	}

	@Test
	public void collectingLoggedOutLogsInFirstThenCollects() {
		// Logged out, collecting shows a toast and opens the login screen, tagged with the collect
		// purpose in its whos extra.
		JianBoActivity comic = open("9", "考试周", 1);
		comic.findViewById(comic.collect).performClick();
		assertEquals("请先登录，再收藏！", ShadowToast.getTextOfLatestToast());
		LoginFragment login = started(comic, LoginFragment.class);
		assertEquals("收藏", login.getIntent().getStringExtra("whos"));
		type(login, R.id.user_name, "13800000000");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.lin_see).performClick();
		waitFor("the login", login::isFinishing);

		// Robolectric does not send a finished activity's result back on its own, so it is
		// delivered by hand between pause and resume, as it would arrive on returning to the page.
		controller.pause();
		shadowOf(comic).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.resume();
		// Handling the result both marks the button collected and sends the collect request.
		assertEquals(R.drawable.comic_collect_focus, background(comic, R.id.collect_btn));
		waitFor("the comic in the collection", () -> collected("9"));
	}

	@Test
	public void collectingLoggedInTogglesAndIsRememberedNextTime() {
		logInAsXiaoBi(app);
		JianBoActivity comic = open("8", "办公室日常", 1);
		// Comic 8 starts uncollected; one click collects it, and a fresh page for the same comic
		// then opens collected.
		assertEquals(R.drawable.comic_collect_unfocus, background(comic, R.id.collect_btn));
		comic.findViewById(comic.collect).performClick();
		waitFor("the comic in the collection", () -> collected("8"));
		assertEquals(R.drawable.comic_collect_focus, background(open("8", "办公室日常", 1), R.id.collect_btn));

		// The first page is still live, so clicking it again uncollects the comic and the icon
		// flips back at once.
		comic.findViewById(comic.collect).performClick();
		assertEquals(R.drawable.comic_collect_unfocus, background(comic, R.id.collect_btn));
		waitFor("the comic out of the collection", () -> !collected("8"));
	}

	@Test
	public void sharingHandsTheComicToEachPlatformAndCountsIt() throws Exception {
		JianBoActivity comic = open("12", "周末", 1);
		// The share picture is saved locally under the comic id; platforms given a file path use
		// this copy.
		File localCopy = new File(FileManager.getSaveFilePath() + "/share12.png");
		waitFor("the local copy of the share picture", () -> localCopy.length() > 0);
		// The share button starts DialogActivity and passes the comic title.
		comic.findViewById(comic.contacts).performClick();
		Intent share = shadowOf(comic).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("周末", share.getStringExtra("share_title"));

		int[] buttons = { R.id.xinlang_lay, R.id.weixin_lay, R.id.pengyouquan_lay, R.id.qqkongjian_lay, R.id.qq_lay };
		String[] platforms = { SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, QZone.NAME, QQ.NAME };
		for (int i = 0; i < buttons.length; i++) {
			// Each platform gets a fresh dialog built from the same intent, because every button
			// click finishes its dialog.
			DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, share).setup().get();
			dialog.findViewById(buttons[i]).performClick();
			waitFor("the share", dialog::isFinishing);
			Platform.ShareParams params = ShareSDK.getPlatform(platforms[i]).getSharedParams();
			assertTrue(platforms[i], params != null);
			// Sina Weibo (index 0) gets the site address as its text; the other four get the
			// author-and-title text plus the local picture path.
			String expected = i == 0 ? "http://www.comics.example/" : "老王的漫画《周末》";
			assertEquals(expected, params.toMap().get("text"));
			if (i > 0)
				assertEquals(localCopy.getPath(), params.toMap().get("imagePath"));
		}
		// The five shares, made without a login, are counted on the server under the device id.
		waitFor("the shares counted", () -> {
			try {
				return comicData("12", DEVICE_ID).getString("frequency_fenxiang").equals("5");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void theFooterRowLeadsToTheAuthorsWorksOrBackToThem() {
		JianBoActivity comic = open("12", "周末", 1);
		CustomListView listView = (CustomListView) comic.findViewById(R.id.listView);
		// Row 1 is the footer row; with name 1 it opens the author's works, passing the author
		// name from the intent.
		list(comic).getView(1, null, listView).performClick();
		OpusListingActivity opus = started(comic, OpusListingActivity.class);
		assertEquals("老王", opus.getIntent().getStringExtra("author_name"));

		// With name 0, the footer row only finishes the page.
		JianBoActivity fromWorks = open("12", "周末", 0);
		list(fromWorks).getView(1, null, listView).performClick();
		assertTrue(fromWorks.isFinishing());
	}

	@Test
	public void theBackArrowTheBackKeyAndARightSwipeCloseThePage() {
		JianBoActivity comic = open("12", "周末", 1);
		comic.findViewById(comic.OUT).performClick();
		assertTrue(comic.isFinishing());

		comic = open("12", "周末", 1);
		comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(comic.isFinishing());

		comic = open("12", "周末", 1);
		View edge = comic.findViewById(R.id.out_view);
		int width = comic.findViewById(R.id.sildingFinishLayout).getWidth();
		// A quarter-width swipe is undone: the layout scrolls back to 0 and the page stays open.
		swipe(edge, width / 4, 200);
		assertFalse("a short swipe springs back", comic.isFinishing());
		assertEquals(0, comic.findViewById(R.id.sildingFinishLayout).getScrollX());
		// A swipe over three quarters of the width closes the page.
		swipe(edge, width * 3 / 4, 200);
		assertTrue(comic.isFinishing());
	}

	/** a swipe to the right at height y, from the left edge */
	public static void swipe(View view, int distance, int y) {
		// The down event is at x = 5 and each move is stamped x milliseconds after it. For
		// example, distance 100 gives moves at 5, 25, 45, 65 and 85 and the up at 100 with time t
		// + 101, so event times keep rising.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int x = 5; x <= distance; x += 20)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 1, MotionEvent.ACTION_UP, distance, y, 0));
	}
}
