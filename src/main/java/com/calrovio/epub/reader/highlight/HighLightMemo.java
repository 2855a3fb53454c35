/*
 * Shows an editable memo popup for a highlight, sized and placed from the screen geometry passed
 * in its launching intent. The flow runs onCreate (read extras, bind views, set up views), then
 * onResume, which posts a delayed runnable only on the first resume. adjustMemoLayout places the
 * memo by setting the height of an empty spacer above it. Keyboard callbacks (onProgress,
 * onComplete) move that spacer around the stored target height. Every exit path hides the keyboard
 * and finishes with a result intent carrying a popup result code and the webview index passed in.
 */
package com.calrovio.epub.reader.highlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.KeyBoardListenerWidget;
import com.calrovio.epub.reader.custom.ProgressListener;

public class HighLightMemo extends Activity implements View.OnClickListener, ProgressListener {

	/**
	 * Guards onResume so the delayed runnable is posted once, not again each time the activity
	 * returns to the foreground.
	 */
	private boolean resumed = false;
	private LinearLayout memoLayout = null;			// root layout
	
	private LinearLayout memoTopAdjust = null;		// empty space which is adjusted keyboard
	private LinearLayout memoHeightLayout = null;	// memo height with save, delete buttons
	
	private KeyBoardListenerWidget keyboardListener = null;
	
	private EditText memoText = null;
	private Button saveButton = null;
	private Button deleteButton = null;
	
	/**
	 * A value of 1 selects the shrink_from_bottom exit animation; any other value selects
	 * shrink_from_top.
	 */
	private int animGubun = 0;
	/**
	 * A value of 2 always places the memo above the selection; any other value lets
	 * adjustMemoLayout choose above, below or overlapping.
	 */
	private int memoPosGubun = 0;	// memo popup position in screen
	private int statusBarHeight = 0;
	private int webviewBottomPos = 0;
	private int screenTop = 0;
	private int screenBottom = 0;
	
	private boolean isNewMemo = false;
	private String memoTextValue = "";
	private String penPk = "";
	/**
	 * Defaults to 10 when the extra is absent, and is echoed back unchanged in every result
	 * intent.
	 */
	private int webviewIndex = 10;
	
