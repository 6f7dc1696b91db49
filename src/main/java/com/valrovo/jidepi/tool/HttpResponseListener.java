/*
 * Callback taking an HTTP status code, body text and caller-supplied flag.
 */
package com.valrovo.jidepi.tool;

public interface HttpResponseListener {
	void response(int responseCode, String content, int flag);

}
