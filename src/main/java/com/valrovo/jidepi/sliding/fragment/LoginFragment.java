/*
 * Signs a user in, either with an account and password posted to the server, or through QQ, Sina
 * Weibo or WeChat authorization via ShareSDK, after which the platform's user id, nickname and
 * avatar are posted to the server. Server replies arrive in response(), which turns them into
 * messages for mHandler. The handler registers a third-party user (message 1), saves the login and
 * finishes with RESULT_OK (USER_LOGIN_SUCCEED), or restores the login button after a failure. The
 * fields name, nickname, sms_pwd and figureurl carry the user's data from the login step to the
 * point where the handler saves it to shared preferences.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.ForgetPasswordActivity;
import com.valrovo.jidepi.activity.RegisterPage;
import com.valrovo.jidepi.drawback.SildingFinishLayout;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.MySharedPreferences;
import com.valrovo.jidepi.utils.Constants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class LoginFragment extends Activity implements View.OnClickListener,HttpResponseListener{
	/**
	 * Turns on the private Log() helper; when false, nothing is written to logcat.
	 */
	private boolean isLog = true;//log信息输出控制
	/**
	 * Holds the status string from whichever server reply came last; only the password-login
	 * branch acts on its value.
	 */
	private String qqlogin_status;
	private LinearLayout back;//返回按钮
	private LinearLayout long_linay;//顶层布局
	private RelativeLayout rlay1_login;//新浪
	private RelativeLayout rlay2_login;//微信
	private RelativeLayout rlay3_login;//qq
	private EditText user_name;//账号
	private EditText password;//密码
	private LinearLayout lin_see;//查看
	private TextView enroll_user_name;//注册
	private TextView forget_password;//忘记密码
	private String figureurl;
	private String name;
	private String nickname;
	/**
	 * Caller's "whos" extra; when it equals "收藏", the result intent carries return=done so the
	 * caller can tell this login came from that path.
	 */
	String whos;
	/**
	 * Set only by the password button, so a third-party login saves whatever was last typed, or
	 * null if the button was never used.
	 */
	private String sms_pwd;
	/**
	 * Progress dialog made by straining() before each authorization; every platform listener
	 * callback cancels it.
	 */
	public AlertDialog dlg;
	/**
	 * Becomes the back view's id in init(), so onClick reaches it through case OUT.
	 */
	public final int OUT = 0;
	/**
	 * Static, so it keeps the platform most recently chosen, even across instances of this screen.
	 */
	public static Platform plat;
	MySharedPreferences sp;//获取共享对象sp
	private Tencent mTencent; 
	private boolean isServerSideLogin = false; 
	private UserInfo mInfo = null;
	private final boolean output = true;
	/**
	 * The three httpFlag values tag requests so response() can route replies; httpFlag_login2F is
	 * also used as a handler message code.
	 */
	private final int httpFlag_login = 1;//第三方登录接口
	private final int httpFlag_login2 = 2;//账号密码登录接口
	private final int httpFlag_login2F = 3;//登录失败
	/**
	 * Same value as httpFlag_login2, but the two never share a switch; the message sent after the
	 * registration reply also uses 2, so it lands here.
	 */
	private static final int USER_LOGIN_SUCCEED = 2;//登陆成功
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Passes activity results to the Tencent SDK when an instance exists, so it can deliver
		// its login callback.
		if (mTencent != null)
			mTencent.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragment);
        // The device information must be loaded into Constants before anything on this screen
        // reads it.
        sp = new MySharedPreferences(getApplicationContext());//获取sp
		sp.lInFormation();//读取设备信息存入常量
		Constants.applySelectedColor(this);//顶层布局变色
		
		whos = super.getIntent().getStringExtra("whos");
		
		long_linay = (LinearLayout) findViewById(R.id.long_linay);
		// Finishing the slide closes the screen with the same animation as the back button.
		SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
		//添加滑动结束监听器
		mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
			@Override
			public void onSildingFinish() {
				LoginFragment.this.finish();
				overridePendingTransition(0, R.anim.activity_close_out);
			}
		});
		// 设置滑动view
		mSildingFinishLayout.setTouchView(long_linay,true);//在onCreate方法中调用
		// Runs after setContentView, because every findViewById in init() needs the inflated
		// layout.
		init();
	}
	/**
	 * 初始化
	 */
	private void init() {
		back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		// The id is replaced after the click listener is set, so onClick matches this view as OUT
		// instead of R.id.back.
		back.setId(OUT);
		rlay1_login = (RelativeLayout) findViewById(R.id.xina);
		rlay1_login.setOnClickListener(this);
		rlay2_login = (RelativeLayout) findViewById(R.id.wechat);
		rlay2_login.setOnClickListener(this);
		rlay3_login = (RelativeLayout) findViewById(R.id.qq);
		rlay3_login.setOnClickListener(this);
		enroll_user_name = (TextView) findViewById(R.id.enroll_user_name);
		enroll_user_name.setOnClickListener(this);
		forget_password = (TextView) findViewById(R.id.forget_password);
		forget_password.setOnClickListener(this);
		
		lin_see = (LinearLayout) findViewById(R.id.lin_see);
		lin_see.setOnClickListener(this);
		user_name = (EditText) findViewById(R.id.user_name);
		password = (EditText) findViewById(R.id.password);
	}
	/**
	 * 点击返回键
	 */
	public void onBackPressed() {
		// Plays a slide-out animation in place of the default transition.
		super.onBackPressed();
		overridePendingTransition(0, R.anim.base_slide_right_out);
    } 
	/**
	 * 按钮监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case OUT: //退出
			finish();
			overridePendingTransition(0, R.anim.activity_close_out);
			break;
		// Password login: both fields must be non-empty; on success the button is greyed and
		// disabled until a failure message re-enables it.
		case R.id.lin_see://查看---登录
			name = user_name.getText().toString();
			sms_pwd = password.getText().toString();
			if(name.equals("") || name=="null"){//信息不能为空
				Toast.makeText(getApplicationContext(), "帐号不能为空!!!", Toast.LENGTH_SHORT).show();
				return;
			}else if(sms_pwd.equals("") || sms_pwd=="null"){//信息不能为空
				Toast.makeText(getApplicationContext(), "密码不能为空!!!", Toast.LENGTH_SHORT).show();
				return;
			}else{//POST请求 账号密码登录
				lin_see.setBackgroundResource(R.drawable.loging_button1);
		    	lin_see.setClickable(false);
		    	Log("开启POST请求-短信登录");
		    	// Expects a view to hold focus, because HindInput() takes its window token from
		    	// getCurrentFocus().
		    	HindInput();
				String url_getanimation = "http://api.jidepi.example/Getpacdata/userverify";
				// Tagged httpFlag_login2 so response() handles the reply in its password branch.
				MyHttpRequest request = new MyHttpRequest(url_getanimation, this, httpFlag_login2, "POST");
				request.setParams("name", name);
				request.setParams("pwd", sms_pwd);
				request.connect();
			}
			break;
		case R.id.enroll_user_name://注册
			Intent intent = new Intent(this, RegisterPage.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, 0);
			break;
		case R.id.forget_password://忘记密码
			Intent intent2 = new Intent(this, ForgetPasswordActivity.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.activity_open_enter, 0);
			break;
		// Each third-party case calls straining() first, because the listener callbacks cancel dlg
		// and need it to exist.
		case R.id.xina://新浪微博
			straining();
			sinaweiboLogin();
			break;
		case R.id.wechat://微信
			straining();
			WechatLogin();
			break;
		case R.id.qq://QQ
			straining();
			QQLogin();
			break;
		}
		
	}
       /**
    	* Q-Q登陆
    	*/
	private void QQLogin(){
		plat = ShareSDK.getPlatform(QQ.NAME);
		plat.SSOSetting(false);
		plat.setPlatformActionListener(new PlatformActionListener(){
             public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
        		dlg.cancel();
             	// Reads the authorized account from the platform's local store rather than from
             	// the callback's map.
             	Platform qq = ShareSDK.getPlatform(LoginFragment.this, QQ.NAME);
 				PlatformDb platDB = qq.getDb();
 				String imgUrl = platDB.getUserIcon();
 				// Cuts the avatar URL after its last "/" and appends "100", e.g. ".../abc/40"
 				// becomes ".../abc/100"; with no "/" at all, pos is -1 and figureurl is just
 				// "100".
 				int pos = imgUrl.lastIndexOf("/");
 				figureurl = imgUrl.substring(0, pos+1)+"100";
 				name = (platDB.getUserId());
 		        nickname = (platDB.getUserName());
 		        // The login kind saved with the user's data by the handler on success.
 		        Constants.loginmold="qq";
 		       	// Hands off to mHandler as message 1, which posts the user's data to the server
 		       	// through jsonData().
 		       	Message msg1 = new Message();//启动线程传数据
				msg1.what = 1;
				mHandler.sendMessage(msg1);
             }
             public void onError(Platform arg0, int arg1, Throwable arg2) {
				Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
            	dlg.cancel();
             }
             public void onCancel(Platform arg0, int arg1) {
            	Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
            	dlg.cancel();
             }
         });
		plat.authorize();
       }
	/**
	 * 新浪微博登录
	 */
	@SuppressLint("ShowToast")
	private void sinaweiboLogin(){
	 plat = ShareSDK.getPlatform(SinaWeibo.NAME);
	 plat.SSOSetting(false);
	 plat.setPlatformActionListener(new PlatformActionListener(){
             @SuppressLint("ShowToast")
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            	dlg.cancel();
 				Platform weibo = ShareSDK.getPlatform(LoginFragment.this, SinaWeibo.NAME);
 				PlatformDb platDB = weibo.getDb();
 				// Unlike QQ, the Weibo avatar URL is stored unchanged.
 				figureurl = (platDB.getUserIcon());
 				name = (platDB.getUserId());
 		        nickname = (platDB.getUserName());
 		        Constants.loginmold="新浪";
 		       Message msg1 = new Message();//启动线程传数据
				msg1.what = 1;
				mHandler.sendMessage(msg1);
             }
             public void onError(Platform arg0, int arg1, Throwable arg2) {
				Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
            	dlg.cancel();
             }
             public void onCancel(Platform arg0, int arg1) {
            	Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
            	dlg.cancel();
             }
         });
	 plat.authorize();
	}
	/**
	 *微信登录 
	 */
	@SuppressLint("ShowToast")
	private void WechatLogin(){
		plat = ShareSDK.getPlatform(Wechat.NAME);
		plat.SSOSetting(false);
		plat.setPlatformActionListener(new PlatformActionListener(){
	              @SuppressLint("ShowToast")
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
	            	dlg.cancel();
	 				Platform weixin = ShareSDK.getPlatform(LoginFragment.this, Wechat.NAME);
	 				PlatformDb platDB = weixin.getDb();
	 				figureurl = (platDB.getUserIcon());
	 				name = (platDB.getUserId());
	 		        nickname = (platDB.getUserName());
	 		        Constants.loginmold="微信";
	 		        Message msg1 = new Message();//启动线程传数据
					msg1.what = 1;
					mHandler.sendMessage(msg1);
	                    }
	              @SuppressLint("ShowToast")
				public void onError(Platform arg0, int arg1, Throwable arg2) {
	            	Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
	            	dlg.cancel();
	                    }
	              public void onCancel(Platform arg0, int arg1) {
	            	Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
	            	dlg.cancel();
	                    }
	          });
		plat.authorize();			    		           	
    }
	/**
	 * 加载登录条
	 */
	private void straining(){
		// Cancelable, so the user can dismiss it with back while authorization is pending.
		dlg = new AlertDialog.Builder(this).create();
		dlg.setCancelable(true);
		dlg.show();
		// The layout is set after show(), once the dialog window has been built.
		dlg.getWindow().setContentView(R.layout.dialog_login);
	}
	/**
	 * Message机制
	 */
	Handler mHandler = new Handler(){
	  	@Override
	  	public void handleMessage(android.os.Message msg) {
	  		switch(msg.what){
	  		case 1:
	  			jsonData();
	  			break;
	  		case USER_LOGIN_SUCCEED:
	  				// Saves the login kind, id or account, nickname, password and avatar; the same
	  				// path serves third-party and password logins.
	  				sp.sInFormation(Constants.loginmold, name, nickname, sms_pwd, figureurl);
	  				 Intent intent7 = new Intent();
		 			 intent7.setClass(LoginFragment.this, MainActivity.class);
		 			 // Checks for null first, since the screen may be opened without the extra.
		 			 if(whos!=null)
		 				 if(whos.equals("收藏"))
		 					 intent7.putExtra("return", "done");
		 			 // The intent only carries the result back; setResult does not start
		 			 // MainActivity.
		 			 setResult(RESULT_OK,intent7);
		 			 LoginFragment.this.finish();
		 			 overridePendingTransition(0, R.anim.activity_close_out);
					break;
	  		case httpFlag_login2F:
	  				// Restores the normal background and clickability that the password branch of
	  				// onClick removed.
	  				lin_see.setBackgroundResource(R.drawable.loging_button0);
					lin_see.setClickable(true);
	  				Toast.makeText(LoginFragment.this, "登录失败", Toast.LENGTH_SHORT).show();
	  			break;
	  		}
	  	};
	};
	/**
	 * POST数据传回服务器
	 */
	private void jsonData(){
		 // The username query is built from Constants.name and Constants.genal(this); the reply is
		 // tagged httpFlag_login.
		 String url_getanimation = "http://api.jidepi.example/Getpacdata/adduser?username="+Constants.name+Constants.genal(this)+"";
		 Log("联网post数据传回服务器");
		 MyHttpRequest request = new MyHttpRequest(url_getanimation, this, httpFlag_login, "POST");
		 request.setParams("name", name);
		 request.setParams("figureurl", figureurl);
		 request.setParams("nickname", nickname);
		 request.connect();
	    }
	@Override
    public void onResume() {
        // Paired with MobclickAgent.onPause so the analytics library can time each visit to this
        // screen.
        super.onResume();
        //在你的 activity 的 onResume 函数里：
        MobclickAgent.onResume(this);
    }
	@Override
    public void onPause() {
        super.onPause();
        //在你的 activity 的 onPause 函数里：
        MobclickAgent.onPause(this);
    }
	
	  /**
		 * POST请求回调处理
		 * @param code -- errorcode
		 * @param boday
		 * @param request
		 */
		@Override
		public void response(int code, String boday, int request) {
			// Routes each reply by the flag its request was created with.
			switch (request) {
			case httpFlag_login:
	       		 // Any 200 reply counts as success: register_submit is read only for logging, a
	       		 // parse error is printed, and message 2 is still sent. A non-200 reply sends
	       		 // nothing, and the dialog is already closed.
	       		 if(code==200){
	       			  try {
							JSONObject  jo = new JSONObject(boday);
							qqlogin_status = jo.getString("register_submit");
							Log("qqlogin_status:"+qqlogin_status);
						} catch (Exception e) {
							e.printStackTrace();
						}
	       			    Message message=new Message();
						message.what=2;
						mHandler.sendMessage(message);
	       		 	}
				break;
			case httpFlag_login2:
				if(code == 200){
					Log("短信登录：:"+boday);
					try {
						// Success only when "statue" equals "succeed"; the reply's nickname and
						// touxiang then replace the fields before the save.
						JSONObject json = new JSONObject(boday);
						qqlogin_status=json.getString("statue");
						if(qqlogin_status.equals("succeed")){//登陆成功
							nickname = json.getString("nickname");
							figureurl = json.getString("touxiang");
							Constants.loginmold = "手机";
							mHandler.sendEmptyMessage(USER_LOGIN_SUCCEED);
						}else{//登陆失败
							// A non-success status, a JSON error or a non-200 code all send the
							// same failure message, which re-enables the button.
							mHandler.sendEmptyMessage(httpFlag_login2F);
						}
					} catch (JSONException e) {//登陆失败
						mHandler.sendEmptyMessage(httpFlag_login2F);
						e.printStackTrace();
					}
				}else{
					mHandler.sendEmptyMessage(httpFlag_login2F);
				}
				break;
			}
			
		}
	  //控制台log
	    private void Log(String s){
	    	if(isLog)
	    		Log.i("tag1-LoginFragment", s);
	    }
	    /**
	     * 隐藏软键盘
	     */
	    private void HindInput(){
	    	InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	    }
	//QQ登录回调
		 class BaseUiListener implements IUiListener {
		        @Override
		        public void onComplete(Object response) {
		            if (null == response) {
				        Toast.makeText(LoginFragment.this, "返回为空,登录失败", 1000).show();
				     return;
				    }
		            JSONObject jsonResponse = (JSONObject) response;
		            if (null != jsonResponse && jsonResponse.length() == 0) {
		                Toast.makeText(LoginFragment.this, "返回为空,登录失败", 1000).show();
		                return;
		            }
		            doComplete(jsonResponse);
		        }
		        protected void doComplete(JSONObject values) {
		        }
		        @Override
		        public void onError(UiError e) {
		        	Toast.makeText(LoginFragment.this, "失败" + e.errorDetail, 1000).show();
			    }
			    @Override
			    public void onCancel() {
			    	Toast.makeText(LoginFragment.this, "取消了", 1000).show();
			        // A cancel clears the server-side login flag.
			        if (isServerSideLogin) {
			            isServerSideLogin = false;
			        }
		    }
		 }
}
