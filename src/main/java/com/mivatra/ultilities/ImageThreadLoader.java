package com.mivatra.ultilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from URLs off the UI thread.
 */
public class ImageThreadLoader {

	public ImageThreadLoader(Context context) {
	}

	/**
	 * Sets the bitmap at url on imageView, unless the view's tag has changed from url by the time
	 * it has loaded (the view was reused for another image).
	 */
	public void displayImage(final String url, final Activity activity, final ImageView imageView) {
		// Each call starts a new thread, and nothing is cached.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream input = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The caller must set the view's tag to url first, or the image is never
						// set.
						if (loaded != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		}).start();
	}
}
