/*
 * Wraps the private "jidepi" preferences file: account fields, the first-run and update-check
 * flags, and the update download id. Account fields are read into the static fields of Constants
 * by lInFormation, and sInFormation writes and then reloads them, so Constants always matches what
 * was just saved.
 */
package com.valrovo.jidepi.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrovo.jidepi.utils.Constants;

/**
 * 保存账号信息与运行状态
 */
public class MySharedPreferences {
	private SharedPreferences sp;

	public MySharedPreferences(Context context) {
		sp = context.getSharedPreferences("jidepi", Context.MODE_PRIVATE);
	}

	/** 读取账号信息存入常量 */
	public void lInFormation() {
		// Missing keys read as "", so before any login every account field in Constants is an
		// empty string.
		Constants.loginmold = sp.getString("loginmold", "");
		Constants.name = sp.getString("name", "");
		Constants.nickname = sp.getString("nickname", "");
		Constants.figureurl = sp.getString("figureurl", "");
	}

	/** 保存账号信息，null保留原来的值，""清空；密码不存本地 */
	public void sInFormation(String loginmold, String name, String nickname, String pwd, String figureurl) {
		SharedPreferences.Editor editor = sp.edit();
		if (loginmold != null)
			editor.putString("loginmold", loginmold);
		if (name != null)
			editor.putString("name", name);
		if (nickname != null)
			editor.putString("nickname", nickname);
		// A password, when given, only clears any stored "pwd" and is never written.
		if (pwd != null)
			editor.remove("pwd");
		if (figureurl != null)
			editor.putString("figureurl", figureurl);
		// commit writes before it returns, so the reload just below reads the new values.
		editor.commit();
		lInFormation();
	}

	/** 是否首次运行 */
	public Boolean lIsRunFirst() {
		// Defaults to true, so a fresh install counts as a first run until sIsRunFirst(false) is
		// stored.
		return sp.getBoolean("isRunFirst", true);
	}

	public void sIsRunFirst(boolean isRunFirst) {
		sp.edit().putBoolean("isRunFirst", isRunFirst).commit();
	}

	/** 本次启动是否已经检查过更新 */
	public boolean lIsRunUpdateTips() {
		return sp.getBoolean("isRunUpdateTips", false);
	}

	public void sIsRunUpdateTips(boolean isRunUpdateTips) {
		sp.edit().putBoolean("isRunUpdateTips", isRunUpdateTips).commit();
	}

	/** 更新包的下载id，没有为0 */
	public long lDownID() {
		// 0 stands for no pending download, since that is the default when nothing was stored.
		return sp.getLong("downID", 0);
	}

	public void sDownID(long downID) {
		sp.edit().putLong("downID", downID).commit();
	}
}
