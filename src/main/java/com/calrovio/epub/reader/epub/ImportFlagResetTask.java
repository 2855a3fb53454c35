/*
 * Runnable that sets the list's backPressedOnce flag back to false when run.
 */
package com.calrovio.epub.reader.epub;

class ImportFlagResetTask implements Runnable {
    final ImportBookList concern;

    ImportFlagResetTask(ImportBookList list){
        concern = list;
    }

    @Override
    public void run() {
        concern.backPressedOnce = false;
    }
}
