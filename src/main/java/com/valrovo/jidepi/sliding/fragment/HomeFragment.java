/*
 * Shows a pull-to-refresh, auto-loading list of comic entries grouped by creation time, fetched
 * page by page as JSON. onCreateView sets up the list and requests the current page. MyHttpRequest
 * reports back through response with the flag it was created with; response parses the body into
 * list and posts a code to mHandler, whose handleMessage builds or refreshes the adapter and ends
 * the list's loading states. The fields list, listData, page and finish are shared between the
 * parse methods and the handler. A refresh reparses from scratch, while load-more appends to list
 * and rebuilds listData from all of it.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.SearchActivity;
import com.valrovo.jidepi.adapter.MainListViewAdapter;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;
import com.valrovo.jidepi.view.CustomListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the search button and as the HttpResponseListener for every
 * request it starts, so response must switch on the flag to tell the three request kinds apart.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, HttpResponseListener {
	private View allView; // 整个页面填充进来的view是以此为基准；
	private ArrayList<Category> listData = new ArrayList<Category>(); // 作为适配器的参数;
	private RelativeLayout tv_search; // 搜索按钮
	private MainListViewAdapter adapter;
	private CustomListView customListView;
	/**
	 * Flat list of parsed entries in server order; jsonData replaces it, footJsonData appends to
	 * it, and getData or footGetData group it into listData.
	 */
	List<MyInfoTime> list = new ArrayList<MyInfoTime>();
	String text = null;
	/**
	 * Scratch object for the entry being parsed; each loop pass assigns a new instance before
	 * filling it, so entries already in list are never overwritten.
	 */
	MyInfoTime mInfoTime = null;
	/**
	 * Page sent with load-more requests; onLoadMore raises it before the request and response
	 * lowers it again when that page fails, so a failed page is requested again next time.
	 */
	private int page = 1;
	private ImageView loading_iamg;
	private boolean output = true;
	/**
	 * Set when a parsed entry has comic_id equal to the string "null"; cleared by the handler and
	 * at the start of footJsonData.
	 */
	private Boolean finish = false;
	/**
	 * Request flags passed to MyHttpRequest and matched in response; httpFlag_toLoad and
	 * httpFlag_refresh also serve as mHandler message codes, which works because 2 and 3 differ
	 * from the handler's own codes 0 and 1.
	 */
	private final int httpFlag_getData = 11;
	private final int httpFlag_toLoad = 2;
	private final int httpFlag_refresh = 3;
	private final int handlerFlag_getDataT = 1;
	private final int handlerFlag_getDataF = 0;
	int id;

	public HomeFragment() { // 系统重建页面时用
	}

	public HomeFragment(String text, int id) {
		this.text = text;
		this.id = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initUI must run before requestData, because the response path uses the list view and
		// loading image it looks up.
		allView = inflater.inflate(R.layout.activity_gridview0, null);
		initUI();
		requestData();
		return allView;
	}

	private void initUI() {
		customListView = (CustomListView) allView.findViewById(R.id.gv_grid);
		loading_iamg = (ImageView) allView.findViewById(R.id.loading_iamg2);
		// The indicator ends up visible while the first request is in flight; the handler hides it
		// on both success and failure.
		loading_iamg.setVisibility(View.GONE);
		loading_iamg.setVisibility(View.VISIBLE);
		customListView.setCanLoadMore(true);
		customListView.setCanRefresh(true);
		customListView.setAutoLoadMore(true);
		customListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh always asks for page 1 under its own flag, so its result replaces list
				// instead of appending.
				String url = "http://api.sample-host.example/Getpacdata/gettup?&page=1"
						+ Constants.genal(getActivity()
								.getApplicationContext());
				MyHttpRequest myHttpRequest = new MyHttpRequest(url,
						HomeFragment.this, httpFlag_refresh);
				myHttpRequest.connect();
			}
		});
		// 加载更多;
		customListView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// page is raised before the request is built so footerRefresh asks for the next
				// page; response undoes this on failure.
				page++;
				if (finish == true) {
					// When the previous parse reached the end of the data, a message with code 404
					// is posted; the next page is requested either way.
					Message msg = new Message();
					msg.what = 404;
					mHandler.sendMessage(msg);
				}
				footerRefresh(); // 刷新;
			}
		});

		tv_search = (RelativeLayout) allView.findViewById(R.id.id_iv_right);
		tv_search.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 请求网络数据.
	 * 
	 */
	private void requestData() {
		// Uses the current page, which is 1 on first creation; the rest of the query comes from
		// Constants.genal.
		String url = "http://api.sample-host.example/Getpacdata/gettup?&page=" + page
				+ Constants.genal(getActivity().getApplicationContext());
		getURLResponse(url);
	}

	/**
	 * 解析json数据.
	 */
	public Boolean jsonData(String data) {
		// An empty body returns false without touching list; otherwise list is cleared first, so a
		// parse error leaves it empty and returns false.
		if (data.equals("")) {
			return false;
		} else {
			list.clear();
			try {
				JSONArray array = new JSONArray(data); // 解析;
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i); // 取数组里的对象;
					mInfoTime = new MyInfoTime();
					String comic_id = object.getString("comic_id");
					// An entry whose comic_id reads as the string "null" marks the end of data and
					// is not added, but later entries are still read. An empty array adds nothing
					// yet returns true.
					if (object.getString("comic_id").equals("null")) { // 没有数据了;
						finish = true;
					} else {
						mInfoTime.setId(comic_id);
						mInfoTime.setComic_height(object
								.getString("comic_height"));
						mInfoTime.setTime(object.getString("create_time"));
						mInfoTime.setHead_img(object.getString("comic_thumb"));
						mInfoTime
								.setAuthor_name(object.getString("author_name"));
						mInfoTime
								.setCartoon_name(object.getString("comic_title"));
						mInfoTime.setCartoon_condition(object
								.getString("comic_hadsee"));
						list.add(mInfoTime);
					}
				}
				return true; // 返回true;
			} catch (Exception e) {
				e.printStackTrace();
				return false; // 返回false
			}
		}
	}

	// 请求网络数据;
	private void getURLResponse(String strUrl) {
		// The reply comes back to response under httpFlag_getData, which parses and groups the
		// data before posting to the handler.
		MyHttpRequest myHttpRequest = new MyHttpRequest(strUrl, HomeFragment.this,httpFlag_getData);
		myHttpRequest.connect();
		
	}

	/**
	 * 将数据预处理.
	 * 
	 */
	private void getData() {
		// Groups list by getTime into a LinkedHashMap, so categories follow the order in which
		// each time first appears: entries with times A, B, A give category A with the first and
		// third entry, then B with the second.
		listData.clear();
		Map<String, List<MyInfoTime>> infos = new LinkedHashMap<String, List<MyInfoTime>>();
		for (int i = 0; i < list.size(); i++) {
			if (infos.containsKey(list.get(i).getTime())) {
				infos.get(list.get(i).getTime()).add(list.get(i));
			} else {
				List<MyInfoTime> items = new ArrayList<MyInfoTime>();
				items.add(list.get(i));
				infos.put(list.get(i).getTime(), items);
			}
		}
		Object nexts[] = infos.keySet().toArray();
		Arrays.sort(nexts);
		for (String time : infos.keySet()) {
			Category categoryOne = new Category(time);
			List<MyInfoTime> cartonss = infos.get(time);
			for (MyInfoTime cartoons : cartonss) {
				categoryOne.addItem(cartoons);
			}
			listData.add(categoryOne);
		}
	}

	/**
	 * 点击搜索按钮事件.
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Opens SearchActivity with an enter animation and no exit animation for this screen.
		Intent i = new Intent(getActivity(), SearchActivity.class);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.activity_open_enter, 0);
	}

	// 加载更多数据的方法;
	private void footerRefresh() {
		String url = "http://api.sample-host.example/Getpacdata/gettup?&page=" + page
				+ Constants.genal(getActivity().getApplicationContext());
		MyHttpRequest myHttpRequest2 = new MyHttpRequest(url, HomeFragment.this, httpFlag_toLoad);
		myHttpRequest2.connect();
	}

	// 解析加载更多的数据;
	private Boolean footJsonData(String data) {
		// Unlike jsonData, list is kept and new entries are appended; finish is reset first so
		// only this page decides whether the end was reached.
		if (data.equals("")) {
			return false;
		} else {
			finish = false;
			try {
				JSONArray array = new JSONArray(data); // 解析;
				for (int i = 0; i < array.length(); i++) {

					JSONObject object = array.getJSONObject(i); // 取数组里的对象;
					mInfoTime = new MyInfoTime();
					String comic_id = object.getString("comic_id");

					if (!object.getString("comic_id").equals("null")) { // 有数据;
						/**************************************************************************************/
						// 判断是否重复，是否有相同的comic_id;
						int maxCount = 20; // 遍历次数上限;
						// Only the tail of list is searched: maxCount drops before its test, so at
						// most 19 entries are compared. With 30 entries, indices 29 down to 11 are
						// checked, so an id seen only at index 5 is added again.
						int bottom = list.size(); // 从列表底部往上查找;
						boolean isRepeat = false; // 标识是否重复;不重复;
						for (int i2 = bottom; i2 > 0; i2--) {
							maxCount--;
							if (maxCount <= 0) // 最多看底19条;
								break;
							if (comic_id.equals(list.get(i2 - 1).getId()) == true) {
								isRepeat = true; // 有重复数据;
								Log.i("tag1", "重复数据comic_title:"
										+ object.getString("comic_title"));
								Log.i("tag1", "重复数据comic_id:" + comic_id);
								break;
							}
						}
						/**************************************************************************************/
						if (isRepeat == false) {
							mInfoTime.setId(comic_id);
							mInfoTime.setComic_height(object
									.getString("comic_height"));
							mInfoTime.setTime(object.getString("create_time"));
							mInfoTime.setHead_img(object
									.getString("comic_thumb"));
							mInfoTime.setAuthor_name(object
									.getString("author_name"));
							mInfoTime.setCartoon_name(object
									.getString("comic_title"));
							mInfoTime.setCartoon_condition(object
									.getString("comic_hadsee"));
							list.add(mInfoTime);
						}
					} else {
						finish = true;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	// 加载更多数据;
	private void footGetData() {
		// Rebuilds listData from the whole of list, old and new entries alike, with the same
		// first-appearance grouping as getData.
		listData.clear();
		Map<String, List<MyInfoTime>> infos = new LinkedHashMap<String, List<MyInfoTime>>();
		for (int i = 0; i < list.size(); i++) {
			if (infos.containsKey(list.get(i).getTime())) {
				infos.get(list.get(i).getTime()).add(list.get(i)); // contains
																	// 是否包含某个key；
			} else {
				List<MyInfoTime> items = new ArrayList<MyInfoTime>();
				items.add(list.get(i));
				infos.put(list.get(i).getTime(), items); // items(即list)的值对应入一个数组;
			}
		}
		Object nexts[] = infos.keySet().toArray();
		Arrays.sort(nexts);
		for (String time : infos.keySet()) {
			Category categoryOne = new Category(time);

			List<MyInfoTime> cartonss = infos.get(time);

			for (MyInfoTime cartoons : cartonss) {
				categoryOne.addItem(cartoons);
			}
			listData.add(categoryOne);
		}
	}

	private void log(String string) {
		// Writes through PrintTool only while output is true.
		if (output)
			PrintTool.Log_i("HomeFragment", string);
	}

	/**
	 * 处理handler中的消息.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure ends both the load-more and refresh states and hides the loading image,
			// leaving the current adapter as it is.
			case handlerFlag_getDataF: // 就是case 0;
				finish = false;
				customListView.onLoadMoreComplete();
				customListView.onRefreshComplete();
				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				break;
			case handlerFlag_getDataT:
				// A new adapter is built over listData and page goes back to 1; this case is also
				// reached from the load-more and refresh cases when no adapter exists yet.
				page = 1;
				finish = false;
				adapter = new MainListViewAdapter(getActivity(), listData);
				customListView.setAdapter(adapter);

				loading_iamg.clearAnimation();
				loading_iamg.setVisibility(View.GONE);
				break;
			case httpFlag_toLoad:
				footGetData(); // 在主线程改listData，紧接着通知适配器
				customListView.onLoadMoreComplete();
				if (adapter == null) // 首次加载失败时还没有适配器
					sendEmptyMessage(handlerFlag_getDataT);
				else
					adapter.notifyDataSetChanged();
				break;
			case httpFlag_refresh:
				getData(); // 在主线程改listData，紧接着通知适配器
				// A refresh always brings back page 1, so page and finish are reset to match it.
				page = 1;
				finish = false;
				if (adapter == null) // 首次加载失败时还没有适配器
					sendEmptyMessage(handlerFlag_getDataT);
				else
					adapter.notifyDataSetChanged();

				customListView.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	public void response(int responseCode, String message, int httpFlag) {
		// Each branch parses here before posting either its success code or handlerFlag_getDataF;
		// a non-200 code and a parse that returns false are handled the same way.
		switch (httpFlag) {
		case httpFlag_toLoad:
			if (responseCode == 200) {
				Boolean ret = footJsonData(message);
				if (ret) {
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
		case httpFlag_refresh:
			if (responseCode == 200) {
				Boolean ret = jsonData(message);
				if (ret) {
					mHandler.sendEmptyMessage(httpFlag_refresh);
				} else {
					mHandler.sendEmptyMessage(handlerFlag_getDataF);
				}
			} else {
				mHandler.sendEmptyMessage(handlerFlag_getDataF);
			}
			break;
		case httpFlag_getData:
			if (responseCode == 200) {
				Boolean ret = jsonData(message);
				if (ret) {
					// Unlike the refresh path, grouping into listData happens here before the
					// post, and the handler then only builds the adapter.
					getData();
					mHandler.sendEmptyMessage(handlerFlag_getDataT);
				} else {
					mHandler.sendEmptyMessage(handlerFlag_getDataF);
				}
			} else {
				mHandler.sendEmptyMessage(handlerFlag_getDataF);
			}
			break;
		}

	}
}
