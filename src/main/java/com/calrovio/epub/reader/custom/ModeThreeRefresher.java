/*
 * Runnable that calls makeBookmarkRange(3, false) on the web view when run.
 */
package com.calrovio.epub.reader.custom;

class ModeThreeRefresher implements Runnable {
    final ReflowWebView webView;

    ModeThreeRefresher(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void run() {
        this.webView.makeBookmarkRange(3, false);
    }
}
