/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework). authorize() signs in only an account
 * that a caller has put into this platform's PlatformDb, else it reports onError, as a phone
 * without that account would. share() keeps the ShareParams it was given and reports onComplete.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean authorized = false;
	private ShareParams shared;

	Platform(String name) {
		this.name = name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		if (db.getUserId() == null) {
			listener.onError(this, ACTION_AUTHORIZING, new Throwable("no " + name + " account on this phone"));
			return;
		}
		authorized = true;
		listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	public boolean isAuthValid() {
		return authorized && db.getUserId() != null;
	}

	public void removeAccount() {
		authorized = false;
		db.removeAccount();
	}

	public void share(ShareParams params) {
		shared = params;
		listener.onComplete(this, ACTION_SHARE, params.toMap());
	}

	/** the ShareParams of the last share() */
	public ShareParams getSharedParams() {
		return shared;
	}

	public static class ShareParams {
		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setText(String text) {
			params.put("text", text);
		}

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setImagePath(String imagePath) {
			params.put("imagePath", imagePath);
		}

		public void setShareType(int shareType) {
			params.put("shareType", shareType);
		}

		public HashMap<String, Object> toMap() {
			return new HashMap<String, Object>(params);
		}
	}
}
