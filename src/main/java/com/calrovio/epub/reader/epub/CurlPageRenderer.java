/*
 * Feeds the page-curl view by snapshotting the two-page reflow layout and cutting it into left and
 * right bitmaps. Each fillPage call draws contentsLayout into a full-size bitmap, copies its
 * halves into view-sized bitmaps and hands one half to the curl page and the other to the curl
 * view's side slots. The half it uses depends on curlView.viewMode. Copies of the flipped left
 * half and the right half are kept on the owning page, so the next call can show the previous
 * turn's halves as side bitmaps.
 */
package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.calrovio.epub.reader.curl.CurlPage;
import com.calrovio.epub.reader.curl.CurlPageSource;

public class CurlPageRenderer implements CurlPageSource {
    final ReflowBookTwoPage page;

    public CurlPageRenderer(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public int getPageCount() {
        // The page count is effectively unbounded, so the curl view never stops at a last page;
        // page boundaries come from the reflow content instead.
        return Integer.MAX_VALUE;
    }

    @Override
    public void fillPage(CurlPage pageTextures, int viewWidth, int viewHeight, int pageNumber) {
        // The snapshot takes the whole layout's size, which must be at least viewWidth wide for
        // the right-half source rectangle to be non-empty.
        Bitmap bitmap = Bitmap.createBitmap(page.contentsLayout.getWidth(), page.contentsLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        page.contentsLayout.draw(canvas);
        // Split the two-page snapshot into left and right halves
        Bitmap leftBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Bitmap rightBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas leftCanvas = new Canvas(leftBitmap);
        Canvas rightCanvas = new Canvas(rightBitmap);
        // With a 2048 px wide layout and viewWidth 1024, the left half copies x 0 to 1024 and the
        // right half copies x 1024 to 2048, each into a 1024 px wide target.
        leftCanvas.drawBitmap(bitmap, new Rect(0, 0, viewWidth, viewHeight), new Rect(0, 0, viewWidth, viewHeight), null);
        rightCanvas.drawBitmap(bitmap, new Rect(viewWidth, 0, page.contentsLayout.getWidth(), viewHeight), new Rect(0, 0, viewWidth, viewHeight), null);
        // The full snapshot is recycled once both halves are copied out, so only the two half
        // bitmaps hold memory.
        bitmap.recycle();
        Bitmap flippedLeft = page.flipBitmap(leftBitmap);
        // In mode 1 the new right half and the previous call's flipped left half become the side
        // bitmaps, and the new flipped left half is set on the curl page with 2.
        if (page.curlView.viewMode == 1) {
            page.curlView.setSideBitmaps(rightBitmap, page.cachedFlipped);
            pageTextures.setBitmap(flippedLeft, 2);
        } else if (page.curlView.viewMode == 2) {
            page.curlView.setSideBitmaps(page.cachedRight, flippedLeft);
            pageTextures.setBitmap(rightBitmap, 1);
        }
        // Copies are cached rather than the bitmaps just passed on, so the next fillPage call has
        // its own references to this turn's halves.
        page.cachedFlipped = Bitmap.createBitmap(flippedLeft);
        page.cachedRight = Bitmap.createBitmap(rightBitmap);
    }
}
