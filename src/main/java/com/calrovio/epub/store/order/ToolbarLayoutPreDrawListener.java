/*
 * Sizes BookShelfMain's toolbar before each draw. It picks large or mid button backgrounds by
 * screen width, then sets the widths of the middle action-bar spacer and the search box. Once
 * computeLayoutChecked returns zero or less, it builds the grid rows, refreshes the lists and
 * removes itself from drawerLayout's observer. Until then it runs again on every pre-draw pass.
 */
package com.calrovio.epub.store.order;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtil;

class ToolbarLayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final BookShelfMain owner;

	ToolbarLayoutPreDrawListener(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreDraw() {

		Resources res = owner.getResources();
		int screenWidth = DeviceUtil.getScreenSize(owner.context).x;
		int halfScreenWidth = screenWidth / 2;
		int screenWidth1 = DeviceUtil.getScreenSize(owner.context).x;
		// outLeftWidth is two thirds of the screen width. For example, 1080 px gives
		// halfScreenWidth 540 and outLeftWidth 720.
		int outLeftWidth = (int) (screenWidth1 * 0.6666666666666666);
		int toolbarRightButtonWidth = res.getDrawable(R.drawable.bar_btn_large_center_normal).getIntrinsicWidth();

		// Large backgrounds are used only when half the screen is wider than 2.2 times the large
		// centre button. For example, a 200 px button needs halfScreenWidth above 440. Otherwise
		// the mid set is used and the width is read again from the mid centre button.
		if ((double) halfScreenWidth > (double) toolbarRightButtonWidth * 2.2d) {
			owner.buyListButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
			owner.localListButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
			owner.recentButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
			owner.titleButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_center_selector));
			owner.authorButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
		}
		else {
			toolbarRightButtonWidth = res.getDrawable(R.drawable.bar_btn_mid_center_normal).getIntrinsicWidth();
			owner.buyListButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
			owner.localListButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
			owner.recentButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
			owner.titleButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_center_selector));
			owner.authorButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
		}
		int homeImgWidth = res.getDrawable(R.drawable.icon_store).getIntrinsicWidth();
		int marginWidth = owner.actionBarRightMargin.getLayoutParams().width;
		ViewGroup.LayoutParams titleParams = owner.actionBarMidMargin.getLayoutParams();
		// The spacer gets half the screen minus one centre button, two home icons and the right
		// margin. For example, 540 - 200 - 2*48 - 20 = 224. A negative result is not clamped.
		titleParams.width = halfScreenWidth - toolbarRightButtonWidth - homeImgWidth * 2 - marginWidth;
		owner.actionBarMidMargin.setLayoutParams(titleParams);
		ViewGroup.LayoutParams searchParams = owner.searchBox.getLayoutParams();
		// Landscape gives the search box half the screen width. Any other orientation gives it two
		// thirds.
		if (owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			searchParams.width = halfScreenWidth;
		}
		else {
			searchParams.width = outLeftWidth;
		}
		owner.searchBox.setLayoutParams(searchParams);
		// The listener stays registered while computeLayoutChecked is positive, so this sizing
		// runs again on later frames until it reports zero or less.
		if (owner.computeLayoutChecked() <= 0) {
			owner.gridAdapter.buildRows();
			owner.refreshLists(1);
			owner.drawerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		}

		// Returning true lets the current frame draw even before the layout check has finished.
		return true;
	}
}
