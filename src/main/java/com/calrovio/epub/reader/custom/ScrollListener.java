/*
 * Callback that receives a scroll position as left and top integers.
 */
package com.calrovio.epub.reader.custom;

public interface ScrollListener
{
	public void onScrolled(int l, int t);
}
