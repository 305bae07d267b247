/*
 * Builds a Dialog whose whole content is one ProgressBar, shows it and hands it back for the
 * caller to dismiss.
 */
package com.mivatra.ultilities;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows a spinning progress bar until dismiss() closes it.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		ProgressBar progressBar = new ProgressBar(context);
		// With indeterminate true the bar spins without a progress value.
		progressBar.setIndeterminate(indeterminate);
		dialog.setContentView(progressBar);
		// cancelable decides whether the back key can close the dialog.
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
