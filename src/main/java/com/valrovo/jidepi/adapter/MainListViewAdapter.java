/*
 * Flattens a list of Category objects into one ListView sequence. Each category occupies
 * getItemCount() consecutive positions, and the first is rendered as a title row. getCount sums
 * these sizes. getItem and getItemViewType walk the categories with a running start offset to map
 * a flat position back to a category and an index within it. getView inflates or recycles a title
 * or comic row and sizes the cover from a shared height. Tapping a comic row opens JianBoActivity
 * with that row's MyInfoTime.
 */
package com.valrovo.jidepi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.jidepi.R;
import com.valrovo.jidepi.activity.JianBoActivity;
import com.valrovo.jidepi.sliding.fragment.Category;
import com.valrovo.jidepi.sliding.fragment.MyInfoTime;
import com.valrovo.jidepi.task.cache.ImageLoader;
import com.valrovo.jidepi.tool.PrintTool;
import com.valrovo.jidepi.utils.Constants;

import java.util.ArrayList;

public class MainListViewAdapter extends BaseAdapter {

	private ArrayList<Category> mListData;
	private LayoutInflater mInflater;
	private ImageLoader imgloader;
	private Context context;
	private final static int TYPE_CATEGORY_ITEM = 0;// 标题布局
	private final static int TYPE_ITEM = 1;// 帖子布局
	private final static int TYPE_LAST = 2;// 最下面转圈圈加载布局
	private boolean jj = false;
	/**
	 * Shared across all rows: it is overwritten whenever a new comic row is inflated, and bound
	 * rows are resized to it.
	 */
	private int Firstheight = 0; // 作品第一的封面高度


	public MainListViewAdapter(Context context, ArrayList<Category> pData) {
		this.mListData = pData;
		this.mInflater = LayoutInflater.from(context);
		imgloader = new ImageLoader(context);
		this.context = context;
	}

	/**
	 * For example, categories with 3 and 4 items give 7 positions.
	 */
	public int getCount() {
		int count = 0;
		if (mListData != null) {
			for (Category category : mListData) {
				count += category.getItemCount();
			}
		}
		return count;
	}

	/**
	 * Returning false makes ListView consult isEnabled per position, which keeps title rows from
	 * being clicked or selected.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_CATEGORY_ITEM;
	}

	public Object getItem(int position) {
		// Subtracting each category's start offset finds the owning category. With sizes 3 and 4,
		// position 4 gives 4-0=4, which is not below 3. Then 4-3=1, so the result is the second
		// category's item 1.
		if (mListData != null && position >= 0 && position <= getCount()) {
			int categroyFirstIndex = 0;
			for (Category category : mListData) {
				int size = category.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < (size)) {
					return category.getItem(categoryIndex);
				}
				categroyFirstIndex += size;
			}
		}
		return null;
	}

	public int getItemViewType(int position) {
		if (position > getCount()) {
			return TYPE_LAST;

		} else {
			// A position is a title exactly when it equals some category's start offset. With
			// sizes 3 and 4, positions 0 and 3 are titles and the rest are items.
			if (mListData != null && position >= 0 && position <= getCount()) {
				int categroyFirstIndex = 0;
				for (Category category : mListData) {
					int size = category.getItemCount();
					int categoryIndex = position - categroyFirstIndex;
					if (categoryIndex == 0) {
						return TYPE_CATEGORY_ITEM;
					}
					categroyFirstIndex += size;
				}
			}
			return TYPE_ITEM;
		}
	}
	
	public int getViewTypeCount() {
		return 2;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case TYPE_CATEGORY_ITEM:
			CategoryViewHolder categoryViewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_home_title,
						null);
				categoryViewHolder = new CategoryViewHolder();
				categoryViewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(categoryViewHolder);
			} else {
				categoryViewHolder = (CategoryViewHolder) convertView.getTag();
			}
			// The item at a category's first index is treated as the title text and cast to
			// String.
			String itemValue = (String) getItem(position);
			categoryViewHolder.tv_title.setText(itemValue);
			break;
		case TYPE_ITEM:
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_main, null);
				holder = new ViewHolder();
				holder.author_name = (TextView) convertView.findViewById(R.id.author_name);
				holder.caricature_name = (TextView) convertView
						.findViewById(R.id.caricature_name);
				holder.relative_img = (RelativeLayout) convertView
						.findViewById(R.id.relative_img);
				holder.img_back = (ImageView) convertView
						.findViewById(R.id.img_back);
				holder.img = (ImageView) convertView
						.findViewById(R.id.img);
				// 设置高度
				String heigtString = ((MyInfoTime) getItem(position))
						.getComic_height();
				// If parsing fails, Firstheight keeps its previous value, or stays 0 so that no
				// size is applied.
				try {
					Firstheight = Integer.parseInt(heigtString);
				} catch (Exception e) {
				}
				if (Constants.width > 0 && Firstheight > 0) {
					ViewGroup.LayoutParams params = holder.relative_img
							.getLayoutParams();
					params.width = Constants.width;
					params.height = Firstheight;
					holder.relative_img.setLayoutParams(params);
					log("设置高度:" + Firstheight);
				}

				holder.img_back.setVisibility(View.GONE);
				holder.img_back.setVisibility(View.VISIBLE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img_back.setVisibility(View.GONE);
			holder.img_back.setVisibility(View.VISIBLE);
			String heigtString = ((MyInfoTime) getItem(position))
					.getComic_height();
			int height = 0;
			try {
				height = Integer.parseInt(heigtString);
			} catch (Exception e) {
			}
			// 设置高度
			if (height != Firstheight && (Constants.width > 0 && Firstheight > 0)) {
				ViewGroup.LayoutParams params = holder.relative_img.getLayoutParams();
				params.width = Constants.width;
				params.height = Firstheight;
				holder.relative_img.setLayoutParams(params);
			}
			
			holder.author_name.setText("作者: "
					+ ((MyInfoTime) getItem(position)).getAuthor_name());
			holder.caricature_name.setText((((MyInfoTime) getItem(position))
					.getCartoon_name()));
			// Setting the transparent drawable first stops a recycled row from showing the
			// previous item's cover until DisplayImage supplies the new one.
			holder.img.setImageResource(R.drawable.img_transparent);
			imgloader.DisplayImage(((MyInfoTime) getItem(position))
					.getHead_img(), holder.img, false);
			
			// A fresh listener is attached on every bind so it captures the current position
			// rather than the one this recycled view had before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, JianBoActivity.class);
					// The extra is read back under the key "cartonInfo", so MyInfoTime must be
					// Serializable or Parcelable for putExtra to accept it.
					intent.putExtra("cartonInfo", (MyInfoTime)getItem(position));
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							R.anim.activity_open_enter, 0);
				}
			});
			break;
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView img, img_back;
		TextView caricature_name, author_name;
		RelativeLayout relative_img;
	}

	private class CategoryViewHolder {
		TextView tv_title;
	}

	private void log(String string) {
		PrintTool.Log_i("MainListViewAdapter", string);
	}
}
