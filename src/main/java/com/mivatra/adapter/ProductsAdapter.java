/*
 * Binds a list of ProductObject entries to rows that show a name, a price and a buy-or-accept
 * icon, and turns a tap on that icon into one of three flows: re-download an owned item, unlock a
 * free session, or launch an in-app purchase through IabHelper. The tapped row is stored in
 * currentPosition, and the later dialog buttons and billing callbacks read it to choose their
 * product. Each of these flows ends by building a three-element array (download URL, zip file
 * name, session name) and passing it to DownloadSessionAsyncTask. The class also holds a
 * DownloadManager enqueue with a completion receiver, and a local AsyncTask that streams a file to
 * external storage under a progress dialog and then unzips it.
 */
package com.mivatra.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatra.ProductDetailActivity;
import com.mivatra.R;
import com.mivatra.asynctasks.DownloadSessionAsyncTask;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.inapp.util.IabHelper;
import com.mivatra.inapp.util.IabResult;
import com.mivatra.inapp.util.Inventory;
import com.mivatra.inapp.util.Purchase;
import com.mivatra.object.ProductObject;
import com.mivatra.ultilities.NetworkUtility;
import com.mivatra.ultilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ProductsAdapter extends BaseAdapter {
	/**
	 * Set by the buy-icon click and read later by the dialog buttons and purchase callbacks. A tap
	 * on another row before a callback arrives makes that callback act on the newer row.
	 */
	private int currentPosition;
	private IabHelper mHelper;

	private Context mContext;
	private List<ProductObject> lsProduct;
	private LayoutInflater mInflater;

	private SharedPreferences mPrefs;
	SharedPreferences.Editor editor;

	Activity activity;
	private Dialog dialog;
	private String TAG = "ProductsAdapter";

	public ProductsAdapter(Context context, List<ProductObject> list, IabHelper helper, Activity homeActivity) {
		this.mContext = context;
		this.lsProduct = list;
		mInflater = LayoutInflater.from(context);
		mHelper = helper;
		activity = homeActivity;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		if (lsProduct != null && lsProduct.size() > 0) {
			return lsProduct.size();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return lsProduct.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ProductObject object = lsProduct.get(position);
		// Inflating and looking up child views happens only for a new row. A recycled row gets its
		// cached ViewHolder back from the view tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_product, null);
			holder = new ViewHolder();
			holder.productName = (TextView) convertView.findViewById(R.id.txtNameProduct);
			holder.productPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.imgPurchase = (ImageView) convertView.findViewById(R.id.btnBuy);
			holder.llDetail = (LinearLayout) convertView.findViewById(R.id.ll_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.productName.setText(object.getProductName());
		holder.productPrice.setText(object.getProductPrice());
		// Both branches set the icon because a recycled row may still show the other state's
		// image.
		if (object.isPurchased()) {
			holder.imgPurchase.setImageResource(R.drawable.accept);
		} else {
			holder.imgPurchase.setImageResource(R.drawable.purchase);
		}
		// The listeners are replaced on every bind, so a recycled row's clicks refer to its
		// current position rather than the one it was first built for.
		holder.imgPurchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPosition = position;
				// Owned items get a re-download confirmation. Unowned free sessions get an unlock
				// confirmation. Every other item goes to the billing flow.
				if (lsProduct.get(position).isPurchased()) {
					if (dialog != null)
						dialog.dismiss();
					dialogDownload();
				} else {
					if (lsProduct.get(position).isFreeSession()) {
						if (dialog != null)
							dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(R.string.downloadfree_dialog).setTitle(R.string.download).setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}

						}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface yesDialog, int which) {
								yesDialog.dismiss();
								mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								editor = mPrefs.edit();
								// FREE_SESSION holds the names of the sessions taken so far,
								// joined by semicolons. For example, an empty value plus "Intro"
								// stores "Intro", and a later "Calm" then stores "Intro;Calm".
								String freeSession = mPrefs.getString(ConstantVariable.FREE_SESSION, "");
								String param = "";
								if (freeSession.equals("")) {
									param = lsProduct.get(currentPosition).getProductName();
								} else {
									param = freeSession + ";" + lsProduct.get(currentPosition).getProductName();
								}
								editor.putString(ConstantVariable.FREE_SESSION, param);
								editor.commit();
								// Element 0 is the URL, with spaces in the name replaced by %20.
								// Element 1 is the name plus EXTEND_ZIP with its spaces kept, and
								// element 2 is the bare name. For example, "Deep Sleep" becomes
								// "Deep%20Sleep" in the URL but stays "Deep Sleep" in the file
								// name.
								String path[] = { "http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
										lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName() };
								// The item is marked purchased before notifyDataSetChanged, so the
								// row redraws with the accept icon and later taps go to the
								// re-download dialog.
								lsProduct.get(currentPosition).setPurchased(true);
								notifyDataSetChanged();
								startDownload(path);

							}

						});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// The purchase result arrives in mPurchaseFinishedListener; 10001 is the
						// request code handed to the helper.
						mHelper.launchPurchaseFlow(activity, lsProduct.get(position).getProductId(), 10001, mPurchaseFinishedListener, "");
					}
				}

			}
		});
		holder.llDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
				// The detail screen receives only the product name, not the object or its
				// position.
				intent.putExtra(ConstantVariable.PRODUCT_NAME, lsProduct.get(position).getProductName());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView productName, productPrice;
		ImageView imgPurchase;
		LinearLayout llDetail;
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase returns without any message. A successful one continues only when
			// the returned SKU matches the product at currentPosition.
			if (result.isFailure()) {
				return;
			}
			else if (purchase.getSku().equals(lsProduct.get(currentPosition).getProductId())){
				consumeItem();
			}
		}
	};

	/**
	 * Only queries the inventory asynchronously. The download is started from
	 * mReceivedInventoryListener once the query returns.
	 */
	public void consumeItem() {
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A successful query alone counts as confirmation; the returned Inventory is not
			// inspected before the item is marked purchased and downloaded.
			if (result.isFailure()) {

				Toast.makeText(mContext, "Purchase Fail. Please try it again.", Toast.LENGTH_SHORT).show();
			} else {
				lsProduct.get(currentPosition).setPurchased(true);
				notifyDataSetChanged();
				String path[] = { "http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
						lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName() };
				startDownload(path);
			}
		}
	};

	/**
	 * Runs the same mark, redraw and download steps as the inventory listener, but it is driven by
	 * a consume result.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (result.isSuccess()) {
				lsProduct.get(currentPosition).setPurchased(true);
				notifyDataSetChanged();
				String path[] = { "http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
						lsProduct.get(currentPosition).getProductName() + ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName() };
				startDownload(path);
			} else {
				Toast.makeText(mContext, "Purchase Fail. Please try it again.", Toast.LENGTH_SHORT).show();

			}
		}
	};

	/**
	 * Within this class, this is the only path that checks connectivity before starting a
	 * download. Without a connection it shows a toast and starts nothing.
	 */
	private void dialogDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.download_dialog).setTitle(R.string.download).setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}

		}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String path[] = { "http://downloads.example/sessions/" + lsProduct.get(currentPosition).getProductName().replace(" ", "%20") + ConstantVariable.EXTEND_ZIP,
						lsProduct.get(currentPosition).getProductName()+ConstantVariable.EXTEND_ZIP, lsProduct.get(currentPosition).getProductName() };
				if(NetworkUtility.haveNetworkConnection(mContext)){
				startDownload(path);
				}else{
				Utilities.showNoInternetConnectionToast(mContext);
				}
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Starts downloading a session.<br/>
	 * 
	 * @param path
	 *            download URL, zip file name and session name.
	 */
	private void startDownload(String[] path) {
		// A fresh task is created for every call, because an AsyncTask instance can be executed
		// only once.
		new DownloadSessionAsyncTask(mContext).execute(path);
	}

	/**
	 * Uses params[0] as the URL and params[2] as the notification title. params[1] only supplies
	 * the extension for the MIME type.
	 */
	private void downloadManager(String[] params) {
		String url = params[0];
		String fileName = params[2];

		dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		// the MIME type comes from the extension of the zip file name
		Log.v(TAG, "getMimeType(params[1]):" + getMimeType(params[1]));
		request.setMimeType(getMimeType(params[1]));
		request.setTitle(fileName);
		// The id goes into the static enqueue field, so a second enqueue replaces the id that the
		// receiver queries.
		enqueue = dm.enqueue(request);
		System.out.println("DONELOAD::" + fileName+"\n"+url);
	}

	/**
	 * On a completion broadcast, the receiver looks up the stored enqueue id rather than the
	 * broadcast's own id, and logs the status. Any other action is logged as success only when it
	 * equals "DownloadSuccessful".
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				System.out.println("ACTION_DOWNLOAD_COMPLETE");
				intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(enqueue);
				// dm is assigned only in downloadManager, so that method must run before a
				// completion broadcast reaches this receiver.
				Cursor c = dm.query(q);
				if (c.moveToFirst()) {
					int status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(status)) {
						Log.v(TAG, "Download successful");
					} else if (DownloadManager.STATUS_FAILED == c.getInt(status)) {
						Log.v(TAG, "Download failed");
					} else {
						Log.v(TAG, "Download failed last else");
					}
				}
			} else if(action.equals("DownloadSuccessful")) {
				Log.v(TAG, "ELSE--Download successful");
			} else{
				Log.v(TAG, "ELSE--Download failed");
			}
		}
	};
	private DownloadManager dm;
	public static long enqueue;


	/**
	 * The extension is taken from the string with MimeTypeMap, and an unknown extension gives a
	 * null type. For example, a name ending in .zip maps to the zip MIME type.
	 */
	public String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return type;
	}

	/**
	 * Background Async Task to download file
	 */
	private class DownLoad extends AsyncTask<String, Integer, Integer> {

		/********************** Progress Dialog ************************/
		private ProgressDialog mProgressDialog;

		/********************* Length of file ************************/
		private int lenghtOfFile;

		/********************** Start execution ******************************/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog runs from 0 to 100 in horizontal style and cannot be cancelled, so it
			// stays until onPostExecute dismisses it.
			mProgressDialog = new ProgressDialog(mContext);

			mProgressDialog.setTitle(mContext.getResources().getString(R.string.downloading));

			mProgressDialog.setMessage(mContext.getResources().getString(R.string.plese_wait_complete_downloading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
			mProgressDialog.setCancelable(false);

		}

		/********************** Download file in background **********************/
		@Override
		protected Integer doInBackground(String... params) {
			int percent = 0;
			String urlPath = params[0];
			String filePath = params[1];
			String folderName = params[2];
			mProgressDialog.setTitle(folderName);
			Log.v(TAG,"doInBackground--urlPath--params[0]::"+params[0]);
			Log.v(TAG,"doInBackground--fileName--params[1]::"+params[1]);

			/******************** Create new folder if not exist **********************/
			File folder = new File(Environment.getExternalStorageDirectory() + ConstantVariable.MIVATRA_FOLDER);
			// mkdir creates only the last path level, so the parent storage directory must already
			// exist.
			if (!folder.exists()) {
				folder.mkdir();
			}
			FileOutputStream output = null;
			InputStream input = null;
			try {
				URL url = new URL(urlPath);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				/******************** Getting lenght of file *****************************/
				lenghtOfFile = conexion.getContentLength();
				Log.v(TAG, "Download-doInBackground--Length of file in bytes: " + lenghtOfFile);

				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				// Free space is converted to whole megabytes (1048576 bytes each) and only logged;
				// it is not compared with the file length.
				long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				long megAvailable = bytesAvailable / 1048576;
				Log.v(TAG, "Available MB : " + megAvailable);

				input = null;
				try {
					// A SocketException here is logged and leaves input null. The read loop then
					// throws, and the outer catch handles it.
					input = url.openStream();
				} catch (SocketException e) {
					Log.v(TAG, "SocketException--Message:" + e.getMessage());
					e.printStackTrace();
				}

				// The zip is written into the folder under the name from params[1], replacing any
				// file that already has that name.
				output = new FileOutputStream(folder + "/" + filePath);

				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					percent = (int) ((total * 100) / lenghtOfFile);
					publishProgress(percent);
					output.write(data, 0, count);
				}

				// The finally block closes both streams again.
				input.close();
				output.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			long fileSize = filePath.getBytes().length;
			Log.v(TAG, "File length:" + fileSize + "lenghtOfFile" + lenghtOfFile);
			// Runs after the try block whatever its outcome, so it is reached even when the
			// download threw. It unpacks the zip inside the same folder.
			Utilities.unpackZip(mContext, folder.getAbsolutePath(), filePath);
			// The task's result is the last percent that was computed, not a success flag.
			return percent;
		}

		/*
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
			// At 100 the message switches to the extraction text, because unpacking follows the
			// read loop on the same background thread.
			if (progress[0] == 100) {
				mProgressDialog.setMessage(mContext.getResources().getString(R.string.extract_file));
			}

		}

		/****************** After downloading complete dismiss the dialog *******************/
		@Override
		protected void onPostExecute(Integer percent) {
			super.onPostExecute(percent);
			// This runs only after doInBackground returns, which is after the unzip, so the dialog
			// covers both the download and the extraction.
			mProgressDialog.dismiss();

		}
	}

}
