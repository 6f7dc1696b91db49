/*
 * Shows one comic's pages followed by its comments in a single list, with bottom buttons to
 * collect, comment on, share and like the comic. onCreate marks the comic as seen and starts a
 * thread that requests the comic data. Each request carries a flag to MyHttpRequest and comes back
 * through response, which parses the body into shared lists and posts what-codes to mHandler.
 * mHandler chains the steps: comic data (0) triggers the first comment page (6), and that page's
 * reply (7) builds the adapter. The viewtype list holds one tag per row, and MyAdapter maps list
 * positions through it onto the image and comment lists.
 */
package com.valrovo.jidepi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.drawback.SildingFinishLayout;
import com.valrovo.jidepi.sliding.fragment.LoginFragment;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.task.util.FileManager;
import com.valrovo.jidepi.tool.DownloadImg;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own bar views, touches on the list, HTTP replies and the list's requests
 * for more rows.
 */
public class JianBoActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, HttpResponseListener, CustomListView.OnLoadMoreListener {
	private RelativeLayout donghua_ray;
	private LinearLayout lin_hegin;
	private LinearLayout lin_see;
	/** 顶部的View setOnClickListener */
	LinearLayout id_iv_left;
	private ImageView collect_btn;
	private RelativeLayout cartoon_collect_lay;

	/**
	 * Y of the last ACTION_DOWN in the list's own coordinates, compared with y on each move to
	 * tell the drag direction.
	 */
	private float mTouchY;
	private CustomListView listView;
	private TextView caricature_name;
	private TextView caricature_author;
	private TextView caricature_time;

	/** 底部的Lay */
	private RelativeLayout bottomoption;
	private RelativeLayout news_layout;
	private TextView news_text;
	private String cartoon_id;
	private String cartoon_name;
	/**
	 * init gives the clicked views these values as ids so onClick can switch on them: OUT is 0,
	 * collect 1, comment 2, contacts 3 and PRAISE 5.
	 */
	public final int OUT = 0;
	public final int collect = 1;
	public final int comment = 2;
	public final int contacts = 3;
	public final int SKIP_OPUSS = 4;
	public final int PRAISE = 5;
	/**
	 * Comments posted from this screen, counted in onResume and added to the server's count so the
	 * badge rises before the server count is fetched again.
	 */
	private int succeedComments;

	/**
	 * Parallel lists with one entry per comic image in server order; index k here is also list
	 * position k, because image rows come first in viewtype.
	 */
	private ArrayList<String> cartoon_images = new ArrayList<String>();
	private List<String> heightList = new ArrayList<String>();
	private List<String> widthList = new ArrayList<String>();

	private String author_jietu;
	private String author_name;
	private String cartoon_praise_number;
	/**
	 * Whether the current account has liked the comic, kept as the string "true" or "false" as the
	 * server sends it.
	 */
	private String cartoon_praise = "false";
	private String cartoon_datail;
	private String cartoon_comment_number;
	private String cartoon_share_number;
	/**
	 * Current collect state, first taken from the server reply and then flipped locally by collect
	 * and onActivityResult.
	 */
	private boolean iscollected = false;
	private String share_title;
	private String share_summary;
	private String share_url;
	private String share_imgurl;
	private RelativeLayout contacts_layout;
	private TextView contacts_text;
	private RelativeLayout message_layout;
	private ImageView message_image;
	private TextView message_text;

	/**
	 * One tag per list row: "1" for each image, then one "2" for the see-more row, then "3" for
	 * each loaded comment. Its size is the adapter's count, and data_empty relies on the comment
	 * tags sitting at the end.
	 */
	private ArrayList<String> viewtype = new ArrayList<String>();

	private String cartoon_condition = "false";
	private MyInfoTime infosInfoTime;
	private int cartoon_comment_numbers;
	private String account = ""; // 提交服务器使用的，用户账号
	private final boolean output = true;
	private String head_portrait;
	private String author_introduction;
	private String datatime;

	/**
	 * Comment page last asked for by load-more; the first page is fetched with page 1 fixed in the
	 * URL, so the first onLoadMore asks for page 2.
	 */
	private int page = 1; 

	/**
	 * Parallel comment lists; the comment row at list position p reads index p minus the image
	 * count minus 1.
	 */
	private ArrayList<String> comment_head_sculpture = new ArrayList<String>();
	private ArrayList<String> comment_nickname = new ArrayList<String>();
	private ArrayList<String> comment_time = new ArrayList<String>();
	private ArrayList<String> comment_content = new ArrayList<String>();

