/*
 * Shows a paged list of the comics the logged-in user has collected, and opens a detail screen
 * when a row is tapped. onCreateView asks for page 1 when Constants.name holds a user name, and
 * onLoadMore asks for each later page as the list reaches its end. Each reply comes back through
 * response(), which parses the JSON array into nine parallel lists and then sends a message code
 * to mHandler. mHandler attaches or refreshes MyAdapter, which reads every list by the same row
 * position. Tapping a row starts JianBoActivity with that comic's fields.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.JianBoActivity;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.view.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectFragment extends Fragment implements CustomListView.OnLoadMoreListener,
		HttpResponseListener {
	private View collect;
	public Activity collActivity;
	private TextView collect_text;
	private CustomListView customListView;
	private ImageView loading_iamg;
	/**
	 * These nine lists run in parallel: index i in each one describes the same comic, the parse
	 * methods append to all of them in one fixed order, and cartoon_id.size() is the row count.
	 */
	private ArrayList<String> cartoon_id = new ArrayList<String>();
	private ArrayList<String> cartoon_name = new ArrayList<String>();
	private ArrayList<String> cartoon_icon = new ArrayList<String>();
	private ArrayList<String> author_name = new ArrayList<String>();
	private ArrayList<String> cartoon_condition = new ArrayList<String>();
	private ArrayList<String> cartoon_tiem = new ArrayList<String>();
	private String account = "";
	private final boolean output = true;
	/**
	 * Holds the last page number requested. onLoadMore raises it before sending a request, and a
	 * failed load lowers it again so the same page is asked for next time. For example, if page 3
	 * fails, page drops back to 2 and the next scroll requests 3 again.
	 */
	private int page = 1;
	private ArrayList<String> dianzi = new ArrayList<String>();
	private ArrayList<String> fenxiang = new ArrayList<String>();
	private ArrayList<String> pinglum = new ArrayList<String>();
	/**
	 * Set to true by a returned item whose comic_id is the string "null", or by message 404. Once
	 * it is true, onLoadMore sends no more requests. Only the httpFlag_getDataF message clears it.
	 */
	private Boolean finish = false;
	private MyAdapter adapter;
	/**
	 * Each flag is passed to MyHttpRequest as a tag, comes back as the flag argument of
	 * response(), and is then reused as a Message.what code for mHandler. The value 404 is used
	 * only as a message code.
	 */
	private final int httpFlag_getData = 1;
	private final int httpFlag_refreshData = 2;
	private final int httpFlag_getDataF = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		collect = inflater.inflate(R.layout.collect_fragment_list, container,
				false);
		collActivity = getActivity();
		init();
		// A request is made only when a name is present. The literal "null" is treated the same as
		// an empty name.
		if (!Constants.name.equals("") && !Constants.name.equals("null")) {
			account = Constants.name;
			loading_iamg = (ImageView) collect
					.findViewById(R.id.loading_iamg2);
			loading_iamg.setVisibility(View.GONE);
			loading_iamg.setVisibility(View.VISIBLE);
			// The first request is always for page 1. Constants.genal appends further query
			// parameters built from the activity.
			String url1 = "http://api.comics.example/Getpacdata/collectlist?"
					+ "&username=" + account
					+ "&page=1"
					+ Constants.genal(collActivity);
			myHttpGet(url1, httpFlag_getData);
			collect_text.setVisibility(View.GONE);
			customListView.setVisibility(View.VISIBLE);
		} else {
			collect_text.setVisibility(View.VISIBLE);
			customListView.setVisibility(View.GONE);
		}
		return collect;
	}

	/**
	 * Looks up the two views that both branches of onCreateView show or hide, so it must run
	 * before that branch. With auto load-more on, reaching the end of the list calls onLoadMore.
	 */
	private void init() {
		collect_text = (TextView) collect.findViewById(R.id.collect_text);
		customListView = (CustomListView) collect.findViewById(R.id.collect_list);
		customListView.setVisibility(View.VISIBLE);
		customListView.setOnLoadListener(this);
		customListView.setCanLoadMore(true);
		customListView.setAutoLoadMore(true);
	}

	/* 解析数据 */
	public Boolean jsonData(String json) {
		// An empty body returns false, which makes response() send httpFlag_getDataF. Items whose
		// comic_id is the string "null" are skipped and mark the list as finished. Any JSON error
		// returns false, but entries appended before the error stay in the lists.
		if (json.equals("")) {
			return false;
		}

		try {
			JSONArray myJsonArray = new JSONArray(json);
			for (int i = 0; i < myJsonArray.length(); i++) {
				JSONObject myJsonObject = myJsonArray.getJSONObject(i);
				if (myJsonObject.getString("comic_id").equals("null")) {
					finish = true;
					continue;
				}
				cartoon_id.add(myJsonObject.getString("comic_id"));
				cartoon_name.add(myJsonObject.getString("comic_title"));
				cartoon_icon.add(myJsonObject.getString("comic_thumb"));
				author_name.add(myJsonObject.getString("author_name"));
				cartoon_condition.add(myJsonObject.getString("comic_hadsee"));
				cartoon_tiem.add(myJsonObject.getString("create_time"));
				dianzi.add(myJsonObject.getString("frequency_zan"));
				fenxiang.add(myJsonObject.getString("frequency_fenxiang"));
				pinglum.add(myJsonObject.getString("frequency_pinglun"));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* 解析数据 （解析底部刷新数据） */
	public Boolean footJsonData(String json) {
		// Parses exactly as jsonData does and appends to the same lists, so the new page's rows
		// follow the rows already shown.
		if (json.equals("")) {
			return false;
		}
		try {
			JSONArray myJsonArray = new JSONArray(json);
			for (int i = 0; i < myJsonArray.length(); i++) {
				JSONObject myJsonObject = myJsonArray.getJSONObject(i);
				if (myJsonObject.getString("comic_id").equals("null")) {
					finish = true;
					continue;
				}
				cartoon_id.add(myJsonObject.getString("comic_id"));
				cartoon_name.add(myJsonObject.getString("comic_title"));
				cartoon_icon.add(myJsonObject.getString("comic_thumb"));
				author_name.add(myJsonObject.getString("author_name"));
				cartoon_condition.add(myJsonObject.getString("comic_hadsee"));
				cartoon_tiem.add(myJsonObject.getString("create_time"));
				dianzi.add(myJsonObject.getString("frequency_zan"));
				fenxiang.add(myJsonObject.getString("frequency_fenxiang"));
				pinglum.add(myJsonObject.getString("frequency_pinglun"));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onLoadMore() {
		page++;
		// When finish is set, no request is sent. Sending httpFlag_refreshData still runs
		// onLoadMoreComplete, which closes the list's load-more state.
		if (finish) {
			mHandler.sendEmptyMessage(404);
			mHandler.sendEmptyMessage(httpFlag_refreshData); // 没有更多了，不再请求
			return;
		}
		String url1 = "http://api.comics.example/Getpacdata/collectlist?"
				+ "&username="
				+ account
				+ "&page=" + page
				+ Constants.genal(collActivity);
		myHttpGet(url1, httpFlag_refreshData);
	}

	// 刷新接口
	private Handler mHandler = new Handler() {
		// response() hands all view work to this handler as message codes instead of touching the
		// views itself.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case httpFlag_getData:
				// The first page parsed: a new adapter is built over the filled lists and the
				// loading image is hidden.
				page = 1;
				adapter = new MyAdapter();
				customListView.setAdapter(adapter);
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				break;
			case httpFlag_refreshData:
				customListView.onLoadMoreComplete();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case httpFlag_getDataF:
				// The first page failed or was empty: page and finish are reset, and the list's
				// load and refresh indicators are closed.
				page = 1;
				finish = false;
				customListView.onLoadMoreComplete();
				customListView.onRefreshComplete();
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				break;
			case 404:
				finish = true;
				break;
			}
		}
	};

	private void myHttpGet(String url, int flag) {
		// The flag travels with the request and returns as the third argument of response(), which
		// chooses the parser and the message from it.
		MyHttpRequest myHttpRequest = new MyHttpRequest(url, this, flag);
		myHttpRequest.connect();
	}

	@Override
	public void response(int statusCode, String response, int flag) {
		switch (flag) {
		case httpFlag_getData:
			// Success requires both status 200 and a body that parses. Every other outcome sends
			// the failure code.
			if (statusCode == 200) {
				Boolean ret = jsonData(response);
				if (ret) {
					mHandler.sendEmptyMessage(httpFlag_getData);
				} else {
					mHandler.sendEmptyMessage(httpFlag_getDataF);
				}
			} else {
				mHandler.sendEmptyMessage(httpFlag_getDataF);
			}
			break;
		case httpFlag_refreshData:
			if (statusCode == 200) {
				Boolean ret = footJsonData(response);
				// Every branch sends httpFlag_refreshData, so the load-more footer closes whether
				// the page arrived or not.
				if (ret) {
					mHandler.sendEmptyMessage(httpFlag_refreshData);
				} else {
					page--; // 这一页没拿到，下次重新拉
					mHandler.sendEmptyMessage(httpFlag_refreshData);
				}
			} else {
				page--; // 这一页没拿到，下次重新拉
				mHandler.sendEmptyMessage(httpFlag_refreshData);
			}
			break;
		}
	}

	class MyAdapter extends BaseAdapter {
		private ImageLoader mImageLoader;

		public MyAdapter() {
			// Each adapter creates its own ImageLoader from the activity, so every first-page
			// success builds a new loader.
			mImageLoader = new ImageLoader(collActivity);
		}

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		@Override
		public int getCount() {
			// The count comes from cartoon_id alone; the other lists are read at the same
			// positions, so they must be at least as long.
			return cartoon_id.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// Children are looked up once per inflated row and stored in its tag, and recycled
			// rows reuse that holder.
			if (convertView == null) {
				convertView = collActivity.getLayoutInflater().inflate(
						R.layout.collect_fragment_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.collect_iamg = (ImageView) convertView
						.findViewById(R.id.collect_iamg);
				viewHolder.collect_author_name = (TextView) convertView
						.findViewById(R.id.collect_author_name);
				viewHolder.collect_cover = (TextView) convertView
						.findViewById(R.id.collect_cover);
				viewHolder.message_text = (TextView) convertView
						.findViewById(R.id.message_text);
				viewHolder.contacts_text = (TextView) convertView
						.findViewById(R.id.contacts_text);
				viewHolder.news_text = (TextView) convertView
						.findViewById(R.id.news_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (cartoon_icon.equals("") || cartoon_icon.equals("null")) {
				customListView.setVisibility(View.GONE);
			} else {
				customListView.setVisibility(View.VISIBLE);
				customListView.setDividerHeight(1);
				mImageLoader.DisplayImage(cartoon_icon.get(position),
						viewHolder.collect_iamg, false);
			}
			viewHolder.collect_author_name.setText("漫画:"
					+ cartoon_name.get(position));
			viewHolder.collect_cover.setText("作者:"
					+ author_name.get(position));
			// A count of null or "null" is replaced by "0" in the list itself, so later binds of
			// this row read "0" directly.
			if (dianzi.get(position) == null
					|| dianzi.get(position).equals("null")) {
				dianzi.set(position, "0");
				viewHolder.message_text.setText("0");
			}
			viewHolder.message_text.setText(dianzi.get(position));
			if (fenxiang.get(position) == null
					|| fenxiang.get(position).equals("null")) {
				fenxiang.set(position, "0");
				viewHolder.contacts_text.setText("0");
			}
			viewHolder.contacts_text.setText(fenxiang.get(position));
			if (pinglum.get(position) == null
					|| pinglum.get(position).equals("null")) {
				pinglum.set(position, "0");
				viewHolder.news_text.setText("0");
			}
			viewHolder.news_text.setText(pinglum.get(position));
			// A new listener is attached on every bind and captures this row's position. A click
			// packs id, create_time, author and title into MyInfoTime, with empty strings in the
			// other two slots, and starts JianBoActivity with the open animation.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							JianBoActivity.class);
					MyInfoTime cartonInfo = new MyInfoTime(cartoon_id
							.get(position), "", cartoon_tiem.get(position), "",
							author_name.get(position), cartoon_name
									.get(position));
					intent.putExtra("cartonInfo", cartonInfo);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.activity_open_enter, 0);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		ImageView collect_iamg;
		TextView collect_author_name;
		TextView collect_cover;
		LinearLayout pl_lay, search_layout;
		TextView message_text = null;
		TextView contacts_text = null;
		TextView news_text = null;
	}
}
