/*
 * One-shot pre-draw hook for the catalog viewer. It refreshes the title and sizes the search box
 * to half the screen width in landscape or two thirds in portrait. It then calls
 * dismissLoadingOrRefresh and unregisters itself.
 */
package com.calrovio.epub.opds.view;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.util.DeviceUtil;

class ViewerPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	
	final OpdsCatalogViewer viewer;
	
	ViewerPreDrawListener(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean onPreDraw() {
		viewer.updateTitle();
		
		int halfWidth = DeviceUtil.getScreenSize(viewer.context).x / 2;
		// For a 1080-pixel-wide screen this gives 540 for halfWidth and 720 for twoThirdWidth.
		int twoThirdWidth = (int) (DeviceUtil.getScreenSize(viewer.context).x * 0.6666666666666666);
		
		ViewGroup.LayoutParams params = viewer.searchBoxLayout
				.getLayoutParams();
		
		if (viewer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.width = halfWidth;
		} else {
			params.width = twoThirdWidth;
		}
		
		viewer.searchBoxLayout.setLayoutParams(params);
		
		viewer.dismissLoadingOrRefresh();
		
		// Removing itself keeps later frames from redoing this work; returning true lets the
		// current draw proceed.
		viewer.viewerLayout
				.getViewTreeObserver().removeOnPreDrawListener(this);
		
		return true;
	}

}
