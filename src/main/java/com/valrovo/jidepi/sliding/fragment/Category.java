/*
 * Holds a header name and its MyInfoTime items as one flat sequence, with the name at position 0
 * and the items after it.
 */
package com.valrovo.jidepi.sliding.fragment;

import java.util.ArrayList;
import java.util.List;

public class Category {
	private String mCategoryName;
	private List<MyInfoTime> mCategoryItem = new ArrayList<MyInfoTime>();

	public Category(String mCategroyName) {
		super();
		this.mCategoryName = mCategroyName;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void addItem(MyInfoTime pItemName) {
		mCategoryItem.add(pItemName);
	}

	public Object getItem(int pPosition) {
		// Position 3 returns the item at index 2; anything past the list throws.
		return pPosition == 0 ? mCategoryName : mCategoryItem.get(--pPosition);
	}

	public int getItemCount() {
		// Counts the header too, so an empty category reports 1.
		return mCategoryItem.size() + 1;
	}
}
