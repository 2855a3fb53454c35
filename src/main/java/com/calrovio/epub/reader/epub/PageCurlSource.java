/*
 * Supplies page images to the curl view with an unbounded page count. For any index, it snapshots
 * page.contentsLayout into a bitmap and sets a back color chosen from the book background
 * preference.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.CurlPageSource;
import com.calrovio.epub.reader.database.AppPrefs;

public class PageCurlSource implements CurlPageSource {	
	final ReflowBookOnePage page;
	
	public PageCurlSource(ReflowBookOnePage page){
		this.page = page;
	}

	@Override
	public int getPageCount() {
		return Integer.MAX_VALUE;
	}

	/** Renders the page to Bitmap. */
	@Override
	public void fillPage(CurlPage pageTextures, int index, int pageW, int pageH) {
				
		// The bitmap takes the layout's current size, not pageW and pageH, and createBitmap throws
		// if that width or height is zero.
		Bitmap b1 = Bitmap.createBitmap(page.contentsLayout.getWidth(), page.contentsLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b1);
		page.contentsLayout.draw(c);
		pageTextures.setBitmap(b1, 3);
		
		// Backgrounds 1 and 3 give white at alpha 127 and background 2 gives white at alpha 38.
		// Any other value keeps 0, which is fully transparent.
		int backColor = 0;
		if(AppPrefs.getBookBackground(page.context) == 1){
			backColor = Color.argb(127, 255, 255, 255);
        }
		if(AppPrefs.getBookBackground(page.context) == 3){
			backColor = Color.argb(127, 255, 255, 255);
        }
		if(AppPrefs.getBookBackground(page.context) == 2){
			backColor = Color.argb(38, 255, 255, 255);
	    }
		
		pageTextures.setColor(backColor, 2);
	}
}
