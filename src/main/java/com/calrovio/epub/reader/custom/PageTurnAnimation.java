/*
 * When the reflow view is not busy, advances it by one step and, if a next page existed, plays the
 * curl animation. The animation feeds the curl view a synthetic drag from the right screen edge,
 * at half height, to two thirds of the width. Spreads 2 and 3 turn pages; every other spread
 * scrolls. The thread running this is blocked by sleeps for the length of the drag.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.util.DeviceUtil;

class PageTurnAnimation implements Runnable {

	final ReflowWebView webView;


	PageTurnAnimation(ReflowWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		if (!webView.isBusy()) {
			boolean nextPageExist = false;
			if (webView.bookInfo.pageSpread == 3) {
				nextPageExist = webView.hasNextPage();
			} else if (webView.bookInfo.pageSpread == 2) {
				nextPageExist = webView.hasNextPage();
			}
			else {
				nextPageExist = webView.hasNextScroll();
			}

			// Only this result, taken before the turn, decides whether the animation below plays.
			// autoCurling stays true until the synthetic gesture ends.
			if (nextPageExist) {
				webView.autoCurling = true;
				webView.handleLayout.setVisibility(View.INVISIBLE);
			}

			if (webView.bookInfo.pageSpread == 3) {
				webView.turnPage(true);
			} else if (webView.bookInfo.pageSpread == 2) {
				webView.turnPage(true);
			} else {
				webView.scrollPage(true);
			}

			if (nextPageExist) {
				webView.mediaManager.stopMedia();

				if (webView.curlView.getVisibility() != View.VISIBLE) {
					webView.curlView
							.setVisibility(View.VISIBLE);
				}

				// Viewing mode 3 gets a 400 ms curl animation; all other modes get 200 ms.
				if (webView.getCurrentViewingMode() == 3) {
					webView.curlView.animationDuration = 400;
				} else {
					webView.curlView.animationDuration = 200;
				}

				long startTime = 0;
				Point size = DeviceUtil
						.getScreenSize(webView.context);
				float startX = size.x;
				float endX = size.x * 2.0f / 3.0f;
				float startY = size.y / 2;

				// Moves are 3 px apart, and about 200 ms of delay is spread over them. On a 1080
				// px wide screen, endX is 720, count is 120 and delay is 200/120 = 1 ms, so 121
				// moves run with up to 1 ms between them.
				int count = ((int) (size.x - endX) / 3);
				int delay = 200 / count;

				MotionEvent event = MotionEvent.obtain(0, 0,
						MotionEvent.ACTION_DOWN, startX, startY, 0);
				webView.curlView.handleTouch(null,
						event);

				event.setAction(MotionEvent.ACTION_MOVE);

				for (int i = size.x ; i >= endX ; i-=3) {
					event.setLocation(i, startY);
					webView.curlView.handleTouch(null,
							event);

					// the first step moves without waiting
					if (startTime != 0) {
						// Sleeps only the part of delay not already spent on the previous step,
						// clamped at zero. An interrupt just ends that wait early.
						long sleepTime = delay - (System.currentTimeMillis() - startTime);

						if (sleepTime < 0) {
							sleepTime = 0;
						}

						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e1) {
						}
					} 

					startTime = System.currentTimeMillis();
				}

				event.setAction(MotionEvent.ACTION_UP);
				webView.curlView.handleTouch(null,
						event);
				// One event object carries the down, every move and the up; it is recycled once,
				// after the last use.
				event.recycle();

				webView.autoCurling = false;
			}
		}
	}
}
