/*
 * Runnable that calls makeBookmarkRange(2, false) on the web view when run.
 */
package com.calrovio.epub.reader.custom;

class ModeTwoRefresher implements Runnable {
    final ReflowWebView webView;

    ModeTwoRefresher(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void run() {
        this.webView.makeBookmarkRange(2, false);
    }
}
