/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework): the account a platform holds on this
 * phone. A caller puts one in with putUserId/put("nickname"/"icon", ...).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void putUserId(String userId) {
		values.put("userID", userId);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String getUserId() {
		return values.get("userID");
	}

	public String getUserName() {
		return values.get("nickname");
	}

	public String getUserIcon() {
		return values.get("icon");
	}

	public void removeAccount() {
		values.clear();
	}
}
