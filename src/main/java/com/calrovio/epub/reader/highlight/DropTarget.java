/*
 * Contract for drop targets. DragController hit-tests them with getHitRect, getLeft, getTop and
 * getLocationOnScreen. It sends enter, over and exit during moves, and exit, canDrop and onDrop on
 * release, passing a target-relative x and y together with the grab offset.
 */
package com.calrovio.epub.reader.highlight;

import android.graphics.Rect;

public abstract interface DropTarget
{
    public abstract void onDrop(DragSource source, int x, int y, int offsetX, int offsetY, DragView dragView, Object payload);
    
    public abstract void onDragEnter(DragSource source, int x, int y, int offsetX, int offsetY, DragView dragView, Object payload);
    
    public abstract void onDragOver(DragSource source, int x, int y, int offsetX, int offsetY, DragView dragView, Object payload);
    
    public abstract void onDragExit(DragSource source, int x, int y, int offsetX, int offsetY, DragView dragView, Object payload);
    
    public abstract boolean canDrop(DragSource source, int x, int y, int offsetX, int offsetY, DragView dragView, Object payload);
    
    public abstract void getHitRect(Rect outRect);
    
    public abstract int getLeft();
    
    public abstract void getLocationOnScreen(int[] location);
    
    public abstract int getTop();
}
