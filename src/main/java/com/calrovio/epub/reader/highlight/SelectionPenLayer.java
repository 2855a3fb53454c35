/*
 * Turns a delimited text of highlight rectangles into positioned pen views. initialize gets the
 * inflater, makes the layer its own container, and calls layoutPenItems. That method parses and
 * scales rows through loadHighlightRects, keeps only those inside one column unless the page
 * config is 4, and shifts them by offsets that depend on orientation. setDrawPenParams then adds
 * one inflated pen layout per rectangle, at a position that addPenView offsets again. For
 * orientation 3 the axes are crossed and the coordinates are flipped against contentHeight and
 * columnWidth, and lastRange records the last kept rectangle.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.parser.DelimitedText;

import java.util.ArrayList;

public class SelectionPenLayer extends PositionedLayout
{
    private Context context = null;
    private LayoutInflater inflater = null;
    
    public SelectionPenLayer container = null;
    private HighlightRange lastRange = null;
    
    /**
     * Rectangles built by layoutPenItems, already scaled and offset; initialize turns each one
     * into a pen view.
     */
    public ArrayList items = null;
    
    private int orientation = 1;
    private int contentHeight = 0;
    private int textWidth = 0;
    private int columnWidth = 0;
    private int columnHeight = 0;
    /**
     * Rows parsed by DelimitedText: column 0 is a color string, and columns 1 to 4 are coordinates
     * whose meaning depends on orientation.
     */
    public String data = "";
    private int columnCount = 0;
    /**
     * Multiplies every parsed coordinate before the int cast, so 12.7 at scale 2 becomes 25.
     */
    private float scale = 0;
    private int margin = 0;
    public int leftOffset = 0;
    public int topOffset = 0;
    
    public SelectionPenLayer(Context context, int columnWidth, int columnHeight, String data,
            int columnCount, float scale, int orientation, int contentHeight,
            int textWidth, int margin, int leftOffset, int topOffset) {
        super(context);
        this.context = context;
        this.columnWidth = columnWidth;
        this.columnHeight = columnHeight;
        this.data = data;
        this.columnCount = columnCount;
        this.scale = scale;
        this.orientation = orientation;
        this.contentHeight = contentHeight;
        this.textWidth = textWidth;
        this.margin = margin;
        this.leftOffset = leftOffset;
        this.topOffset = topOffset;
    }
    
    public SelectionPenLayer(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }
    
    /***
     * 装载画笔View
     */
    private LinearLayout inflatePenView(String penType)
    {
        // Only the type "pen_color" inflates a layout; any other type, or null, returns null.
        String type = "";
        LinearLayout pen = null;
        
        if (penType != null) {
        	type = penType;
        }
        if (type.equals("pen_color")) {
        	pen = (LinearLayout)inflater.inflate(R.layout.selection_pen_color, null);
        }
        return pen;
    }
    
    /***
     * 画笔视图装载入口
     */
    private void addPenView(String penType, int left, int top, int width, int height) {
        LinearLayout pen = inflatePenView(penType);
        container.addView(pen);
        // The pen was inflated without a parent, so this cast relies on container.addView having
        // given it the parent's default layout params.
        PositionedLayoutParams layoutParams = (PositionedLayoutParams)pen.getLayoutParams();
        // With page config 4 and an orientation other than 3, topOffset is added to top. Otherwise
        // orientation 3 moves the pen down by (columnCount - 1) column heights, and other
        // orientations move it right by (columnCount - 1) column widths: columnWidth 400 and
        // columnCount 3 place left 10 at 810.
        if ((AppPrefs.getPageConfig(context) == 4) && (orientation != 3))
        {
	        if (orientation == 3)
	        {
	            layoutParams.left = (this.leftOffset + left);
	            layoutParams.top = top;
	        }else{
	            layoutParams.left = left;
	            layoutParams.top = (topOffset + top);
	        }
        } else if (orientation == 3) {
        	layoutParams.left = left;
            layoutParams.top = (columnHeight * (columnCount - 1) + top);
        }else{
        	layoutParams.left = (columnWidth * (columnCount - 1) + left);
            layoutParams.top = top;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        pen.setLayoutParams(layoutParams);
    }
    
    /***
     * 载入 画笔矩形数组
     */
    private ArrayList loadHighlightRects()
    {    	
    	// The limits used by the column filter below; they are swapped for orientation 3.
    	int colWidth = this.columnWidth;
    	int colHeight = this.columnHeight;
    	ArrayList rects = new ArrayList();
    	DelimitedText data = new DelimitedText(this.data);
    	int rowCount = data.getRowCount();
    	ArrayList rectangles = new ArrayList();
    	
    	// An empty text returns an empty list.
    	if (rowCount != 0)
    	{	 
            if (orientation == 3)
        	{
        		colWidth = this.columnHeight;
        		colHeight = this.columnWidth;
        		for(int counter = 0; counter < rowCount; counter ++)
        		{
        			HighlightRange rect = new HighlightRange();
        			rect.color = data.getRow(counter).getString(0);
                    float left = data.getRow(counter).getFloat(1);
                    float top = data.getRow(counter).getFloat(2);
                    float right = data.getRow(counter).getFloat(3);
                    float bottom = data.getRow(counter).getFloat(4);
    
                    // orientation为3时以contentHeight翻转坐标
                    if (!(top < 0)) {
                    	top = contentHeight - top;
                    }
                    if (!(left < 0)) {
                    	left = contentHeight - left;
                    }
                    // Worked example with contentHeight 1000, scale 1 and row values 100, 200,
                    // 300, 400: top becomes 800 and left becomes 900, giving x 300, endX 400, y
                    // 800 and endY 900. Negative top or left values are not flipped.
                    rect.x = (int)(right * scale);
                    rect.endX = (int)(scale * bottom);
                    rect.y = (int)(top * scale);
                    rect.endY = (int)(left * scale);
                    
                    rects.add(rect);
        		}
        	} else {
        		for(int counter = 0; counter < rowCount; counter ++)
    			{
        			HighlightRange rect = new HighlightRange();
        			rect.color = data.getRow(counter).getString(0);
                    // Other orientations read columns 1 to 4 in order as x, endX, y and endY,
                    // parsing each string as a float; a non-numeric field throws
                    // NumberFormatException.
                    rect.x = (int)((Float.parseFloat(data.getRow(counter).getString(1)) * scale));
                    rect.endX = (int)((Float.parseFloat(data.getRow(counter).getString(2)) * scale));
                    rect.y = (int)((Float.parseFloat(data.getRow(counter).getString(3)) * scale));
                    rect.endY = (int)((Float.parseFloat(data.getRow(counter).getString(4)) * scale));
                    rects.add(rect);
    			}
        	}
    
            if (rects.size() > 0){
            	for (int cnt = 0; cnt < rowCount; cnt ++)
                {
            		String color = ((HighlightRange)rects.get(cnt)).color;
                    int x = ((HighlightRange)rects.get(cnt)).x;
                    int x2 = ((HighlightRange)rects.get(cnt)).endX;
                    int y = ((HighlightRange)rects.get(cnt)).y;
                    int y2 = ((HighlightRange)rects.get(cnt)).endY;
                    
                    // A rectangle is kept when page config is 4, or when both x values lie within
                    // 0 and colWidth and both y values within 0 and colHeight, with the start
                    // values strictly below the limit. With colWidth 400, x 390 and endX 420, the
                    // rectangle is dropped.
                    if ((AppPrefs.getPageConfig(this.context) == 4) || (
                    		(x >= 0) && (x < colWidth) && (x2 >= 0) && (x2 <= colWidth) && (y >= 0) && (y < colHeight) && (y2 >= 0) && (y2 <= colHeight)))
                    {
                        HighlightRange rect = new HighlightRange();
                        rect.color = color;
                        rect.x = x;
                        rect.endX = x2;
                        rect.y = y;
                        rect.endY = y2;
                        rect.normalize();
                        rectangles.add(rect);
                    }
                }
            	// lastRange takes the bounds of the last kept rectangle; if none is kept, it stays
            	// as newly created in layoutPenItems.
            	int lastRectIndex = rectangles.size() - 1;
                if (lastRectIndex >= 0)
                {
                    this.lastRange.x = ((HighlightRange)rectangles.get(lastRectIndex)).x;
                    this.lastRange.endX = ((HighlightRange)rectangles.get(lastRectIndex)).endX;
                    this.lastRange.y = ((HighlightRange)rectangles.get(lastRectIndex)).y;
                    this.lastRange.endY = ((HighlightRange)rectangles.get(lastRectIndex)).endY;
                }
                return rectangles;
            }
            rectangles = rects;
    	}
    	return rectangles;
    }
    
    /***
     * 指定画笔位置
     */
    private void setDrawPenParams(ArrayList rects)
    {
        // Each rectangle's x and y give the pen position before addPenView adds its own offsets,
        // and its width and height fields size the pen.
        if (rects.size() == 0)
            return;
        
        for (int cnt = 0; cnt < rects.size(); cnt ++)
            addPenView("pen_color", ((HighlightRange)rects.get(cnt)).x, ((HighlightRange)rects.get(cnt)).y, ((HighlightRange)rects.get(cnt)).width, ((HighlightRange)rects.get(cnt)).height);
    }

    /***
     * Pens go into this layer itself; SelectionPenController puts container on the web view.
     */
    public void initialize()
    {
        // Has to run before any pen is added, because inflatePenView uses this inflater.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.container = this;
        layoutPenItems();
        setDrawPenParams(this.items);
    }

    /**
     * Rebuilds items from data and shifts them into layer coordinates. lastRange is replaced first
     * because loadHighlightRects writes into it.
     */
    public void layoutPenItems()
    {
        this.lastRange = new HighlightRange();
        this.items = loadHighlightRects();

        // For orientation 3 the axes are turned: the new x span is columnWidth minus the old y
        // span, and the new y span is the old x span. With columnWidth 400, y from 800 to 900 and
        // x from 300 to 400 become x from -500 to -400 and y from 300 to 400.
        if (this.orientation == 3)
        {
	        for (int cnt = 0; cnt < items.size(); cnt ++)
	        {
	            int x = ((HighlightRange)items.get(cnt)).x;
	            int x2 = ((HighlightRange)items.get(cnt)).endX;
	            int y = ((HighlightRange)items.get(cnt)).y;
	            int y2 = ((HighlightRange)items.get(cnt)).endY;
	            ((HighlightRange)this.items.get(cnt)).x = (this.columnWidth - y2);
	            ((HighlightRange)this.items.get(cnt)).endX = (this.columnWidth - y);
	            ((HighlightRange)this.items.get(cnt)).y = x;
	            ((HighlightRange)this.items.get(cnt)).endY = x2;
	            ((HighlightRange)this.items.get(cnt)).normalize();
	        }
        }
        
        for (int cnt = 0; cnt < items.size(); cnt ++)
        {
        	// Page config 4 with an orientation other than 3 shifts by leftOffset and topOffset.
        	// Otherwise, orientation 3 shifts y down by (columnCount - 1) times textWidth times
        	// scale, and the rest shift x by (columnCount - 1) times contentHeight times scale.
        	if ((AppPrefs.getPageConfig(this.context) == 4) && (this.orientation != 3))
        	{
	            int offsetX = this.leftOffset;
	            int offsetY = this.topOffset;
	            if (this.orientation != 3)
	            {
	                ((HighlightRange)this.items.get(cnt)).x = (offsetX + ((HighlightRange)this.items.get(cnt)).x);
	                ((HighlightRange)this.items.get(cnt)).y = (offsetY + ((HighlightRange)this.items.get(cnt)).y);
	                ((HighlightRange)this.items.get(cnt)).endX += offsetX;
	                ((HighlightRange)this.items.get(cnt)).endY += offsetY;
	            }
        	} else if (orientation == 3) {
            int offset = (int)((this.columnCount - 1) * this.textWidth * this.scale);
            ((HighlightRange)this.items.get(cnt)).y += offset;
            ((HighlightRange)this.items.get(cnt)).endY += offset;
            
        	} else {
            // Example: columnCount 2, contentHeight 1000 and scale 0.5 add 500 to x and endX.
            int offset = (int)((this.columnCount - 1) * this.contentHeight * this.scale);
            ((HighlightRange)this.items.get(cnt)).x += offset;
            ((HighlightRange)this.items.get(cnt)).endX += offset;
	        }
        }
    } 
}
