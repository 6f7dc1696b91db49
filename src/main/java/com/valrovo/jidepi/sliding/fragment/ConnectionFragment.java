/*
 * Inflates the connection layout and fills its version text view with a label string followed by
 * the app's version name, read from the package manager through the attached activity.
 */
package com.valrovo.jidepi.sliding.fragment;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovo.jidepi.R;

public class ConnectionFragment extends Fragment {
	private TextView version_tv;
	private View connec;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		connec = inflater
				.inflate(R.layout.connection, container, false);
		version_tv = (TextView) connec.findViewById(R.id.version_tv);
		version_tv.setText(getVersion());
		return connec;
	}

	public String getVersion() {
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			String version = info.versionName;
			// The version name is appended right after the label resource text, with no separator
			// added here.
			return getString(R.string.more_top_about_version) + version;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the lookup, such as a missing package, gives the label followed by
			// the fixed text 1.0.0 instead.
			return getString(R.string.more_top_about_version) + "1.0.0";
		}
	}
}
