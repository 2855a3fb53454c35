package com.calrovio.epub.reader.entity;

import android.graphics.drawable.Drawable;

/**
 * One home menu item. menuType 1 is a main menu row, 2 a side menu row.
 */
public class IconInfo {

	/** String resource id of the label, used to tell the items apart. */
	public int menuId;
	public int menuType = 1;
	public String title = "";
	public Drawable icon;
	/** Set on the first side menu row, which gets extra space above it. */
	public boolean showDivider;
}
