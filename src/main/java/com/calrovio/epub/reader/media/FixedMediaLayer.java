/*
 * Builds an overlay that shows one embedded video or audio item on a fixed-layout page. The
 * five-argument constructor stores the size and base path and inflates a container layout. The
 * caller then fills mediaInfo and calls updateMedia, which adds a video or audio sub-layout at the
 * rectangle from mediaInfo and sizes the container. The playback state in position, stopped and
 * playing is shared with helper listener, runnable, handler and thread classes that each receive
 * this layer. startPlayback only selects the button and posts FixedMediaStartRunnable after 330
 * ms, while startProgressThread sets playing and runs a daemon thread.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.LayerSpec;
import com.calrovio.epub.reader.highlight.PositionedLayout;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

public class FixedMediaLayer extends PositionedLayout {
	// ///////////////////////////// FIELDS ///////////////////////////////

	Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Content added by updateMedia goes into this separately inflated instance rather than into
	 * this object, so this is the view that actually shows the media.
	 */
	public FixedMediaLayer mediaView = null;// the inflated container layer
	private int width = 0;
	private int height = 0;
	/**
	 * type, the left/top/width/height rectangle, source, poster and the file key/mode/flag must be
	 * set before updateMedia; a type other than "video" or "audio" adds no content.
	 */
	public LayerSpec mediaInfo = new LayerSpec();
	private String basePath = "";

	/**
	 * Kept across stops: stopMedia(0) clears it, and any other argument keeps it.
	 */
	int position = 0;
	boolean stopped = true;
	boolean playing = false;

	// for video
	private VideoView videoView = null;
	LinearLayout videoController = null;
	ImageView videoPlay = null;
	ImageView videoFullscreen = null;

	// for audio
	public MediaPlayer mediaPlayer = new MediaPlayer();
	Button audioPlay = null;
	private ImageView audioStop = null;
	SeekBar seekBar = null;

	String aspect = "1f";

	final Handler progressHandler = new FixedMediaHandler(this);

	// //////////////////////// CONSTRUCTORS /////////////////////////////////

	public FixedMediaLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Constructor
	public FixedMediaLayer(Context c, int w, int h, String path, String aspect) {
		super(c);
		context = c;
		width = w;
		height = h;
		basePath = path;
		this.aspect = aspect;

		initView();
	}

	// ////////////////////////// PUBLIC METHODS ///////////////////////////////

	// Build the media content and size the layer
	public void updateMedia() {
		// The content is added before the container is sized.
		addMediaContent();
		resizeView();
	}

	/**
	 * Passing 0 rewinds the stored position and any other value keeps it. playing is cleared first
	 * so it stays false even if stop() throws, because exceptions such as an invalid player state
	 * are swallowed and the later flags are then left unchanged.
	 */
	public void stopMedia(int p) {
		try {
			playing = false;
			mediaPlayer.stop();
			stopped = true;
			audioPlay.setSelected(false);
			if (p == 0)
				position = 0;
		} catch (Exception e) {
		}
	}

	// Start playing the audio
	public void startPlayback() {
		playing = false;
		audioPlay.setSelected(true);

		// new Handler() binds to the calling thread's looper, so this must run on a looper thread
		// such as the UI thread.
		new Handler().postDelayed(new FixedMediaStartRunnable(this), 330);
	}

	// ////////////////////////// INTERNAL METHODS ///////////////////////////////

	private void initView() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the layer
		mediaView = (FixedMediaLayer) inflater.inflate(
				R.layout.selection_fixed_media_layer, null);
	}

	// Add the video or audio body of the media view
	private void addMediaContent() {
		if (mediaInfo.type.equals("video")) {
			addVideo();
		} else if (mediaInfo.type.equals("audio")) {
			addAudio();
		}
	}

	private void resizeView() {
		// Set the dimensions:
		ViewGroup.LayoutParams params = mediaView.getLayoutParams();

		params.height = height;
		params.width = width;

		mediaView.setLayoutParams(params);
	}

	private void addVideo() {

		LinearLayout audioLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_fixed_media_video, null);
		mediaView.addView(audioLayout);

		// addView comes first because a view inflated with a null root has no layout params; the
		// container supplies them when it adds the view, and the cast assumes they are
		// PositionedLayoutParams.
		PositionedLayoutParams pview = (PositionedLayoutParams) audioLayout
				.getLayoutParams();

		pview.left = mediaInfo.left;
		pview.top = mediaInfo.top;
		pview.width = mediaInfo.width;
		pview.height = mediaInfo.height;

		audioLayout.setLayoutParams(pview);

		videoView = (VideoView) audioLayout.findViewById(R.id.fixed_video);
		videoController = (LinearLayout) audioLayout
				.findViewById(R.id.video_controller);
		videoPlay = (ImageView) audioLayout.findViewById(R.id.video_play);
		videoFullscreen = (ImageView) audioLayout
				.findViewById(R.id.video_fullscreen);

		// Attempt to start the video.
		String cUri = FileUtil.getRelativePath(context, mediaInfo.source, this.basePath);
		// The source is resolved against basePath before it is handed to the VideoView.
		videoView.setVideoPath(cUri);
		videoView.setOnPreparedListener(new FixedMediaPreparedListener(this));

		// Set the background image
		ImageView img = (ImageView) audioLayout.findViewById(R.id.poster_image);
		cUri = FileUtil.getRelativePath(context, mediaInfo.poster, this.basePath);
		// The poster bytes are read through FileUtil using mediaInfo's file key, mode and flag.
		// OutOfMemoryError is caught separately because it is an Error, not an Exception, and
		// either failure leaves the poster empty. An undecodable image yields a null bitmap, which
		// also clears it.
		try {
			String[] parts = ReaderUtil.splitParentAndName(cUri);
			byte[] raw = FileUtil.readFileBytes(parts[0], parts[1], mediaInfo.fileKey, mediaInfo.fileMode, mediaInfo.fileFlag, context);
			Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
			img.setImageBitmap(bmp);
		} catch (OutOfMemoryError error) {
			img.setImageBitmap(null);
		} catch (Exception e) {
			img.setImageBitmap(null);
		}

		// Add listeners
		img.setOnClickListener(new FixedMediaVisibilityListener(this));
		videoPlay.setOnClickListener(new FixedMediaStopListener(this));
		videoFullscreen.setOnClickListener(new FixedMediaRestartListener(this));
	}

	private void addAudio() {

		LinearLayout audioLayout = (LinearLayout) inflater.inflate(
				R.layout.selection_fixed_media_audio, null);
		mediaView.addView(audioLayout);

		PositionedLayoutParams pview = (PositionedLayoutParams) audioLayout
				.getLayoutParams();

		pview.left = mediaInfo.left;
		pview.top = mediaInfo.top;
		pview.width = mediaInfo.width;
		pview.height = mediaInfo.height;

		audioLayout.setLayoutParams(pview);

		audioPlay = (Button) audioLayout.findViewById(R.id.audio_play);
		audioStop = (ImageView) audioLayout.findViewById(R.id.audio_stop);
		seekBar = (SeekBar) audioLayout.findViewById(R.id.audio_seekbar);

		// Create the mediaPlayer:
		Uri uri = FileUtil.parseUri(mediaInfo.source);
		// Any earlier player is released before it is replaced. MediaPlayer.create returns null on
		// failure, and in that case the stop button and seek bar below are left unwired.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(context, uri);

		// Add listeners
		audioPlay.setOnClickListener(new FixedMediaPlayPauseListener(this));
		if (mediaPlayer != null) {
			// The seek bar's range is the duration in milliseconds, so a progress value maps
			// directly to a player position.
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setProgress(0);

			audioStop.setOnClickListener(new FixedMediaResetListener(this));
			seekBar.setOnSeekBarChangeListener(new FixedMediaSeekBarListener(
					this));
		}

	}

	// Launch the fullscreen player
	private void launchFullscreen(String path) {
		Intent intent = new Intent(context, VideoFullscreen.class);
		// The raw source is passed, not the basePath-resolved path used for the embedded video.
		intent.putExtra("fileRes", path);
		context.startActivity(intent);
	}

	final void openFullscreen() {
		launchFullscreen(mediaInfo.source);
	}

	final void hideController() {
	}

	final void startProgressThread() {

		playing = true;
		Thread thread = new FixedMediaPositionThread(this);
		// A daemon thread does not keep the process alive after the UI goes away.
		thread.setDaemon(true);
		thread.start();
	}
}
