/*
 * Shows a paged list of authors. onCreateView inflates the layout and requests page 1, and
 * scrolling to the end requests the next page through the load-more listener. Each reply arrives
 * in response with its request's flag, is parsed into six parallel lists sharing one index per
 * author, and becomes a message for mHandler, which makes all view changes. finish records that
 * the server ran out of authors, and page steps back when a page fails so the same page is asked
 * for again. Tapping a row opens OpusListingActivity with that author's fields as extras.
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

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.OpusListingActivity;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.view.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorFragment extends Fragment implements HttpResponseListener {
	LayoutInflater inflater;
	CustomListView author_list;
	MyAdapter adapter;
	private View author;
	private ImageView loading_iamg;
	private Boolean finish = false;
	/**
	 * These six lists are filled side by side, one entry per author, and are read with the same
	 * position.
	 */
	private ArrayList<String> id = new ArrayList<String>();
	private ArrayList<String> head_portrait = new ArrayList<String>();
	private ArrayList<String> author_name = new ArrayList<String>();
	private ArrayList<String> author_introduction = new ArrayList<String>();
	private ArrayList<String> datatime = new ArrayList<String>();
	private ArrayList<String> author_jietu = new ArrayList<String>();
	public Activity authorActivity;
	private final boolean output=true;
	private int page = 1;
	/**
	 * Each request carries one of these flags, so response and mHandler know which reply arrived;
	 * 404 is a separate end-of-list message.
	 */
	private final int httpFlag_getData=0, httpFlag_getDataF = 1, httpFlag_toLoad = 2,httpFlag_refresh=3;
	/**
	 * Messages run on the looper of the thread that built the fragment, so view updates happen
	 * there whatever thread calls response.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case httpFlag_getData:
				// First page parsed: a new adapter is built over the filled lists and the loading
				// image is hidden.
				page = 1;
				adapter = new MyAdapter();
				author_list.setAdapter(adapter);
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				break;
				
			case httpFlag_getDataF:
				// First page failed: page and finish go back to their start values and both the
				// refresh and load-more states are ended.
				page = 1;
				finish = false;
				author_list.onLoadMoreComplete();
				author_list.onRefreshComplete();
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);

				break;
				
			case httpFlag_toLoad:
				author_list.onLoadMoreComplete();
				adapter.notifyDataSetChanged();
				break;
			case 404:
				finish = true;
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		author = inflater.inflate(R.layout.author_listview, container, false);
		authorActivity = getActivity();
		init();
		
		String url1 ="http://api.service.example/Getpacdata/authorlist?page=" + page+Constants.genal(authorActivity);
		MyHttpRequest myHttpRequest = new MyHttpRequest(url1,this,httpFlag_getData);
		myHttpRequest.connect();
		
		return author;
	}

	private void init() {
		author_list = (CustomListView) author.findViewById(R.id.author_list);
		inflater = LayoutInflater.from(getActivity());
		
		View view = inflater.inflate(R.layout.author_liebiao_hader, null);
		author_list.addHeaderView(view);

		loading_iamg = (ImageView) author.findViewById(R.id.loading_iamg2);
		// The net effect is that the loading image stays visible until a first-page message hides
		// it.
		loading_iamg.setVisibility(View.GONE);
		loading_iamg.setVisibility(View.VISIBLE);

		author_list.setCanLoadMore(true);
		author_list.setAutoLoadMore(true);
		
		author_list.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				log("加载更多"+String.valueOf(finish));
				// Once finish is set no request is sent; posting httpFlag_toLoad only ends the
				// load-more state.
				if (finish) {
					mHandler.sendEmptyMessage(httpFlag_toLoad);
				} else {
					// Example: page is 1 after the first load, so this asks for page 2; if that
					// fails, response drops it back to 1 and the next scroll asks for 2 again.
					page++;
					footerRefresh();
					log("加载更多");
				}
			}
		});
	}

	private void footerRefresh() {

		String url1 = "http://api.service.example/Getpacdata/authorlist?page=" + page+Constants.genal(authorActivity);
		log("url1:"+url1);
		MyHttpRequest myHttpRequest = new MyHttpRequest(url1,this,httpFlag_toLoad);
		myHttpRequest.connect();

	}

	@Override
	public void response(int code, String body,int flag) {
		switch (flag) {
		case httpFlag_getData:
			if (code == 200) {
				try {
					JSONArray jsonArray = new JSONArray(body);
					log("array.length():"+jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);

						// An empty or literal "null" author_id marks the end of the data: finish
						// is set and the rest of the array is skipped, while entries already read
						// stay.
						if (json.getString("author_id").equals("")
								|| json.getString("author_id") == null
								|| json.getString("author_id").equals("null")) {
							finish = true;
							break;
						}
						id.add(json.getString("author_id"));
						head_portrait.add(json.getString("author_figureimg"));
						author_jietu.add(json.getString("author_jietu"));
						author_name.add(json.getString("author_name"));
						author_introduction
								.add(json.getString("author_jianjie"));
						datatime.add(json.getString("author_createtime"));
					}
					mHandler.sendEmptyMessage(httpFlag_getData);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(httpFlag_getDataF);
				}
			} else {
				mHandler.sendEmptyMessage(httpFlag_getDataF);
			}
			break;
		case httpFlag_toLoad:
			
            if(code == 200) {
			try { JSONArray jsonArray = new JSONArray(body);
				log("加载更多-array.length():"+ jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					if (json.getString("author_id").equals("")
							|| json.getString("author_id") == null
							|| json.getString("author_id").equals("null")) {
						finish = true;
						break;
					}
					id.add(json.getString("author_id"));
					head_portrait.add(json.getString("author_figureimg"));
					author_jietu.add(json.getString("author_jietu"));
					author_name.add(json.getString("author_name"));
					author_introduction.add(json.getString("author_jianjie"));
					datatime.add(json.getString("author_createtime"));
				}

				mHandler.sendEmptyMessage(httpFlag_toLoad);
			} catch (Exception e) {
				// On a parse failure finish is cleared so load-more keeps requesting; fields
				// appended before the throw stay in the lists.
				finish = false;
				e.printStackTrace();
				page--; // 这一页没拿到，下次重新拉
				mHandler.sendEmptyMessage(httpFlag_toLoad);
			}
		} else {
			page--; // 这一页没拿到，下次重新拉
			// Posting httpFlag_toLoad even on failure is what ends the footer's loading state.
			mHandler.sendEmptyMessage(httpFlag_toLoad);
		}			
			break;

		}
	}
	
	private final static String TAG = "AuthorFragment";

	private void log(String string) {
		PrintTool.Log_i(TAG, string);
	}

	class Holder {
		ImageView author_head = null;
	}

	class MyAdapter extends BaseAdapter {

		private ImageLoader mImageLoader = new ImageLoader(authorActivity);

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		/**
		 * The row count follows id, so every other list needs at least as many entries for getView
		 * and the click handler.
		 */
		public int getCount() {
			return id.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;

		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = authorActivity.getLayoutInflater().inflate(
				
				  R.layout.author_fragment,
						null);

				holder = new Holder();
				holder.author_head = (ImageView) convertView
						.findViewById(R.id.author_head);
				holder.author_head.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.author_head.setAdjustViewBounds(true);
				convertView.setTag(holder);

			} else {

				holder = (Holder) convertView.getTag();
			}
			
			 // A recycled row first shows the placeholder instead of the image it held for another
			 // position.
			 holder.author_head.setImageResource(R.drawable.author_fragment_zk);
			// The row image comes from author_jietu, not head_portrait.
			mImageLoader.DisplayImage((author_jietu.get(position)),
					holder.author_head, false);
			// position is final and captured, so each click reads the author the row was bound to;
			// a reused view gets a new listener on each bind.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Extras are keyed by the same names as the lists they come from.
					Intent intent = new Intent(getActivity(),
							OpusListingActivity.class);
					// 传递id
					intent.putExtra("id", id.get(position));
					// 传递头像
					intent.putExtra("head_portrait",
							head_portrait.get(position));
					// 传递作者名
					intent.putExtra("author_name", author_name.get(position));
					log("author_name:"+author_name.get(position));
					// 传递作者简介
					intent.putExtra("author_introduction",
							author_introduction.get(position));
					// 传递大图
					intent.putExtra("author_jietu", author_jietu.get(position));
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.activity_open_enter, 0);

				}
			});
			return convertView;
		}
	}
}
