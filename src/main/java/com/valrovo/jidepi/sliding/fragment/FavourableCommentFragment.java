/*
 * Inflates the favourable comment layout and returns it as the fragment's view, binding no data.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrovo.jidepi.R;

public class FavourableCommentFragment extends Fragment {
	private Activity fActivity;
	View favView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false keeps the view unattached, because the framework adds the returned view to
		// the container itself.
		favView = inflater.inflate(R.layout.favourable_comment_fragment,
				container, false);
		return favView;
	}
}
