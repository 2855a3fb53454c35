package com.calrovio.epub.opds.view;

/**
 * The flag is set in the constructor, before start(). Asks the task to cancel every 500 ms until it
 * is gone or stops running. An interrupt does not end the loop.
 */
class PollingThread extends Thread {

    final OpdsCatalogDetailedEntryView view;

    public PollingThread(OpdsCatalogDetailedEntryView view) {
        this.view = view;
        view.downloading = true;
    }

    @Override
    public void run() {
        while (view.downloadTask != null && view.downloadTask.isRunning()) {
            view.downloadTask.cancel();
            try {
                sleep(500);
            } catch (InterruptedException e) {
            }
        }
        view.downloading = false;
    }
}
