/*
 * Shows one author's header and the list of that author's works. onCreate fills the header from
 * intent extras (name, introduction, avatar URL), attaches an adapter over list and sends one GET
 * for the works. response parses the body with SearchActivity.jsonData and posts the result to
 * mHandler. The handler appends it to list and refreshes the ListView. Tapping a row opens
 * JianBoActivity with that work.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.HttpResponseListener;
import com.valrovo.jidepi.tool.MyHttpRequest;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;


/**
 * 作者的作品列表
 */
public class OpusListingActivity extends Activity implements HttpResponseListener {
	private ImageView opus_touxiang;// 作者头像
	private TextView opus_zuozhe;// 作者名
	private TextView opus_jianjie;// 作者简介
	private ListView opus_listview;
	/**
	 * Backing data for adapter; it is changed only inside mHandler, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<MyInfoTime> list = new ArrayList<MyInfoTime>();
	private BaseAdapter adapter;
	private String author_name;
	private final int httpFlag_opus = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opuslisting);
		Constants.applySelectedColor(this);
		Intent intent = getIntent();
		author_name = intent.getStringExtra("author_name");

		opus_touxiang = (ImageView) findViewById(R.id.opus_touxiang);
		opus_zuozhe = (TextView) findViewById(R.id.opus_zuozhe);
		opus_jianjie = (TextView) findViewById(R.id.opus_jianjie);
		opus_listview = (ListView) findViewById(R.id.opus_listview);
		opus_zuozhe.setText(author_name);
		opus_jianjie.setText(intent.getStringExtra("author_introduction"));
		// The avatar is loaded as a still image, since the isGif argument is false.
		new ImageLoader(this).DisplayImage(intent.getStringExtra("head_portrait"), opus_touxiang, false);

		adapter = new BaseAdapter() {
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
					convertView = getLayoutInflater().inflate(R.layout.opuslisting_listview, null);
				((TextView) convertView.findViewById(R.id.opus_name)).setText(list.get(position).getCartoon_name());
				// A fresh listener is set on every getView call, so a recycled row always opens
				// the work now at its position.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(OpusListingActivity.this, JianBoActivity.class);
						i.putExtra("cartonInfo", list.get(position));
						i.putExtra("name", 0);// 漫画页底部返回这里
						startActivity(i);
						overridePendingTransition(R.anim.activity_open_enter, 0);
					}
				});
				return convertView;
			}
		};
		opus_listview.setAdapter(adapter);

		// The author name is URL-encoded with the platform default charset. Constants.genal then
		// appends "&versions=...", which relies on the query already begun by "?author_name=".
		String url = "http://api.service.example/Getpacdata/authoropus?author_name=" + URLEncoder.encode(author_name)
				+ Constants.genal(this);
		log("url:" + url);
		MyHttpRequest request = new MyHttpRequest(url, this, httpFlag_opus);
		request.connect();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case httpFlag_opus:
				// Results are appended, not replaced. Only one request is made per screen, so list
				// ends up holding that single response.
				list.addAll((ArrayList<MyInfoTime>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void response(int code, String body, int flag) {
		// A non-200 reply posts nothing, so the list simply stays empty.
		if (code != 200)
			return;
		try {
			// Parsing runs here rather than in the handler. A parse exception is only logged, so
			// no message is posted and the list keeps its contents.
			mHandler.obtainMessage(httpFlag_opus, SearchActivity.jsonData(body)).sendToTarget();
		} catch (Exception e) {
			log("JSON出错:" + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.base_slide_right_out);
	}

	private void log(String string) {
		PrintTool.Log_i("OpusListingActivity", string);
	}
}
