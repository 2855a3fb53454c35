package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ActionCallback;
import com.calrovio.epub.reader.custom.ImageZoomView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class ImagePopup extends Activity implements View.OnClickListener, ActionCallback {

	private LinearLayout contentsLayout = null;
	private ImageZoomView zoomView = null;

	private LinearLayout closeMenu = null;

	private ImageView closePopupButton = null;
	private ImageView exitButton = null;
	private ImageView prevButton = null;
	private ImageView nextButton = null;

	/**
	 * Set from the intent; with an image list, the values 2 and 3 reverse the button order in
	 * setMenuVisible.
	 */
	private int epubFormat = -1;
	private String epubFileName = "";
	private String drmId = "";
	private String drmVersion = "";
	private String opfDir = "";
	private String imageFileSrc = "";
	/**
	 * Derived only from whether the intent gave an image position, not from whether a list was
	 * supplied.
	 */
	private boolean hasImageList = false;
	@SuppressWarnings("rawtypes")
	private ArrayList imageList = null;
	private int imagePosition = -1;

	protected Context context;

	private Toast toast = null;

	BroadcastReceiver receiver = new ImagePopupReceiver(this);

	final void finishViewer() {
		finish();
	}

	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	/**
	 * Needs the buttons from setupViews, so it must not run before them.
	 */
	private void setMenuVisible(boolean visible) {
		if (visible) {
			exitButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);

			// For these formats the buttons are added again in reverse order and their icons are
			// swapped. The button that steps back then shows the next icon.
			if (hasImageList && (epubFormat == 2 || epubFormat == 3)) {
				closeMenu.removeView(prevButton);
				closeMenu.removeView(nextButton);
				closeMenu.removeView(exitButton);
				closeMenu.addView(nextButton);
				closeMenu.addView(prevButton);
				closeMenu.addView(exitButton);

				prevButton.setImageDrawable(getResources().getDrawable(R.drawable.toc_menu_icon_next));
				nextButton.setImageDrawable(getResources().getDrawable(R.drawable.toc_menu_icon_previous));
			}

		} else {
			exitButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		epubFormat = intent.getIntExtra("intent_epub_format", -1);
		epubFileName = intent.getStringExtra("intent_epub_file_name");
		drmId = intent.getStringExtra("intent_drm_id");
		drmVersion = intent.getStringExtra("intent_drm_version");
		opfDir = intent.getStringExtra("intent_opf_dir");
		imageFileSrc = intent.getStringExtra("intent_image_file_src");
		imageList = intent.getStringArrayListExtra("intent_image_list");
		imagePosition = intent.getIntExtra("intent_image_position", -1);

		if (imagePosition == -1) {
			hasImageList = false;
		} else {
			hasImageList = true;
		}

		// With no image position the navigation buttons are made invisible, but they keep their
		// space in the layout.
		setMenuVisible(hasImageList);
	}

	private void setupViews() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		contentsLayout = ((LinearLayout) findViewById(R.id.contents_layout));
		if (AppPrefs.getBookBackground(context) == 2) {
			contentsLayout.setBackgroundResource(R.color.gray);
		} else {
			contentsLayout.setBackgroundResource(DeviceUtil.getBackgroundColor(AppPrefs.getBookBackground(context)));
		}

		contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		closeMenu = (LinearLayout) findViewById(R.id.close_menu);
		closeMenu.setVisibility(View.VISIBLE);

		closePopupButton = (ImageView) findViewById(R.id.close_popup);
		closePopupButton.setOnClickListener(this);
		exitButton = (ImageView) findViewById(R.id.exit_and_move);
		exitButton.setOnClickListener(this);
		prevButton = (ImageView) findViewById(R.id.prev_img);
		prevButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setOnClickListener(this);

		zoomView = (ImageZoomView) findViewById(R.id.image_zoom);
		zoomView.setOnClickListener(this);
		zoomView.setOnActionListener(this);

		// The orientation setting from preferences is passed straight to setRequestedOrientation.
		setRequestedOrientation(AppPrefs.getScreenOrientationLock(context));
	}

	private void setupReceiver() {
		DeviceUtil.setScreenBrightness(context, AppPrefs.getScreenBright(context));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("image_popup_finish");
		registerReceiver(receiver, intentFilter);
	}

	private void toggleMenu() {
		if (closeMenu.getVisibility() == View.GONE) {
			closeMenu.setVisibility(View.VISIBLE);
		} else {
			closeMenu.setVisibility(View.GONE);
		}
	}

	private void returnPosition() {
		Intent intent = new Intent();
		intent.putExtra("intent_position", imagePosition);
		setResult(RESULT_OK, intent);
		finishViewer();
	}

	/**
	 * Stepping before the first image shows a toast and clamps the index. For example, 0 becomes
	 * -1, is reset to 0, and nothing is reloaded.
	 */
	private void showPreviousImage() {
		imagePosition--;
		if (imagePosition < 0) {
			showToast(context.getString(R.string.alert_image_first));
			imagePosition = 0;
		} else {
			loadImage();
		}
	}

	private void showNextImage() {
		imagePosition++;
		// Going past the end clamps the index back to size - 1 and shows the last-image toast
		// instead of loading.
		if (imagePosition >= imageList.size()) {
			showToast(context.getString(R.string.alert_image_last));
			imagePosition = imageList.size() - 1;
		} else {
			loadImage();
		}
	}

	private void loadImage() {
		String imagePath = "";
		try {
			if (hasImageList) {
				// A list entry is joined to opfDir as plain text and then turned into a file URI.
				imagePath = opfDir + (String) imageList.get(imagePosition);
				Uri imageUri = Uri.fromFile(new File(imagePath));
				imagePath = imageUri.toString();
			} else {
				imagePath = imageFileSrc;
			}

			String srcFilePath = "";
			String schme = "file://";
			// Paths shorter than the seven-character scheme make substring throw. The catch below
			// then shows the load-failure toast.
			if (imagePath.substring(0, schme.length()).equals(schme)) {
				srcFilePath = imagePath;
			} else {
				srcFilePath = schme + imagePath;
			}

			// The file path is made relative to opfDir and split into parent and name. Both are
			// passed with the DRM values to decode the bitmap.
			String tmp = FileUtil.getRelativePath(context, srcFilePath, opfDir);
			String[] temp =  ReaderUtil.splitParentAndName(tmp);
			Bitmap image = ReaderUtil.loadCoverOrFallback(context, 768, "",
					temp[0], temp[1], epubFileName, drmId, drmVersion, "default");

			zoomView.setImageBitmap(image);
			// Zoom is reset so each new image starts unscaled.
			zoomView.resetZoom();
		} catch (Exception e) {
			showToast("Unable to load image.");
		}
	}

	@Override
	public void onAction() {
		finishViewer();
	}

	@Override
	public void onBackPressed() {
		finishViewer();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.image_zoom) {
			toggleMenu();
		} else if (id == R.id.close_popup) {
			finishViewer();
		} else if (id == R.id.exit_and_move) {
			returnPosition();
		} else if (id == R.id.prev_img) {
			showPreviousImage();
		} else if (id == R.id.next_img) {
			showNextImage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_image_popup);

		// Must be set before setupViews, because the preference and device calls there read
		// context.
		context = this;

		// Views come before the intent extras, because readIntentExtras calls setMenuVisible on
		// the buttons.
		setupViews();
		readIntentExtras();
		setupReceiver();

		loadImage();
	}

	@Override
	protected void onDestroy() {
		// The zoom view's image is released before the activity is torn down.
		DeviceUtil.recycleImage(zoomView);
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here; other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
