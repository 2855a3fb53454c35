/*
 * Callbacks for a translation with a scale and for a scale with two coordinates.
 */
package com.calrovio.epub.reader.custom;

public interface TransformListener
{
	public void onTranslate(float x, float y, float scale);
	public void onScale(float sc, float fx, float fy);
}
