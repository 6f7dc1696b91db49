/*
 * Opens the works list for one author from its intent extras, checks the header texts and the
 * three works loaded for author id 2, then taps the third work and checks the comic page it
 * starts.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpusListingActivityTest extends AppTest {

	@Test
	public void listsTheAuthorsWorksAndOpensOneWithTheWayBackHere() {
		Intent intent = new Intent(app, OpusListingActivity.class).putExtra("id", "2").putExtra("author_name", "小林")
				.putExtra("author_introduction", "画猫的人").putExtra("head_portrait", "http://api.comics.example/img/author2.png");
		OpusListingActivity opus = Robolectric.buildActivity(OpusListingActivity.class, intent).setup().get();
		assertEquals("小林", ((TextView) opus.findViewById(R.id.opus_zuozhe)).getText().toString());
		assertEquals("画猫的人", ((TextView) opus.findViewById(R.id.opus_jianjie)).getText().toString());
		ListView works = (ListView) opus.findViewById(R.id.opus_listview);
		waitFor("the works", () -> works.getAdapter().getCount() == 3);
		assertEquals("猫的冬天", ((TextView) works.getAdapter().getView(0, null, works).findViewById(R.id.opus_name)).getText().toString());

		// A comic opened from here gets name 0, which makes its footer row return to this list
		// instead of opening another one.
		works.getAdapter().getView(2, null, works).performClick();
		JianBoActivity comic = started(opus, JianBoActivity.class);
		assertEquals("2", ((MyInfoTime) comic.getIntent().getSerializableExtra("cartonInfo")).getId());
		assertEquals(0, comic.getIntent().getIntExtra("name", 1));
	}
}
