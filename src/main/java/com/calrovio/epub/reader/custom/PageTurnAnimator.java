/*
 * Picks the turn from pageSpread: spreads 3 and 2 check hasPrevPage and flip horizontally, and all
 * other spreads check hasNextPage and flip vertically. The flip direction is set even when no page
 * is available. The media stop, the drag and the animating flag happen only when a page is
 * available. The drag blocks the calling thread while it sleeps between moves.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * Plays one page turn by feeding a synthetic drag to curlView on this thread; does nothing
 * when checkPageLimitFirstOrLast() returns true.
 */
class PageTurnAnimator implements Runnable {
    final ReflowWebView webView;

    PageTurnAnimator(ReflowWebView view) {
        webView = view;
    }

    @Override
    public void run() {
        if (!webView.checkPageLimitFirstOrLast()) {
            boolean flag;
            if (webView.bookInfo.pageSpread == 3) {
                flag = webView.hasPrevPage();
            } else {
                if (webView.bookInfo.pageSpread == 2) {
                    flag = webView.hasPrevPage();
                } else {
                    flag = webView.hasNextPage();
                }
            }
            if (flag) {
                // handleLayout is hidden for the turn and is not shown again here; animating stays
                // true until the UP event has been sent.
                webView.animating = true;
                webView.handleLayout.setVisibility(View.INVISIBLE);
            }
            if (webView.bookInfo.pageSpread == 3) {
                webView.setHorizontalFlip(true);
            } else {
                if (webView.bookInfo.pageSpread == 2) {
                    webView.setHorizontalFlip(true);
                } else {
                    webView.setVerticalFlip(true);
                }
            }
            if (flag) {
                webView.mediaManager.stopMedia();
                if (webView.curlView.getVisibility() != View.VISIBLE) {
                    webView.curlView.setVisibility(View.VISIBLE);
                }
                // Viewing mode 3 gets a 400 ms curl animation; every other mode gets 200 ms.
                if (webView.getCurrentViewingMode() == 3) {
                    webView.curlView.animationDuration = 400;
                } else {
                    webView.curlView.animationDuration = 200;
                }
                // Feeds a synthetic drag across the first third of the screen to the page turn view
                Point point = DeviceUtil.getScreenSize(webView.context);
                // f is a third of the screen width and i is the delay per 3-pixel step. A
                // 1080-pixel width gives f = 360 and i = 200 / 120 = 1 ms, so there are 120 moves
                // at x = 0, 3, … 357.
                float f = (float) point.x * 1.0F / 3F;
                int i = 200 / ((int) f / 3);
                int j = 0;
                // ACTION_DOWN at the left edge, halfway down the screen; the same event is reused
                // for every move.
                MotionEvent motionevent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0.0F, point.y / 2, 0);
                webView.curlView.handleTouch(null, motionevent);
                motionevent.setAction(MotionEvent.ACTION_MOVE);
                long l = 0L;
                for (int k = j; (float) k < f; k += 3) {
                    long l1 = System.currentTimeMillis();
                    motionevent.setLocation(k, point.y / 2);
                    webView.curlView.handleTouch(null, motionevent);
                    l1 = System.currentTimeMillis();
                    // The first move has no previous timestamp and does not sleep. Later moves
                    // sleep i minus the time since the last move, never less than zero, and an
                    // interrupt only ends the sleep early.
                    if (l != 0L) {
                        long l2 = (long) i - (l1 - l);
                        if (l2 < 0L) {
                            l2 = 0L;
                        }
                        try {
                            Thread.sleep(l2);
                        } catch (InterruptedException interruptedexception) {
                        }
                    }
                    l = System.currentTimeMillis();
                }
                motionevent.setAction(MotionEvent.ACTION_UP);
                webView.curlView.handleTouch(null, motionevent);
                // The event is recycled only after the UP event is delivered, because every step
                // reused it.
                motionevent.recycle();
                webView.animating = false;
            }
        }
    }
}
