/*
 * Runnable that writes the given LayoutParams to page.bottomSpacer. The height is
 * page.toolbarHeight when visible is true and 0 otherwise.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class LayoutHeightUpdater implements Runnable {
	private final boolean visible;
	private final LinearLayout.LayoutParams params;
	final ReflowBookScrollPage page;
	
	LayoutHeightUpdater(ReflowBookScrollPage page, boolean visibleParam, LinearLayout.LayoutParams paramsParam){
		this.page = page;
		visible = visibleParam;
		params = paramsParam;
	}
	
	@Override
	public void run(){
		
		if(visible) {
			params.height = page.toolbarHeight;
		} else {
			params.height = 0;
		}

		page.bottomSpacer.setLayoutParams(params);
	}
}
