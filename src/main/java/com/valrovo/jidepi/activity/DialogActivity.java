/*
 * Shows a share dialog and sends a comic or the app's site to Sina Weibo, WeChat, WeChat Moments,
 * QZone or QQ through ShareSDK. getNetData reads the share texts, image URL, comic id and "from"
 * marker from the launching Intent. It also builds the comic page URL and, unless "from" is
 * "menu", the local image path. Menu shares use the fixed site address and logo; all other shares
 * use the passed-in content. Platform callbacks are passed to handler, which shows a toast, closes
 * the dialog, and after a completed share reports statistics to the server.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.task.util.FileManager;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.util.HashMap;

/**
 * 分享
 * 
 */
public class DialogActivity extends Activity implements View.OnClickListener ,HttpResponseListener{
	private Tencent mTencent;
	private int mExtarFlag = 0;
	private String from=null;
	private final String official="http://www.comics.example/";
	private final String logoUrl="http://www.comics.example/public/index/img/96.jpg";
	
	/**
	 * These are the message types for handler. Completion carries the platform name in msg.obj.
	 */
	private final int handlerFlag_onError=-1;
	private final int handlerFlag_onComplete=0;
	private final int handlerFlag_onCancel=1;
	private final int handlerFlag_doing=2;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	private Handler mManinHandler; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);
		
		getNetData();
		init();
	}
	
	private void getNetData() {
		Intent intent = super.getIntent();
		share_title = intent.getStringExtra("share_title");//标题
		share_summary = intent.getStringExtra("share_summary");//摘要
		share_url = intent.getStringExtra("share_url");//跳转URL
		share_imgurl = intent.getStringExtra("share_imgurl");//分享图片URL
		from=intent.getStringExtra("from");
		cartoon_id=intent.getStringExtra("cartoon_id");
		// The comic page URL carries the comic id and the screen width in pixels, e.g. id 12 on a
		// 1080 px screen gives "…/manhua?id=12&WIDTH=1080".
		url="http://www.comics.example/Comics/manhua?id="+cartoon_id+"&WIDTH="+getWight();
		// The file name is the image URL from its last "/" onward, so "…/img/b.jpg" gives
		// getSaveFilePath() + "/b.jpg". Outside menu mode this calls substring on share_imgurl, so
		// that extra must be present.
		if((from==null)||(!from.equals("menu"))){
			filename = FileManager.getSaveFilePath()+share_imgurl.substring(share_imgurl.lastIndexOf("/"), share_imgurl.length());
		}
	}

	RelativeLayout relative_share;
	private void init() {
		// Touching outside the dialog window closes it.
		setFinishOnTouchOutside(true);
		relative_share=(RelativeLayout)findViewById(R.id.relative_share);
		xinlang_lay = (LinearLayout) findViewById(R.id.xinlang_lay);
		xinlang_lay.setOnClickListener(this);
		weixin_lay = (LinearLayout) findViewById(R.id.weixin_lay);
		weixin_lay.setOnClickListener(this);
		pengyouquan_lay = (LinearLayout) findViewById(R.id.pengyouquan_lay);
		pengyouquan_lay.setOnClickListener(this);
		qqkongjian_lay = (LinearLayout) findViewById(R.id.qqkongjian_lay);
		qqkongjian_lay.setOnClickListener(this);
		qq_lay = (LinearLayout) findViewById(R.id.qq_lay);
		qq_lay.setOnClickListener(this);
	}

	private LinearLayout xinlang_lay, weixin_lay, pengyouquan_lay,qqkongjian_lay, qq_lay;
	
	/**
	 * 处理分享回调结果并提示
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case handlerFlag_onError:
				Toast.makeText(getApplicationContext(), "分享出错", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case handlerFlag_onComplete:
				Toast.makeText(getApplicationContext(), "分享完成", Toast.LENGTH_SHORT).show();
				// After a completed share, the comic id, user name and platform name are reported
				// as query parameters. The reply goes to the empty response() with flag 1.
				String requestUrl="http://api.comics.example/Getpacdata/addsharestatistics?comic_id="+cartoon_id+"&username="+Constants.name+"&type="+msg.obj.toString();
				log("分享:"+requestUrl);
				MyHttpRequest mHttpHead=new MyHttpRequest(requestUrl, DialogActivity.this,1);
				mHttpHead.connect();
				finish();
				break;
			case handlerFlag_onCancel:
				Toast.makeText(getApplicationContext(), "分享取消", Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Each click sends this right after starting the share, so the dialog closes at once.
			// Later callbacks still arrive through handler.
			case handlerFlag_doing:
				Toast.makeText(getApplicationContext(), "正在启动分享，请稍等", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		};
	};
	@Override
	public void response(int code, String body, int flag) {
	}


	private String share_title, share_summary, share_url, share_imgurl, shareImgURL;
	/*--------------Mob SDK-------------------*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xinlang_lay:
			xinlang();
			log("xinlang");
			handler.sendEmptyMessage(handlerFlag_doing);
			break;
		case R.id.weixin_lay:
			wechat(Wechat.NAME);
			log("Wechat.NAME");
			handler.sendEmptyMessage(handlerFlag_doing);
			break;
		case R.id.pengyouquan_lay:
			wechat(WechatMoments.NAME);
			log("WechatMoments.NAME");
			handler.sendEmptyMessage(handlerFlag_doing);
			break;
		case R.id.qqkongjian_lay:
			ShareQQ(QZone.NAME);
			log("QZone.NAME");
			handler.sendEmptyMessage(handlerFlag_doing);
			break;
		case R.id.qq_lay:
			ShareQQ(QQ.NAME);
			log("QQ.NAME");
			handler.sendEmptyMessage(handlerFlag_doing);
			break;
		}
	}

	/**
	 * Returns the default display width in pixels, used in the comic page URL.
	 */
	private int getWight(){
		WindowManager wm = (WindowManager) getApplicationContext()  
		.getSystemService(Context.WINDOW_SERVICE);  
		int screenWidth = wm.getDefaultDisplay().getWidth();
		return screenWidth;
	}
	
	/**
	 * The Weibo share sends only text and an image URL: the site address plus either the logo or
	 * the comic image.
	 */
	private void xinlang(){
		QZone.ShareParams sp = new QZone.ShareParams();
		if((from!=null)&&(from.equals("menu"))){
			 sp.setText(official);
			 sp.setImageUrl(logoUrl);
		 }else{
			 sp.setText(official);
			 sp.setImageUrl(share_imgurl);
		 }
		shareCallBack(sp,SinaWeibo.NAME);
	}
	private  void wechat(String platform){
		QZone.ShareParams sp = new QZone.ShareParams();
		 if((from!=null)&&(from.equals("menu"))){
			 // Both branches share as a web page. Menu mode links to the site with the logo;
			 // otherwise the comic title and summary link to the comic page, with the locally
			 // saved image file.
			 sp.setShareType(Platform.SHARE_WEBPAGE);
			 sp.setTitle("比格漫画");
			 sp.setText(official);
			 sp.setImageUrl(logoUrl);
			 sp.setUrl(official);
			 log("logoUrl:"+logoUrl);
			 log("official:"+official);
		 }else{
			 sp.setShareType(Platform.SHARE_WEBPAGE);
			 sp.setTitle(share_title);
			 sp.setText(share_summary);
			 sp.setImagePath(filename);
			 sp.setUrl(url);
			 log("share_title:"+share_title);
			 log("official:"+official);
			 log("share_imgurl:"+share_imgurl);
		 }
		shareCallBack(sp,platform);
	}

	private void ShareQQ(String platforn){
		QZone.ShareParams sp = new QZone.ShareParams();
		if((from!=null)&&(from.equals("menu"))){
			sp.setTitle("比格漫画");
			sp.setTitleUrl(official);
			sp.setText(official);
			sp.setImageUrl(logoUrl);
		}else{
			sp.setTitle(share_title);
			sp.setTitleUrl(url);
			sp.setText(share_summary);
			sp.setImageUrl(share_imgurl);
			// Outside menu mode, both the remote image URL and the local file path are set.
			sp.setImagePath(filename);
		}
		shareCallBack(sp,platforn);
	}
	
	String filename;
	private String url;
	private String cartoon_id;
	/**
	 * Looks up the named platform and attaches a listener that turns its error, completion and
	 * cancel callbacks into handler messages. Only completion carries data: the platform name,
	 * later used as the statistics "type". The listener is set before share() so that no callback
	 * is missed.
	 */
	private void shareCallBack(QZone.ShareParams sp,final String platform){
		Platform p = ShareSDK.getPlatform(platform);
		p.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform sharePlatform, int arg1, Throwable arg2) {
				log(platform+"--onError:"+arg2.toString());
				handler.sendEmptyMessage(handlerFlag_onError);
			}
			@Override
			public void onComplete(Platform sharePlatform, int arg1, HashMap<String, Object> arg2) {
				log(platform+"--onComplete");
				Message message=new Message();
				message.what=handlerFlag_onComplete;
				message.obj=platform;
				handler.sendMessage(message);
			}
			@Override
			public void onCancel(Platform sharePlatform, int arg1) {
				log(platform+"--onCancel");
				handler.sendEmptyMessage(handlerFlag_onCancel);
			}
		});
		p.share(sp);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void log(String string){
	      PrintTool.Log_i("DialogActivity", string);
	  }
}
