/*
 * Manages one audio or video item drawn over a reflowable page's web view, with play, pause, stop,
 * seek, a poster, a fullscreen hand-off and forwarding of touches to the web view. As with the
 * fixed layer, the constructor inflates a container, the caller fills layerSpec, and updateMedia
 * adds the matching sub-layout and sizes it. Placement and size depend on the page config (4 or
 * not), mediaMode (3 or not) and the scale factors. Starts are deferred 330 ms through runnables,
 * and startAudioThread or startVideoThread then set the playing flag and run a daemon progress
 * thread. Seek requests from prepareMedia are kept in fields until launchFullscreen passes them on
 * as extras and clears them.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.LayerSpec;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.highlight.PositionedLayout;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

public class ReflowMediaLayer extends PositionedLayout implements
		View.OnClickListener {

	// ///////////////////////////// FIELDS ///////////////////////////////

	Context context = null;
	private LayoutInflater inflater = null;
	public ReflowMediaLayer mediaView = null;// the inflated container layer
	int mediaMode = 1;

	private int width = 0;
	private int height = 0;
	public LayerSpec layerSpec = new LayerSpec();

	/**
	 * Multiplies width, or height when mediaMode is 3, in resizeLayer outside page config 4.
	 */
	public int scale = 0;
	private String basePath = "";

	int position = 0;

	int videoPosition = 0;
	int pendingSeek = 0;
	int seekTo = 0;

	boolean audioStopped = true;
	boolean videoStopped = true;
	public boolean audioPlaying = false;
	public boolean videoPlaying = false;

	// for video
	VideoView videoView = null;
	LinearLayout videoController = null;
	Button videoPlay = null;
	private ImageView videoFullscreen = null;
	SeekBar videoSeekBar = null;

	// for audio
	public MediaPlayer mediaPlayer = new MediaPlayer();
	public MediaPlayer backgroundPlayer = null;
	Button audioPlay = null;
	private ImageView audioStop = null;
	SeekBar audioSeekBar = null;

	public WebViewMain webView = null;
	private int scaleWidth = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Set by prepareMedia and playAudioAt; launchFullscreen consumes and clears it together with
	 * seekTo and the spatial offsets.
	 */
	public boolean hasSeekRequest = false;
	/**
	 * -1 in both means no spatial offset; prepareMedia fills them only in page config 4 from a
	 * non-empty "x:y" string.
	 */
	private int spatialOffsetX = -1;
	private int spatialOffsetY = -1;
	boolean smilMode = false;// set through set_smil_mode

	/**
	 * resetHideTimer posts message 1 here after 3500 ms.
	 */
	final Handler handler = new ReflowMessageHandler(this);

	// //////////////////////// CONSTRUCTORS /////////////////////////////////

	// Constructor
	public ReflowMediaLayer(Context c, int w, int h, String path, int s,
			int mode, int width_scale, int offsetX, int offsetY,
			WebViewMain webView) {
		super(c);
		context = c;
		width = w;
		height = h;
		basePath = path;
		scale = s;
		mediaMode = mode;

		scaleWidth = width_scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.webView = webView;

		initLayer();
	}

	public ReflowMediaLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ////////////////////////// PUBLIC METHODS ///////////////////////////////

	@Override
	public void onClick(View v) {
		// Only the fullscreen button is routed here; resetVideo stops the embedded video and opens
		// fullscreen unless Counters.loading is set.
		if (v.getId() == R.id.video_fullscreen) {
			// Put the video into full screen
			resetVideo();
		}
	}

	// Build the media content and size the layer
	public void updateMedia() {
		addMediaContent();
		resizeLayer();
	}

	/**
	 * p true resumes from the current position and false rewinds to 0 first. Returns true only
	 * when the layer's type matched and it was not already playing; for example, an audio layer
	 * that is already playing returns false and nothing changes.
	 */
	public boolean playMedia(boolean p) {
		boolean justStarted = false;

		if (layerSpec.type.equals("audio") && !audioPlaying) {
			justStarted = true;
			if (!p) {
				seekAudio(0);
			}
			playAudio();
		} else if (layerSpec.type.equals("video") && !videoPlaying) {
			justStarted = true;
			// Check to make sure this is not due to a seek greater than the
			// position
			if (!p) {
				seekVideo(0);
			}

			// It is easier to put it in fullscreen mode than to do it in the
			// embedded mode.
			if (((ReflowWebView) webView).getCurrentViewingMode() == 4) {
				// In viewing mode 4 the video is opened fullscreen instead of playing embedded.
				resetVideo();
			} else {
				// Start playing the video.
				playVideo();
			}
		}
		return justStarted;
	}

	// Stops the media and rewinds it to the beginning.
	public void stopMedia() {
		if (layerSpec.type.equals("audio")) {
			// The argument 0 also clears the stored position, so the next start begins at the
			// beginning.
			stopPlayback(0);
		} else if (layerSpec.type.equals("video")) {
			stopVideo(0);
		}
	}

	public void pauseMedia() {
		if (layerSpec.type.equals("audio")) {
			pauseAudio();
		} else if (layerSpec.type.equals("video")) {
			pauseVideo();
		}
	}

	public void stopAudio() {
		// -1 keeps the stored position, unlike stopMedia.
		stopPlayback(-1);
	}

	// Seek to a certain time
	public void seekAudio(int pos) {
		position = pos;
		mediaPlayer.seekTo(position);
	}

	// Seek to a certain time
	public void seekVideo(int pos) {
		videoPosition = pos;
		// The poster background is removed so video frames can show through.
		setBackgroundImage(false);
		videoView.seekTo(pos);
	}

	// Start playing the audio
	public void playAudio() {

		audioPlaying = false;// must be initialized to false
		audioPlay.setSelected(true);

		// The actual start is deferred 330 ms to ReflowAudioPreparer on the calling thread's
		// looper; audioPlaying becomes true in startAudioThread.
		new Handler().postDelayed(new ReflowAudioPreparer(this), 330);
	}

	public void playAudioAt(int seekTo) {
		hasSeekRequest = true;
		pendingSeek = seekTo;

		playAudio();
	}

	public void pauseAudio() {
		// The play button's selected state is used as the playing test, so nothing happens if it
		// is not selected. audioStopped false marks a pause as distinct from a stop.
		if (audioPlay.isSelected()) {
			audioPlaying = false;
			mediaPlayer.pause();

			audioStopped = false;
			audioPlay.setSelected(false);
		}
	}

	/**
	 * The parameter shadows the field, hence this.position; only 0 rewinds, and swallowed
	 * exceptions leave the later flags as they were.
	 */
	public void stopPlayback(int position) {
		try {
			audioPlaying = false;
			mediaPlayer.stop();
			audioStopped = true;
			audioPlay.setSelected(false);

			if (position == 0)
				this.position = 0;
		} catch (Exception e) {
		}
	}

	// Start playing the video
	public void playVideo() {
		// The web view's overlay is hidden before the deferred start.
		if (((ReflowWebView) webView).overlayView != null)
			((ReflowWebView) webView).overlayView.setVisibility(View.INVISIBLE);

		videoPlaying = false;
		videoPlay.setSelected(true);

		new Handler().postDelayed(new ReflowVideoStarter(this), 330);
	}

	public void pauseVideo() {

		videoPlaying = false;
		videoView.pause();
		videoStopped = false;
		videoPlay.setSelected(false);

	}

	// Remove the poster background and start the video
	public void showMedia() {
		setBackgroundImage(false);
		resetHideTimer(0);
		playVideo();
	}

	/**
	 * The VideoView is paused rather than stopped, so its loaded video stays available; only
	 * videoStopped marks it as stopped. Only 0 rewinds videoPosition.
	 */
	public void stopVideo(int position) {
		try {
			videoPlaying = false;
			videoView.pause();
			videoStopped = true;
			videoPlay.setSelected(false);

			if (position == 0)
				this.videoPosition = 0;
		} catch (Exception e) {
		}
	}

	public void prepareVideo() {
	}

	public void restart() {
		// Rewinds, then starts through the same deferred path as playAudio.
		stopPlayback(0);
		playAudio();
	}

	public void releaseMedia() {
	}

	public void refreshLayer() {
	}

	public void showView() {
		mediaView.setVisibility(View.VISIBLE);
	}

	public void showLayer() {
		mediaView.setVisibility(View.VISIBLE);
	}

	public void hideView() {
		mediaView.setVisibility(View.INVISIBLE);
	}

	public void hideLayer() {
		mediaView.setVisibility(View.INVISIBLE);
	}

	public void muteVideo() {
		// Only affects backgroundPlayer, and only when it is set.
		if (backgroundPlayer != null)
			backgroundPlayer.setVolume(0, 0);
	}

	public void muteAudio() {
		mediaPlayer.setVolume(0, 0);
	}

	public void unmuteVideo() {
		if (backgroundPlayer != null)
			backgroundPlayer.setVolume(1, 1);
	}

	public void unmuteAudio() {
		mediaPlayer.setVolume(1, 1);
	}

	public void resumeAudioIfStopped() {
		// Also true while paused, so a paused player is restarted through playAudio.
		if (!mediaPlayer.isPlaying()) {
			playAudio();
		}
	}

	public void set_smil_mode(boolean b) {
		smilMode = b;
	}

	// ////////////////////////// INTERNAL METHODS ///////////////////////////////

	private void initLayer() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the layer
		mediaView = (ReflowMediaLayer) inflater.inflate(
				R.layout.selection_reflow_media_layer, null);
	}

	// Add the video or audio body of the media view
	private void addMediaContent() {
		if (layerSpec.type.equals("video")) {
			addVideoLayout();
		} else if (layerSpec.type.equals("audio")) {
			addAudioLayout();
		}
	}

	private void resizeLayer() {
		// Set the dimensions:
		ViewGroup.LayoutParams params = mediaView.getLayoutParams();

		// Outside page config 4, with scale 2 and a 300×400 layer, mode 1 gives width 600 and
		// height 400, while mode 3 gives width 300 and height 800. In page config 4 with mode not
		// 3, height is multiplied by scaleWidth instead and width is unchanged.
		if (AppPrefs.getPageConfig(context) == 4
				&& mediaMode != 3) {
			if (mediaMode == 3) {
				params.height = height;
				params.width = width * scaleWidth;
			} else {
				params.height = height * scaleWidth;
				params.width = width;
			}
		} else if (mediaMode == 3) {
			params.height = height * scale;
			params.width = width;
		} else {
			params.height = height;
			params.width = width * scale;
		}

		mediaView.setLayoutParams(params);
	}

	private void addAudioLayout() {

		LinearLayout audioLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_reflow_media_audio, null);
		mediaView.addView(audioLayout);

		PositionedLayoutParams pview = (PositionedLayoutParams) audioLayout
				.getLayoutParams();

		// In page config 4 with mode not 3, the top is shifted down by offsetY; otherwise
		// layerSpec's left and top are used unchanged.
		if (AppPrefs.getPageConfig(context) == 4
				&& mediaMode != 3) {
			if (mediaMode == 3) {
				pview.left = layerSpec.left + offsetX;
				pview.top = layerSpec.top;
			} else {
				pview.left = layerSpec.left;
				pview.top = layerSpec.top + offsetY;
			}
		} else if (mediaMode == 3) {
			pview.left = layerSpec.left;
			pview.top = layerSpec.top;
		} else {
			pview.left = layerSpec.left;
			pview.top = layerSpec.top;
		}

		// A hidden layer gets zero size, so its controls take no space while the player is still
		// created.
		if (layerSpec.hidden == 1) {
			pview.width = 0;
			pview.height = 0;
		} else {
			pview.width = layerSpec.width;
			pview.height = layerSpec.height;
		}

		audioLayout.setLayoutParams(pview);

		audioPlay = (Button) audioLayout.findViewById(R.id.audio_play);
		audioStop = (ImageView) audioLayout.findViewById(R.id.audio_stop);
		audioSeekBar = (SeekBar) audioLayout.findViewById(R.id.audio_seekbar);

		// Create the mediaPlayer:
		Uri uri = FileUtil.parseUri(layerSpec.source);
		if (mediaPlayer != null)
			mediaPlayer.release();
		// A null result from create skips the completion listener and all the wiring below except
		// the play button's click listener.
		mediaPlayer = MediaPlayer.create(context, uri);
		if (mediaPlayer != null)
			mediaPlayer
					.setOnCompletionListener(new ReflowPlaybackCompletionListener(
							this));

		// Add listeners
		audioPlay.setOnClickListener(new ReflowAudioClickListener(this));
		if (mediaPlayer != null) {
			audioSeekBar.setMax(mediaPlayer.getDuration());
			audioSeekBar.setProgress(0);

			audioStop.setOnClickListener(new ReflowRestartClickListener(this));
			audioSeekBar
					.setOnSeekBarChangeListener(new ReflowAudioSeekBarListener(this));

			// Add touch interceptor
			audioPlay.setOnTouchListener(new ReflowTouchForwardListener(this));
			audioStop.setOnTouchListener(new ReflowAudioStopTouchForwardListener(this));
			audioSeekBar
					.setOnTouchListener(new ReflowAudioSeekBarTouchForwardListener(this));
		}

	}

	final void startAudioThread() {
		audioPlaying = true;
		// audioPlaying is set before the thread starts, and the thread is a daemon so it never
		// keeps the process alive.
		Thread thread = new ReflowPlayerProgressThread(this);

		thread.setDaemon(true);
		thread.start();
	}

	final void startVideoThread() {
		videoPlaying = true;
		Thread thread = new ReflowVideoProgressThread(this);
		thread.setDaemon(true);
		thread.start();
	}

	private void addVideoLayout() {

		LinearLayout videoLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_reflow_media_video, null);
		mediaView.addView(videoLayout);

		PositionedLayoutParams pview = (PositionedLayoutParams) videoLayout
				.getLayoutParams();

		if (AppPrefs.getPageConfig(context) == 4
				&& mediaMode != 3) {
			if (mediaMode == 3) {
				pview.left = layerSpec.left + offsetX;
				pview.top = layerSpec.top;
			} else {
				pview.left = layerSpec.left;
				pview.top = layerSpec.top + offsetY;
			}
		} else if (mediaMode == 3) {
			pview.left = layerSpec.left;
			pview.top = layerSpec.top;
		} else {
			pview.left = layerSpec.left;
			pview.top = layerSpec.top;
		}
		pview.width = layerSpec.width;
		pview.height = layerSpec.height;

		videoLayout.setLayoutParams(pview);
		videoLayout.setVisibility(View.VISIBLE);

		videoView = (VideoView) videoLayout.findViewById(R.id.reflow_video);
		videoController = (LinearLayout) videoLayout
				.findViewById(R.id.video_controller);
		videoPlay = (Button) videoLayout.findViewById(R.id.video_play);

		videoFullscreen = (ImageView) videoLayout
				.findViewById(R.id.video_fullscreen);
		videoSeekBar = (SeekBar) videoLayout.findViewById(R.id.video_seekbar);

		// In page config 4 with mode not 3, the play button and seek bar are hidden.
		if (AppPrefs.getPageConfig(context) == 4
				&& mediaMode != 3) {
			videoPlay.setVisibility(View.INVISIBLE);
			videoSeekBar.setVisibility(View.INVISIBLE);
		}

		// Set the background image on a black background
		setBackgroundImage(true);

		// Attempt to start the video.
		String cUri = FileUtil.getRelativePath(context, layerSpec.source, this.basePath);
		// No video path is set in page config 4, so the embedded VideoView has nothing to play
		// there.
		if (AppPrefs.getPageConfig(context) != 4) {
			videoView.setVideoPath(cUri);
		}

		videoView
				.setOnPreparedListener(new ReflowVideoPreparedListener(this));
		videoView
				.setOnCompletionListener(new ReflowMediaCompletionListener(this));
		videoView.setOnTouchListener(new ReflowToggleTouchListener(this));
		videoView.setOnErrorListener(new ReflowMediaErrorListener(this));

		// Add listeners
		videoPlay.setOnClickListener(new ReflowPlayClickListener(this));
		videoFullscreen.setOnClickListener(this);
		videoSeekBar
				.setOnSeekBarChangeListener(new ReflowSeekBarListener(this));

		// Add touch interceptor
		videoPlay.setOnTouchListener(new ReflowPageTouchListener(this));
		videoFullscreen.setOnTouchListener(new ReflowMediaTouchListener(this));
		videoSeekBar.setOnTouchListener(new ReflowLayerTouchListener(this));
	}

	// Hide the video controller while the video is playing
	final void hideController() {
		// Hides the controller only while the video is playing and the controller is visible.
		if (videoView.isPlaying() && videoController.getVisibility() == View.VISIBLE)
			videoController.setVisibility(View.GONE);
	}

	final void endSmilMode() {
		// Refreshes SMIL once and clears the flag so repeated calls do nothing.
		if (smilMode) {
			((ReflowWebView) this.webView).refreshSmil();
			smilMode = false;
		}
	}

	final void resumeWebView() {

		((ReflowWebView) this.webView).clearSmilHighlights();
	}

	// Launch the fullscreen player
	private void launchFullscreen(String url) {
		// In SMIL mode with viewing mode 4 and an existing scroll page, the URL goes to that
		// page's handler as message 99998 instead of starting an activity. Otherwise
		// VideoFullscreen starts with the URL, and any pending seek is added as extras once, then
		// reset to -1, -1 and 0 so a later launch does not reuse it.
		Intent intent = null;
		ReflowWebView webViewToCheck = (ReflowWebView) webView;

		// Fullscreen intent w/ extras
		if (smilMode && webViewToCheck.getCurrentViewingMode() == 4
				&& ReflowBookScrollPage.instance != null) {
			Message msg = ReflowBookScrollPage.instance.handler
					.obtainMessage(99998);
			msg.obj = url;
			ReflowBookScrollPage.instance.handler.sendMessage(msg);

		} else {

			intent = new Intent(this.context, VideoFullscreen.class);

			intent.putExtra("fileRes", url);
			intent.putExtra("smil_mode", false); // no SMIL fullscreen

			if (hasSeekRequest) {
				intent.putExtra("cfi_spatial_offset_x", this.spatialOffsetX);
				intent.putExtra("cfi_spatial_offset_y", this.spatialOffsetY);
				intent.putExtra("seek_to", this.seekTo);

				this.hasSeekRequest = false;
				this.spatialOffsetX = -1;
				this.spatialOffsetY = -1;
				this.seekTo = 0;
			}

			this.context.startActivity(intent);
		}
	}

	/**
	 * Sums getLeft up the parent chain, including the contents layout's own left; for example 10
	 * inside 20 inside a contents layout at 5 gives 35. This relies on the contents layout being
	 * an ancestor of the view.
	 */
	private int getAbsoluteLeft(View myView) {
		if (myView.getId() == R.id.contents_layout_for_webview)
			return myView.getLeft();
		else {
			int ret = myView.getLeft()
					+ getAbsoluteLeft((View) myView.getParent());
			return ret;
		}
	}

	private int getAbsoluteTop(View myView) {
		if (myView.getId() == R.id.contents_layout_for_webview)
			return myView.getTop();
		else {
			int ret = myView.getTop()
					+ getAbsoluteTop((View) myView.getParent());
			return ret;
		}
	}

	// Set the background image if boolean is true or remove if false
	private void setBackgroundImage(boolean val) {

		// Letterboxes the poster on black: a 400×300 background with an 800×400 poster gives
		// scalex 0.5 and scaley 0.75, so the factor is 0.5 and newdy is (300−200)/2 = 50, which
		// yields 50 px bands above and below. A poster that fails to decode leaves plain black,
		// and any exception or OutOfMemoryError removes the background.
		if (val) {
			// Set the background image
			String cUri = FileUtil.getRelativePath(context, layerSpec.poster, this.basePath);

			try {
				String[] parts = ReaderUtil.splitParentAndName(cUri);
				byte[] raw = FileUtil.readFileBytes(parts[0], parts[1], layerSpec.fileKey, layerSpec.fileMode, layerSpec.fileFlag, context);
				Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
				Bitmap background = Bitmap.createBitmap(layerSpec.width, layerSpec.height,
						Bitmap.Config.ARGB_4444);
				background.eraseColor(Color.BLACK);

				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int newWidth = background.getWidth();
					int newHeight = background.getHeight();

					// calculate the scale
					float scalex = newWidth / (float) width;
					float scaley = newHeight / (float) height;
					float scaleFactor = scalex;
					int newdx = 0;
					int newdy = 0;
					if (scalex < scaley) {
						newdy = (int) ((newHeight - height * scaleFactor) / 2.0F);
					} else {
						scaleFactor = scaley;
						newdx = (int) ((newWidth - width * scaleFactor) / 2.0F);
					}

					// draw the poster centred on the black background
					Canvas canvas = new Canvas(background);
					Matrix matrix = new Matrix();
					matrix.postScale(scaleFactor, scaleFactor);
					matrix.postTranslate(newdx, newdy);
					canvas.drawBitmap(bitmap, matrix, null);
				}

				videoView.setBackgroundDrawable(new BitmapDrawable(context
						.getResources(), background));
			} catch (OutOfMemoryError error) {
				videoView.setBackgroundDrawable(null);
			} catch (Exception e) {
				videoView.setBackgroundDrawable(null);
			}
		} else {

			videoView.setBackgroundDrawable(null);
		}
	}

	// Reset the timed alert
	final void resetHideTimer(int changeValue) {
		// Any pending hide message is cancelled first; passing 1 only cancels, and any other value
		// reposts it 3500 ms later.
		handler.removeMessages(1);
		if (changeValue != 1) {
			handler.sendEmptyMessageDelayed(1, 3500);
		}
	}

	void sendTouchPosition(View mediaView, float x, float y) {
		// Converts the view's absolute position plus the touch point into web content coordinates;
		// for example an absolute left of 100 plus x 20 at scale 2 gives 60. The result is sent as
		// "x:y" only outside viewing mode 4.
		int webX = (int) ((getAbsoluteLeft(mediaView) + x) / this.webView
				.getScale());
		int webY = (int) ((getAbsoluteTop(mediaView) + y) / this.webView
				.getScale());

		ReflowWebView webViewToCheck = (ReflowWebView) webView;
		if (webViewToCheck.getCurrentViewingMode() != 4) {
			String param = webX + ":" + webY;
			webViewToCheck.handleTouchPosition(param, 0, false);
		}
	}

	// Lets the touch listeners forward a touch to the web view
	static void dispatchTouchPosition(ReflowMediaLayer layer, View view, float x, float y) {
		layer.sendTouchPosition(view, x, y);
	}

	/**
	 * Expects spatialOffset as "x:y" with integer parts, for example "120:45"; an empty string
	 * keeps -1. In page config 4 the video goes fullscreen with the stored seek, otherwise it
	 * plays embedded and hasSeekRequest stays set.
	 */
	public void prepareMedia(int seekTo, int readerPageConfig,
			String spatialOffset) {
		hasSeekRequest = true;
		this.seekTo = seekTo;

		if (readerPageConfig == 4) {
			if (spatialOffset.length() > 0) {
				String[] offsets = spatialOffset.split(":");

				this.spatialOffsetX = Integer.parseInt(offsets[0]);
				this.spatialOffsetY = Integer.parseInt(offsets[1]);
			}
			resetVideo();
		} else {
			// Start playing the video.
			showMedia();
		}
	}

	private void resetVideo() {

		// Does nothing while Counters.loading is set; otherwise it stops and rewinds the video,
		// resets the seek bar and opens fullscreen.
		if (!Counters.loading) {
			stopVideo(0);
			videoSeekBar.setProgress(0);
			stopAllMedia();
		}
	}

	private void stopAllMedia() {
		// After the fullscreen hand-off, the poster is restored and the play button is deselected
		// so the embedded view shows as stopped.
		launchFullscreen(layerSpec.source);

		setBackgroundImage(true);
		videoPlay.setSelected(false);
	}

}
