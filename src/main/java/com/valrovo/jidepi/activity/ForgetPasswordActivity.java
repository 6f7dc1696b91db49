/*
 * Reuses RegisterPage's phone-and-password flow and supplies only its own layout, the reset
 * endpoint and the two result messages.
 */
package com.valrovo.jidepi.activity;

import com.valrovo.jidepi.R;

/**
 * 忘记密码：输入手机号和新密码，重设密码（与注册页相同的检查）
 */
public class ForgetPasswordActivity extends RegisterPage {

	@Override
	protected int layout() {
		return R.layout.forgetpassword_activity;
	}

	@Override
	protected String submitUrl() {
		return "http://api.jidepi.example/Getpacdata/resetpwd";
	}

	@Override
	protected String succeedTips() {
		return "密码已重设，请登录";
	}

	@Override
	protected String failTips() {
		return "该手机号还没有注册";
	}
}
