/*
 * Waits on a background thread until the popup's web view size differs from the expected width and
 * height, then posts the next step to the popup's main handler: 1000 for action 1 and 1002 for
 * action 2. Other action values end without a message, and any exception ends the thread silently.
 */
package com.calrovio.epub.reader.epub;

class WebviewPopupSizeWaiter extends Thread {
    final WebviewPopup popup;
    private final int stateIdle;
    private final int stateLoading;
    private final int stateReady;
    /**
     * action is assigned twice in the constructor, and only the value passed in is kept.
     */
    private int action = 0;
    private int expectedWidth = -1;
    private int expectedHeight = -1;

    public WebviewPopupSizeWaiter(WebviewPopup popup, int action, int expectedWidth, int expectedHeight) {
        super();
        this.popup = popup;
        this.stateIdle = 0;
        this.stateLoading = 1;
        this.stateReady = 2;
        this.action = 0;
        this.action = action;
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    @Override
    public void run() {
        // The loop keeps sleeping 200 ms while either dimension still equals its expected value,
        // with no time limit, so a view that never changes size keeps this thread waiting.
        try {
            // Wait until the web view has been resized in both dimensions
            while (expectedWidth == popup.mWebview.getWidth() || expectedHeight == popup.mWebview.getHeight()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            // The message is posted only after the loop ends, so the handler's loadCurrentTable or
            // sendToggleMessage sees the new size.
            if (action == 1) {
                popup.mainHandler.sendEmptyMessage(1000);
            } else if (action == 2) {
                popup.mainHandler.sendEmptyMessage(1002);
            }
        } catch (Exception e) {
        }
    }
}
