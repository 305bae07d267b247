/*
 * Shared constants for the app: store search addresses, menu header and item values, preference
 * keys and the state values stored under them, notification ids, and the folder, file suffixes and
 * server prefix that the restore service uses to find, download and unpack sessions.
 */
package com.mivatra.constantvariable;

public class ConstantVariable {
	public static final String MARKET = "market://search?q=SampleSleepApps&c=apps&hl=en";
	public static final String ALLAPP = "https://play.google.com/store/search?q=SampleSleepApps&c=apps&hl=en";
	
	/**
	 * Header values count up from 0, and item values start again from 0 under each header.
	 */
	public static final int MENUHEADER_HOME = 0;
	public static final int MENUHEADER_ABOUT = 1;
	public static final int MENUHEADER_SHARE = 2;

	public static final int MENUITEM_HOME = 0;

	public static final int MENUITEM_ABOUT = 0;
	public static final int MENUITEM_CONTACT_US = 1;

	public static final int MENUITEM_SHARE = 0;
	public static final int MENUITEM_CREATE_PLAYLIST = 1;
	public static final int MENUITEM_IN_PLAYSTORE = 2;
	public static final int MENUITEM_IN_APP_SESSION = 2;

	public static final String TITLE_HEADER = "titletext";

	public static final String ENCRYPT_PASS = "ENCRYPT_PASS_PLACEHOLDER";
	public static final String DEFAULT_AUDIO = "Sleep Soundly";
	public static final String PLAYING_ITEM = "playing";

	public static final String PLAYLIST_SESSIONS_PATH_LIST = "Playlist_path_list";
	public static final String PLAYLIST_PLAYING_SESSION = "Playing_session";

	/**
	 * The three ids are distinct, so one notification does not replace another, since the
	 * notification manager replaces any notification posted again with the same id.
	 */
	public static final int RESTORE_NOTI_ID = 1;
	public static final int AUDIO_NOTI_ID = 2;
	public static final int SESSION_NOTI_ID = 3;

	public static final String NAME_OF_SESSION_TO_DOWNLOAD = "SessionName";

	
	public static final int SESSION_DOWNLOAD_PROGRESS = 11;
    /**
     * AutoRestoreService appends this to the external storage root to get the folder that holds
     * session zips and unpacked sessions.
     */
    public static final String MIVATRA_FOLDER = "/MivaTra/";
    public static final String EXTEND_FILE_ICON = "/icon.png";
    public static final String EXTEND_FILE_SPLASH = "/splash.png";
    public static final String EXTEND_FILE_INSTRUCTION = "/instructions.txt";
	public static final String EXTEND_FILE_AUDIO = "/audio.mp3";
	/**
	 * Added to a session name to form both the zip's file name and the tail of its download
	 * address.
	 */
	public static final String EXTEND_ZIP = ".zip";
    public static final String EXTEND_DOWNLOAD_ICON = "_icon.png";
    public static final String EXTEND_DOWNLOAD_SPLASH = "_splash.png";
    public static final String EXTEND_DOWNLOAD_INSTRUCTION = "_instructions.txt";
    /**
     * Prefix for session downloads; the service appends the session name, with spaces turned into
     * %20, and then .zip.
     */
    public static final String URL_PRODUCT = "http://sessions.example/sleepsoundly/";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PATH_FILE = "PATH_FILE";
    
    public static final String KEY_PURCHASED_SESSIONS_SET = "PURCHASED_SESSIONS_SET";

    
    /**
     * The service builds each session's key as this prefix, an asterisk and the session name, and
     * it acts on the two values below.
     */
    public static final String KEY_SESSION_DOWNLOAD_STATE = "SESSION_DOWNLOAD_STATE";
    public static final String SESSION_DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
    public static final String SESSION_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    
    /**
     * The unzip state key is built the same way, with an asterisk and the session name.
     */
    public static final String KEY_SESSION_UNZIP_STATE = "SESSION_UNZIP_STATE";
    public static final String SESSION_UNZIP_SUCCESS = "UNZIP_SUCCESS";
    public static final String SESSION_UNZIP_FAILED = "UNZIP_FAILED";
    
    public final static String FREE_PRICE = "$0.00";
	public final static String FREE_DES = "Free";
	public final static String FREE_SESSION = "freesession";
}
