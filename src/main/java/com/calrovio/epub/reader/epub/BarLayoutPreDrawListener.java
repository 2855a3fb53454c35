/*
 * Adjusts the collection list's toolbar once per registration, just before the contents layout is
 * drawn, when view sizes are known. It derives two widths from the screen width and uses them to
 * pick large or mid-sized sort button backgrounds and to size the search box for the current
 * orientation. It then removes itself from the contents layout's observer, so later frames skip
 * this work until the listener is added again.
 */
package com.calrovio.epub.reader.epub;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtil;

class BarLayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final BookCollectionList list;
	BarLayoutPreDrawListener(BookCollectionList list) {
		this.list = list;
	}
	@Override
	public boolean onPreDraw() {
	    Resources res = list.getResources();
	    // Half the screen width, e.g. 540 for a screen 1080 pixels wide; it is both the threshold
	    // width for the buttons and the search box width in landscape.
	    int barSize = DeviceUtil.getScreenSize(list.context).x / 2;
	    // Two thirds of the screen width, e.g. 720 for 1080; the search box width in portrait.
	    int searchBarSize = (int) (DeviceUtil.getScreenSize(list.context).x * (2.0 / 3));
	    // Large backgrounds are used only when half the screen is wider than 2.2 normal large
	    // center buttons, e.g. 540 > 200 * 2.2 = 440 picks large, while an intrinsic width of 250
	    // gives 550 and picks mid.
	    if (barSize > res.getDrawable(R.drawable.bar_btn_large_center_normal).getIntrinsicWidth() * 2.2) {
	        list.sortCustomButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
	        list.sortNameButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_center_selector));
	        list.sortDateButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
	    } else {
            list.sortCustomButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
            list.sortNameButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_center_selector));
            list.sortDateButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
	    }
	    
	    ViewGroup.LayoutParams searchLayout  = list.searchBoxLayout.getLayoutParams();
	    int currentOrientation = list.getResources().getConfiguration().orientation;
	    if ( currentOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
	        searchLayout.width = barSize;
	    } else {
	        searchLayout.width = searchBarSize;
	    }
	    // Setting the params back is what applies the new width; changing the object alone does
	    // not trigger a new layout.
	    list.searchBoxLayout.setLayoutParams(searchLayout);
	    
	    // Runs once per registration. Returning true lets the current frame draw.
	    list.contentsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}
}
