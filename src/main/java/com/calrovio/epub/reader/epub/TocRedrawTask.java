/*
 * Runnable that calls restoreTabState on its FixedTocList when run.
 */
package com.calrovio.epub.reader.epub;

class TocRedrawTask implements Runnable {
    final FixedTocList concern;

    TocRedrawTask(FixedTocList list){
        concern = list;
    }

    @Override
    public void run() {
        concern.restoreTabState();
    }
}
