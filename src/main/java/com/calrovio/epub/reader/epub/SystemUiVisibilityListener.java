/*
 * On each system UI visibility change, checks the window's FLAG_FULLSCREEN bit. It sets
 * contentsLayout to low-profile system UI while fullscreen and to visible UI otherwise.
 */
package com.calrovio.epub.reader.epub;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.WindowManager;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
	final FixedLayoutBook book;

	SystemUiVisibilityListener(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
    @SuppressLint("InlinedApi") @Override
	public void onSystemUiVisibilityChange(int visibility) {
		if ((book.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			book.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			book.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

}
