/*
 * Runnable that, when run, calls preloadCurrentSpine(true) on the owning ReflowBookOnePage.
 */
package com.calrovio.epub.reader.epub;

class DeferredPageRunnable implements Runnable {

    final ReflowBookOnePage owner;

    DeferredPageRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }
    
    @Override
    public void run() {
        owner.preloadCurrentSpine(true);
    }
}
