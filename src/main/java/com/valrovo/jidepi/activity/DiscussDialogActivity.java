/*
 * Lets the user type a comment on one comic and posts it to the server. onCreate reads the comic
 * id from the intent. A submit click checks the text, locks the button and starts a POST. response
 * turns the reply into a success or failure message for mHandler. The handler then either sets
 * Constants.isSucceedComment and closes, or unlocks the button and shows a toast.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import org.json.JSONObject;

/**
 * 发表评论
 */
public class DiscussDialogActivity extends Activity implements View.OnClickListener, HttpResponseListener {
	private EditText discuss_et;
	private String cartoon_id;
	/**
	 * Given to MyHttpRequest as the request flag; response does not read it back because this
	 * screen sends only one kind of request.
	 */
	private final int httpFlag_comment = 1;
	/**
	 * Message codes for mHandler; the two values must differ so handleMessage can tell success
	 * from failure.
	 */
	private final int handlerFlag_commentT = 1;
	private final int handlerFlag_commentF = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discuss_dialog);
		cartoon_id = getIntent().getStringExtra("cartoon_id");
		discuss_et = (EditText) findViewById(R.id.discuss_et);
		findViewById(R.id.comment_submission).setOnClickListener(this);
		findViewById(R.id.comment_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_back:
			finish();
			overridePendingTransition(0, R.anim.activity_pinglun_out);
			break;
		case R.id.comment_submission:
			String content = discuss_et.getText().toString().trim();
			// The text is trimmed first, so input made only of whitespace counts as empty and no
			// request is sent.
			if (content.equals("")) {
				Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// Blocks a second submit while the request is pending; only the failure branch of
			// mHandler makes it clickable again, because success closes the screen.
			v.setClickable(false);
			MyHttpRequest request = new MyHttpRequest("http://api.comics.example/Getpacdata/addcomment", this,
					httpFlag_comment, "POST");
			request.setParams("manhua_id", cartoon_id);
			// The username sent with the comment is the global account name held in Constants.
			request.setParams("username", Constants.name);
			request.setParams("content", content);
			request.connect();
			break;
		}
	}

	/**
	 * Created with the activity, so its messages run on the thread that built it, where views,
	 * toasts and finish() can be used whatever thread response is called on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case handlerFlag_commentT:
				Constants.isSucceedComment = true;
				finish();
				overridePendingTransition(0, R.anim.activity_pinglun_out);
				break;
			case handlerFlag_commentF:
				findViewById(R.id.comment_submission).setClickable(true);
				Toast.makeText(DiscussDialogActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void response(int code, String body, int flag) {
		try {
			// Success needs both HTTP 200 and a JSON object whose "statue" field equals "succeed".
			// Any other code, a different value, a non-JSON body or a missing field falls through
			// to the failure message.
			if (code == 200 && new JSONObject(body).getString("statue").equals("succeed")) {
				mHandler.sendEmptyMessage(handlerFlag_commentT);
				return;
			}
		} catch (Exception e) {
			log("JSON出错:" + e.toString());
		}
		mHandler.sendEmptyMessage(handlerFlag_commentF);
	}

	private void log(String string) {
		PrintTool.Log_i("DiscussDialogActivity", string);
	}
}