	View view;
	MyAdapter myadapter;
	/**
	 * From the "name" extra, default 1; decides what the see-more row does: 0 closes this screen,
	 * 1 opens the author's work list.
	 */
	int name = 0;
	private ImageView loading_iamg;
	private Animation animation;
	private float y;
	/**
	 * Set once the comic data has been parsed; onResume re-requests comments only after that,
	 * because the comic reply itself chains the first comment request.
	 */
	boolean next = false;
	/**
	 * These flags tag each request and come back in response; httpFlag_allData, httpFlag_pinglun
	 * and httpFlag_toLoad are also reused as what-codes for mHandler.
	 */
	private final int httpFlag_1 = -1;
	private final int httpFlag_allData = 0;
	private final int httpFlag_pinglun = 7;
	/**
	 * True when a comment page hit an entry with no avatar value, which ends parsing of that page;
	 * onLoadMore then posts what 404 before it requests again.
	 */
	private Boolean finish = false;
	private final int httpFlag_toLoad = 8;
	private final int handlerFlag_getDataF = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jianbo_caricature);
		Intent ii = super.getIntent();
		name = ii.getIntExtra("name", 1);
		System.err.println("name===" + name);

		Constants.applySelectedColor(this);
		View out_view = this.findViewById(R.id.out_view);
		SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) this
				.findViewById(R.id.sildingFinishLayout);

		mSildingFinishLayout
				.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

					@Override
					public void onSildingFinish() {
						JianBoActivity.this.finish();
					}
				});
		mSildingFinishLayout.setTouchView(out_view, true);

		// The logged-in user name or, for a guest, the device IMEI, so a guest's like still
		// carries an account; with no IMEI the account stays empty and likes are only shown
		// locally.
		account = Constants.name; // 用户名

		if (account.equals("")) {
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 设置用户名为IMEI编号
			String imei = tm.getDeviceId();
			if (imei != null) // 没有IMEI的设备保留""
				account = imei;
			System.err.println("未登录，用IMEI作账号");
		}
		Intent i = super.getIntent();
		infosInfoTime = (MyInfoTime) i.getSerializableExtra("cartonInfo");

		cartoon_id = infosInfoTime.getId();

		// 1.初始化界面
		init();
		// 2.拿到网络数据
		Message mm = new Message();
		// What 3 makes mHandler send the seen-mark request.
		mm.what = 3;
		mHandler.sendMessage(mm);

		// The comic data request runs on a new thread, and its reply starts the rest of the chain.
		runable_getalldata();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Constants.isSucceedComment) {
			succeedComments += 1; // 评论加1条
			data_empty();

			if (next) // 漫画数据还没到时，到了会再拉评论
				mHandler.sendEmptyMessage(6);
			Constants.isSucceedComment = false;

		}

		log("评论次数:" + (cartoon_comment_numbers + succeedComments));
		news_text.setText(new StringBuilder().append(
				cartoon_comment_numbers + succeedComments).toString());
		if (!Constants.name.equals(""))
			account = Constants.name; // 未登录时保留IMEI
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.i("tag1", "暂停");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("tag1", "再次进来");
	}

	/**
	 * Each clickable view is looked up by its layout id before setId replaces that id with one of
	 * the constants above.
	 */
	private void init() { // 初始化
		donghua_ray = (RelativeLayout) this.findViewById(R.id.donghua_ray);
		lin_hegin = (LinearLayout) this.findViewById(R.id.lin_hegin);
		id_iv_left = (LinearLayout) this.findViewById(R.id.id_iv_left);
		id_iv_left.setOnClickListener(this);
		id_iv_left.setId(OUT);
		collect_btn = (ImageView) this.findViewById(R.id.collect_btn);
		cartoon_collect_lay = (RelativeLayout) this
				.findViewById(R.id.cartoon_collect_lay);
		cartoon_collect_lay.setOnClickListener(this);
		cartoon_collect_lay.setId(collect);

		caricature_name = (TextView) this.findViewById(R.id.caricature_name);
		caricature_name.setText(infosInfoTime.getCartoon_name());
		caricature_author = (TextView) this
				.findViewById(R.id.caricature_author);
		caricature_author.setText("作者:" + infosInfoTime.getAuthor_name());

		caricature_time = (TextView) this.findViewById(R.id.caricature_time);
		caricature_time.setText(infosInfoTime.getTime());

		listView = (CustomListView) this.findViewById(R.id.listView);
		listView.setOnLoadListener(this);// 加载更多数据
		listView.setCanLoadMore(true);
		listView.setAutoLoadMore(true);

		listView.setOnTouchListener(this);

		bottomoption = (RelativeLayout) this.findViewById(R.id.bottomoption);
		news_layout = (RelativeLayout) this.findViewById(R.id.news_layout);
		news_layout.setOnClickListener(this);
		news_layout.setId(comment);
		news_text = (TextView) this.findViewById(R.id.news_text);

		contacts_layout = (RelativeLayout) this
				.findViewById(R.id.contacts_layout);
		contacts_layout.setOnClickListener(this);
		contacts_layout.setId(contacts);
		contacts_layout.setClickable(false); // 分享，数据没加载之前不能被按
		contacts_text = (TextView) this.findViewById(R.id.contacts_text);

		message_layout = (RelativeLayout) this
				.findViewById(R.id.message_layout);
		message_layout.setOnClickListener(this);
		message_layout.setId(PRAISE);
		message_image = (ImageView) this.findViewById(R.id.message_image);
		message_text = (TextView) this.findViewById(R.id.message_text);

		loading_iamg = (ImageView) this.findViewById(R.id.loading_iamg);
		loading_iamg.setVisibility(View.GONE);
		loading_iamg.setVisibility(View.VISIBLE);

	}

	/**
	 * Converts pixels to dp, rounding to the nearest whole value: at density 2.0, 45 px gives 22.5
	 * + 0.5, which truncates to 23.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	// 三个 动画
	private void anmi_titlebar(boolean point) {
		// Only visibility changes here; no animation runs.
		if (point) {
			lin_hegin.setVisibility(View.VISIBLE);
		} else {
			lin_hegin.setVisibility(View.GONE);
		}

	}

	private void anmi_describbar(boolean point) {
		if (point) {
			donghua_ray.setVisibility(View.VISIBLE);
		} else {
			donghua_ray.setVisibility(View.GONE);
		}
	}

	private void anmi_menubar(boolean point) {
	}

	/**
	 * Posted as what 3 from onCreate; the reply is tagged httpFlag_1, so only a non-200 code is
	 * logged.
	 */
	public void jsonData_hadsee() {
		String url1 = "http://api.comics.example/Getpacdata/addhadsee?name=" + account
				+ "&hadsee=" + cartoon_id; // 标记已看
		getDatas(url1, httpFlag_1);

	}

	/**
	 * The reply, tagged httpFlag_allData, fills the counts, share fields and image lists in
	 * response.
	 */
	public void jsonData() { // HTTP访问网络Json数据处理
		String url_getanimation = "http://api.comics.example/Getpacdata/getpic?username="
				+ account + "&id=" + cartoon_id + Constants.genal(this); // 每部动画的数据路径
		getDatas(url_getanimation, httpFlag_allData);

	}

	/**
	 * Always requests page 1; later pages come from footerRefresh with the page counter.
	 */
	private void jsonData_pinglun() {
		String url_getanimation = "http://api.comics.example/Getpacdata/commentlist?page=1&manhua_id="
				+ cartoon_id + Constants.genal(this); // 评论
		getDatas(url_getanimation, httpFlag_pinglun);

	}

	public void runable_getalldata() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				jsonData();
			}
		}).start();
	}

	/**
	 * Sent from mHandler what 1, which collect and onActivityResult post.
	 */
	public void jsonData_addcollect() { // 添加收藏
		String url1 = "http://api.comics.example/Getpacdata/addcollect?manhua_id=" + cartoon_id
				+ "&username=" + account + Constants.genal(this);

		getDatas(url1, httpFlag_1);

	}

	/**
	 * Sent from mHandler what 2, which collect posts when a logged-in user un-collects.
	 */
	public void jsonData_delcollect() { // 取消收藏
		String url1 = "http://api.comics.example/Getpacdata/delcollect?manhua_id="
				+ cartoon_id + "&username=" + account + Constants.genal(this);
		getDatas(url1, httpFlag_1);

	}

	/**
	 * Posted as what 5 from the PRAISE click, and only when account is not empty.
	 */
	private void jsonData_dianzan() { // 赞
		String url1 = "http://api.comics.example/Getpacdata/zan?comic_id=" + cartoon_id
				+ "&username=" + account + Constants.genal(this);
		getDatas(url1, httpFlag_1);

	}

	/**
	 * A guest is sent to LoginFragment with request code 1, and onActivityResult adds the
	 * collection once it returns "done". For a logged-in user, iscollected is flipped first so the
	 * message matches the new state: true sends add (1), false sends delete (2).
	 */
	public void collect() {
		if (Constants.name.equals("")) {

			Intent intent = new Intent(JianBoActivity.this, LoginFragment.class);
			intent.putExtra("whos", "收藏");
			startActivityForResult(intent, 1);// requestCode不能为负数

			Toast.makeText(JianBoActivity.this, "请先登录，再收藏！", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (iscollected) {
				iscollected = false;
				Message mm3 = new Message();
				mm3.what = 2; // 取消收藏
				mHandler.sendMessage(mm3);
			} else {
				iscollected = true;
				Message mm4 = new Message();
				mm4.what = 1;// 添加
				mHandler.sendMessage(mm4);
			}
			btn_collect_changebg(iscollected, true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		// Only a RESULT_OK whose "return" extra is "done" adds the collection, so the user needs
		// no second tap after logging in.
		if (resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("return");
			if (result != null && result.equals("done")) {
				iscollected = true;
				btn_collect_changebg(iscollected, true);
				Message mm4 = new Message();
				mm4.what = 1;// 添加
				mHandler.sendMessage(mm4);
				System.err.println("增加成功");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * con picks the filled or empty icon; toast is false when mHandler only restores the state
	 * from server data.
	 */
	private void btn_collect_changebg(boolean con, boolean toast) {

		if (con) {
			collect_btn
					.setBackgroundResource(R.drawable.comic_collect_focus);
			if (toast)
				Toast.makeText(getApplicationContext(), "收藏成功!", 1000).show();
		} else {
			collect_btn
					.setBackgroundResource(R.drawable.comic_collect_unfocus);
			if (toast)
				Toast.makeText(getApplicationContext(), "取消收藏!", 1000).show();
		}
	}

	/**
	 * The reply comes back through response with the same flag, and that flag picks how the body
	 * is handled.
	 */
	public void getDatas(String url1, final int flag) {
		MyHttpRequest request = new MyHttpRequest(url1, this, flag);
		request.connect();
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// The ids were set in init, so each case is one bar view.
		switch (v.getId()) {

		case OUT:
			finish();
			overridePendingTransition(0, R.anim.activity_close_out);

			break;
		case collect:
			collect();

			break;
		case comment:
			// 用户登录后，才能评论
			if (Constants.name.equals("")) {

				Intent intent = new Intent(JianBoActivity.this,
						LoginFragment.class);
				startActivityForResult(intent, 1);// requestCode不能为负数
				Toast.makeText(JianBoActivity.this, "请先登录，再评论！", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent i = new Intent(JianBoActivity.this,
						DiscussDialogActivity.class);
				i.putExtra("cartoon_id", cartoon_id);
				startActivity(i);
			}
			break;
		case contacts:
			Intent i2 = new Intent(JianBoActivity.this, DialogActivity.class);
			i2.putExtra("share_title", share_title);
			i2.putExtra("share_summary", share_summary);
			i2.putExtra("share_url", share_url);
			i2.putExtra("share_imgurl", share_imgurl);
			i2.putExtra("cartoon_id", cartoon_id);
			startActivity(i2);
			break;

		case PRAISE:
			// Liking is one-way: once cartoon_praise is "true", from the server or from a tap
			// here, another tap only shows a toast.
			if (cartoon_praise.equals("true")) {
				Toast.makeText(this, "你已经点赞了", Toast.LENGTH_SHORT).show();
			} else {
				if (!account.equals("")) {
					Message mm5 = new Message();
					mm5.what = 5;
					mHandler.sendMessage(mm5);
				}
				
				// The icon and count change at once, whether or not a request was sent; the count
				// shown is the last server value plus one, so "12" shows 13 and a missing or
				// "null" value shows 1.
				message_image.setBackgroundResource(R.drawable.activity_paise);
				if (cartoon_praise_number == null
						|| cartoon_praise_number.equals("null")) {
					cartoon_praise_number = "0";
				}

				int number = Integer.parseInt(cartoon_praise_number);
				int number2 = number + 1;
				String cartoon_praise_number2 = Integer.toString(number2);
				message_text.setText(cartoon_praise_number2);
				cartoon_praise = "true";

			}
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { // 重写后退键
		// Back closes the screen with the same exit animation as the top-left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.activity_close_out);
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		Rect r1 = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r1);

		int top = r1.top;

		y = motionevent.getRawY() - donghua_ray.getHeight()
				- lin_hegin.getHeight() - top;
		switch (motionevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchY = motionevent.getY();

			break;
		case MotionEvent.ACTION_MOVE:
			if (y - mTouchY > 0) { // 往下滑动

				anmi_menubar(true);
				anmi_titlebar(true);
				anmi_describbar(true);

			} else if ((y - mTouchY) < 0) { // 往上滑动
				anmi_menubar(false);
				anmi_titlebar(false);
				anmi_describbar(false);
			}
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void response(int code, String body, int flag) {

		switch (flag) {
		case httpFlag_1: // 增加，删除服务器资源，不用解析JSON数据
			if (code != 200) {
				log("失败");
			}
			break;
		case httpFlag_allData:
			// On success this fills the counts, share fields and image lists, then posts what 0; a
			// parse error is only logged and nothing is posted, so the list is not built.
			if (code == 200) {

				try {
					log("body:" + body);
					JSONObject jObject = new JSONObject(body);
					cartoon_datail = jObject.getString("comic_datail");
					cartoon_comment_number = jObject
							.getString("frequency_pinglun");
					// An empty or "null" count becomes 0, so the badge sums in onResume and
					// mHandler stay numbers.
					if (cartoon_comment_number == null
							|| cartoon_comment_number.equals("")
							|| cartoon_comment_number.equals("null")) {
						cartoon_comment_numbers = 0;
					} else {
						cartoon_comment_numbers = Integer
								.parseInt(cartoon_comment_number);
					}

					iscollected = jObject.getBoolean("comic_iscollected");
					author_jietu = jObject.getString("author_jietu");
					cartoon_share_number = jObject.getString("frequency_fenxiang");
					cartoon_praise_number = jObject.getString("frequency_zan");
					cartoon_praise = jObject.getString("hadzan");
					head_portrait = jObject.getString("author_figureimg");
					author_introduction = jObject.getString("author_jianjie");
					author_name = jObject.getString("author_name");
					share_title = jObject.getString("share_title");
					share_summary = jObject.getString("share_summary");
					share_url = jObject.getString("share_url");
					share_imgurl = jObject.getString("share_imgurl");
					// Saves the share image under FileManager's path; the file name is the URL's
					// tail from the last slash, slash included.
					new DownloadImg(share_imgurl, FileManager.getSaveFilePath(), share_imgurl.substring(share_imgurl.lastIndexOf("/"))).start(); // 分享用的本地图片
					// comic_datail holds a JSON array inside a string, so it is parsed a second
					// time; each entry adds one image row.
					JSONArray jArray = new JSONArray(cartoon_datail);
					for (int k = 0; k < jArray.length(); k++) {

						JSONObject jObject3 = jArray.getJSONObject(k);
						cartoon_images.add(jObject3.getString("image"));
						heightList.add(jObject3.getString("height"));
						widthList.add(jObject3.getString("width"));
						viewtype.add("1");
					}
					Message mm2 = new Message();
					mm2.what = httpFlag_allData;
					mHandler.sendMessage(mm2);
					// The see-more tag goes after every image tag and before any comment tag.
					viewtype.add("2");
					next = true;
				} catch (Exception e) {
					log("JSON出错:" + e.toString());
					e.printStackTrace();
				}

			}
			break;
		case httpFlag_pinglun:
			if (code == 200) {
				try {
					JSONArray array = new JSONArray(body);
					Log.i("tag1", "重新拿到数据:" + body);
					for (int i1 = 0; i1 < array.length(); i1++) {
						JSONObject object = array.getJSONObject(i1);

						// An entry with an empty or "null" avatar ends this page and sets finish;
						// the entries before it are kept.
						if (object.getString("figureimg").equals("null")
								|| object.getString("figureimg").equals("")) {
							finish = true;
							break;
						}

						comment_head_sculpture.add(object
								.getString("figureimg"));
						comment_nickname.add(object.getString("username"));
						comment_time.add(object.getString("comment_time"));
						comment_content.add(object
								.getString("comment_content"));

						viewtype.add("3");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mHandler.sendEmptyMessage(httpFlag_pinglun); // 评论拿不到也显示漫画
			break;
		// A page that fails or comes back empty moves page back by one, so the next load-more asks
		// for the same page again: if page 3 fails, page drops to 2 and the retry sends 3.
		case httpFlag_toLoad:
			if (code == 200) {
				Boolean loaded = footJsonData(body);
				if (loaded) {
					mHandler.sendEmptyMessage(httpFlag_toLoad);
				} else {
					page--; // 这一页没拿到，下次重新拉
					mHandler.sendEmptyMessage(handlerFlag_getDataF);
				}

			} else {
				page--; // 这一页没拿到，下次重新拉
				mHandler.sendEmptyMessage(handlerFlag_getDataF);
			}
			break;

		}
	}

	/**
	 * Appends one page of comments. Returns false for an empty body or bad JSON, and true
	 * otherwise, even when it stopped early at an entry with no avatar. finish is cleared first,
	 * so only this page decides it.
	 */
	private Boolean footJsonData(String body) {
		if (body.equals("")) {
			return false;
		} else {

			finish=false;
			try {

				JSONArray array = new JSONArray(body);
				for (int i2 = 0; i2 < array.length(); i2++) {
					JSONObject object = array.getJSONObject(i2);

					if (object.getString("figureimg").equals("null")
							|| object.getString("figureimg").equals("")
							|| object.getString("figureimg") == null) {
						finish = true;
						break;

					}

					comment_head_sculpture.add(object.getString("figureimg"));
					comment_nickname.add(object.getString("username"));
					comment_time.add(object.getString("comment_time"));
					comment_content.add(object.getString("comment_content"));
					viewtype.add("3");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;

	}

//	----------------------------------数据获取与处理-----------------------------------------------------
	private void log(String info) {
		PrintTool.Log_i("JianBoActivity", info);
	}

//	----------------------------下滑加载更多的时候用的方法---------------------------------
	private void footerRefresh() { // 加载下一页评论
		String url_getanimation = "http://api.comics.example/Getpacdata/commentlist?page="
				+ page + "&manhua_id=" + cartoon_id
				+ Constants.genal(this); // 评论

		MyHttpRequest request = new MyHttpRequest(url_getanimation, this,
				httpFlag_toLoad);
		request.connect();

	}

	@Override
	public void onLoadMore() {
		page++;
		if (finish) {
			Message m = new Message();
			m.what = 404;
			mHandler.sendMessage(m);

		} 
			footerRefresh();
		}

	// 清空已加载的评论，等待重新拉取
	private void data_empty() {
		comment_head_sculpture.clear();
		comment_nickname.clear();
		comment_time.clear();
		comment_content.clear();
		int commentCount = 0;
		for (int i = 0; i < viewtype.size(); i++) {
			if (viewtype.get(i).equals("3")) {
				commentCount++;
			}
		}
		page = 1; // 评论重新从第一页拉取
		log("a" + commentCount);
		for (int i = 0; i < commentCount; i++) {
			viewtype.remove(viewtype.size() - 1);
		}
		if (!viewtype.isEmpty())
			log("viewtype.size()-1:" + viewtype.get(viewtype.size() - 1));
	}

	/**
	 * Views of an image row, kept on the row through setTag so a reused row skips findViewById.
	 */
	class Holder {
		RelativeLayout relative_iamge_item;
		ImageView iamge_item;
		ImageView iamge_item_back;
	}

	/**
	 * Built with the looper of the thread that creates the activity, so view changes posted from
	 * response run there. Codes: 0 comic data ready, 6 fetch comments, 7 comments ready, 8 next
	 * page ready, 9 next page failed, 1, 2, 5 and 3 send the collect, uncollect, like and seen
	 * requests, and 4 redraws the collect button.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Each comments reply sets a new adapter, including the refetch from onResume, so the
			// list is rebuilt from the current lists.
			case httpFlag_pinglun:
				news_layout.setClickable(true);
				contacts_layout.setClickable(true);
				message_layout.setClickable(true);

				// 数据
				myadapter = new MyAdapter();
				listView.setAdapter(myadapter);
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				btn_collect_changebg(iscollected, false);
				if (cartoon_praise.equals("true")) {

					message_image
							.setBackgroundResource(R.drawable.activity_paise);

				}
				if (cartoon_praise_number.equals("")
						|| cartoon_praise_number.equals("null")) {
					message_text.setText("0");
				} else {
					message_text.setText(cartoon_praise_number);
				}
				if (cartoon_share_number.equals("")
						|| cartoon_share_number.equals("null")) {
					contacts_text.setText("0");
				} else {
					contacts_text.setText(cartoon_share_number);
				}
				// The badge shows the server count plus the comments posted here, unless the
				// server value was empty or "null".
				if (cartoon_comment_number.equals("")
						|| cartoon_comment_number.equals("null")) {
					news_text.setText("0");
				} else {
					news_text
							.setText((cartoon_comment_numbers + succeedComments)
									+ "");
				}
				break;
			// Clears finish so a later load-more tries again, and ends the list's loading state.
			case handlerFlag_getDataF:
				finish=false;
				listView
						
						.onLoadMoreComplete();

				listView.onRefreshComplete();
				break;

			// The share button becomes usable only now that the share fields are filled; comments
			// are then requested through what 6.
			case httpFlag_allData:
				contacts_layout.setClickable(true);
				Message mm2 = new Message();
				mm2.what = 6; // 加载评论
				mHandler.sendMessage(mm2);
				break;

			case 1:
				jsonData_addcollect();
				break;
			case 2:
				jsonData_delcollect();
				break;
			case 5:
				jsonData_dianzan();
				break;
			case 3:
				jsonData_hadsee();
				break;
			case 4:
				btn_collect_changebg(iscollected, true);
				break;
			case 6:
				jsonData_pinglun();
				break;
			case httpFlag_toLoad:
				listView.onLoadMoreComplete();
				myadapter.notifyDataSetChanged();
				break;

			}
		}

	};

	/**
	 * Rows come from viewtype: image rows read cartoon_images and the size lists at their own
	 * position, and comment rows shift the position past the images and the see-more row.
	 */
	class MyAdapter extends BaseAdapter {

		private ImageLoader mImageLoader; // 本地与网络缓存图片加载类

		/**
		 * Maps the tags to three types: "2" to 1, "3" to 2, and anything else, including "1", to
		 * 0.
		 */
		public int getItemViewType(int position) {

			int Type = 0;
			if (viewtype.get(position).equals("2")) {
				Type = 1;
			} else if (viewtype.get(position).equals("3")) {
				Type = 2;
			}

			return Type;
		}

		public int getViewTypeCount() {

			return 3;
		}

		public MyAdapter() {

			// Each new adapter builds its own ImageLoader for the comic pages.
			mImageLoader = new ImageLoader(JianBoActivity.this);

		}

		public ImageLoader getImageLoader() {
			return this.mImageLoader;
		}

		@Override
		public int getCount() {
			return viewtype.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder = null;
			Holder3 holder3 = null;
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				if (convertView == null) { // 1.减少了findViewById查找次数
					holder = new Holder(); // 2.减少了内存对象创建数量（减少了内存占用）
					convertView = getLayoutInflater().inflate(
							R.layout.listview_item, null);
					holder.relative_iamge_item = (RelativeLayout) convertView
							.findViewById(R.id.relative_iamge_item);
					holder.iamge_item = (ImageView) convertView
							.findViewById(R.id.iamge_item);
					holder.iamge_item.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.iamge_item.setAdjustViewBounds(true);
					String heigtString = heightList.get(position);
					int height = 0;
					try {
						height = Integer.parseInt(heigtString);
					} catch (Exception e) {
					}
					String widthtString = widthList.get(position);
					int width = 0;
					try {
						width = Integer.parseInt(widthtString);
					} catch (Exception e) {
					}
					// A width or height that is missing or not a number parses as 0 and leaves the
					// layout's size as it is.
					if (width > 0 && height > 0) {
						android.view.ViewGroup.LayoutParams params = holder.relative_iamge_item
								.getLayoutParams();
						params.width = width;
						params.height = height;
						holder.relative_iamge_item.setLayoutParams(params);
					}
					log("width:" + width);

					convertView.setTag(holder);
				} else {

					holder = (Holder) convertView.getTag(); // 取出ViewHolder对象
				}
				// The size is applied again for every bind, because a reused row keeps the size of
				// the image it showed before.
				String heigtString = heightList.get(position);
				int height = 0;
				try {
					height = Integer.parseInt(heigtString);
				} catch (Exception e) {
				}
				String widthtString = widthList.get(position);
				int width = 0;
				try {
					width = Integer.parseInt(widthtString);
				} catch (Exception e) {
				}
				if (width > 0 && height > 0) {
					android.view.ViewGroup.LayoutParams params = holder.relative_iamge_item
							.getLayoutParams();
					params.width = width;
					params.height = height;
					holder.relative_iamge_item.setLayoutParams(params);
				}
				// The blank drawable goes in first, so a reused row does not show the previous
				// page while the new one loads.
				holder.iamge_item.setImageResource(R.drawable.img_transparent);
				mImageLoader.DisplayImage(cartoon_images.get(position),
						holder.iamge_item, false);

				break;

			case 1:
				// This row is inflated anew on each bind and is not cached with a holder.
				convertView = getLayoutInflater().inflate(
						R.layout.jianbo_caricature_see, null);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// name comes from the starting intent: 0 returns to the previous screen, 1
						// opens the author's work list with this comic's details.
						if (name == 0) {
							finish();
						} else if (name == 1) {
							// 跳转到作品列表对象
							Intent i = new Intent(JianBoActivity.this,
									OpusListingActivity.class);

							i.putExtra("cartoon_id", cartoon_id);
							i.putExtra("cartoon_name",
									infosInfoTime.getCartoon_name());
							i.putExtra("author_name", author_name);
							i.putExtra("datatime", infosInfoTime.getTime());
							i.putExtra("head_portrait", head_portrait);
							i.putExtra("author_introduction",
									author_introduction);
							startActivity(i);
							overridePendingTransition(R.anim.activity_open_enter,
									0);

						}

					}
				});

				break;

			case 2:
				// Comments start after all images and the see-more row: with 5 images, position 6
				// is comment 0.
				final int commentIndex = position - cartoon_images.size() - 1;

				if (convertView == null) { // 1.减少了findViewById查找次数
					holder3 = new Holder3(); // 2.减少了内存对象创建数量（减少了内存占用）
					convertView = getLayoutInflater().inflate(
							R.layout.comment_listview_item, null);

					holder3.comment_touxiang = (ImageView) convertView
							.findViewById(R.id.comment_touxiang);
					holder3.comment_mingcheng = (TextView) convertView
							.findViewById(R.id.comment_mingcheng);
					holder3.comment_neirong = (TextView) convertView
							.findViewById(R.id.comment_neirong);
					holder3.comment_shijian = (TextView) convertView
							.findViewById(R.id.comment_shijian);
					holder3.pl_lay = (LinearLayout) convertView
							.findViewById(R.id.pl_lay);

					convertView.setTag(holder3);
				} else {
					holder3 = (Holder3) convertView.getTag(); // 取出ViewHolder对象

				}
				// A row whose comment is not loaded yet, as after data_empty and before the
				// refetch, only logs and keeps what the view showed.
				if (commentIndex > comment_head_sculpture.size() - 1) {
					log("a>");
				} else {
					holder3.comment_touxiang
							.setImageResource(R.drawable.login_touxiang60x60);
					com.valrovo.jidepi.imageloader.ImageLoader
							.getInstance(getApplicationContext())
							.loadImage(comment_head_sculpture.get(commentIndex),
									holder3.comment_touxiang, false);
					// The listener is set on the shared loader each time a row binds, and it puts
					// the bitmap into whatever view the loader reports.
					com.valrovo.jidepi.imageloader.ImageLoader.getInstance(getApplicationContext())
							.setOnImageDownloadListener(
									new com.valrovo.jidepi.imageloader.ImageLoader.OnImageDownloadedListener() {
										@Override
										public void onImageloaded(Bitmap b,
												ImageView iv) {
											iv.setImageBitmap(b);
										}

										@Override
										public void onDowndloadFailure(
												int failureCode) {
										}

									});
					// With no nickname the whole name block is hidden; a reused row shows it again
					// when a name is present.
					if (comment_nickname.get(commentIndex).equals("")
							|| comment_nickname.get(commentIndex).equals("null")) {
						holder3.pl_lay.setVisibility(View.GONE);
					} else {
						holder3.pl_lay.setVisibility(View.VISIBLE);
						holder3.comment_mingcheng.setText(comment_nickname
								.get(commentIndex));
					}

					// Content and time are set only when they are present.
					if (!comment_content.get(commentIndex).equals("")
							&& !comment_content.get(commentIndex).equals("null")) {
						holder3.comment_neirong.setText(comment_content
								.get(commentIndex));
						Log.i("tag1", comment_content.get(commentIndex));
					}
					if (!comment_time.get(commentIndex).equals("")
							&& !comment_time.get(commentIndex).equals("null")) {
						holder3.comment_shijian.setText(comment_time.get(commentIndex));
					}

				}
				break;

			}
			return convertView;
		}
	}

	/**
	 * Views of a comment row, kept on the row through setTag so a reused row skips findViewById.
	 */
	class Holder3 {

		ImageView comment_touxiang = null;
		TextView comment_mingcheng = null;
		TextView comment_neirong = null;
		TextView comment_shijian = null;
		LinearLayout pl_lay;

	}

}
