/*
 * Handles download-manager broadcasts. When a finished download's id matches the one stored in
 * MySharedPreferences, it opens jidepi.apk from the app's external Downloads folder in the package
 * installer, then shows a completion toast.
 */
package com.valrovo.jidepi.tool;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class DownLoadCompleteReceiver extends BroadcastReceiver {

	private MySharedPreferences sp;

	@Override
	public void onReceive(Context context, Intent intent) {

		sp = new MySharedPreferences(context);
		Long downID = sp.lDownID();
		// A stored id of 0 means no download was recorded; the error toast is shown but handling
		// still continues below.
		if (downID == 0) {
			Toast.makeText(context, "下载出错", Toast.LENGTH_SHORT).show();
		}
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

			// Falls back to -1 when the broadcast has no id extra, so it matches only if -1 had
			// been stored.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downID == id) {
				File sdcripath = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				String path = sdcripath.getAbsolutePath() + "/jidepi.apk";
				File apkfile = new File(path);

				Intent apkintent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is required because a receiver's context is not an activity.
				apkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				apkintent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(apkfile);
				apkintent.setDataAndType(uri, "application/vnd.android.package-archive");
				context.startActivity(apkintent);

			}
			// Shown for every completion broadcast, including downloads with other ids.
			Toast.makeText(context, "比格漫画下载完成", Toast.LENGTH_SHORT).show();
		} else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
		}

	}

}
