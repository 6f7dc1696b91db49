/*
 * Checks search from the home screen: a keyword typed into homepage_title, the search button,
 * result rows with comic and author text, the not-found label search_tv, and a result opening as a
 * comic page. An empty keyword must be refused before any search.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

	@Test
	public void theHomeSearchButtonListsTheMatchingComicsAndATapOpensTheComic() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_iv_right).performClick();
		SearchActivity search = started(main, SearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.search_list);
		type(search, R.id.homepage_title, "猫");
		search.findViewById(R.id.btnSearch).performClick();
		// The keyword matches three comics; the first row is comic 10.
		waitFor("the results", () -> results.getAdapter().getCount() > 0);
		assertEquals(3, results.getAdapter().getCount());
		View first = results.getAdapter().getView(0, null, results);
		assertEquals("漫画:猫的冬天", ((TextView) first.findViewById(R.id.search_author_name)).getText().toString());
		assertEquals("作者:小林", ((TextView) first.findViewById(R.id.search_cover)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.search_tv).getVisibility());

		first.performClick();
		JianBoActivity comic = started(search, JianBoActivity.class);
		assertEquals("10", ((MyInfoTime) comic.getIntent().getSerializableExtra("cartonInfo")).getId());

		// The same page is reused for a second search, whose empty result clears the list and
		// shows the not-found label.
		type(search, R.id.homepage_title, "不存在的漫画");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor("nothing found", () -> search.findViewById(R.id.search_tv).getVisibility() == View.VISIBLE);
		assertEquals(0, results.getAdapter().getCount());
	}

	@Test
	public void anEmptyKeywordIsNotSearched() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type(search, R.id.homepage_title, "猫");
		// The delete button empties the field, so the search that follows is refused with a toast
		// asking for a keyword.
		search.findViewById(R.id.ivDeleteText).performClick();
		assertEquals("", ((TextView) search.findViewById(R.id.homepage_title)).getText().toString());
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		waitFor("a moment", () -> true);
		// The not-found label stays hidden, showing that no search ran.
		assertTrue(search.findViewById(R.id.search_tv).getVisibility() == View.GONE);
	}
}
