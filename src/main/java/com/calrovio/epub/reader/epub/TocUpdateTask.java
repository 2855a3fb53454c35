/*
 * Runnable whose run calls restoreTabState on its FixedTocList, the same as TocRedrawTask.
 */
package com.calrovio.epub.reader.epub;

class TocUpdateTask implements Runnable {
    final FixedTocList concern;

    TocUpdateTask(FixedTocList list){
        concern = list;
    }

    @Override
    public void run() {
        concern.restoreTabState();
    }
}
