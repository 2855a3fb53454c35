/*
 * Holds view references for one cell, tied to a ShelfGridAdapter. The constructor sets only the
 * owner, so every view field is public and stays null until code outside this class assigns it.
 * The fields are 27 LinearLayouts, 30 ImageViews, 18 TextViews and 6 FrameLayouts in a repeating
 * pattern, and each FrameLayout is declared with two TextViews right after it.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ShelfCellHolder {
	final ShelfGridAdapter owner;
	public LinearLayout rowGroup01;
	public ImageView rowImage01;
	public TextView rowLabel01;
	public LinearLayout rowGroup02;
	public ImageView rowImage02;
	public ImageView rowImage03;
	public LinearLayout rowGroup03;
	public ImageView rowImage04;
	public ImageView rowImage05;
	public LinearLayout rowGroup04;
	public FrameLayout rowFrame01;
	public TextView rowLabel02;
	public TextView rowLabel03;
	public LinearLayout rowGroup05;
	public LinearLayout rowGroup06;
	public ImageView rowImage06;
	public TextView rowLabel04;
	/**
	 * rowImage08 is declared before rowImage07, and the same swap recurs for 17 and 16, 23 and 22,
	 * and 28 and 27, so match these fields by name and never by declaration order.
	 */
	public ImageView rowImage08;
	public ImageView rowImage07;
	public LinearLayout rowGroup07;
	public ImageView rowImage09;
	public ImageView rowImage10;
	public LinearLayout rowGroup08;
	public FrameLayout rowFrame02;
	public TextView rowLabel05;
	public TextView rowLabel06;
	public LinearLayout rowGroup09;
	public LinearLayout rowGroup10;
	public LinearLayout rowGroup11;
	public LinearLayout rowGroup12;
	public LinearLayout rowGroup13;
	public LinearLayout rowGroup14;
	public ImageView rowImage11;
	public TextView rowLabel07;
	public ImageView rowImage12;
	public LinearLayout rowGroup15;
	public ImageView rowImage13;
	public ImageView rowImage14;
	public LinearLayout rowGroup16;
	public FrameLayout rowFrame03;
	public TextView rowLabel08;
	public TextView rowLabel09;
	public LinearLayout rowGroup17;
	public LinearLayout rowGroup18;
	public ImageView rowImage15;
	public TextView rowLabel10;
	public ImageView rowImage17;
	public ImageView rowImage16;
	public LinearLayout rowGroup19;
	public ImageView rowImage18;
	public ImageView rowImage19;
	public LinearLayout rowGroup20;
	public FrameLayout rowFrame04;
	public TextView rowLabel11;
	public TextView rowLabel12;
	public LinearLayout rowGroup21;
	public LinearLayout rowGroup22;
	public ImageView rowImage20;
	public ImageView rowImage21;
	public TextView rowLabel13;
	public ImageView rowImage23;
	public ImageView rowImage22;
	public LinearLayout rowGroup23;
	public ImageView rowImage24;
	public ImageView rowImage25;
	public LinearLayout rowGroup24;
	public FrameLayout rowFrame05;
	public TextView rowLabel14;
	public TextView rowLabel15;
	public LinearLayout rowGroup25;
	public LinearLayout rowGroup26;
	public ImageView rowImage26;
	public TextView rowLabel16;
	public ImageView rowImage28;
	public ImageView rowImage27;
	public LinearLayout rowGroup27;
	public ImageView rowImage29;
	public ImageView rowImage30;
	public FrameLayout rowFrame06;
	public TextView rowLabel17;
	public TextView rowLabel18;
	

	/**
	 * Only the owning adapter is stored here; no view field is set, so reading one before it is
	 * assigned gives null.
	 */
	ShelfCellHolder(ShelfGridAdapter adapter)
	{
		this.owner = adapter;
	}

}
