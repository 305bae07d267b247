/*
 * Offers two static helpers: a check for a connected active network, and a blocking read of a
 * URL's whole body as text.
 */
package com.mivatra.ultilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NetworkUtility {

	/** True when the active network is connected. */
	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null, which gives false here.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/** Returns the text at the URL, read as UTF-8. */
	public static String getStringFromUrl(String url) throws IOException {
		// The stream opens and is read on the calling thread, so this must not run on the UI
		// thread; the finally closes it even when reading throws.
		InputStream input = new URL(url).openStream();
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = input.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
			// Bytes are gathered first and decoded once, so a multi-byte character split across
			// two 1024-byte reads stays intact.
			return text.toString("UTF-8");
		} finally {
			input.close();
		}
	}
}
