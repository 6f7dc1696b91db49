/*
 * Prepares the app on launch and then hands off to the next screen. onCreate creates the cache
 * directories, initialises preferences, stores the screen size in Constants and starts an HTTP
 * request tagged with httpFlag_reserveUrl. That request's answer arrives in response(), which
 * copies the two returned addresses into Constants. Separately, a background thread waits two
 * seconds and opens WelcomeActivity on first run or MainActivity otherwise. The navigation does
 * not wait for the HTTP answer.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.task.util.FileManager;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity implements HttpResponseListener {

	MySharedPreferences sp;

	/** 获取保留域名的url */
	private String reserveUrlString = "http://api.comicapp.example/Getpacdata/returnip";
	/**
	 * Passed to MyHttpRequest and matched in response(), so the callback can tell which request it
	 * is answering.
	 */
	private final int httpFlag_reserveUrl = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_first);
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

		FileManager.mkdirsFiles();// 创建缓存目录
		FileManager.managerMyFiles();// 删除缓存数据
		sp = new MySharedPreferences(getApplicationContext());
		sp.lInFormation(); // 初始化sharedpreferences

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Other screens read these globals; the list adapter sizes cover images from
		// Constants.width.
		Constants.heigh = dm.heightPixels;
		Constants.width = dm.widthPixels;

		// 获取IMEI码
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String iemi = telephonyManager.getDeviceId();
		// 设置请求后台http参数
		reserveUrlString += "?name="
				+ Constants.name
				+ "&uptatetime="
				+ System.currentTimeMillis()
				/ 1000
				+ "&platforminfo="
				+ Splash.getMetaData(getApplicationContext())
				+ "&imei="
				+ iemi
				+ "&versions="
				+ Constants.getVersion(getApplicationContext());
		// Only the text before "&imei=" is logged, so the device ID and the versions parameter
		// after it never reach the log.
		log("url:" + reserveUrlString.split("&imei=")[0]); // 设备号不写进日志

		// 执行http请求
		MyHttpRequest myHttpRequest = new MyHttpRequest(reserveUrlString, this,
				httpFlag_reserveUrl);
		myHttpRequest.connect();
		// isNeedRunGuide clears the first-run flag as it reads it, so it must be called only once
		// per launch. Only the very first launch goes to the guide.
		if (isNeedRunGuide()) {
			// Sleeping on a separate thread lets onCreate return, so the splash layout is drawn
			// during the two-second wait.
			new Thread() {
				public void run() {
					try {
						sleep(2000);
						Intent intent = new Intent(Splash.this,
								WelcomeActivity.class);
						startActivity(intent);
						finish();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					try {
						sleep(2000);
						Intent intent = new Intent(Splash.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private String versions() {

		return null;
	}

	/**
	 * 获取是不是首次运行本软件
	 */
	private Boolean isNeedRunGuide() {
		// The stored value is read before being overwritten with false, so the caller gets the
		// state from before this launch.
		Boolean first = sp.lIsRunFirst();
		sp.sIsRunFirst(false);
		sp.sIsRunUpdateTips(false);
		return first;
	}

	@Override
	public void response(int code, String body, int flag) {
		switch (flag) {
		case httpFlag_reserveUrl:
			if (code == 200) {
				JSONObject object;
				try {
					object = new JSONObject(body);
					// getString throws if a key is missing. If only returnIp2 is absent,
					// reserveUrl1 has already been updated. Non-200 codes leave both values
					// unchanged.
					Constants.reserveUrl1 = object.getString("returnIp1");
					Constants.reserveUrl2 = object.getString("returnIp2");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;

			} else {
				return;
			}
		}

	}

	/**
	 * 返回AndroidManifest.xml里面的相关信息
	 */
	private static String getMetaData(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// If the manifest has no meta-data, metaData is null and the exception is swallowed.
			// The method then returns null, which the query string concatenates as the text
			// "null".
			Object value = ai.metaData.get("channel");
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// These analytics and push calls are paired with the ones in onPause so each library can
		// track when the screen is visible.
		MobclickAgent.onResume(this);
		// 重点：调用onResume
		JPushInterface.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 重点：调用onPause
		JPushInterface.onPause(this);
	}

	private void log(String string) {
		PrintTool.Log_i("Splash", string);
	}
}
