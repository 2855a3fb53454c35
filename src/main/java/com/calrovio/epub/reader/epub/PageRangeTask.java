/*
 * Runnable that passes a stored start and end index to onChangeSmil on whichever thread runs it;
 * it holds no other state.
 */
package com.calrovio.epub.reader.epub;

class PageRangeTask implements Runnable {
    final FixedLayoutBookOnePage bookPage;
    private final int startIndex;
    private final int endIndex;

    PageRangeTask(FixedLayoutBookOnePage onePage, int startIdx, int endIdx) {
        bookPage = onePage;
        startIndex = startIdx;
        endIndex = endIdx;
    }

    @Override
    public void run() {
        bookPage.onChangeSmil(startIndex, endIndex);
    }
}
