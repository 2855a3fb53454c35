/*
 * Callback that receives a new width and height as integers.
 */
package com.calrovio.epub.reader.custom;

public interface DimensionListener
{
	public void onDimensionsChanged(int width, int height);
}
