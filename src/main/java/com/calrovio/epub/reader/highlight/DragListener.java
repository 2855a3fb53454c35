/*
 * Callbacks that DragController sends to one listener when a drag starts, on each move, and when
 * it ends.
 */
package com.calrovio.epub.reader.highlight;

public abstract interface DragListener
{
  public abstract void onDragMove();
  public abstract void onDragEnd();
  public abstract void onDragStart(DragSource source, Object payload, int bitmapDragMode);
}
