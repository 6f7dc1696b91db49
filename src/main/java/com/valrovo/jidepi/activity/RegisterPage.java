/*
 * Registers an account by phone number and password: a tap on the submit view checks the three
 * fields, then sends the name and password as a POST. The reply comes back through response, which
 * reads the "statue" field and hands it to mHandler, where the screen shows success, a network
 * failure or an account failure. The submit view stays unclickable from sending until mHandler
 * runs. Layout, address and messages come from protected methods that a subclass can override.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import org.json.JSONObject;

/**
 * 手机号注册
 */
public class RegisterPage extends Activity implements View.OnClickListener, HttpResponseListener {
	private EditText cellphone_number;// 手机号
	private EditText pwd;// 密码
	private EditText pwd2;// 确认密码
	private View lin_see;// 提交
	/**
	 * Passed as the request flag and reused as the message's what; response ignores the flag it is
	 * given, so every reply is read the same way.
	 */
	private final int httpFlag_submit = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		Constants.applySelectedColor(this);
		cellphone_number = (EditText) findViewById(R.id.cellphone_number);
		pwd = (EditText) findViewById(R.id.pwd);
		pwd2 = (EditText) findViewById(R.id.pwd2);
		lin_see = findViewById(R.id.lin_see);
		lin_see.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/** 布局 */
	protected int layout() {
		return R.layout.register_activity;
	}

	/** 提交的接口 */
	protected String submitUrl() {
		return "http://api.jidepi.example/Getpacdata/register";
	}

	/** 提交成功与失败的提示 */
	protected String succeedTips() {
		return "注册成功，请登录";
	}

	protected String failTips() {
		return "该手机号已注册";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(0, R.anim.activity_close_out);
			break;
		case R.id.lin_see:
			// The phone number is trimmed, so a number of only spaces counts as empty; the
			// password is compared exactly as typed, spaces included.
			String name = cellphone_number.getText().toString().trim();
			String password = pwd.getText().toString();
			// Checks run in order and stop at the first that fails, so only one message shows per
			// tap and nothing is sent until all pass.
			if (name.equals("")) {
				toast("手机号不能为空");
			} else if (password.equals("")) {
				toast("密码不能为空");
			} else if (!password.equals(pwd2.getText().toString())) {
				toast("两次输入的密码不一致");
			} else {
				// Blocks a second tap while this request is out; mHandler turns it back on for
				// every outcome.
				lin_see.setClickable(false);
				MyHttpRequest request = new MyHttpRequest(submitUrl(), this, httpFlag_submit, "POST");
				request.setParams("name", name);
				request.setParams("pwd", password);
				request.connect();
			}
			break;
		}
	}

	/**
	 * A Handler built with no arguments runs handleMessage on the looper of the thread that
	 * created the activity, so the toast and finish below happen there whatever thread response is
	 * called on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lin_see.setClickable(true);
			// Only the exact value "succeed" closes the screen; any other text, including an empty
			// one, falls through to failTips.
			if ("succeed".equals(msg.obj)) {
				toast(succeedTips());
				finish();
				overridePendingTransition(0, R.anim.activity_close_out);
			} else if (msg.obj == null) { // 请求失败，不是账号的问题
				toast("提交失败，请检查网络");
			} else {
				toast(failTips());
			}
		}
	};

	/**
	 * statue stays null when the body is null, is not JSON, or has no "statue" key, since
	 * JSONObject.getString throws for a missing key; the catch turns all three into the network
	 * message.
	 */
	@Override
	public void response(int code, String body, int flag) {
		String statue = null;
		try {
			statue = new JSONObject(body).getString("statue");
		} catch (Exception e) {
			log("JSON出错:" + code + " " + body);
		}
		mHandler.obtainMessage(httpFlag_submit, statue).sendToTarget();
	}

	private void toast(String text) {
		PrintTool.Toast(this, text, Toast.LENGTH_SHORT);
	}

	private void log(String string) {
		PrintTool.Log_i(getClass().getSimpleName(), string);
	}
}
