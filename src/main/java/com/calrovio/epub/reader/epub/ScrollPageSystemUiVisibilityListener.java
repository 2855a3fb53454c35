/*
 * Whenever system UI visibility changes, it matches mainLayout to the window. With FLAG_FULLSCREEN
 * set it requests low-profile mode; otherwise it requests visible system UI. The reported
 * visibility value itself is not used.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class ScrollPageSystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	final ReflowBookScrollPage page;
	
	ScrollPageSystemUiVisibilityListener(ReflowBookScrollPage page){
		this.page = page;
	}
	
	public void onSystemUiVisibilityChange(int visibility) {
		if((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			page.mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			page.mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
