/*
 * Holds the views of one catalog row, found once on inflation and kept as the row's tag for
 * OpdsCatalogAdapter to rebind.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OpdsCatalogViewHolder {
	final OpdsCatalogAdapter $;
	
	public LinearLayout	layout;
	public ImageView	icon;
	public TextView 	name;
	public TextView 	url;
	public ImageView	editButton;
	public ImageView	deleteButton;
	public ImageView	reorderHandle;
	
	OpdsCatalogViewHolder(OpdsCatalogAdapter $) {
		this.$ = $;
	}
}
