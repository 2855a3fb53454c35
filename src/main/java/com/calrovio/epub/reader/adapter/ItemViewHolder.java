/*
 * Holds the view references of one row: the cover, title and author, three action icons, the
 * action rows and boxes, and a progress frame, together with the BookBuyAdapter given at
 * construction.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ItemViewHolder {
	public ImageView coverImage;
	public TextView titleText;
	public TextView authorText;
	public ImageView actionIcon1;
	public ImageView actionIcon2;
	public ImageView actionIcon3;
	public LinearLayout actionRow1;
	public LinearLayout actionRow2;
	public LinearLayout actionBox1;
	public LinearLayout actionBox2;
	public LinearLayout actionBox3;
	public FrameLayout progressFrame;

	final BookBuyAdapter adapter;

	ItemViewHolder(BookBuyAdapter adapter) {
		this.adapter = adapter;
	}
}
