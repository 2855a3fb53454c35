package com.calrovio.epub.reader.entity;

import com.compassmedia.epub.reader.app.R;

/**
 * One spinner choice of the settings screen. textColor is a colour resource id, resolved by the
 * adapter; items that set none show white text.
 */
public class SpinnerItem {

	public String label = "";
	/** The stored setting value this choice stands for. */
	public int selectedIndex;
	public int textColor = R.color.white;
	public int backgroundResId;
	public int dropdownBackgroundResId;
}
