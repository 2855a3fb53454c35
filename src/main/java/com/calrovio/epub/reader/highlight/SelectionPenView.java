/*
 * Draws one highlight box. When its color equals one of the two underline colors from resources,
 * it draws a 3-pixel line along the bottom; otherwise it fills the view with the color and adds a
 * dashed border for search results. setColor redraws at once.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;

public class SelectionPenView extends LinearLayout
{
    Context context = null; 
    /**
     * Opaque white until setColor is called.
     */
    private int color = 0xFFFFFFFF;
    private int underlineColor = 0;
    private int underlineColorDark = 0;
    private boolean searchResult = false;
    
    public SelectionPenView(Context context){
    	super(context);
        this.context = context;
        initialize();
    }
    
    public SelectionPenView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.context = paramContext;
        initialize();
    }
    
    private void initialize()
    {
        // A layout draws itself only when told to, background or not.
        setWillNotDraw(false);
        this.underlineColor = context.getResources().getColor(R.color.highlight_color_underline1);
        this.underlineColorDark = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
    }
    
    /**
     * The match is exact on the whole ARGB value.
     */
    private boolean isUnderlineColor()
    {
        boolean result = false;
        if ((this.color == underlineColor) || (this.color == underlineColorDark))
            result = true;
        return result;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (isUnderlineColor())
        {
            // A fully transparent color drawn over the canvas leaves what is already there
            // unchanged.
            canvas.drawColor(0x00000000);
            Paint paint = new Paint();
            paint.setColor(this.color);
            paint.setStrokeWidth(3);
            // The stroke is centred on height minus 2: with height 20 the line sits at y 18 and
            // covers 16.5 to 19.5.
            canvas.drawLine(0, getHeight() - 3 + 1, getWidth(), getHeight() - 3 + 1, paint);
        } else {
            canvas.drawColor(this.color);

            if (searchResult)
            {
                int color;
                // Book background 2 picks the black_theme border color; any other value picks the
                // standard one.
                if (AppPrefs.getBookBackground(this.context) == 2)
                    color = context.getResources().getColor(R.color.highlight_color_search_result_border_black_theme);
                else
                    color = context.getResources().getColor(R.color.highlight_color_search_result_border);
                
                // Inset by one pixel so the 2-pixel stroke stays inside the view; dashes run 6 on
                // and 6 off.
                Rect rect = new Rect(1, 1, getWidth() - 1, getHeight() - 1);
                Paint paint = new Paint();
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
                paint.setStrokeWidth(2);
                canvas.drawRect(rect, paint);
            }
        }
    }
    
    public void setColor(int value)
    {
        this.color = value;
        invalidate();
    }
    
    public void setSearchResult(boolean value)
    {
        // There is no invalidate here, so the border shows only on the next redraw, such as the
        // one setColor triggers.
        this.searchResult = value;
    }
}
