/*
 * Checks that a request whose first try gets a server error is retried once on the backup host
 * from Constants.reserveUrl1, and that its callback hears only the final answer.
 */
package com.valrovo.jidepi.tool;

import static org.junit.Assert.assertEquals;

import com.valrovo.jidepi.AppTest;
import com.valrovo.jidepi.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MyHttpRequestTest extends AppTest {

	@Test
	public void aRequestThatFailsOnceIsAnsweredOnceFromTheBackupHost() throws Exception {
		Constants.reserveUrl1 = "api.service.example";
		Constants.reserveUrl2 = "api.comics.example";
		// The authorlist call answers 500 once, so the retry gets the computed list.
		backend.reply("authorlist", 1, 500, "");
		List<Integer> answers = Collections.synchronizedList(new ArrayList<Integer>());
		MyHttpRequest request = new MyHttpRequest("http://api.service-host.example/Getpacdata/authorlist?page=1",
				(code, body, flag) -> answers.add(code), 1);
		request.connect();
		request.getThread().join();
		assertEquals(Arrays.asList(200), answers);
		assertEquals("http://api.service.example/Getpacdata/authorlist?page=1", request.getUrl());
	}
}