	/**
	 * Set by adjustMemoLayout: memoHeight is read from the layout params of memoHeightLayout, and
	 * memoTargetHeight is the spacer height that onProgress and onComplete adjust around.
	 */
	private int memoHeight = 0;
	private int memoTargetHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.highlight_highlight_memo);
	
		// Order matters: setupViews reads isNewMemo, memoTextValue and statusBarHeight from the
		// extras, and the views bound just before it.
		readIntentExtras();
		bindViews();
		setupViews();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (resumed == false) {
			resumed = true;
			
			new Handler().postDelayed(new MemoSoftInputRunnable(this), 70);
		}
	}
	
	private void readIntentExtras() {
		
		Intent intent = getIntent();
		
		animGubun = intent.getIntExtra("intent_anim_gubun", 2);
		memoPosGubun = intent.getIntExtra("intent_memo_pos_gubun", 2);
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		webviewBottomPos = intent.getIntExtra("intent_webview_bottom_pos", 0);
		screenTop = intent.getIntExtra("intent_screen_top", 0);
		screenBottom = intent.getIntExtra("intent_screen_bottom", 0);
		isNewMemo = intent.getBooleanExtra("intent_new_memo", false);
		memoTextValue = intent.getStringExtra("intent_memo_text");
		penPk = intent.getStringExtra("intent_pen_pk");
		webviewIndex = intent.getIntExtra("intent_my_webview_index", 10);
	}
	
	private void overridePopAnimation(int gubun) {
		
		if (gubun == 1) {
			
			overridePendingTransition(R.anim.shrink_from_bottom, R.anim.shrink_from_bottom);
		} else {
			
			overridePendingTransition(R.anim.shrink_from_top, R.anim.shrink_from_top);
		}
	}
	
	private void bindViews() {
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		memoLayout = (LinearLayout)findViewById(R.id.layout_memo);
		// A tap on the root layout outside the buttons closes the popup with result 1, just as the
		// back key does.
		memoLayout.setOnClickListener(this);
		
		memoTopAdjust = (LinearLayout)findViewById(R.id.memo_top_adjust);
		memoHeightLayout = (LinearLayout)findViewById(R.id.memo_height_layout);
		
		keyboardListener = (KeyBoardListenerWidget)findViewById(R.id.keyboard_listen);
		keyboardListener.setOnKeyboardListener(this);
		
		memoText = (EditText)findViewById(R.id.memo_text);
		memoText.setOnEditorActionListener(new MemoEditorActionListener(this));
			
		saveButton = (Button)findViewById(R.id.memo_save);
		saveButton.setOnClickListener(this);
		
		deleteButton = (Button)findViewById(R.id.memo_delete);
		deleteButton.setOnClickListener(this);
	}
	
	private void setupViews() {
		
		// A new memo has nothing to delete yet, and its prefilled text is selected so that typing
		// replaces it.
		if (isNewMemo) {
			
			deleteButton.setVisibility(View.GONE);
		}
		
		memoText.setText(memoTextValue);
		if (isNewMemo) {
			
			memoText.selectAll();
		}
		
		keyboardListener.heightOffset = statusBarHeight;
	}
	
	final void adjustMemoLayout() {
		
		int barHeight = statusBarHeight;
		
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)memoHeightLayout.getLayoutParams();
		memoHeight = p.height;
		
		LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams)memoTopAdjust.getLayoutParams();
		
		// Coordinates arrive in screen space and are shifted by the status bar height into the
		// window. For example, screenTop 500, bar 50 and memoHeight 200 give 250, so the memo ends
		// just above the selection.
		int aboveHeight = (screenTop - barHeight) - memoHeight;
		
		if (memoPosGubun == 2) {
			
			memoTargetHeight = aboveHeight;
		} else {
			
			int belowTop = screenBottom - barHeight;
			// Simplifies to screenTop - barHeight >= memoHeight, meaning there is room above the
			// selection, so the memo goes there.
			if (belowTop - (screenBottom - screenTop) >= memoHeight) {
				
				memoTargetHeight = aboveHeight;
			} else {
				
				// When the selection is too close to the web view's bottom, the memo bottom sits a
				// tenth of its height above the selection bottom. For example, screenBottom 900,
				// bar 50 and height 200 give 630. Otherwise the memo starts right at the selection
				// bottom.
				if (webviewBottomPos - screenBottom < memoHeight) {
					
					// no free space
					memoTargetHeight = (screenBottom - barHeight) - memoHeight - (memoHeight / 10);
				} else {
					
					memoTargetHeight = screenBottom - barHeight;
				}
			}
		}
		
		tp.height = memoTargetHeight;
		memoTopAdjust.setLayoutParams(tp);
		
		new Handler().postDelayed(new MemoLayoutRunnable(this), 30);
	}
	
	/**
	 * A new memo forces the soft keyboard open; an existing memo has it hidden.
	 */
	final void toggleSoftInput() {
		
		if (isNewMemo) {
			
			((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(memoText, InputMethodManager.SHOW_FORCED);
		} else {
			
			((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(memoText.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.layout_memo) {
			
			finishWithClose();
		} else if (id == R.id.memo_save) {
			
			finishWithSave();
		} else if (id == R.id.memo_delete) {
			
			finishWithDelete();
		}
	}
	
	private void finishWithClose() {
		
		Intent i = new Intent();
		i.putExtra("intent_memo_popup_result", 1);
		i.putExtra("intent_my_webview_index", webviewIndex);
		
		setResult(Activity.RESULT_OK, i);
		
		finishMemo();
	}
	
	/**
	 * Result 2 returns only the text for a new memo; result 3 also returns penPk so the caller can
	 * tell which existing memo to update.
	 */
	final void finishWithSave() {
		
		Intent i = new Intent();
		
		if (isNewMemo) {
			
			i.putExtra("intent_memo_popup_result", 2);
			i.putExtra("intent_my_webview_index", webviewIndex);
			i.putExtra("intent_new_memo_text", memoText.getText().toString());
		} else {
			
			i.putExtra("intent_memo_popup_result", 3);
			i.putExtra("intent_my_webview_index", webviewIndex);
			i.putExtra("intent_pen_pk", penPk);
			i.putExtra("intent_new_memo_text", memoText.getText().toString());
		}
		
		setResult(Activity.RESULT_OK, i);
		
		finishMemo();
	}
	
	/**
	 * Result 4 asks the caller to delete the memo identified by penPk.
	 */
	private void finishWithDelete() {
		
		Intent i = new Intent();
		i.putExtra("intent_memo_popup_result", 4);
		i.putExtra("intent_my_webview_index", webviewIndex);
		i.putExtra("intent_pen_pk", penPk);
		
		setResult(Activity.RESULT_OK, i);
		
		finishMemo();
	}
	
	/**
	 * overridePendingTransition is called right after finish() so that the chosen exit animation
	 * replaces the default one.
	 */
	private void finishMemo() {
		
		((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(memoText.getWindowToken(), 0);
		
		finish();
		overridePopAnimation(animGubun);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		
		// Finishes without calling setResult, so the caller receives whatever result was set
		// before, or RESULT_CANCELED if none was.
		super.onConfigurationChanged(config);
		
		// finish memo
		finishMemo();
	}
	
	@Override
	public void onBackPressed() {
		
		Intent i = new Intent();
		i.putExtra("intent_memo_popup_result", 1);
		i.putExtra("intent_my_webview_index", webviewIndex);
		
		setResult(Activity.RESULT_OK, i);
		
		finishMemo();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		
		// Volume keys are consumed here, so they never reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		}
		
		return super.onKeyDown(keyCode, e);
	}
	
	/**
	 * h is the memo's bottom edge (spacer plus memo). Both branches reduce to a spacer height of
	 * value - memoHeight. For example, target 630, memo 200 and value 700 give 500. When h equals
	 * value, nothing changes.
	 */
	@Override
	public void onProgress(int value) {
		
		int h = memoTargetHeight + memoHeight;
		
		if (h > value) {
			
			LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams)memoTopAdjust.getLayoutParams();
			tp.height = memoTargetHeight - (h - value);
			memoTopAdjust.setLayoutParams(tp);
		} else if (h < value) {
			
			LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams)memoTopAdjust.getLayoutParams();
			tp.height = (memoTargetHeight + (value - h));
			memoTopAdjust.setLayoutParams(tp);
		}
	}
	
	@Override
	public void onComplete() {
		
		// Puts the spacer back at the height computed by adjustMemoLayout.
		LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams)memoTopAdjust.getLayoutParams();
		tp.height = memoTargetHeight;
		memoTopAdjust.setLayoutParams(tp);
	}
}
