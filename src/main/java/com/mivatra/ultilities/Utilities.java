package com.mivatra.ultilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.object.ProductObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers for session folders, audio duration, playback progress and small UI tasks.
 */
public class Utilities {

	/**
	 * Paths of session folders removed by getDownloadedSession; this class only adds to it, so it
	 * grows across calls for the life of the process.
	 */
	static List<String> deletedSessions = new ArrayList<String>();

	private static final String TAG = "Utilities";


	/**
	 * True if a running service's class name equals serviceClass's fully qualified name.
	 */
	public static boolean isAutoRestoreServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){ 
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){ 
			secondsString = "0" + seconds;}else{ secondsString = "" + seconds;}

		// Minutes after hours take two digits too
		finalTimerString = finalTimerString + (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration current position in milliseconds
	 * @param totalDuration total length in milliseconds
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress progress in percent
	 * @param totalDuration total length in milliseconds
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Returns the audio duration as "minutes_seconds".
	 * An empty path reads the bundled audio resource. Otherwise a ".minutes_seconds"
	 * marker file in the folder is used when present, else the encrypted audio.mp3
	 * is decrypted to a temporary file and measured.
	 * @param context
	 * @param path session folder, or empty for the bundled audio
	 * @param asset not used
	 */

	public static String getAudioDuration(Context context, String path,boolean asset){
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		String timeStamp = "";
		if (path.equals("")) {
			Uri myUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "sleep_soundly_audio");
			mmr.setDataSource(context, myUri);

		} else {
			File[] timestamps = new File(path).listFiles();
			if(timestamps == null || timestamps.length == 0)
				return "0_0";
			for(int i = 0; i < timestamps.length; i++){
				// The first dot-named entry returned by listFiles wins, so the folder should hold
				// only one.
				if(timestamps[i].getName().charAt(0) == '.'){
					return timestamps[i].getName().substring(1,timestamps[i].getName().length());
				}
			}
			FileInputStream fileInputStream = null;

			File audioFile = new File(path+ConstantVariable.EXTEND_FILE_AUDIO);
			byte[] data = null;
			try {
				data=AESEncrypter.decryptFromBinaryFile("YOUR_ENCRYPTION_KEY",audioFile);
			} catch (EncrypterException e1) {
				e1.printStackTrace();
			}
			FileOutputStream fos = null;
			File tempMp3 = null;
			try {
				tempMp3 = File.createTempFile("tempaudio", "mp3", context.getCacheDir());
				tempMp3.deleteOnExit();
				fos = new FileOutputStream(tempMp3);
				// If decryption threw, an empty file is written and the retriever then finds no
				// duration.
				fos.write(data == null ? new byte[0] : data);
				fos.close();

				fileInputStream = new FileInputStream(tempMp3);

				mmr.setDataSource(fileInputStream.getFD());
				// The retriever keeps its own hold on the data once the source is set.
				fileInputStream.close();
				tempMp3.delete();
			} catch (IllegalArgumentException | IOException e) {
				e.printStackTrace();
			}
		}

		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (durationStr != null) {
			long millSecond = Long.parseLong(durationStr);
			String seconds = String.valueOf((millSecond % 60000) / 1000);
			timeStamp = String.valueOf(millSecond / 60000) + "_" + seconds;
		}
		// release() declares IOException from API 33 on.
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return timeStamp;
	}

	/**
	 * Measures the plain audio bytes and records the result as an empty file named
	 * ".minutes_seconds" in path. Callers pass path with a trailing "/", so the marker lands
	 * inside that folder.
	 */
	private static void saveAudioDuration (Context context, byte[] myZipAudio, String path){
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		FileInputStream fileInputStream = null;

		FileOutputStream fos = null;
		File tempMp3 = null;
		try {
			tempMp3 = File.createTempFile("tempaudio", "mp3", context.getCacheDir());
			tempMp3.deleteOnExit();
			fos = new FileOutputStream(tempMp3);
			fos.write(myZipAudio);
			fos.close();

			fileInputStream = new FileInputStream(tempMp3);

			mmr.setDataSource(fileInputStream.getFD());
			fileInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		long millSecond =0;
		String timeStamp = "";
		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (durationStr != null) {
			millSecond = Long.parseLong(durationStr);
			String seconds = String.valueOf((millSecond % 60000) / 1000);
			timeStamp = String.valueOf(millSecond / 60000) + "_" + seconds;
			// release() declares IOException from API 33 on.
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (tempMp3 != null)
			tempMp3.delete();

		// The duration is kept as an empty marker file named ".minutes_seconds"
		File timefile= new File(path+"."+timeStamp);

		try {
			timefile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/*
	 * <b> Function: </b> <br>
	 * Returns the list of unzipped folders after checking for their validity;
	 * folders holding fewer than 4 files are deleted and remembered in deletedSessions.
	 * @param location - where downloaded folders are unzipped	
	 * @return list of downloaded subfolders.
	 */
	public static List<String> getDownloadedSession(String location){
		System.out.println("inside downloaded session");
		List<String> list = new ArrayList<String>(); 
		File parentFolder = new File(location);
		File[] folderList = parentFolder.listFiles();
		if(folderList == null || folderList.length == 0){
			return new ArrayList<String>(); 
		}
		else{ 
			for (File folder : folderList) { 
				if (folder.isDirectory()) { 
					int nofiles = countFiles(folder);
					System.out.println("getDownloadedSession--the no of files are: " + nofiles);
					// countFiles includes subfolders in its total, so four entries of any kind are
					// enough to keep a folder.
					if(nofiles < 4){
						deletedSessions.add(folder.getAbsolutePath());
						deleteFolder(folder);
					}else{						
						    Log.v(TAG, "GetDownloadedSession--Absolute path::" + folder.getAbsolutePath());
							list.add(folder.getAbsolutePath());	
					}
				}
			}   
		}
		return list; 
	}


	/**
	 * Returns only the folder names, the part after the last "/", of every session deleted so far.
	 */
	public static List<String> notifyUser(){
		List<String> finalNotifyList = new ArrayList<String>();
		if(deletedSessions != null )
		for(int i=0;i<deletedSessions.size();i++){
			String temp = deletedSessions.get(i);
			String[] tempSplit =  temp.split("/");
			finalNotifyList.add(tempSplit[tempSplit.length-1]);
		}
		return finalNotifyList;
	}

	/**
	 * A recursive function to get the no of files within a directory
	 * @param folder
	 * @return the no of files within a directory
	 */
	public static int countFiles(File folder){

		int count = 0; 
		File[] files = folder.listFiles();
		for (File file : files) { 
			if (file.isDirectory()) {
				count += countFiles(file);
			} 
			count++; 
		} 
		return count;
	}

	/** 
	 * A recursive function to delete a folder (including its dependent folders)
	 * @param folder
	 * @return true unless an exception occurred
	 */
	public static boolean deleteFolder(File folder){

		try{
			if(folder.isDirectory()){
				File[] files = folder.listFiles();
				for(File f : files){
					if(f.isDirectory())
						deleteFolder(f);
					else
						f.delete();
				}	
			}
			folder.delete();
			return true;
		}catch(Exception e){
			return false;
		}

	}


	/**
	 * Stores the names of the purchased products, then checks each downloaded session:
	 * - Each session has two states Success & Failure based on zip process flag 
	 * - A session is kept only if a purchased product matches it with download and unzip succeeded;
	 *   otherwise its folder is deleted
	 * 
	 * @param downloadedSession
	 * @param purchasedProductList
	 * @param context
	 */

	public static void deleteInvalidSession(List<String> downloadedSession,List<ProductObject> purchasedProductList,Context context){

		boolean isValid = false;

		if( downloadedSession.size() > 0)
			Log.v(TAG, "downloadedSession::" + downloadedSession.toString());

		Set<String> productsIds = new LinkedHashSet< String>();



		for(ProductObject purchasedProduct : purchasedProductList) {
			Log.v(TAG, "purchasedProduct name:" + purchasedProduct.getProductName());			
			productsIds.add(purchasedProduct.getProductName());
		}

		// Replace the stored purchased sessions with the current product names
		SharedPrefHelper.savePurchasedSessionsSet(context, productsIds, false, null);
		if( SharedPrefHelper.getPurchasedSessionsSet(context) != null)
			Log.v(TAG, "getPurchasedSessionsSet:" + SharedPrefHelper.getPurchasedSessionsSet(context).toString());
		else
			Log.v(TAG, "getPurchasedSessionsSet NULL!!");

		Log.v(TAG, "Inside deleteInvalidSession!!");
		for(int i = 0; i < downloadedSession.size(); i++){
			isValid = false ;
			String [] treeFolder = downloadedSession.get(i).split("/");
			for(int j=0;j<treeFolder.length;j++){
				Log.v(TAG, "treeFolder["+j+"]::"+ treeFolder[j]);
			}
			String folderName = treeFolder[treeFolder.length-1];
			// A folder with no recorded state, one the app did not download, counts as downloaded
			// and unpacked; a recorded state is kept. The reads use keys built with a "*" separator.
			String downloadStateKey = ConstantVariable.KEY_SESSION_DOWNLOAD_STATE.concat("*").concat(folderName);
			String unzipStateKey = ConstantVariable.KEY_SESSION_UNZIP_STATE.concat("*").concat(folderName);
			SharedPreferences states = PreferenceManager.getDefaultSharedPreferences(context);
			if (!states.contains(downloadStateKey))
				SharedPrefHelper.saveSessionDownloadState(context, folderName, ConstantVariable.SESSION_DOWNLOAD_SUCCESS);
			if (!states.contains(unzipStateKey))
				SharedPrefHelper.saveSessionUnzipState(context, folderName, ConstantVariable.SESSION_UNZIP_SUCCESS);
			for(ProductObject  product : purchasedProductList){
				Log.v(TAG, "folderName:" + folderName);
				String sessionDownloadState = SharedPrefHelper.getSessionDownloadState(context, downloadStateKey);
				Log.v(TAG, "sessionDownloadState:" + sessionDownloadState);
				String unzipState = SharedPrefHelper.getSessionUnzipState(context, unzipStateKey);
				Log.v(TAG, "sessionUnzipState:" + unzipState);
				if(product.getProductName().contains(folderName)){								    
					Log.v(TAG, "getProductName::" + product.getProductName() + " folderName::" + folderName);		     
					
					if((sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_SUCCESS)
							&& (unzipState.equals(ConstantVariable.SESSION_UNZIP_SUCCESS)) )){
						Log.v(TAG, "SESSION_DOWNLOAD_SUCCESS && SESSION_UNZIP_SUCCESS!");
						isValid = true ;
						// The first matching product with both states successful ends the search
						// for this folder.
						break;
					}
				} else{
					// Downloaded but not unpacked: retry the unzip once
					if((sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_SUCCESS) && (unzipState.equals(ConstantVariable.SESSION_UNZIP_FAILED))) ){
						// The retry unpacks the folder's zip from the MivaTra folder in external
						// storage; the unzip state is read again after it.
						unpackZip(context, Environment.getExternalStorageDirectory()+"//MivaTra/", folderName + ConstantVariable.EXTEND_ZIP);
						unzipState = SharedPrefHelper.getSessionUnzipState(context, unzipStateKey);
						if((sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_SUCCESS)
								&& (unzipState.equals(ConstantVariable.SESSION_UNZIP_SUCCESS)) )){
							Log.v(TAG, "SESSION_DOWNLOAD_SUCCESS &&  After retrying unzip--SESSION_UNZIP_SUCCESS!");
							isValid = true ;
							break;
							
						} else if((sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_SUCCESS) && (unzipState.equals(ConstantVariable.SESSION_UNZIP_FAILED))) ){
							Log.v(TAG, "SESSION_DOWNLOAD_SUCCESS &&  After retrying unzip--SESSION_UNZIP_FAILED!");
							break;
						}
						
					}else if(sessionDownloadState.equals(ConstantVariable.SESSION_DOWNLOAD_FAILED) && unzipState.equals(ConstantVariable.SESSION_UNZIP_FAILED)){
						Log.v(TAG, "SESSION_DOWNLOAD_FAILED &&  SESSION_UNZIP_FAILED!");
						break;
					}
				}
			}
			Log.v(TAG, "isValid:" + isValid + "  downloadedSession.get(i):" + downloadedSession.get(i));
			// A folder kept by no product is removed with all its contents.
			if(!isValid ){
				Log.v(TAG, "Session to be deleted downloadedSession.get(i):" + downloadedSession.get(i));
				deleteFolder(new File(downloadedSession.get(i)));
			}
		}
	}

	/**
	 * zipname must end in a four-character extension such as ".zip"; it is cut off to get the
	 * session name. Entry paths are flattened, so every entry is written straight into the session
	 * folder under its last path part, and a later entry with the same name overwrites an earlier
	 * one.
	 */
	public static void unpackZip(Context context, final String path, final String zipname)
	{  
		String sessionName = zipname.substring(0,zipname.length()-4);
		Log.v(TAG, "unpackZip--sessionName:"+ sessionName);
		
		InputStream is;
		ZipInputStream zis;
		try 
		{  

			is = new FileInputStream(path + "/" + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			File temp = new File(path + "/" + zipname.replace(ConstantVariable.EXTEND_ZIP, ""));
			temp.deleteOnExit();
			temp.mkdir();
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				
				String filename = ze.getName();
				String[] splitString = filename.split("/");

				// Only audio.mp3 is held whole in memory before its duration is saved and its
				// bytes stored encrypted; this is why OutOfMemoryError is caught below.
				if(splitString[splitString.length-1].equalsIgnoreCase("audio.mp3")){
					// The audio is stored encrypted; its duration is saved as a marker file
					File f = new File(path+"/"+zipname.replace(ConstantVariable.EXTEND_ZIP, "")+"/"+splitString[splitString.length-1]);

					while ((count = zis.read(buffer)) != -1) 
					{
						baos.write(buffer, 0, count);
					}


					byte[] bytes = baos.toByteArray();

					System.out.println("size of audio file of "+filename +"is"+ bytes.toString());

					zis.closeEntry();

					saveAudioDuration(context, bytes, path + "/" + zipname.replace(ConstantVariable.EXTEND_ZIP, "")+"/");

					try {
						AESEncrypter.encryptToBinaryFile("YOUR_ENCRYPTION_KEY",bytes, f);
					} catch (EncrypterException e) {
						e.printStackTrace();
						SharedPrefHelper.saveSessionUnzipState(context, sessionName, ConstantVariable.SESSION_UNZIP_FAILED);
						// Ends the unpack, so that success is not recorded after the loop
						throw e;
					}
					
					baos.reset();
				}else{
					System.out.println("inside other files chk");

					FileOutputStream out = new FileOutputStream(path + "/" + zipname.replace(ConstantVariable.EXTEND_ZIP, "")+"/"+splitString[splitString.length-1]);
					while ((count = zis.read(buffer)) != -1) 
					{
						baos.write(buffer, 0, count);
						out.write(baos.toByteArray());
						baos.reset();
					}        

					out.close();
				}



				zis.closeEntry();
			}

			// Success and the addition of the session to the purchased set are recorded only when
			// the loop finishes without an exception.
			SharedPrefHelper.saveSessionUnzipState(context, sessionName, ConstantVariable.SESSION_UNZIP_SUCCESS);
			SharedPrefHelper.savePurchasedSessionsSet(context, null, true, sessionName);
			Log.v("Utilities", "After new Product:getPurchasedSessionsSet::" + SharedPrefHelper.getPurchasedSessionsSet(context).toString());


			zis.close();                
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			SharedPrefHelper.saveSessionUnzipState(context, sessionName, ConstantVariable.SESSION_UNZIP_FAILED);
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			SharedPrefHelper.saveSessionUnzipState(context, sessionName, ConstantVariable.SESSION_UNZIP_FAILED);
		}
		// The zip is deleted whatever the outcome, so a failed unpack cannot be retried from this
		// file.
		File deleteFile = new File(path + "/" + zipname);
		if(deleteFile.exists())
			deleteFile.delete();
	}

	/**
	 * Crops to a circle with diameter equal to the width, centred in the bitmap. SRC_IN keeps
	 * source pixels only where the circle was painted; the rest stays transparent.
	 */
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap) 
	{ 
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(result); 

		Paint paint = new Paint(); 
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); 

		paint.setAntiAlias(true); 
		canvas.drawARGB(0, 0, 0, 0); 

		paint.setColor(0xFF424242); 
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint); 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		canvas.drawBitmap(bitmap, rect, rect, paint); 

		return result; 
	}

	public static void showNoInternetConnectionToast(Context context){
		Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
	}
}
