/*
 * Shows a product's splash image and its instruction text, both fetched from URLs built from the
 * product name passed in the intent. The image is loaded through imageThreadLoader. Loader fetches
 * the text off the main thread behind a progress dialog and sets it once the fetch finishes.
 */
package com.mivatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.ultilities.MyProgressDialog;
import com.mivatra.ultilities.NetworkUtility;

public class ProductDetailActivity extends BaseActivity {
	ImageView imgSplash;
	Context mContext;
	TextView productContent;
	String strContent;
	String productName;
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		settingCommon();
		mContext = this;
		productName = getIntent().getStringExtra(ConstantVariable.PRODUCT_NAME);
		imgSplash = (ImageView) findViewById(R.id.audio_image);
		productContent = (TextView) findViewById(R.id.audio_content);
		String strSplash = "http://media.example/sleepsoundly/"+productName+ConstantVariable.EXTEND_DOWNLOAD_SPLASH;
		// Only spaces are percent-encoded, so "Deep Rest" becomes "Deep%20Rest" and other special
		// characters pass through unchanged.
		strSplash = strSplash.replace(" ", "%20");
		imgSplash.setTag(strSplash);
		imageThreadLoader.displayImage(strSplash, this, imgSplash);
		menu.setSlidingEnabled(false);
		txtHeaderText.setText(productName);
		new Loader().execute();
		setAdd();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	private class Loader extends AsyncTask<Void, Void, Void> {
		MyProgressDialog dialog;
		String url = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown here on the main thread and dismissed in onPostExecute whether
			// or not the fetch succeeded.
			dialog = MyProgressDialog.show(ProductDetailActivity.this, "", "", false, true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				url = "http://media.example/sleepsoundly/"+productName+ConstantVariable.EXTEND_DOWNLOAD_INSTRUCTION;
				url = url.replace(" ", "%20");
				// Any failure is printed and swallowed, which leaves strContent null.
				// onPostExecute then keeps the text view as it was and still closes the dialog.
				strContent = NetworkUtility.getStringFromUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (strContent != null) {
				productContent.setText(strContent);
			}
			dialog.dismiss();
		}
	}
}
