/*
 * Runnable that measures the toolbar as the distance from toolbarSpacer's top on screen down to
 * page.layoutBottom. It sizes the spacer to match and reapplies the layout. When the SD card is in
 * use and openMode is 1, it also starts a daemon DelayedActionThread with mode 1.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.PathConfig;

class ToolbarHeightUpdater implements Runnable {
	final ReflowBookScrollPage page;
	
	ToolbarHeightUpdater(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run() {
		page.toolbarMeasured = true;
		int[] coords = new int[2];
		page.toolbarSpacer.getLocationOnScreen(coords);

		// For example, layoutBottom 1800 with the spacer top at 1650 gives 150, and a spacer below
		// layoutBottom is clamped to 0.
		page.toolbarHeight = page.layoutBottom - coords[1];
		if(page.toolbarHeight < 0){
			page.toolbarHeight = 0;
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)page.toolbarSpacer.getLayoutParams();
		params.height = page.toolbarHeight;
		page.toolbarSpacer.setLayoutParams(params);

		page.applyLayout(page.layoutMode, true);
		
		if(PathConfig.useSdCard && page.openMode == 1) {
			DelayedActionThread process = new DelayedActionThread(page, 1);
			process.setDaemon(true);
			process.start();	
		}
	}
}
