/*
 * Runnable that, when run, calls paginateIfNeeded(false) on the owning ReflowBookOnePage.
 */
package com.calrovio.epub.reader.epub;

class ReflowUpdateRunnable implements Runnable {

    final ReflowBookOnePage owner;

    ReflowUpdateRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void run() {
        owner.paginateIfNeeded(false);
    }
}
