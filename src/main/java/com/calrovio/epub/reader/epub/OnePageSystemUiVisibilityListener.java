/*
 * On each system UI visibility change, checks the window's FLAG_FULLSCREEN bit. It sets
 * topMenuHome to low-profile system UI while fullscreen and to visible UI otherwise, without
 * reading the visibility argument.
 */
package com.calrovio.epub.reader.epub;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.WindowManager;

class OnePageSystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
	final FixedLayoutBookOnePage page;

	OnePageSystemUiVisibilityListener(FixedLayoutBookOnePage page)
	{
		this.page = page;
	}
	
    @SuppressLint("InlinedApi") @Override
	public void onSystemUiVisibilityChange(int visibility) {
		if ((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			page.topMenuHome.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			page.topMenuHome.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

}
