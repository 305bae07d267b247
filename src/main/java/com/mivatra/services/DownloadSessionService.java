/*
 * Downloads a session's zip archive to a folder on external storage, then records whether it
 * succeeded. onHandleIntent builds the archive URL, local file name and session name from the
 * intent and, if a network connection exists, hands them to startDownload. startDownload streams
 * the response into the file, then compares the file's size on disk with the length the server
 * reported: only a match marks the session successful and unpacks it, and anything else marks it
 * failed.
 */
package com.mivatra.services;

import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.Log;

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

/**
 * Each start request is handled in turn on an IntentService worker thread, which keeps the
 * blocking network and file I/O off the main thread.
 */
public class DownloadSessionService extends IntentService  {
	
	/**
	 * Percent received so far, recomputed after each read as total * 100 / length; 512000 of
	 * 1024000 bytes gives 50.
	 */
	private int nDownload;
	private Parcelable downloadProgressReceiver;
	private ProgressDialog mProgressDialog;
	private static final String TAG = "DownloadSessionService";

	public DownloadSessionService() {
		super("DownloadSessionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		downloadProgressReceiver = intent.getParcelableExtra("receiver");
		String sessionName = intent.getStringExtra(ConstantVariable.NAME_OF_SESSION_TO_DOWNLOAD);
		Log.v(TAG,"DownloadSession:"+sessionName);
		// Spaces become %20 only in the URL: session "Day One" is requested as "Day%20One" plus
		// EXTEND_ZIP but saved as "Day One" plus EXTEND_ZIP.
		String url = ConstantVariable.URL_PRODUCT + sessionName.replace(" ", "%20")+ ConstantVariable.EXTEND_ZIP;
		// startDownload reads these in this order: URL, local file name, then the session name
		// that keys the saved download state.
		String[] params = new String[3];
		params[0] =  url;
		params[1] =  sessionName + ConstantVariable.EXTEND_ZIP;
		params[2] =  sessionName;
		
		Log.v(TAG,"url:"+url);
		if (NetworkUtility.haveNetworkConnection(this)) {startDownload(params);} 
		else { Utilities.showNoInternetConnectionToast(this); }
		
	}
	
	/**
	 * Server-reported length, set in startDownload and read again after the copy to judge success;
	 * URLConnection gives -1 when the length is unknown.
	 */
	int lenghtOfFile = 0;
	
	/**
	 * Exceptions from connecting, reading or writing are caught and logged, so control then
	 * reaches the size check below, which saves the final state.
	 */
	private void startDownload(String params[]){
		InputStream input = null;
		FileOutputStream output = null;
		
	            String urlPath = params[0];
	            String fileName = params[1];
	            String fileDownload = params[2];
	            Log.v(TAG,"urlPath--params[0]::"+params[0]);
	            Log.v(TAG,"fileName--params[1]::"+params[1]);
	            Log.v(TAG,"fileDownload::"+params[2]);
	            File fileDir = new File(Environment.getExternalStorageDirectory()
	            + ConstantVariable.MIVATRA_FOLDER);
	            if(!fileDir.exists()){fileDir.mkdir();}
		try {
	            URL url = new URL(urlPath);
	            URLConnection conexion = url.openConnection();    
	            // Ten-second connect and read timeouts; a stall throws SocketTimeoutException,
	            // which is not a SocketException, so its own catch below is reached.
	            conexion.setConnectTimeout(10000); 
	            conexion.setReadTimeout(10000);
	            conexion.connect();
	            lenghtOfFile = conexion.getContentLength();
	            Log.v(TAG,"Download-doInBackground--Length of file in bytes: "+String.valueOf(lenghtOfFile));
	            // Free space is only logged; the pre-API-18 branch casts to long before
	            // multiplying so the byte count cannot overflow int.
	            StatFs mSdCard = new StatFs(Environment.getExternalStorageDirectory().getPath());
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		   	       	 long availableSizeInMB = mSdCard.getBlockSizeLong() * mSdCard.getAvailableBlocksLong() / (1024 * 1024);
		   	       	Log.v(TAG,"SDK >=18--Available MB : " +availableSizeInMB);
            	} else {
            		 Log.v(TAG,"SDK <18--Available MB : " +(long) mSdCard.getBlockSize() * (long) mSdCard.getAvailableBlocks()/(1024 * 1024));
            	}
            	
	            input = conexion.getInputStream();
	            output = new FileOutputStream(fileDir + "/" + fileName);
	            byte buffer[] = new byte[1024];
	            int read= 0;
	            long total = 0;
	            // Writes only the bytes each read returned, since the last chunk is usually
	            // shorter than the 1024-byte buffer.
	            while ((read = input.read(buffer)) != -1) {
	                total += read;
	               
	                nDownload = (int) ((total * 100) / lenghtOfFile);
	                 
	                output.write(buffer, 0, read);
	            }
	           
	            input.close();
	            output.close();
	            
	            
	        } catch (SocketException e) {
	        	  Log.v(TAG,"SocketException--Message:"+e.getMessage());
	        	  Log.v(TAG, "haveNetworkConnection:" +NetworkUtility.haveNetworkConnection(DownloadSessionService.this) 
	        			  + " Session name:"+fileDownload);
	        	  // Marks the session failed here only when the network is gone; either way the
	        	  // size check below runs afterwards and saves the state again.
	        	  if (!NetworkUtility.haveNetworkConnection(DownloadSessionService.this)){
	        		  SharedPrefHelper.saveSessionDownloadState(DownloadSessionService.this, fileDownload, ConstantVariable.SESSION_DOWNLOAD_FAILED);
	        	  }
	        	  e.printStackTrace();
	        } catch (SocketTimeoutException e) {
	        	  Log.v(TAG,"SocketTimeoutException--Message:"+e.getMessage());
	        	  e.printStackTrace();
	        }catch (Exception e) {
	        	 Log.v(TAG,"Exception--Message:"+e.getMessage());
	             e.printStackTrace();
	        }
	        
	        finally
	        {
	            try {
					if (input != null)
					    input.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
	            try {
					if (output != null)
						output.close();	
				} catch (IOException e) {
					e.printStackTrace();
				} 
	                
	        }
			
		
		
		// A missing file has length 0, which never equals a positive reported length, so that case
		// is saved as failed.
		int fileSize = getDownloadedZipSize(Environment.getExternalStorageDirectory()
	            + "//MivaTra/"+fileDownload+ConstantVariable.EXTEND_ZIP);
		Log.v(TAG," lenghtOfFile"+String.valueOf(lenghtOfFile) + "  downloadedZipFileSize:"+fileSize);
	
    	// Only a whole download is unpacked; a connection that failed leaves no length.
    	if (lenghtOfFile > 0 && fileSize == lenghtOfFile) {
    		SharedPrefHelper.saveSessionDownloadState(this, fileDownload, ConstantVariable.SESSION_DOWNLOAD_SUCCESS);
    		Utilities.unpackZip(this, fileDir.getAbsolutePath(), fileName);
    	}
    	else  SharedPrefHelper.saveSessionDownloadState(this, fileDownload, ConstantVariable.SESSION_DOWNLOAD_FAILED);
		
	}
	
	private int getDownloadedZipSize(String downloadedZipPath){
		File downloadedZipFile = new File(downloadedZipPath);
		int fileSize = Integer.parseInt(String.valueOf(downloadedZipFile.length()));
		return fileSize;
	}

}
