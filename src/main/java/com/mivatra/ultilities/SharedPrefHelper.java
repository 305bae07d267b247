/*
 * Keeps per-session download and unzip states, plus the set of purchased session names, in the
 * default SharedPreferences. Each state key is built from a constant prefix, "*" and the session
 * name. The getters take that full key and return a failed-state constant when nothing is stored.
 * Every write is made with commit, which writes synchronously.
 */
package com.mivatra.ultilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivatra.constantvariable.ConstantVariable;

import java.util.LinkedHashSet;
import java.util.Set;

public class SharedPrefHelper {
    private static final String TAG = "SharedPrefHelper";

    public static void saveSessionDownloadState(Context context, String sessionName, String state) {
        // For session "Calm" the key is the download prefix followed by "*Calm", so states for
        // different sessions never collide.
        String key = ConstantVariable.KEY_SESSION_DOWNLOAD_STATE.concat("*").concat(sessionName);
        Log.v(TAG,"Download saveSessionState--key:" + key+" Value:"+state);
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefs.putString(key, state);
        // commit writes to storage before returning; its boolean result is not checked.
        sharedPrefs.commit();
    }

    public static void saveSessionUnzipState(Context context, String sessionName, String state) {
        // Uses the same key scheme as downloads but a separate prefix, so the download state and
        // unzip state of one session are stored apart.
        String key = ConstantVariable.KEY_SESSION_UNZIP_STATE.concat("*").concat(sessionName);
        Log.v(TAG,"Zip saveSessionState--key:" + key+" Value:"+state);
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefs.putString(key, state);
        sharedPrefs.commit();
    }

    public static String getSessionDownloadState(Context context, String key) {
        Log.v(TAG,"getSessionDownloadState-key:" + key);
        // Callers must pass the prefixed key
        // built by the save method or they always get "DOWNLOAD_FAILED".
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, ConstantVariable.SESSION_DOWNLOAD_FAILED);
    }

    public static String getSessionUnzipState(Context context, String key) {
        Log.v(TAG,"getSessionUnzipState-key:" + key);
        // Same key rule as getSessionDownloadState; returns SESSION_UNZIP_FAILED when no state is
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, ConstantVariable.SESSION_UNZIP_FAILED);
    }


    /**
     * With add true, set is ignored and sessionName is appended; with add false, set replaces
     * the stored set only when non-empty, so an empty set cannot clear it.
     */
    public static void savePurchasedSessionsSet(Context context, Set<String> set,boolean add,String sessionName) {
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (add){
            // Null means no purchase has been saved yet, so the else branch starts a new set.
            if (getPurchasedSessionsSet(context)!=null){
                Log.v(TAG,"Set was NOT NULL--Old set updated!!");
                // Copy: the set returned by SharedPreferences must not be modified in place
                Set<String> oldSet = new LinkedHashSet<>(getPurchasedSessionsSet(context));
                oldSet.add(sessionName);
                sharedPrefs.putStringSet(ConstantVariable.KEY_PURCHASED_SESSIONS_SET, oldSet);
            }
            else {
                Log.v(TAG,"Set was NULL--NEW created set added!!");
                Set<String> newSet = new LinkedHashSet<>();
                newSet.add(sessionName);
                sharedPrefs.putStringSet(ConstantVariable.KEY_PURCHASED_SESSIONS_SET, newSet);
            }
        }
        else {
            // When add is false, set must not be null, since its size is read directly.
            if (set.size()>0){
                Log.v(TAG,"isUpdate false and set size is >0!!");
                sharedPrefs.putStringSet(ConstantVariable.KEY_PURCHASED_SESSIONS_SET, set);
            }
        }
        sharedPrefs.commit();
    }

    public static Set<String> getPurchasedSessionsSet(Context context) {
        // Returns null rather than an empty set when nothing is stored, which
        // savePurchasedSessionsSet relies on.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ConstantVariable.KEY_PURCHASED_SESSIONS_SET, null);
    }

}
