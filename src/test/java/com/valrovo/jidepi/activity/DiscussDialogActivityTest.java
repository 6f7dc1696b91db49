/*
 * Tests the comment screen for comic "3" with a phone account logged in: a sent comment must
 * appear first in the comic's comment list, read straight from the server with getJson, and a
 * blank comment must be refused before anything is sent.
 */
package com.valrovo.jidepi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.utils.getJson;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DiscussDialogActivityTest extends AppTest {

	private DiscussDialogActivity open() {
		// An empty picture URL: the account has no picture.
		new MySharedPreferences(app).sInFormation("手机", "13800000000", "小比", "123456", "");
		return Robolectric.buildActivity(DiscussDialogActivity.class,
				new Intent(app, DiscussDialogActivity.class).putExtra("cartoon_id", "3")).setup().get();
	}

	@Test
	public void aSentCommentLeadsTheComicsComments() throws Exception {
		DiscussDialogActivity discuss = open();
		type(discuss, R.id.discuss_et, "太好看了");
		discuss.findViewById(R.id.comment_submission).performClick();
		waitFor("the comment to be sent", discuss::isFinishing);
		assertTrue(Constants.isSucceedComment);
		// Reads the server's first page of comments for comic 3, where the newest comment must
		// come first with the nickname as its author.
		JSONArray comments = new JSONArray(getJson.getJsonString("http://api.comics.example/Getpacdata/commentlist?page=1&manhua_id=3"));
		assertEquals("太好看了", comments.getJSONObject(0).getString("comment_content"));
		assertEquals("小比", comments.getJSONObject(0).getString("username"));
	}

	@Test
	public void anEmptyCommentIsNotSent() throws Exception {
		DiscussDialogActivity discuss = open();
		// Spaces only, so the app must treat it as empty.
		type(discuss, R.id.discuss_et, "   ");
		discuss.findViewById(R.id.comment_submission).performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		waitFor("a moment", () -> true);
		assertFalse(discuss.isFinishing());
		// The list's first entry must still have "null" as its picture field; a comment sent from
		// this account would not.
		assertEquals("null", new JSONArray(getJson.getJsonString("http://api.comics.example/Getpacdata/commentlist?page=1&manhua_id=3"))
				.getJSONObject(0).getString("figureimg"));
	}
}
