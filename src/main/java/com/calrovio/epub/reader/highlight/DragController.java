/*
 * Runs a touch-driven drag of a view snapshot over registered drop targets. A caller registers
 * targets with addTarget and sets a listener. It passes each touch event to onInterceptTouch,
 * where ACTION_DOWN records the press point and screen metrics, and then calls beginDragView,
 * which snapshots the view and starts the drag at that recorded point. While dragging, onDragTouch
 * moves the floating DragView, sends enter, over and exit calls to the target under the finger,
 * and on release hands the drop to that target before finishDrag ends the drag. The press point,
 * current target, source, payload and grab offset are shared fields, so beginDragView depends on
 * an earlier ACTION_DOWN.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class DragController
{
    /**
     * Passed as bitmapDragMode: beginDragView hides the source view only for MODE_HIDE, and the
     * mode is also handed to DragListener.onDragStart.
     */
    public static int MODE_KEEP = 1;
    public static int MODE_HIDE = 0;
    
    /**
     * Drop targets in the order they were registered; findTargetAt searches from the end, so where
     * hit areas overlap, the target added later wins.
     */
    private ArrayList targets = new ArrayList();
    //当前拖拽目标
    private DropTarget currentTarget;
    private DragListener listener;
    private DragSource source;
    private Object payload;
    //拖拽当前view
    private DragView dragView;
    private Rect hitRect = new Rect();
    
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Scratch array shared by several steps: it is filled with a screen position and then
     * overwritten by findTargetAt with a target-relative point, so read it only right after the
     * call that filled it.
     */
    private final int[] location = new int[2];
    private IBinder windowToken;
    private View sourceView;
    private View rootView;
    private InputMethodManager inputMethodManager;
    private Context context;
    /**
     * Screen point of the last ACTION_DOWN, clamped to the display; startDrag places the drag view
     * here and derives the grab offset from it.
     */
    private float downX;
    private float downY;
    /**
     * Distance from the dragged bitmap's top-left corner to the press point, passed to every
     * DropTarget callback as offsetX and offsetY.
     */
    private float offsetX;
    private float offsetY;
    //是否正在拖拽
    private boolean dragging;

    /**
     * Keeps a coordinate in the half-open range from min up to max: with a width of 1080, 1200
     * becomes 1079 and -5 becomes 0.
     */
    private static int clamp(int value, int min, int max)
    {
        if (value < min)
            value = min;    
        else if (value >= max)
            value = max - 1;
        return value;
    }
    
    /***
     * 截取view的绘制缓存为Bitmap
     */
    private Bitmap captureView(View paramView)
    {
    	//清除焦点
        paramView.clearFocus();
        paramView.setPressed(false);
        // The view's cache flag and cache background color are saved here so they can be put back
        // once the bitmap has been taken.
        boolean willNotCache = paramView.willNotCacheDrawing();

        paramView.setWillNotCacheDrawing(false);
        
        int color = paramView.getDrawingCacheBackgroundColor();
        
        paramView.setDrawingCacheBackgroundColor(0);
        // A non-zero background color means any existing cache was drawn over that color, so it is
        // destroyed and rebuilt with a transparent background.
        if (color != 0)
            paramView.destroyDrawingCache();
        paramView.buildDrawingCache();
        Bitmap sourceBitmap = paramView.getDrawingCache();
        // A null cache makes this method return null, and beginDragView then gives up on the drag.
        if (sourceBitmap == null)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap);
        // The drawing cache is released and the saved settings are restored only after the bitmap
        // has been taken from the cache.
        paramView.destroyDrawingCache();
        paramView.setWillNotCacheDrawing(willNotCache);
        paramView.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * Walks the targets from last to first and returns the first one whose hit rectangle, moved
     * into screen coordinates, contains (x, y). On a hit, offsetTemp is overwritten with the point
     * relative to the target's screen origin. On a miss, it holds the screen position of the
     * target checked last (the first registered one) and null is returned.
     */
    private DropTarget findTargetAt(int x, int y, int[] offsetTemp)
    {
        Rect rect = hitRect;
        ArrayList localArrayList = targets;
        int i = -1 + localArrayList.size();
        while (i >= 0)
        {
            DropTarget localDropTarget = (DropTarget)localArrayList.get(i);
            localDropTarget.getHitRect(rect);
            localDropTarget.getLocationOnScreen(offsetTemp);
            // getHitRect is in parent coordinates, so removing left and top and adding the screen
            // position converts it: a target at left 20 whose screen x is 120 shifts its rectangle
            // by 100.
            rect.offset(offsetTemp[0] - localDropTarget.getLeft(), offsetTemp[1] - localDropTarget.getTop());
            if (rect.contains(x, y))
            {
                // Example: a touch at (300, 500) on a target whose screen origin is (100, 400)
                // gives (200, 100).
                offsetTemp[0] = (x - offsetTemp[0]);
                offsetTemp[1] = (y - offsetTemp[1]);
                return localDropTarget;
            }
            i--;
    
        }
        return null;
    }

    /**
     * Finds the target under the release point and sends it onDragExit first. It calls onDrop only
     * if canDrop agrees, and tells the source which target was hovered and whether the drop was
     * taken. Returns true whenever a target was hit, even if the drop was refused.
     */
    private boolean handleDrop(float x, float y)
    {
        boolean result = false;
        DropTarget target = findTargetAt((int)x, (int)y, location);
        if (target != null)
        {
            target.onDragExit(source, location[0], location[1], (int)offsetX, (int)offsetY, dragView, payload);
            if (target.canDrop(source, location[0], location[1], (int)offsetX, (int)offsetY, dragView, payload))
            {
                target.onDrop(source, location[0], location[1], (int)offsetX, (int)offsetY, dragView, payload);
                // The cast requires every registered DropTarget to also be a View.
                source.onTargetHover((View)target, true);
            } else {
                source.onTargetHover((View)target, false);    
            }
            result = true;
        }
        return result;
    }

    /**
     * Does nothing unless a drag is active, so calling it again has no effect. It clears the flag
     * first, shows the source view again, notifies the listener, and then removes the floating
     * view from its window.
     */
    private void finishDrag()
    {
        if (dragging)
        {
            dragging = false;
            if (sourceView != null)
                sourceView.setVisibility(View.VISIBLE);
            if (listener != null)
                listener.onDragEnd();
            if (dragView != null)
            {
                dragView.removeFromWindow();
                dragView = null;
            }
        }
    }

    /**
     * Refreshes the display size used by clamp; "window" is the WINDOW_SERVICE name.
     */
    private void updateMetrics()
    {
        ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
    }

    public DragController(Context context)
    {
        this.context = context;
    }

    /***
     * 取消拖动做的操作
     */
    public void cancelDrag()
    {
        // Ends the drag without handleDrop, so no target receives onDrop or onDragExit.
        finishDrag();
    }
    
    /***
     * 开始拖拽
     */
    public void startDrag(Bitmap dragBitmap, int dragBitmapX, int dragBitmapY, int bitmapOffsetX,
            int bitmapOffsetY, int bitmapWidth, int bitmapHeight, DragSource dragSource, Object payload, int bitmapDragMode)
    {
        // The input method manager is fetched on the first drag and reused for later ones.
        if (this.inputMethodManager == null)
            this.inputMethodManager = ((InputMethodManager)this.context.getSystemService("input_method"));
        
        this.inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0);
        
        // The listener hears onDragStart before any drag state below is set.
        if (this.listener != null)
            this.listener.onDragStart(dragSource, payload, bitmapDragMode);
        
        // The press point minus the bitmap's screen origin gives the grab offset: pressing at
        // (150, 300) on a bitmap at (100, 200) gives (50, 100), so the bitmap keeps the same spot
        // under the finger.
        int relativeX = (int)this.downX - dragBitmapX;
        int relativeY = (int)this.downY - dragBitmapY;
        //相对偏移量
        this.offsetX = (this.downX - dragBitmapX);
        this.offsetY = (this.downY - dragBitmapY);
        this.dragging = true;
        this.source = dragSource;
        this.payload = payload;
        //载入拖拽view
        this.dragView = new DragView(this.context, dragBitmap, relativeX, relativeY, bitmapOffsetX, bitmapOffsetY, bitmapWidth, bitmapHeight);
        // Placed at the press point; DragView subtracts the grab offset, so its top-left lands on
        // the bitmap's original screen position.
        this.dragView.addToWindow(this.windowToken, (int)this.downX, (int)this.downY);
    }

    /***
     * 拖拽载入入口
     */
    public void beginDragView(View dragView, DragSource dragSource, Object payload, int bitmapDragMode)
    {
        try {
            // Nothing happens when the source refuses dragging or the snapshot is null.
            if (dragSource.isDragEnabled())
            {
            	//源view
                this.sourceView = dragView;
                
                Bitmap snapShot = captureView(dragView);
                if (snapShot == null)
                    return;
                
                int[] temp = this.location;
                // The view's screen origin becomes the bitmap origin for startDrag, which pairs it
                // with the press point recorded on ACTION_DOWN.
                dragView.getLocationOnScreen(temp);
                startDrag(snapShot, temp[0], temp[1], 0, 0, snapShot.getWidth(), snapShot.getHeight(), dragSource, payload, bitmapDragMode);
                snapShot.recycle();
                // Whatever the mode, finishDrag sets the source view back to VISIBLE when the drag
                // ends.
                if (bitmapDragMode == DragController.MODE_HIDE)
                {
                	//若为隐藏 原view也需隐藏
                    dragView.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
        	
        }
    }
    
    /***
     * 设置拖拽监听器
     */
    public void setListener(DragListener listener)
    {
    	this.listener = listener;
    }
    
    /***
     * 将view添加到 拖拽目标数组
     */
    public void addTarget(DropTarget dropTarget)
    {
    	this.targets.add(dropTarget);
    }
    
    /**
     * The event itself is not examined: any key counts as consumed while a drag is active.
     */
    public boolean onKeyEvent(KeyEvent event)
    {
        return this.dragging;
    }
    
    /**
     * Sees touches before the children do: DOWN records the clamped press point and clears the
     * current target, and UP or CANCEL drops and ends any active drag. The return value asks the
     * caller to intercept exactly while a drag is active.
     */
    public boolean onInterceptTouch(MotionEvent event)
    {
        int action = event.getAction();
        // Screen metrics are refreshed only on ACTION_DOWN, and onDragTouch clamps with the same
        // metrics.
        if (action == MotionEvent.ACTION_DOWN)
            updateMetrics();
        
        int x = clamp((int)event.getRawX(), 0, this.metrics.widthPixels);
        int y = clamp((int)event.getRawY(), 0, this.metrics.heightPixels);
        switch (action)
        {
	        case MotionEvent.ACTION_DOWN:{
	            this.downX = x;
	            this.downY = y;
	            // Clearing the target makes the first MOVE of a new drag send onDragEnter rather
	            // than onDragOver.
	            this.currentTarget = null;
	            break;
	        }
            // ACTION_UP and ACTION_CANCEL both drop only while dragging, then end the drag.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if (this.dragging)
                    handleDrop(x, y);
            	//结束拖拽
                finishDrag();
                break;
            }
        }
        return this.dragging;
    }
    
    /**
     * Passes a focus move on to rootView.dispatchUnhandledMove; returns false when no root view is
     * set.
     */
    public boolean forwardUnhandledMove(View v, int event)
    {
        boolean result = false;
        if (this.rootView != null)
            result = this.rootView.dispatchUnhandledMove(v, event);
        
        return result;
    }
    
    /**
     * Drives an active drag. Returns false when no drag is active; otherwise it returns true for
     * every action, so the caller treats the stream as consumed.
     */
    public boolean onDragTouch(MotionEvent event)
    {
		boolean result = false;
		
		if(!dragging)
			return false;

		int action = event.getAction();
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
	
		x = clamp(x, 0, metrics.widthPixels);
		y = clamp(y, 0, metrics.heightPixels);
		
		switch (action)
		{				
			case MotionEvent.ACTION_DOWN:
				downX = x;
	            downY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// listener has no null check here, so a listener must be set before a drag reaches
				// MOVE. The floating view follows the raw position, while the target search below
				// uses the clamped one.
				listener.onDragMove();
				// Drag
				dragView.moveTo((int)event.getRawX(), (int)event.getRawY());
				int[] locationTemp = this.location;
		        DropTarget target = findTargetAt(x, y, locationTemp);
		        if (target != null)
		        {
		        	// The same target as on the last MOVE gets onDragOver; a new target gets
		        	// onDragEnter after the previous one, if any, gets onDragExit; leaving all
		        	// targets sends onDragExit to the previous one.
		        	if (currentTarget == target)
		        		target.onDragOver(source, locationTemp[0], locationTemp[1], (int)offsetX, (int)offsetY, dragView, payload);
		        	else 
		        	{
		        		if (currentTarget != null)
		        			currentTarget.onDragExit(source, locationTemp[0], locationTemp[1], (int)offsetX, (int)offsetY, dragView, payload);
		        		
		        		target.onDragEnter(source, locationTemp[0], locationTemp[1], (int)offsetX, (int)offsetY, dragView, payload);
		        	}
		        } else if (currentTarget != null)
		        	currentTarget.onDragExit(source, locationTemp[0], locationTemp[1], (int)offsetX, (int)offsetY, dragView, payload);
				
		        // Stored even when null, so the next MOVE over a target counts as an enter.
		        currentTarget = target;
				break;
			case MotionEvent.ACTION_UP:
                // The early return above means dragging is true here, so the drop is attempted on
                // every UP.
                if (dragging)
                    handleDrop(x, y);
            	//结束拖拽
                finishDrag();
				break;
			// Cancel ends the drag through finishDrag without handleDrop, unlike CANCEL in
			// onInterceptTouch, which still drops.
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
		}
		
		result = true;
		return result;
    }
}
