/*
 * Layout params that add a pixel left and top offset, which PositionedLayout reads to place a
 * child. Only the four-argument constructor sets them, and the others leave both at 0.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class PositionedLayoutParams extends ViewGroup.LayoutParams {

	 public int top;
	 public int left;

	 public PositionedLayoutParams(int w, int h, int l, int t) {
	  super(w, h);
	  left = l;
	  top = t;
	 }

	 @SuppressWarnings("unused") 
	 public PositionedLayoutParams(Context c, AttributeSet attrs) {
	  super(c, attrs); 
	 }

	 @SuppressWarnings("unused") 
	 public PositionedLayoutParams(ViewGroup.LayoutParams source) {
	  super(source);
	 }
	}
