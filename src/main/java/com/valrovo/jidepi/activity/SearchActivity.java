/*
 * Searches comics by keyword and lists the hits. A search click builds a GET URL for page 1 and
 * starts MyHttpRequest. response parses the JSON array with jsonData and posts either the list or
 * a failure code to mHandler. The handler replaces list, refreshes MyAdapter and shows search_tv
 * when nothing was found. OpusListingActivity also calls jsonData, so its field names and stop
 * rule apply to both screens.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索漫画
 */
public class SearchActivity extends Activity implements View.OnClickListener, HttpResponseListener {
	private EditText homepage_title;// 关键字
	private ImageView ivDeleteText;// 清空
	private View btnSearch;// 搜索
	private ListView search_list;
	private TextView search_tv;// 没有搜到
	private ArrayList<MyInfoTime> list = new ArrayList<MyInfoTime>();
	private MyAdapter adapter;
	private final int httpFlag_search = 1;
	/**
	 * Failure code for mHandler; it must differ from httpFlag_search, which doubles as the success
	 * code.
	 */
	private final int handlerFlag_searchF = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		Constants.applySelectedColor(this);
		homepage_title = (EditText) findViewById(R.id.homepage_title);
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		ivDeleteText.setOnClickListener(this);
		btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		search_list = (ListView) findViewById(R.id.search_list);
		search_tv = (TextView) findViewById(R.id.search_tv);
		// Hidden until a search comes back, so the "nothing found" text never shows before the
		// first search.
		search_tv.setVisibility(View.GONE);
		adapter = new MyAdapter();
		search_list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivDeleteText:
			// Clears only the keyword box; results already shown stay in the list.
			homepage_title.setText("");
			break;
		case R.id.btnSearch:
			String keyword = homepage_title.getText().toString().trim();
			if (keyword.equals("")) {
				Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
				return;
			}
			// The keyword is URL-encoded and the page is fixed at 1, so only the first page of
			// hits is ever fetched.
			String url = "http://api.comics.example/Getpacdata/search?keyword=" + URLEncoder.encode(keyword)
					+ "&page=1" + Constants.genal(this);
			log("url:" + url);
			MyHttpRequest request = new MyHttpRequest(url, this, httpFlag_search);
			request.connect();
			break;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case httpFlag_search:
				// Clearing before adding makes each search replace the previous one. An empty
				// result therefore gives an empty list, and search_tv becomes visible.
				list.clear();
				list.addAll((ArrayList<MyInfoTime>) msg.obj);
				adapter.notifyDataSetChanged();
				search_tv.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case handlerFlag_searchF:
				Toast.makeText(SearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void response(int code, String body, int flag) {
		// Unlike OpusListingActivity, a non-200 reply here tells the user with a failure toast.
		if (code != 200) {
			mHandler.sendEmptyMessage(handlerFlag_searchF);
			return;
		}
		try {
			// Any exception from parsing, such as a missing field, posts the failure code and
			// leaves the current list unchanged.
			mHandler.obtainMessage(httpFlag_search, jsonData(body)).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(handlerFlag_searchF);
		}
	}

	/** 解析漫画列表，到结束标记(comic_id为"null")为止 */
	static ArrayList<MyInfoTime> jsonData(String body) throws JSONException {
		// Builds MyInfoTime objects in array order and stops at the first element whose comic_id
		// is the text "null", ignoring everything after it. For example, [A, B, {comic_id:"null"},
		// C] gives [A, B]. Every field read below must be present, or getString throws
		// JSONException and the whole parse fails.
		ArrayList<MyInfoTime> result = new ArrayList<MyInfoTime>();
		JSONArray array = new JSONArray(body);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			if (object.getString("comic_id").equals("null")) // 没有数据了
				break;
			MyInfoTime info = new MyInfoTime(object.getString("comic_id"), object.getString("comic_hadsee"),
					object.getString("create_time"), object.getString("comic_thumb"),
					object.getString("author_name"), object.getString("comic_title"));
			info.setComic_height(object.getString("comic_height"));
			result.add(info);
		}
		return result;
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * One loader per adapter, shared by all rows.
		 */
		private ImageLoader mImageLoader = new ImageLoader(SearchActivity.this);

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.search_layout_item, null);
			final MyInfoTime info = list.get(position);
			ImageView search_iamg = (ImageView) convertView.findViewById(R.id.search_iamg);
			// Clears the recycled row's old cover first, so it does not show while the new image
			// loads.
			search_iamg.setImageResource(R.drawable.img_transparent);
			mImageLoader.DisplayImage(info.getHead_img(), search_iamg, false);
			((TextView) convertView.findViewById(R.id.search_author_name)).setText("漫画:" + info.getCartoon_name());
			((TextView) convertView.findViewById(R.id.search_cover)).setText("作者:" + info.getAuthor_name());
			// info is captured at bind time, so the click opens the work this row was last bound
			// to.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this, JianBoActivity.class);
					intent.putExtra("cartonInfo", info);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter, 0);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.base_slide_right_out);
	}

	private void log(String string) {
		PrintTool.Log_i("SearchActivity", string);
	}
}
