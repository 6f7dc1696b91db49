/*
 * App-wide mutable static state shared between screens, plus helpers for the common request
 * parameter and the status-bar color. The fields are public statics, so any class can read or
 * overwrite them. DiscussDialogActivity, for example, sets isSucceedComment and sends name as the
 * comment's username.
 */
package com.valrovo.jidepi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.WindowManager;

import com.valrovo.jidepi.R;

/**
 * 全局常量：当前账号、备用域名、屏幕尺寸
 */
public class Constants {
	/** 登录方式（手机、qq、新浪、微信），未登录为"" */
	public static String loginmold = "";
	/** 账号 */
	public static String name = "";
	/** 昵称 */
	public static String nickname = "";
	/** 头像 */
	public static String figureurl = "";
	/** 备用域名 */
	public static String reserveUrl1 = "";
	public static String reserveUrl2 = "";
	/** 屏幕宽高 */
	public static int width = 0;
	public static int heigh = 0;
	/** 评论成功，返回漫画页时刷新评论 */
	public static boolean isSucceedComment = false;

	/**
	 * 每个请求都带上的公共参数
	 */
	public static String genal(Context context) {
		// Starts with "&", so it must be appended to a URL that already has a query string.
		return "&versions=" + getVersion(context);
	}

	/**
	 * 当前版本号(versionName)
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// If the package lookup throws, the version parameter is sent with an empty value.
			return "";
		}
	}

	/**
	 * 顶层布局变色：状态栏使用应用的主色
	 */
	public static void applySelectedColor(Activity activity) {
		// This flag is needed for setStatusBarColor to take effect; that method exists only from
		// API level 21.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.gold));
	}
}
