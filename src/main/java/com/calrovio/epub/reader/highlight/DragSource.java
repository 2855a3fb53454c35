/*
 * Lets a drag source refuse drags and learn, after a drop, which target was hit and whether it
 * accepted the drop.
 */
package com.calrovio.epub.reader.highlight;

import android.view.View;

public abstract interface DragSource
{
	void    onTargetHover(View target, boolean isOnDragBack);
	boolean isDragEnabled();
}
