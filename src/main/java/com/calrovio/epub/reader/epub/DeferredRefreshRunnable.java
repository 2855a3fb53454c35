/*
 * Runnable that, when run, calls finalizeWebViewInitialization(true) on the owning
 * ReflowBookOnePage.
 */
package com.calrovio.epub.reader.epub;

class DeferredRefreshRunnable implements Runnable {

    final ReflowBookOnePage owner;

    DeferredRefreshRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }
    
    @Override
    public void run() {
        owner.finalizeWebViewInitialization(true);
    }
}
