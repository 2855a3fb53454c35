/*
 * Runnable that calls openToc on the page with false and 0.
 */
package com.calrovio.epub.reader.epub;

class PageUpdateTask implements Runnable {
    final FixedLayoutBookOnePage bookPage;

    PageUpdateTask(FixedLayoutBookOnePage onePage){
        bookPage = onePage;
    }

    @Override
    public void run() {
        bookPage.openToc(false, 0);
    }
}
