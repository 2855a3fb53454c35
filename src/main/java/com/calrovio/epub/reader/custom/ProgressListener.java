/*
 * Callbacks for completion and for progress that carries a current Y value.
 */
package com.calrovio.epub.reader.custom;

public interface ProgressListener
{
	public void onComplete();
	public void onProgress(int currentY);
}
