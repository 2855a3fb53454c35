/*
 * Background thread that pulses the web view's main handler. On each pass it checks the flag for
 * its mode and stops if that flag is cleared. It then sends message 2104 for mode 0 or 2101 for
 * mode 1 and counts the pass.
 */
package com.calrovio.epub.reader.custom;

/**
 * Sends the mode's message to the main handler every 500 ms while the mode's
 * flag stays set, at most repeatCount times.
 */
class RepeatTimerThread extends Thread {
	final ReflowWebView webView;
    private final int altMode = 1;
    private final int defaultMode = 0;
    int mode = 0;
    int repeatCount = 0;

    public RepeatTimerThread(ReflowWebView view, int mode, int repeatCount) {
    	this.webView = view;
        this.mode = mode;
        this.repeatCount = repeatCount;
    }

    @Override
    public void run() {
        int count = 0;

        while (true) {
            if (mode == defaultMode) {
                if (!this.webView.defaultRepeatEnabled) {
                    return;
                }

                this.webView.webHandler.sendEmptyMessage(2104);
            } else if (mode == altMode) {

                if (!this.webView.altRepeatEnabled) {
                    return;
                }
                this.webView.webHandler.sendEmptyMessage(2101);
            }

            // A mode other than 0 or 1 sends nothing but still counts its passes. A repeatCount of
            // 0 or less still gives one pass, because count is 1 after the first pass. There is no
            // sleep after the last pass.
            count++;
            if (count >= repeatCount) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }
}
