/*
 * Restores purchased sleep sessions that are missing from the app folder on external storage, and
 * runs as a foreground service with its own notification. Each start command runs restoreSessions
 * on a new thread. That method compares the purchased names kept in shared preferences with the
 * session folders on disk and reads the stored download and unzip states. From them it retries an
 * unzip, downloads the zip again through autoRestoreSession and startDownload, or stops the
 * service. startDownload marks success only when the bytes on disk match the length the server
 * reported, unpacks the zip, and after a good unzip scans again.
 */
package com.mivatra.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.NotificationCompat;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoRestoreService extends Service {
    private static final String TAG = "AutoRestoreService";
    /**
     * Must match the channel created in createNotificationChannel, because the notification in
     * onCreate is built for it.
     */
    public static final String CHANNEL_ID = "AutoRestoreServiceChannel";
    /**
     * Byte count the server reported for the latest download; getContentLength gives -1 when it is
     * unknown.
     */
    private int lenghtOfFile;

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this; creating an
        // existing channel again is harmless, so each onCreate can call it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "AutoRestoreService",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    public void onCreate() {
        super.onCreate();

        // Create notification channel for Android O and above
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_restore))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        // Going to the foreground in onCreate puts the restore notification up before any start
        // command is handled.
        startForeground(ConstantVariable.RESTORE_NOTI_ID, notification);
    }

    /**
     * Each start launches its own thread. START_NOT_STICKY means the system does not recreate the
     * service after killing it, so an interrupted restore waits for the next explicit start.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The downloads may not run on the main thread.
        new Thread(this::restoreSessions).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void stopMe() {
        // Passing true also removes the restore notification. stopSelf only asks the system to
        // stop the service and does not end the thread in restoreSessions, so code after a call
        // still runs.
        stopForeground(true);
        stopSelf();

    }
    // Synchronized, so that a second start waits for the restore under way.
    private synchronized void restoreSessions() {
        File f = new File(Environment.getExternalStorageDirectory() + ConstantVariable.MIVATRA_FOLDER);

        List<String> downloadedSessionList = new ArrayList<String>();
        List<String> downloadedSession = Utilities.getDownloadedSession(f.getAbsolutePath());
        if (downloadedSession != null) {
            for (int j = 0; j < downloadedSession.size(); j++) {
                String sessionPath = downloadedSession.get(j);
                // Keeps only the last path segment, so a path ending in /MivaTra/Deep Rest gives
                // Deep Rest, the form compared against the purchased names below.
                String[] pathParts = sessionPath.split("/");
                downloadedSessionList.add(pathParts[pathParts.length - 1]);
            }
        }

        Set<String> purchasedSessionsSet = SharedPrefHelper.getPurchasedSessionsSet(getApplicationContext());
        if (purchasedSessionsSet != null) {
            Log.e(TAG,"purchasedSessionsSet:"+purchasedSessionsSet.toString());
            for (String purchasedSessionName : purchasedSessionsSet) {
                Log.e(TAG,"Inside for loop--purchasedSessionName:"+purchasedSessionName);
                    if (!downloadedSessionList.contains(purchasedSessionName)){
                        // Keys join the prefix, an asterisk and the name, as in
                        // SESSION_DOWNLOAD_STATE*Deep Rest. equals is called on both results
                        // below, so these getters must return non-null strings.
                        String sessionDownloadKey = ConstantVariable.KEY_SESSION_DOWNLOAD_STATE + "*" +purchasedSessionName;
                        String sessionDownloadState = SharedPrefHelper.getSessionDownloadState(this,sessionDownloadKey);
                        Log.e(TAG,"sessionDownloadState:"+sessionDownloadState);
                        String sessionUnzipKey = ConstantVariable.KEY_SESSION_UNZIP_STATE + "*" +purchasedSessionName;
                        String sessionUnzipState = SharedPrefHelper.getSessionUnzipState(this,sessionUnzipKey);
                        Log.e(TAG,"sessionUnzipState:"+sessionUnzipState);
                        // A session whose download state is neither success nor failed is skipped
                        // and the loop goes on. The same happens after a successful download whose
                        // unzip state is neither value.
                        if (sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_SUCCESS)) {
                            // When both states are success, the service stops and the break leaves
                            // later purchased sessions unchecked in this run.
                            if (sessionUnzipState.equals(ConstantVariable.SESSION_UNZIP_SUCCESS)) {
                                /*
                                 * Download Success && Unzip Success
                                 */
                                stopMe();
                                Log.e(TAG, "SESSION_DOWNLOAD_SUCCESS && SESSION_UNZIP_SUCCESS");
                                break;
                            } else if (sessionUnzipState.equals(ConstantVariable.SESSION_UNZIP_FAILED)) {
                                /*
                                 * Download Success && SESSION_UNZIP_FAILED--retry unzip
                                 */
                                Utilities.unpackZip(this,
                                        Environment.getExternalStorageDirectory() + "//MivaTra/", purchasedSessionName + ConstantVariable.EXTEND_ZIP);
                                // The outcome of unpackZip is read back from the stored unzip
                                // state, so the state is fetched again after the retry.
                                sessionUnzipState = SharedPrefHelper.getSessionUnzipState(this, sessionUnzipKey);
                                if (sessionUnzipState.equals(ConstantVariable.SESSION_UNZIP_SUCCESS)) {
                                    stopMe();
                                    Log.e(TAG, "SESSION_DOWNLOAD_SUCCESS && SESSION_UNZIP_FAILED---retry and SESSION_UNZIP_SUCCESS");
                                    break;
                                } else if (sessionUnzipState.equals(ConstantVariable.SESSION_UNZIP_FAILED)) {
                                    Log.e(TAG, "SESSION_DOWNLOAD_SUCCESS && SESSION_UNZIP_FAILED---retry and SESSION_UNZIP_FAILED");
                                    // A second unzip failure falls back to downloading the zip
                                    // again.
                                    autoRestoreSession(purchasedSessionName);
                                    break;
                                }
                            }
                        } else if (sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_FAILED)) {
                            /*
                             * SESSION_DOWNLOAD_FAILED---retry download
                             */
                            Log.e(TAG, "SESSION_DOWNLOAD_FAILED");
                            autoRestoreSession(purchasedSessionName);
                            break;
                        }
                    }else {
                        // A session already on disk calls stopMe without a break, so the loop
                        // still checks the remaining purchased sessions.
                        stopMe();

                    }

            }
            // Nothing left to restore, or a restore that could not start.
            stopMe();
        }else {
            // No purchased set is stored, so there is nothing to restore.
            stopMe();
        }
    }

    private void autoRestoreSession(String selectedSessionName) {
        Log.e(TAG, "AutoRestoreSession called--Session to br restored:" + selectedSessionName);
        // Only spaces are encoded. For example, Deep Rest gives the prefix plus Deep%20Rest.zip,
        // the file name Deep Rest.zip, and the bare name as the third value for state keys.
        String urlPath = ConstantVariable.URL_PRODUCT
                + selectedSessionName.replace(" ","%20") + ConstantVariable.EXTEND_ZIP;
        String fileName = selectedSessionName
                + ConstantVariable.EXTEND_ZIP;
        String fileDownload = selectedSessionName;
        String[] strParams = {urlPath,fileName,fileDownload};
        Log.e(TAG,"url:"+urlPath);
        Log.e(TAG,"params[0]" + strParams[0]+"\n  params[1]"+strParams[1]+"\n  params[2]"+strParams[2]);

        boolean isInternetAvailable =  NetworkUtility.haveNetworkConnection(this);
        // A Toast needs a thread with a Looper, so the no-connection message is posted to the main
        // thread instead of being shown from this worker thread.
        if (isInternetAvailable)
            startDownload(strParams);
        else
            new Handler(Looper.getMainLooper()).post(() -> Utilities.showNoInternetConnectionToast(this));

    }

    /**
     * Start downloading
     */
    private void startDownload(String[] params) {
        // Expects the three values that autoRestoreSession packs: URL, zip file name and session
        // name.
        String urlPath = params[0];
        String fileName = params[1];
        String sessionName = params[2];
        Log.e(TAG, "urlPath--params[0]::" + params[0]);
        Log.e(TAG, "fileName--params[1]::" + params[1]);
        Log.e(TAG, "fileDownload::" + params[2]);
        File folder = new File(Environment.getExternalStorageDirectory()
                + ConstantVariable.MIVATRA_FOLDER);
        if (!folder.exists()) {
            // mkdir creates only the last folder level, under the external storage root.
            folder.mkdir();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlPath);
            URLConnection conection = url.openConnection();
            // Ten-second limits on connecting and on each read end a stalled transfer with an
            // exception instead of blocking this thread.
            conection.setConnectTimeout(10000);
            conection.setReadTimeout(10000);
            conection.connect();
            lenghtOfFile = conection.getContentLength();
            Log.e(TAG, "Download-doInBackground--Length of file in bytes: " + lenghtOfFile);
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesAvailable;
            long megAvailable;
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            // Free space in whole megabytes, bytes divided by 1,048,576; it is only logged.
            megAvailable = bytesAvailable / (1024 * 1024);
            Log.e(TAG, "SDK >=18--Available MB : " + megAvailable);

            is = conection.getInputStream();
            fos = new FileOutputStream(folder + "/"
                    + fileName);
            byte data[] = new byte[1024];

            int count;

            // Copies in 1024-byte chunks; read returns -1 only at the end of the stream.
            while ((count = is.read(data)) != -1) {
                fos.write(data, 0, count);
            }

            is.close();
            fos.close();

        } catch (SocketException e) {
            // A socket error marks the download failed at once only if the network is gone;
            // otherwise the size check below decides.
            Log.e(TAG, "SocketException--Message:" + e.getMessage());
            Log.e(TAG, "haveNetworkConnection:" + NetworkUtility.haveNetworkConnection(this) + " Session name:" + sessionName);
            if (!NetworkUtility.haveNetworkConnection(this))
                SharedPrefHelper.saveSessionDownloadState(AutoRestoreService.this, sessionName, ConstantVariable.SESSION_DOWNLOAD_FAILED);
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // Timeouts and other errors are only logged, and the size check below still records
            // the outcome.
            Log.e(TAG, "SocketTimeoutException--Message:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception--Message:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing again in finally covers exceptions thrown before the closes in the try
            // block.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // java.io.File collapses the double slash, so this names the same file written above.
        File downloadedZip = new File(Environment.getExternalStorageDirectory()
                + "//MivaTra/" + sessionName + ConstantVariable.EXTEND_ZIP);
        // Success needs a known length and an exact match, for example 5,242,880 reported and
        // 5,242,880 on disk. A drop after 3,000,000 bytes, or a server that sends no length (-1),
        // is saved as failed.
        if (lenghtOfFile > 0 && getDownloadedZipSize(downloadedZip.getAbsolutePath()) == lenghtOfFile) {
            SharedPrefHelper.saveSessionDownloadState(AutoRestoreService.this, sessionName, ConstantVariable.SESSION_DOWNLOAD_SUCCESS);
        } else {
            // Retried at the next start, not at once, so that the restore ends.
            SharedPrefHelper.saveSessionDownloadState(AutoRestoreService.this, sessionName, ConstantVariable.SESSION_DOWNLOAD_FAILED);
            return;
        }
        Utilities.unpackZip(this, folder.getAbsolutePath(), fileName);
        // A session that did not unpack is left for the next start too.
        if (SharedPrefHelper.getSessionUnzipState(this, ConstantVariable.KEY_SESSION_UNZIP_STATE + "*" + sessionName)
                .equals(ConstantVariable.SESSION_UNZIP_SUCCESS))
            restoreSessions();
    }

    private int getDownloadedZipSize(String downloadedZipPath) {
        File file = new File(downloadedZipPath);
        // File.length is 0 for a missing file, so a failed write never matches a positive length.
        // parseInt throws NumberFormatException for files of 2 GiB or more, which do not fit in an
        // int.
        String size = String.valueOf(file.length());

        return Integer.parseInt(size);
    }
}
