/*
 * A deferred book open: onActivityResult posts it with a one-second delay, and run passes the
 * stored book id to openBookById.
 */
package com.calrovio.epub.reader.main;

class OpenBookRunnable implements Runnable {

        private final String bookId;
        final ReaderBaseActivity activity;

        OpenBookRunnable(ReaderBaseActivity activity, String bookId) {
            this.activity = activity;
            this.bookId = bookId;
        }

        @Override
        public void run() {
            activity.openBookById(bookId);
        }
    }
