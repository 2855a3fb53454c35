/*
 * Full-screen video activity: onCreate reads the source URI, SMIL flag, start position and
 * optional percentage offsets from the intent, hands this activity to each listener in bindViews,
 * and starts playback after a short delay. startPlayback and pauseVideo set the play button's
 * selected state. isActive is raised by startProgressThread and lowered by both of them, and
 * scheduleHide queues hideHandler message 1. When playback completes the controller reappears, and
 * in SMIL mode the activity finishes.
 */
package com.calrovio.epub.reader.media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.CfiArrowImageView;
import com.calrovio.epub.reader.database.AppPrefs;

public class VideoFullscreen  extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

	LinearLayout controllerLayout = null;
	private FrameLayout mainFrameLayout = null;

	Button playButton = null;
	SeekBar seekBar = null;
	int seekPosition = 0;
	boolean isPaused = true;
	public boolean isActive = false;

	VideoView videoView;
	private boolean isSmilMode = false;
	boolean hasSpatialOffset = false;
	/**
	 * Stays -1 when the intent has no extras; with extras but no seek_to it becomes 0.
	 */
	int initialSeekPosition = -1;
	/**
	 * Percentages of the video view's width and height. Both must differ from -1 for
	 * hasSpatialOffset to be set, and showOverlay turns them into pixels.
	 */
	private int spatialOffsetX = -1;
	private int spatialOffsetY = -1;
	FrameLayout overlayLayout = null;
	private CfiArrowImageView overlayView = null;
	
	public VideoFullscreen() { }
	
	@Override
	public void onBackPressed() {
		hasSpatialOffset = false;
		finish();
	}

	final Handler hideHandler = new VideoFullscreenHandler(this);

	void setControlsVisible(boolean visible) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	/**
	 * An empty source stops playback and finishes the activity, returning false so onCreate skips
	 * startPlayback. Any other string is parsed as the video URI.
	 */
	private boolean setVideoSource(String fileRes) {	
		boolean hasFileRes = false;

		if ("".equals(fileRes)) {
			stopAndExit();
		} else {
			videoView.setVideoURI(Uri.parse(fileRes));
			hasFileRes = true;
		}
		
		return hasFileRes;
	}
	
	/**
	 * Needs setContentView to have run, since every view comes from findViewById; each listener is
	 * given this activity.
	 */
	private void bindViews() {
		controllerLayout = (LinearLayout)findViewById(R.id.video_controller);
		playButton = (Button)findViewById(R.id.video_play);
		seekBar = (SeekBar)findViewById(R.id.video_seekbar);
		mainFrameLayout = (FrameLayout)findViewById(R.id.main_frame_layout);
		
		videoView = (VideoView)findViewById(R.id.myvideoview);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(new VideoSizeListener(this));
		
		videoView.setOnTouchListener(new VideoTouchListener(this));

		videoView.setOnErrorListener(new VideoErrorListener(this));

		playButton.setOnClickListener(new VideoPlayClickListener(this));
	    seekBar.setOnSeekBarChangeListener(new VideoSeekBarListener(this));		

		setRequestedOrientation(AppPrefs.getScreenOrientationLock(this));
	}
	
	@Override
	public void onCreate(Bundle data) {
		// initialize form
        super.onCreate(data);
        setContentView(R.layout.video_fullscreen);

		Bundle bundle = getIntent().getExtras();
		String fileRes = ""; 
		if (bundle != null) {
			fileRes = bundle.getString("fileRes");
			isSmilMode = bundle.getBoolean("smil_mode");
			
			initialSeekPosition = bundle.getInt("seek_to", 0);
			
			spatialOffsetX = bundle.getInt("cfi_spatial_offset_x", -1);
			spatialOffsetY = bundle.getInt("cfi_spatial_offset_y", -1);
			if (spatialOffsetX != -1 && spatialOffsetY != -1) {
				hasSpatialOffset = true;
			}
		}
		
		bindViews();

		if (setVideoSource(fileRes)) {
			startPlayback();
		}
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Replaces the stored intent so the getIntent call below reads the new extras. Only the
    	// source changes here; playback is not restarted and other extras are ignored.
    	setIntent(intent);
    	
    	Bundle bundle = getIntent().getExtras();
    	
		String fileRes = ""; 
		if (bundle != null) {
			fileRes = bundle.getString("fileRes");
		}
		
		setVideoSource(fileRes);
    }
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
        
	}

	/**
	 * Stretches the controller bar to the new display width, e.g. 1920 pixels after a 1080 by 1920
	 * screen turns to landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;
		
		FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) controllerLayout.getLayoutParams();
        listParams.width = displayWidth;
        controllerLayout.setLayoutParams(listParams);
	}
	
	/**
	 * A pending message 1 is always dropped first. Flag 1 only cancels, while any other flag
	 * queues a new message 1 for 3.5 s later, so repeated calls restart the delay.
	 */
	final void scheduleHide(int flag) {
		hideHandler.removeMessages(1);
		if (flag != 1) {
			hideHandler.sendEmptyMessageDelayed(1, 3500);
		}
	}
	
	final void startProgressThread() {
		isActive = true;
		VideoPositionThread progressThread = new VideoPositionThread(this);
		progressThread.setDaemon(true);
		progressThread.start();
	}
	
	final void hideControllerIfPlaying() {
		if (videoView.isPlaying()) {
	        if (controllerLayout.getVisibility() == View.VISIBLE)
	        	controllerLayout.setVisibility(View.GONE);
		}
	}
	
	final void showOverlay() {
		overlayView = new CfiArrowImageView(this);
		overlayLayout = new FrameLayout(this);
		overlayLayout.setVisibility(View.INVISIBLE);
		
		mainFrameLayout.addView(overlayLayout);
		overlayLayout.addView(overlayView);
		
		// Turns a percentage into pixels inside the view, e.g. x offset 25 on an 800-pixel-wide
		// view gives 200.
		float screenX = videoView.getWidth() * (spatialOffsetX / 100f);
		int leftPos = (int) screenX;
	
		float screenY = videoView.getHeight() * (spatialOffsetY / 100f);
		int topPos = (int) screenY;

		int[] location = new int[2];
		videoView.getLocationOnScreen(location);
		
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) overlayLayout.getLayoutParams();
		layoutParams.leftMargin = leftPos + location[0];
		// Both margins add the view's screen position, and the top subtracts the arrow's height: y
		// offset 25 on a 600-pixel view at screen y 80 with a 40-pixel arrow gives 150 - 40 + 80 =
		// 190.
		layoutParams.topMargin = topPos - overlayView.height + location[1];
		layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		
		overlayLayout.setLayoutParams(layoutParams);
		
		VideoControlsTimer controlsTimer = new VideoControlsTimer(this, 1, 5);
		controlsTimer.setDaemon(true);
		controlsTimer.start();
	}
	
	final void hideOverlay() {
		// The null check makes extra calls harmless, and nulling both fields lets showOverlay
		// build fresh views next time.
		if (overlayView != null && overlayLayout != null) {
			overlayLayout.setVisibility(View.INVISIBLE);
			mainFrameLayout.removeView(overlayLayout);
			overlayLayout.removeView(overlayView);
			overlayLayout = null;
			overlayView = null;
		}
	}	
	
	public void stopAndExit() {
		videoView.stopPlayback();
		this.finish();
	}

	/**
	 * seekOverride 0 also resets seekPosition to 0, while any other value keeps it. Any exception
	 * from the view is swallowed.
	 */
	public void pauseVideo(int seekOverride) {
		try {
			isActive = false;

			videoView.pause();
	        isPaused = true;

	        playButton.setSelected(false);
	        
			if (seekOverride == 0)
				seekPosition = 0;
		}
		catch (Exception e) {}
	}
	
	/**
	 * The button shows selected at once, while VideoStartRunnable runs 330 ms later on the calling
	 * thread's looper.
	 */
	public void startPlayback() {
		isActive = false;
        playButton.setSelected(true);

        Handler handler = new Handler();
        handler.postDelayed(new VideoStartRunnable(this), 330);
	}
	
	public void seekVideo(int playAtPos) {
    	setControlsVisible(false);
		videoView.seekTo(playAtPos);
	}
	
	/**
	 * When playback ends show the control buttons
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Reveals the controller, then scheduleHide(0) queues hideHandler message 1 for 3.5 s
		// later. The seek bar is pushed to the full duration, and in SMIL mode the activity
		// closes.
		if (controllerLayout.getVisibility() != View.VISIBLE)
	    	controllerLayout.setVisibility(View.VISIBLE);

        scheduleHide(0);
		seekBar.setProgress(videoView.getDuration());
		
		if (isSmilMode) {
			this.finish();
		}
	}
}
