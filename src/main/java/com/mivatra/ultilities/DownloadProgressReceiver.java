/*
 * Shows a horizontal progress dialog as soon as it is built and moves its bar as results arrive on
 * the given handler's thread. Only results with code SESSION_DOWNLOAD_PROGRESS are acted on: their
 * "progress" int, from 0 to 100, sets the bar, and at 100 the message switches to the extract-file
 * text.
 */
package com.mivatra.ultilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;

public class DownloadProgressReceiver extends ResultReceiver {
	private final String TAG = "DownloadProgressReceiver";
	private Context context;
	/**
	 * Static, so the dialog built by the most recent receiver replaces any earlier one for all
	 * code that reads this field.
	 */
	public static ProgressDialog mProgressDialog;
	public DownloadProgressReceiver(Handler handler,Context context) {
		super(handler);
		this.context = context;
		initializeProgressDialog();
		
	}

	private void initializeProgressDialog(){
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(context.getResources().getString(R.string.downloading));
		mProgressDialog.setMessage(context.getResources().getString(R.string.plese_wait_complete_downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.show();
		mProgressDialog.setCancelable(false);
	}
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if(resultCode == ConstantVariable.SESSION_DOWNLOAD_PROGRESS){
			int progress = resultData.getInt("progress");
			Log.v(TAG,"progress:"+progress);
			mProgressDialog.setProgress(progress);
			if (progress ==100){
				mProgressDialog.setMessage(context.getResources().getString(R.string.extract_file));
				
			}
		}
	}
}
