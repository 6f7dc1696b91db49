/*
 * Shows a three-page image guide with a row of dots, then starts MainActivity. onCreate inflates
 * one page view and one dot for each entry of guideImages, so pages and points always have the
 * same length. GuideAdapter hands those prebuilt views to the ViewPager. showPage runs once for
 * page 0 and then on every page change, and updates the dots and the enter button.
 */
package com.valrovo.jidepi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrovo.jidepi.MainActivity;
import com.valrovo.jidepi.R;
import com.valrovo.jidepi.tool.PrintTool;

import java.util.ArrayList;

/**
 * 首次运行的引导页
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {
	/** 引导图片 */
	private final int[] guideImages = { R.drawable.splash1, R.drawable.splash2, R.drawable.splash3 };
	/**
	 * Page views built once in onCreate and reused by GuideAdapter whenever the pager needs them
	 * again.
	 */
	private ArrayList<View> pages = new ArrayList<View>();
	/**
	 * The dots start without any image; showPage gives each one its selected or unselected
	 * drawable.
	 */
	private ArrayList<ImageView> points = new ArrayList<ImageView>();
	private ViewPager viewpager;
	private LinearLayout ll;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		ll = (LinearLayout) findViewById(R.id.ll);
		btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(this);

		for (int i = 0; i < guideImages.length; i++) {
			View page = getLayoutInflater().inflate(R.layout.item_layout, null);
			((ImageView) page.findViewById(R.id.item_img)).setImageResource(guideImages[i]);
			pages.add(page);
			ImageView point = new ImageView(this);
			ll.addView(point);
			points.add(point);
		}
		viewpager.setAdapter(new GuideAdapter());
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// onPageSelected does not fire for the page shown when the adapter is first set, so page 0
		// is marked here by hand.
		showPage(0);
	}

	/** 圆点跟随页面，最后一页显示进入按钮 */
	private void showPage(int position) {
		for (int i = 0; i < points.size(); i++) {
			points.get(i).setImageResource(i == position ? R.drawable.splash_point1 : R.drawable.splash_point2);
		}
		// With three guide images the button shows only at position 2.
		btn.setVisibility(position == pages.size() - 1 ? View.VISIBLE : View.GONE);
		log("page:" + position);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(R.anim.activity_open_enter, 0);
		// Finishing removes the guide from the back stack, so pressing back in MainActivity does
		// not return here.
		finish();
	}

	class GuideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The same view objects are added again when a page comes back into range, and a view
			// that still has a parent cannot be added a second time.
			container.removeView((View) object);
		}
	}

	private void log(String string) {
		PrintTool.Log_i("WelcomeActivity", string);
	}
}
