/*
 * Deferred tap: the coordinates are fixed at construction, and handleTap runs only if the touch
 * state still equals 1 when the task runs.
 */
package com.calrovio.epub.reader.epub;

class PageScrollTask implements Runnable {
    final FixedLayoutBookOnePage bookPage;
    private final float x;
    private final float y;

    PageScrollTask(FixedLayoutBookOnePage onePage, float posX, float posY) {
        bookPage = onePage;
        x = posX;
        y = posY;
    }

    /*用来执行单点事件*/
    @Override
    public void run() {
        if(bookPage.touchState.getState() == 1){
            bookPage.handleTap(x, y);
        }
    }
}
