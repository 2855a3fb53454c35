/*
 * Maps a stored highlight code to a color int, choosing one of two palettes from the book
 * background preference. Codes 0 to 5 select a highlight color and 100 selects the underline
 * color, matching what ColorCodec.decodeColorValue yields: "2;0" gives 2, and any ";1" value gives
 * 100. getHighlightColor returns the colors used for marked text. getHighlightMenuColor returns
 * the colors for the color selector menu.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;

public class HighlightColorUtil {
	public static int getHighlightColor(Context context, int colorStore) {
		// Stays -1 for any code outside 0 to 5 and 100, e.g. 6 or 150.
		int color = -1;
		
		// A background value of 2 selects the black-theme resources; every other value uses the
		// regular set.
		if (AppPrefs.getBookBackground(context) == 2) {
			if (colorStore == 0) {
				// getColor resolves the resource id to an ARGB int on every call; nothing is
				// cached here.
				color = context.getResources().getColor(R.color.highlight_color_yellow_black_theme);
			} else if (colorStore == 1) {
				color = context.getResources().getColor(R.color.highlight_color_green_black_theme);
			} else if (colorStore == 2) {
				color = context.getResources().getColor(R.color.highlight_color_blue_black_theme);
			} else if (colorStore == 3) {
				color = context.getResources().getColor(R.color.highlight_color_pink_black_theme);
			} else if (colorStore == 4) {
				color = context.getResources().getColor(R.color.highlight_color_orange_black_theme);
			} else if (colorStore == 5) {
				color = context.getResources().getColor(R.color.highlight_color_violet_black_theme);
			} else if (colorStore == 100) {
				color = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
			}
		} else {
			if (colorStore == 0) {
				color = context.getResources().getColor(R.color.highlight_color_yellow);
			} else if (colorStore == 1) {
				color = context.getResources().getColor(R.color.highlight_color_green);
			} else if (colorStore == 2) {
				color = context.getResources().getColor(R.color.highlight_color_blue);
			} else if (colorStore == 3) {
				color = context.getResources().getColor(R.color.highlight_color_pink);
			} else if (colorStore == 4) {
				color = context.getResources().getColor(R.color.highlight_color_orange);
			} else if (colorStore == 5) {
				color = context.getResources().getColor(R.color.highlight_color_violet);
			} else if (colorStore == 100) {
				color = context.getResources().getColor(R.color.highlight_color_underline1);
			}
		}
		
		return color;
	}
	
	/**
	 * Same code mapping and theme switch as getHighlightColor, but codes 0 to 5 resolve to the
	 * menu-specific resources.
	 */
	public static int getHighlightMenuColor(Context context, int colorStore) {
		int color = -1;
		
		if (AppPrefs.getBookBackground(context) == 2) {
			if (colorStore == 0) {
				color = context.getResources().getColor(R.color.highlight_color_yellow_black_theme_for_color_selector_menu);
			} else if (colorStore == 1) {
				color = context.getResources().getColor(R.color.highlight_color_green_black_theme_for_color_selector_menu);
			} else if (colorStore == 2) {
				color = context.getResources().getColor(R.color.highlight_color_blue_black_theme_for_color_selector_menu);
			} else if (colorStore == 3) {
				color = context.getResources().getColor(R.color.highlight_color_pink_black_theme_for_color_selector_menu);
			} else if (colorStore == 4) {
				color = context.getResources().getColor(R.color.highlight_color_orange_black_theme_for_color_selector_menu);
			} else if (colorStore == 5) {
				color = context.getResources().getColor(R.color.highlight_color_violet_black_theme_for_color_selector_menu);
			} else if (colorStore == 100) {
				// Code 100 has no menu-specific resource and uses the same underline color as
				// getHighlightColor for this theme.
				color = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
			}
		} else {
			if (colorStore == 0) {
				color = context.getResources().getColor(R.color.highlight_color_yellow_for_color_selector_menu);
			} else if (colorStore == 1) {
				color = context.getResources().getColor(R.color.highlight_color_green_for_color_selector_menu);
			} else if (colorStore == 2) {
				color = context.getResources().getColor(R.color.highlight_color_blue_for_color_selector_menu);
			} else if (colorStore == 3) {
				color = context.getResources().getColor(R.color.highlight_color_pink_for_color_selector_menu);
			} else if (colorStore == 4) {
				color = context.getResources().getColor(R.color.highlight_color_orange_for_color_selector_menu);
			} else if (colorStore == 5) {
				color = context.getResources().getColor(R.color.highlight_color_violet_for_color_selector_menu);
			} else if (colorStore == 100) {
				// Code 100 again reuses the regular-theme underline color from getHighlightColor.
				color = context.getResources().getColor(R.color.highlight_color_underline1);
			}
		}
		
		return color;
	}
}
