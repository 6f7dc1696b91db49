/*
 * Tests the side menu of MainActivity and the screens it opens: the login header and logout, the
 * collection and authors lists with paging, the kept home fragment, the about page, and rating and
 * sharing the app. The controller field keeps the started activity so a test can pause and resume
 * it to refresh the header. Row checks go through rows, which skips the list view's header and
 * footer wrappers. Paging is driven by clicking the load-more footer.
 */
package com.valrovo.jidepi.sliding.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.DialogActivity;
import com.valrovo.jidepi.activity.JianBoActivity;
import com.valrovo.jidepi.activity.OpusListingActivity;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.utils.getJson;
import com.valrovo.jidepi.view.CustomListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MenuFragmentTest extends AppTest {
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Stores a phone login together with a picture address, so the menu starts logged in without
	 * the login screen.
	 */
	private static void logInAsXiaoBi(android.content.Context app) {
		new MySharedPreferences(app).sInFormation("手机", "13800000000", "小比", "123456",
				"http://api.comics.example/img/avatar_13800000000.png");
	}

	/**
	 * Returns the list's own adapter without header and footer rows, or null before the list has
	 * been given one.
	 */
	private static ListAdapter rows(MainActivity main, int list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((CustomListView) main.findViewById(list)).getAdapter();
		return adapter == null ? null : adapter.getWrappedAdapter();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aLoginFromTheHeaderShowsTheAccountAndTheLogoutButton() {
		MainActivity main = start();
		// Logged out, the header shows the tap-to-log-in text and the logout button is hidden.
		assertEquals("点击登录", text(main.getWindow().getDecorView(), R.id.fragment_tv));
		assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
		main.findViewById(R.id.lin_login).performClick();
		LoginFragment login = started(main, LoginFragment.class);
		type(login, R.id.user_name, "13800000000");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.lin_see).performClick();
		waitFor("the login", login::isFinishing);
		assertEquals("小比", Constants.nickname);
		// The login saves the account but not the password in the jidepi preferences file.
		assertFalse("the password is not kept", app.getSharedPreferences("jidepi", 0).getAll().containsValue("123456"));

		// The header is refreshed on resume, so pausing and resuming brings in the nickname and
		// the logout button.
		controller.pause().resume();
		assertEquals("小比", text(main.getWindow().getDecorView(), R.id.fragment_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
		// The account picture arrives later and is set as a bitmap.
		waitFor("the account's picture", () -> ((ImageView) main.findViewById(R.id.left_fragment_ima)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void logoutClearsTheAccountThePlatformAndTheCollection() {
		// QQ is prefilled as an authorized account, so the QQ button signs in straight away.
		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		qq.getDb().putUserId("qq-1");
		qq.getDb().put("nickname", "小比");
		qq.getDb().put("icon", "http://api.comics.example/img/qq-1/40");
		LoginFragment login = Robolectric.buildActivity(LoginFragment.class).setup().get();
		login.findViewById(R.id.qq).performClick();
		waitFor("the QQ login", login::isFinishing);
		assertTrue(qq.isAuthValid());
		MainActivity main = start();
		assertEquals("小比", text(main.getWindow().getDecorView(), R.id.fragment_tv));
		// Logout empties the in-memory account, the saved nickname and the platform authorization,
		// and resets the header at once.
		main.findViewById(R.id.logout).performClick();

		assertEquals("", Constants.name);
		assertEquals("", Constants.loginmold);
		new MySharedPreferences(app).lInFormation();
		assertEquals("", Constants.nickname);
		assertFalse(qq.isAuthValid());
		assertEquals("点击登录", text(main.getWindow().getDecorView(), R.id.fragment_tv));
		assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());

		// Logged out, the collection tab shows its prompt text and hides the list.
		main.findViewById(R.id.lin_shoucang).performClick();
		waitFor("the collection tab", () -> main.findViewById(R.id.collect_text) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.collect_text).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.collect_list).getVisibility());
	}

	@Test
	public void theCollectionListsTheAccountsComicsToTheEndAndOpensThem() {
		logInAsXiaoBi(app);
		// Five comics are collected and comic 5 is liked directly on the server before the app
		// starts.
		for (String id : new String[] { "1", "2", "3", "4", "5" })
			getJson.getJsonString("http://api.comics.example/Getpacdata/addcollect?manhua_id=" + id + "&username=13800000000");
		getJson.getJsonString("http://api.comics.example/Getpacdata/zan?comic_id=5&username=13800000000");
		MainActivity main = start();
		main.findViewById(R.id.lin_shoucang).performClick();
		waitFor("the collection", () -> main.findViewById(R.id.collect_list) != null && rows(main, R.id.collect_list) != null);
		ListAdapter rows = rows(main, R.id.collect_list);
		CustomListView list = (CustomListView) main.findViewById(R.id.collect_list);
		// The first page holds four rows; the last one collected, comic 5, comes first and shows
		// its one like.
		assertEquals(4, rows.getCount());
		View first = rows.getView(0, null, list);
		assertEquals("漫画:食堂风云", text(first, R.id.collect_author_name));
		assertEquals("作者:阿飞", text(first, R.id.collect_cover));
		assertEquals("1", text(first, R.id.message_text));
		assertEquals("0", text(first, R.id.contacts_text)); // "null" from the server

		View footer = (View) list.findViewById(R.id.load_more).getParent();
		footer.performClick();
		// Page 2 brings the fifth comic; a further click finds no more, and the count stays at
		// five.
		waitFor("page 2", () -> rows.getCount() == 5 && text(list, R.id.load_more).equals("更多"));
		footer.performClick();
		waitFor("the end marker", () -> text(list, R.id.load_more).equals("更多"));
		assertEquals(5, rows.getCount());

		first.performClick();
		JianBoActivity comic = started(main, JianBoActivity.class);
		assertEquals("5", ((MyInfoTime) comic.getIntent().getSerializableExtra("cartonInfo")).getId());
	}

	@Test
	public void theAuthorsListLoadsToTheEndAndOpensAnAuthorsWorks() {
		MainActivity main = start();
		main.findViewById(R.id.lin_zuozhe).performClick();
		waitFor("the authors", () -> main.findViewById(R.id.author_list) != null && rows(main, R.id.author_list) != null);
		// Opening the authors tab shows the zuozhe_ray layer.
		assertEquals(View.VISIBLE, main.zuozhe_ray.getVisibility());
		CustomListView list = (CustomListView) main.findViewById(R.id.author_list);
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount()); // pull header, list header
		ListAdapter rows = rows(main, R.id.author_list);
		// All four authors fit on the first page, so loading more adds none.
		assertEquals(4, rows.getCount());
		View footer = (View) list.findViewById(R.id.load_more).getParent();
		footer.performClick();
		waitFor("the end marker", () -> text(list, R.id.load_more).equals("更多"));
		assertEquals(4, rows.getCount());

		// Row 1 opens that author's works, passing the name and portrait address from the list.
		rows.getView(1, null, list).performClick();
		OpusListingActivity opus = started(main, OpusListingActivity.class);
		assertEquals("小林", opus.getIntent().getStringExtra("author_name"));
		assertEquals("http://api.comics.example/img/author2.png", opus.getIntent().getStringExtra("head_portrait"));
	}

	@Test
	public void aFailedAuthorsListStopsLoading() {
		// The author list request fails with status 500 and an empty body; the spinner beside the
		// list must still end up hidden.
		backend.reply("authorlist", 2, 500, "");
		MainActivity main = start();
		main.findViewById(R.id.lin_zuozhe).performClick();
		waitFor("the spinner to stop", () -> main.findViewById(R.id.author_list) != null
				&& ((View) main.findViewById(R.id.author_list).getParent()).findViewById(R.id.loading_iamg2).getVisibility() == View.GONE);
	}

	@Test
	public void homeComesBackToTheKeptFeedAndAboutShowsTheVersion() {
		MainActivity main = start();
		// The home fragment is held statically by MenuFragment, and this reference shows that
		// going home reuses the same instance.
		HomeFragment home = MenuFragment.homeFragment;
		main.findViewById(R.id.lin_connection).performClick();
		waitFor("about", () -> main.findViewById(R.id.version_tv) != null);
		assertEquals("当前版本：1.0", text(main.getWindow().getDecorView(), R.id.version_tv));
		assertEquals(View.VISIBLE, main.connection_ray.getVisibility());

		main.showLeftMenu(null);
		// Going home closes the menu, hides the about and authors layers and shows the kept
		// fragment in the content area.
		main.findViewById(R.id.lin_shouye).performClick();
		waitFor("home", () -> home.getView().isShown());
		assertSame(home, MenuFragment.homeFragment);
		assertFalse(main.getFragmentManager().findFragmentById(R.id.content) == null);
		assertEquals(View.GONE, main.connection_ray.getVisibility());
		assertEquals(View.GONE, main.zuozhe_ray.getVisibility());
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void rateOpensTheMarketOnlyWhereOneIsInstalled() {
		MainActivity main = start();
		// With no app resolving the market intent, the rate item starts nothing.
		main.findViewById(R.id.lin_haoping).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		// Registering a resolver for this package's market details intent makes the rate item
		// start it with the same data.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrovo.jidepi"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.market";
		info.activityInfo.name = "Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, info);
		main.findViewById(R.id.lin_haoping).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(market.getData(), opened.getData());
	}

	@Test
	public void shareTheAppSharesTheOfficialAddressAndLogo() {
		MainActivity main = start();
		// Sharing the app goes through the WeChat button; the parameters carry the app title, site
		// address and logo address, with no local image path.
		main.findViewById(R.id.lin_fenxiang).performClick();
		DialogActivity share = started(main, DialogActivity.class);
		share.findViewById(R.id.weixin_lay).performClick();
		waitFor("the share", share::isFinishing);
		Platform.ShareParams params = ShareSDK.getPlatform(Wechat.NAME).getSharedParams();
		assertEquals("比格漫画", params.toMap().get("title"));
		assertEquals("http://www.comics.example/", params.toMap().get("url"));
		assertEquals("http://www.comics.example/public/index/img/96.jpg", params.toMap().get("imageUrl"));
		assertTrue(params.toMap().get("imagePath") == null);
	}
}
