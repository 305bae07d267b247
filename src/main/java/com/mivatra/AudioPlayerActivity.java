/*
 * Shows one audio track's screen: a header title, an image, instruction text, and play, forward,
 * backward and reset controls. onCreate reads the file path, item index and title from the
 * launching intent, then initViews and putDataIntoGUI fill the views. An empty path means the
 * bundled sleep sound image and instructions are used instead of files under that path. Playback
 * does not run in this class: the first play press starts PlayerService in the foreground, and
 * later presses, like forward and backward, only send broadcast intents. The progress bar and
 * duration labels are static fields, so every instance shares them and they can be reached without
 * one.
 */
package com.mivatra;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.ultilities.PlayerService;
import com.mivatra.ultilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AudioPlayerActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Used as a parent directory for the instructions file and as a prefix that EXTEND_FILE_SPLASH
	 * is appended to for the image. It must not be null because it is compared with equals, and
	 * the empty string selects bundled resources.
	 */
	public String pathFile;
	private TextView audioContent;
	private boolean isPaused = false;
	ImageView audioImage;
	public ImageView btnPlay, btnForward, btnBackward;
	/**
	 * This static field hides BaseActivity's btnReset. initViews assigns this one, while
	 * settingCommon in the base class assigns the inherited one, both from R.id.btnReset.
	 */
	public static ImageView btnReset;
	public static SeekBar songProgressBar;
	public static TextView songTotalDurationLabel;
	public static TextView songCurrentDurationLabel;
	public String headerText;
	/**
	 * Index forwarded to PlayerService; it is -1 when the intent carries none.
	 */
	private int playing_Item;
	private final String TAG = AudioPlayerActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the layout set by BaseActivity.onCreate. settingCommon must follow so the
		// header views are found in this layout, and it must come before initViews, which writes
		// txtHeaderText.
		setContentView(R.layout.activity_audio_palyer);
		settingCommon();

		audioContent = (TextView) findViewById(R.id.audio_content);
		audioImage = (ImageView) findViewById(R.id.audio_image);
		playing_Item = getIntent().getIntExtra(
				ConstantVariable.PLAYING_ITEM, -1);
		pathFile = getIntent().getStringExtra(ConstantVariable.PATH_FILE);
		headerText = getIntent().getStringExtra(
				ConstantVariable.TITLE_HEADER);

		initViews();

		putDataIntoGUI();

		menu.setSlidingEnabled(false);
		// Called again because the base onCreate looked up the ad view in the layout that was just
		// replaced.
		setAdd();
	}

	
	public void scaleImage() {
		// Posted so it runs after layout, when getWidth returns the measured width instead of 0.
		audioImage.post(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				int targetWidth = audioImage.getWidth();
				if (pathFile.equals("")) {
	                  Log.v(TAG, "ScaleImage--pathFile Null");
	                  bitmap = BitmapFactory.decodeResource(getResources(),
	                              R.drawable.sleep_soundly_image);
	                  Log.v(TAG, "ScaleImage--pathFile Null--bitmap:"+bitmap);
                } else {
	                  Log.v(TAG, "After appending extension splash :"+pathFile + ConstantVariable.EXTEND_FILE_SPLASH);
	                  bitmap = BitmapFactory.decodeFile(pathFile + ConstantVariable.EXTEND_FILE_SPLASH);
	                  Log.v(TAG, "After appending extension splash--bitmap:"+bitmap);
                }
				// Height falls back to 1 when no image could be decoded
				int targetHeight = 1;
				if (bitmap != null) {
					// The width minus 30 is the scale target, while the layout width stays the
					// full view width. Example: a 330 px view with a 600x400 bitmap gives 300/600
					// = 0.5, so the height is 200.
					double aspectRatio = (double) (targetWidth - 30) / bitmap.getWidth();
	              targetHeight = (int) (bitmap.getHeight() * aspectRatio);
				}
				ViewGroup.LayoutParams layoutParams = audioImage
						.getLayoutParams();
				layoutParams.width = targetWidth;
				layoutParams.height = targetHeight;
				audioImage.setLayoutParams(layoutParams);
				audioImage.setImageBitmap(bitmap);
			}
		});

	}

	private void putDataIntoGUI() {
		File file = null;
		// The instructions file is a child of the pathFile directory; removing the slash from the
		// suffix turns it into a plain child name.
		if (!pathFile.equals("")) {
			file = new File(pathFile, ConstantVariable.EXTEND_FILE_INSTRUCTION.replace("/", ""));
		}
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;

		try {
			if (pathFile.equals("")) {
				InputStream is = this.getResources().openRawResource(
						R.raw.sleep_soundly_instructions);
				br = new BufferedReader(new InputStreamReader(is));
			} else {
				br = new BufferedReader(new FileReader(file));
			}

			String line;

			// readLine strips line terminators, so each line gets '\n' back.
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			// On a read error, whatever text was read before the failure is still shown.
			Log.e(TAG, "Instructions not read", e);
		} finally {
			try {
				// A failure while closing is ignored, and the text already read is kept.
				if (br != null) br.close();
			} catch (IOException e) {
			}
		}

		audioContent.setText(text);
	}

	

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the bitmap is decoded again each time.
		scaleImage();
	}

	private void initViews() {
		btnPlay = (ImageView) findViewById(R.id.btn_play_imageview);
		btnPlay.setContentDescription("play");
		btnForward = (ImageView) findViewById(R.id.btn_forward_imageview);
		btnBackward = (ImageView) findViewById(R.id.btn_backward_imagview);
		btnReset = (ImageView) findViewById(R.id.btnReset);

		songProgressBar = (SeekBar) findViewById(R.id.song_playing_progressbar);
		// Progress is on a 0 to 100 scale.
		songProgressBar.setMax(100);
		songCurrentDurationLabel = (TextView) findViewById(R.id.current_time_txt);
		songTotalDurationLabel = (TextView) findViewById(R.id.total_time_txt);
		
		String duration = Utilities.getAudioDuration(mContext, pathFile, true);
		// The duration arrives as minutes and seconds joined by "_". Example: "3_5" gives "3:05",
		// and " _42" gives "0:42". Without a "_" the label is left empty.
		String [] tempString = duration.split("_");
		String minute = "";
		String seconds = "";
		if(tempString.length > 1){
			
			seconds = tempString[1].length() < 2 ? "0"+tempString[1] : tempString[1];
			
			minute = tempString[0].trim().equals("") ? "0"+":"+seconds : tempString[0] +":"+ seconds;
		
		}
		songTotalDurationLabel.setText(minute);

		btnPlay.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnBackward.setOnClickListener(this);
		btnReset.setOnClickListener(this);

		txtHeaderText.setText(headerText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_play_imageview:

			// The content description doubles as the button's state: "play" before the first
			// start, "pause" while playing, and "resume" while paused.
			if (btnPlay.getContentDescription() == "play") {
				Intent playerServiceIntent = new Intent(
						AudioPlayerActivity.this, PlayerService.class);
				// The service receives the path and the item index from the launching intent.
				playerServiceIntent.putExtra(
						ConstantVariable.PATH_FILE, pathFile);
				playerServiceIntent.putExtra(
						ConstantVariable.PLAYING_ITEM, playing_Item);
				ContextCompat.startForegroundService(AudioPlayerActivity.this, playerServiceIntent);
				btnPlay.setContentDescription("pause");

				btnPlay.setImageResource(R.drawable.pause);

			} else if (btnPlay.getContentDescription() == "resume") {
				btnPlay.setContentDescription("pause");

				btnPlay.setImageResource(R.drawable.pause);
				Intent filter = new Intent();
				filter.setAction("pauseAudio");
				// The resume branch sends the same "pauseAudio" action as the pause branch below;
				// only the icon and description differ between the two states.
				sendBroadcast(filter);

			} else {

				btnPlay.setContentDescription("resume");

				btnPlay.setImageResource(R.drawable.play);
				Intent filter = new Intent();
				filter.setAction("pauseAudio");
				sendBroadcast(filter);

			}
			break;

		// Forward and backward only broadcast an action; this screen keeps no position of its own.
		case R.id.btn_forward_imageview:
			Intent filter = new Intent();
			filter.setAction("forwardAudio");
			sendBroadcast(filter);

			break;

		case R.id.btn_backward_imagview:
			Intent filter1 = new Intent();
			filter1.setAction("backwardAudio");
			sendBroadcast(filter1);
			break;

		}
	

		// BaseActivity handles the back and menu buttons; it ignores the play, forward and
		// backward ids.
		super.onClick(v);
	}

}
