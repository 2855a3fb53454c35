/*
 * Callbacks for starting, stopping, and dropping a dragged view onto another.
 */
package com.calrovio.epub.reader.custom;

import android.view.View;

public interface DragListener
{
	public void onStartDrag(View v);
	public void onStopDrag(View v);
	public void onDrop(View dragV, int dragP, View dropV, int dropP);
}
