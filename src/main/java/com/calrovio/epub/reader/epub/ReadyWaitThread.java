package com.calrovio.epub.reader.epub;

import com.calrovio.epub.init.ServiceProxy;

class ReadyWaitThread extends Thread {
    final FixedLayoutBookOnePage bookPage;

    public ReadyWaitThread(FixedLayoutBookOnePage onePage) {
        bookPage = onePage;
    }

    /*等待leftWebView就绪后再初始化*/
    @Override
    public void run() {
        try {
            // Polls every 200 ms with no timeout; if the page never finishes loading, initialize is
            // never called.
            while(!bookPage.leftWebView.pageLoaded){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            ServiceProxy.initialize();

        }catch (Exception e) {
        }
    }
}
