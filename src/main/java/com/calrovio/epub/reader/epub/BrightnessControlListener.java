/*
 * Routes gestures on the brightness panel to the page: a tap calls
 * brightness_control_delayed_hide_stop and a long press calls hide_bottom_bar, both with
 * page.brightnessLayout, while swipes are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.ViewEventListener;

class BrightnessControlListener implements ViewEventListener{
	final ReflowBookScrollPage page;
	
	BrightnessControlListener(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void onSwipe(View v, int direction) {}

	@Override
	public void onTap(View v) {
		page.brightness_control_delayed_hide_stop(page.brightnessLayout);
	}

	@Override
	public void onLongPress(View v) {

		page.hide_bottom_bar(page.brightnessLayout);
	}
}
