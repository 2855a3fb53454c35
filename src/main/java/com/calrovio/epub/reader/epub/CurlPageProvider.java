/*
 * Gives the page-curl view its page count and builds each side's bitmap from the book's listed
 * page images.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.CurlPageSource;

public class CurlPageProvider implements CurlPageSource 
{
	
	final FixedLayoutBook book;

	public CurlPageProvider(FixedLayoutBook book) 
	{
		this.book = book;
	}

	@Override
	public int getPageCount() 
	{
		int size = book.leftWebView.getSpineSize();
		
		// The count is half the spine size plus two, and it is also stored in pendingPage; for
		// example, 10 spine items give 10/2+1+1 = 7.
		book.pendingPage = (size / 2) + 1 + 1; 
		return book.pendingPage;
	}

	@Override
	public void fillPage(CurlPage view, int front, int back, int recycle) 
	{

		Bitmap bitmap_l = null;
		Bitmap bitmap_r = null;
		
		// Nothing is set while no spread images are listed.
		if(book.pageImages.size() !=0) 
		{
			int pageCount = book.leftWebView.getSpineSize();
			int currentIndex = book.bookInfo.spineIndex;
			// Entry recycle-1 supplies the front side and entry recycle the back side, so recycle
			// 3 reads entries 2 and 3.
			int prevFrontIndex = recycle - 1;
			int prevBackindex = prevFrontIndex + 1;
			
			// For recycle 0 both bitmaps stay null, so both sides are set to null.
			if(recycle == 0) 
			{
				
			}
			else
			{				
				// A failed decode, including running out of memory, leaves that side null instead
				// of ending the fill.
				try 
				{
					if(prevFrontIndex < book.pageImages.size()) {
						bitmap_l = BitmapFactory.decodeFile(book.pageImages.get(prevFrontIndex).imagePath2);						
					}
				} catch(OutOfMemoryError error) {
				} catch(Exception e) {
				}
				
				if(prevBackindex < book.pageImages.size()) {
					try 
					{
						Bitmap source = BitmapFactory.decodeFile(book.pageImages.get(prevBackindex).imagePath1);
						// mirror the back side horizontally
						Matrix matrix = new Matrix();
						matrix.preScale(-1F, 1F);
						// Scaling x by -1 gives a horizontally mirrored copy, after which the
						// decoded source is recycled.
						bitmap_r = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
						source.recycle();
					} catch(OutOfMemoryError error2) {
					} catch(Exception e) {
					}
				}
			}
					    	  			
			view.setBitmap(bitmap_l, 1);
			view.setBitmap(bitmap_r, 2);

		}
	}

}
