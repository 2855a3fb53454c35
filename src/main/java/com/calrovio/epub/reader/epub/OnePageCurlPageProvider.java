/*
 * Supplies page images to the curl view for a one-page layout: page 0 has no images, and page n
 * pairs the back image of thumbnail n-1 with a horizontally mirrored front image of thumbnail n.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.CurlPageSource;

public class OnePageCurlPageProvider implements CurlPageSource {
	final FixedLayoutBookOnePage bookPage;
	
	public OnePageCurlPageProvider(FixedLayoutBookOnePage onePage) {
		bookPage = onePage;
	}

	@Override
	public int getPageCount() {
		//应取得的navigationCount值给视图层使用
		bookPage.navigationCount = (bookPage.leftWebView.getSpineSize()/2)+1+1 ; //图片的数量除二 在加上封面，加上第一页单独出来
		return bookPage.navigationCount;
	}

	@Override
	public void fillPage(CurlPage page, int posBack, int posFront, int index) { // index:从0开始，0为封面页
		if (bookPage.thumbnailList.size() == 0) {
			return;
		}
		Bitmap front;
		Bitmap back;

		int imageSpine = bookPage.leftWebView.getSpineSize();
		int spineSize = bookPage.bookInfo.spineCount;

		if(index == 0){ //封面页,front和back皆为null
			front = null;
			back = null;
		}
		else {
			int pre = index-1;

			// Indexes past the thumbnail list give a null side; with 3 thumbnails, index 3 gets a
			// back from entry 2 and no front.
			if (pre >= bookPage.thumbnailList.size() ) {
				back = null;
			}else{
				try { back = BitmapFactory.decodeFile(bookPage.thumbnailList.get(pre).imagePath2); }catch (OutOfMemoryError oome) {back=null;}catch(Exception e){back=null;}
			}

			if (index >= bookPage.thumbnailList.size() ) {
				front = null;
			}else{
				try {
					front = BitmapFactory.decodeFile(bookPage.thumbnailList.get(index).imagePath1);

					//将front做处理
					Matrix matrix = new Matrix();
					matrix.preScale(-1f, 1f);
					// A file that decodes to null makes front.getWidth throw, and the catch turns
					// that into a null front; running out of memory also gives null.
					front = Bitmap.createBitmap(front, 0, 0, front.getWidth(), front.getHeight(),matrix, true);
				}catch (OutOfMemoryError oome) {
					front = null;
				}catch(Exception e){
					front = null;
				}
			}
		}

		page.setBitmap(back, 1);

		page.setBitmap(front, 2);
	}
}
