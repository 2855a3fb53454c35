/*
 * Sets up the shelf screen once its layout is measured: builds the title, picks sort button
 * backgrounds and the search box width from the screen size as the list screen does, then computes
 * the shelf layout, rebuilds thumbnail rows, refreshes adapters and removes itself.
 */
package com.calrovio.epub.reader.epub;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtil;

// here is layout complete callback
class ShelfLayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final BookCollectionShelfList shelf;
	ShelfLayoutPreDrawListener(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public boolean onPreDraw() {
	    String prefix = shelf.getResources().getString(R.string.home_menu_local_list);
	    // Title is the localized prefix, " : ", and the shelf's author, e.g. prefix "Books" and
	    // author "Poe" give "Books : Poe".
	    shelf.shelfTitle = new StringBuilder(prefix).append(" : ").append(shelf.shelf.author).toString();
        shelf.actionBar.setTitle(shelf.shelfTitle);
        
        Resources res = shelf.getResources();
        // Half and two thirds of the screen width; for 1080 pixels, 540 and 720.
        int barSize = DeviceUtil.getScreenSize(shelf.context).x / 2;
        int searchBarSize = (int) (DeviceUtil.getScreenSize(shelf.context).x * (2.0 / 3));
        // Large backgrounds only when 540 exceeds 2.2 times the normal button's intrinsic width.
        if (barSize > res.getDrawable(R.drawable.bar_btn_large_center_normal).getIntrinsicWidth() * 2.2) {
	        shelf.sortRecentButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
	        shelf.sortTitleButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_center_selector));
	        shelf.sortAuthorButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
        } else {
	        shelf.sortRecentButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
	        shelf.sortTitleButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_center_selector));
	        shelf.sortAuthorButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
        }
        
        ViewGroup.LayoutParams searchLayout  = shelf.searchBoxLayout.getLayoutParams();
        int currentOrientation = shelf.getResources().getConfiguration().orientation;
        if ( currentOrientation == Configuration.ORIENTATION_LANDSCAPE ) {
            searchLayout.width = barSize;
        } else {
            searchLayout.width = searchBarSize;
        }
        shelf.searchBoxLayout.setLayoutParams(searchLayout);
        
        // Runs once sizes are known; computeLayout comes before the thumbnail rows are rebuilt and
        // the adapters refreshed with argument 1.
        shelf.computeLayout();
        shelf.thumbnailAdapter.buildRows();
        shelf.refreshAdapters(1);
        // Removed after one pass; true lets this frame draw.
        shelf.shelfLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}
}
