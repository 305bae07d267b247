/*
 * Logs how finished downloads ended. For the system download-complete broadcast it looks up the
 * download by its id through DownloadManager and logs whether the status is successful, failed or
 * anything else. A "DownloadSuccessful" action and every other action are only logged.
 */
package com.mivatra.ultilities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class DownloadSessionReceiver extends BroadcastReceiver {
	private final String TAG = "DownloadSessionReceiver";	
	public DownloadSessionReceiver() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {

		// use the download manager to check the status of the download
		 DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		 String action = intent.getAction();
		 Log.v(TAG,"action:"+action);
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			
			System.out.println("ACTION_DOWNLOAD_COMPLETE");
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			Cursor c = mDownloadManager.query(query);
			// Only the first row is read, because filtering by a single id yields at most one row.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					Log.v(TAG,"Download successful");
				} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
					Log.v(TAG,"Download failed");
				}
				
				else {
					Log.v(TAG,"Download failed last else");
				}
			}
			// The cursor is closed whether or not a row was found.
			c.close();
		} else if(action.equals("DownloadSuccessful")) {
			Log.v(TAG,"ELSE--Download successful");
		} 
		else {
			Log.v(TAG,"ELSE--Download failed");
		}
	}
}
