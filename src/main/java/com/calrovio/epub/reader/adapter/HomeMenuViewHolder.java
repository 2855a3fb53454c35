/*
 * Caches the child views of one home menu row, so HomeMenuAdapter.getView finds them once when the
 * row is inflated and reuses them through the row's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class HomeMenuViewHolder {
	public LinearLayout extraTopMargin;
	public TextView mainMenuName;
	public TextView sideMenuName;
	public ImageView icon;
	public LinearLayout divider;

    final HomeMenuAdapter adapter;
	
	HomeMenuViewHolder(HomeMenuAdapter adapter) {
        this.adapter = adapter;
	}
}
