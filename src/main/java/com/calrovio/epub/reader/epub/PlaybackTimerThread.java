/*
 * Steps through the page's SMIL par list without reading a player, then posts the result to
 * uiHandler. The position is fixed at 100 on the first pass and at 1000 afterwards, so at most one
 * par is highlighted with message 4 before the loop ends. On exit, unless smilInProgress is set,
 * message 5 carries the stop state and par index, followed by message 4 with -1.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class PlaybackTimerThread extends Thread {
    final FixedLayoutBookOnePage bookPage;
    private int playState = 0;
    private long mediaPosition = 0;  // SMIL实际播放到的位置
    private int smilIndex = 0;
    private boolean isCompleted = false;  // 声效是否播完
    private boolean needCheckFirst = true;
    private long mediaCheckInterval =500;

    public PlaybackTimerThread(FixedLayoutBookOnePage onePage, int parIdx) {
        bookPage = onePage;
        smilIndex = parIdx;
    }

    @Override
    public void run() {
        try {
            mediaPosition = 0;
            do {
                if (!bookPage.smilPlaying) {
                    break;
                }
                // On the first pass mediaPosition is 0, so this fires only when the last clipEnd
                // is 0 or less; on later passes it compares 1000 against the last clipEnd.
                if (bookPage.smilParList.size() > 0 && (smilIndex > 0) && (smilIndex - 1 >= bookPage.smilParList.size() - 1) && mediaPosition >= (bookPage.smilParList.get(bookPage.smilParList.size() - 1).clipEnd)) {
                    isCompleted = true;
                }
                // Breaks on any pass after the first, or at once when complete; with 4 pars, index
                // 2 gives state 2 and index 4 gives state 3.
                if (!(needCheckFirst && !isCompleted) ) {
                    if (smilIndex <= bookPage.smilParList.size() - 1) { // 还没到最後一个PAR
                        playState=2;
                        break;
                    } else { //每一页音效的最後一个PAR
                        playState=3;
                        break;
                    }
                }
                else{
                    //没有播放器,以固定的位置代替播放位置
                    mediaPosition=100;
                    if(smilIndex<bookPage.smilParList.size() && mediaPosition>= bookPage.smilParList.get(smilIndex).clipBegin
                            && mediaPosition<bookPage.smilParList.get(smilIndex).clipEnd) {
                        //切换新的SMIL节点
                        Message msg = bookPage.uiHandler.obtainMessage(4);
                        msg.arg1 = smilIndex;
                        bookPage.uiHandler.sendMessage(msg);
                        smilIndex++;
                    }
                }
                try {
                    Thread.sleep(mediaCheckInterval);
                } catch (InterruptedException ie) {
                }
                needCheckFirst=false;
                mediaPosition=1000;
            }
            while(bookPage.smilPlaying);
        } catch (Exception e) {
            // Any exception in the loop ends it with state 1; a stop through smilPlaying leaves
            // state 0.
            playState=1;
        }

        if(!bookPage.smilInProgress) {
            Message msg = bookPage.uiHandler.obtainMessage(5);
            msg.arg1 = playState; //停止播放的状态
            msg.arg2 = smilIndex; //轮循停止时的当前PAR档
            bookPage.uiHandler.sendMessage(msg);
            msg = bookPage.uiHandler.obtainMessage(4);
            msg.arg1 = -1;
            bookPage.uiHandler.sendMessage(msg);
        }
    }
}
