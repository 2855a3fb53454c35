/*
 * Prepares book data on a worker thread and then signals the main handler. The worker initialises
 * the data source if the book has no spine entries yet, then refreshes memo, publisher and page
 * state in that order, and finally sends message 1 so the UI continues only after this data is
 * loaded.
 */
package com.calrovio.epub.reader.epub;

class PaginationWorkerThread extends Thread {
    final ReflowBookTwoPage page;
    private boolean skipReset = false;

    public PaginationWorkerThread(ReflowBookTwoPage page, boolean skipReset) {
        super();
        this.page = page;
        // isActive (stop any running pagination) is cleared on the creating thread, before the worker starts.
        if (!skipReset) {
            page.pageWebView.isActive = false;
        }
        this.skipReset = skipReset;
    }

    @Override
    public void run() {
        // A spine count of 0 is taken to mean the book data source has not been set up, so the
        // pending URL is cleared before initialising.
        int initState = page.bookDataSource.getSpineCount(page.bookInfo);
        if (initState == 0) {
            page.setPendingUrl("");
            page.bookDataSource.initialize(page.bookInfo, page.context);
        }
        // These refreshes run after the possible initialisation so they read spine data that now
        // exists.
        page.refreshMemoState();
        page.loadPublisherInfo();
        page.refreshPageState();
        // Message 1 is the only signal that this work has finished.
        page.mainHandler.sendEmptyMessage(1);
        if (skipReset) {
        }
    }
}
