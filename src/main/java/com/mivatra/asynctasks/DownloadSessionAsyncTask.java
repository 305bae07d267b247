/*
 * Downloads one session zip in the background while a non-cancelable progress dialog is shown,
 * then records the outcome through SharedPrefHelper. Parameters arrive as URL, file name and
 * session name. The file is written in 1 KB chunks under the ConstantVariable.MIVATRA_FOLDER
 * directory on external storage, with a percentage published after each chunk. Afterwards, the
 * size of the zip read back from storage is compared with the server's content length; a match
 * marks success and unpacks the zip, and anything else marks failure. The dialog is created in
 * onPreExecute, updated in onProgressUpdate and dismissed in onPostExecute.
 */
package com.mivatra.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.ultilities.NetworkUtility;
import com.mivatra.ultilities.SharedPrefHelper;
import com.mivatra.ultilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadSessionAsyncTask extends AsyncTask<String, Integer, Integer> {
    private final String TAG = "DownloadSessionAsyncTask";
    private ProgressDialog mProgressDialog;
    private Context context;
    /**
     * Server-reported content length, where URLConnection gives -1 if it is unknown. It stays 0
     * when the connection fails before it is read, and the later size check relies on that.
     */
    private int lenghtOfFile;

    public DownloadSessionAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Built in onPreExecute because that runs on the UI thread, which the dialog requires.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(context.getResources().getString(R.string.downloading));
        mProgressDialog.setMessage(context.getResources().getString(R.string.plese_wait_complete_downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int percent = 0;
        InputStream input = null;
        FileOutputStream out = null;
        URL zipUrl;
        // The order must match the array built by the adapter: URL, file name to write, session
        // name.
        final String urlPath = params[0];
        final String fileName = params[1];
        final String sessionName = params[2];
        // The dialog may only be touched on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> mProgressDialog.setTitle(sessionName));
        Log.v(TAG, "doInBackground--urlPath--params[0]::" + params[0]);
        Log.v(TAG, "doInBackground--fileName--params[1]::" + params[1]);
        Log.v(TAG, "doInBackground--fileDownload::" + params[2]);

        // mkdir creates only the last directory level, so the parent storage directory must
        // already exist.
        File file = new File(Environment.getExternalStorageDirectory() + ConstantVariable.MIVATRA_FOLDER);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            zipUrl = new URL(urlPath);
            URLConnection conection = zipUrl.openConnection();

            // A stalled connect or read fails after 10 seconds instead of blocking the background
            // thread.
            conection.setConnectTimeout(10000);
            conection.setReadTimeout(10000);
            conection.connect();
            // getting file length
            lenghtOfFile = conection.getContentLength();
            Log.v(TAG, "Download-doInBackground--Length of file in bytes: " + String.valueOf(lenghtOfFile));

            // Free space is only logged, and the download goes ahead whatever the result.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                @SuppressWarnings("deprecation")
                long bytesAviable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                // 1048576 bytes is 1024 × 1024, one megabyte.
                long megAvailable = bytesAviable / 1048576;
                Log.v(TAG, "SDK <18--Available MB : " + megAvailable);
            } else {
                long bytesAviable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                long megAvailable = bytesAviable / 1048576;
                Log.v(TAG, "SDK >=18--Available MB : " + megAvailable);
            }
            input = conection.getInputStream();
            byte dataBuffer[] = new byte[1024];
            long total = 0;
            int count;
            // writing to the file
            out = new FileOutputStream(file + "/" + fileName);
            while ((count = input.read(dataBuffer)) != -1) {
                // After this onProgressUpdate will be called
                total += count;
                // The multiply is done in long, so large totals do not overflow. For example,
                // 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                percent = (int) ((total * 100) / lenghtOfFile);
                // Each published value reaches onProgressUpdate on the UI thread.
                publishProgress(percent);
                out.write(dataBuffer, 0, count);
            }
            input.close();
            out.close();
        } catch (SocketException e) {
            Log.v(TAG, "SocketException--Message:" + e.getMessage());
            Log.v(TAG, "haveNetworkConnection:" + NetworkUtility.haveNetworkConnection(context) + " Session name:" + sessionName);
            // State is marked failed here only when the device has no network; the size check
            // below records the final state either way.
            if (!NetworkUtility.haveNetworkConnection(context)) {
                mProgressDialog.dismiss();
                SharedPrefHelper.saveSessionDownloadState(context, sessionName, ConstantVariable.SESSION_DOWNLOAD_FAILED);
            }
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.v(TAG, "SocketTimeoutException--Message:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.v(TAG, "Exception--Message:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes whichever streams were opened when an exception skipped the closes inside the
            // try.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // File.length() returns 0 for a missing file, so an absent zip fails the comparison below.
        int downloadedZipFileSize = getDownloadedZipSize(Environment.getExternalStorageDirectory() + "//MivaTra/" + sessionName + ConstantVariable.EXTEND_ZIP);
        Log.v(TAG, " lenghtOfFile" + String.valueOf(lenghtOfFile) + "  downloadedZipFileSize:" + downloadedZipFileSize);
        // Only a whole download is unpacked; a connection that failed leaves no length.
        if (lenghtOfFile > 0 && downloadedZipFileSize == lenghtOfFile) {
            SharedPrefHelper.saveSessionDownloadState(context, sessionName, ConstantVariable.SESSION_DOWNLOAD_SUCCESS);
            // Unpack zip
            Utilities.unpackZip(context, file.getAbsolutePath(), fileName);
        } else {
            SharedPrefHelper.saveSessionDownloadState(context, sessionName, ConstantVariable.SESSION_DOWNLOAD_FAILED);
        }
        // The result is the last published percentage, or 0 if nothing was read.
        return percent;
    }

    private int getDownloadedZipSize(String downloadedZipPath) {
        return Integer.parseInt(String.valueOf(new File(downloadedZipPath).length()));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // The value is always an index from 0 to 100, matching setMax(100).
        mProgressDialog.setProgress(values[0]);
        // At 100% the message switches to extraction, because unpacking follows inside
        // doInBackground before the task ends.
        if (values[0] == 100) {
            mProgressDialog.setMessage(context.getResources().getString(R.string.extract_file));
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Runs only after doInBackground returns, so the dialog stays open through both the
        // download and the unpacking.
        mProgressDialog.dismiss();
    }
}
