/*
 * Runnable whose run does nothing; it only holds the list passed to its constructor.
 */
package com.calrovio.epub.opds.view;

class NoOpRunnable implements Runnable {

    final OpdsCatalogList list;

    NoOpRunnable(OpdsCatalogList list) {
        this.list = list;
    }

    @Override
    public void run() {

    }
}
