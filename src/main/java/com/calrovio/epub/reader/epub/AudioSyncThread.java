package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Polls the SMIL player every 20 ms, highlights each par as playback enters its time range, and
 * reports why polling stopped.
 */
class AudioSyncThread extends Thread {
    final FixedLayoutBookOnePage bookPage;
    private int playState = 0;
    private long mediaPosition = 0;  // SMIL实际播放到的位置
    private int smilIndex = 0;
    private boolean isCompleted = false;  // 声效是否播完.

    private String prevParID = "";  //起始的par id
    private String nowParID = ""; //目前的par id
    private int movedSmilIndex = -1;

    /**
     * parIdx must be a valid index into smilParList; both audio files start equal, so the
     * end-of-par check below stays off until the index advances.
     */
    public AudioSyncThread(FixedLayoutBookOnePage onePage, int parIdx) {
        bookPage = onePage;
        smilIndex = parIdx;
        prevParID = onePage.smilParList.get(parIdx).audioSrc;
        nowParID = onePage.smilParList.get(parIdx).audioSrc;
    }

    @Override
    public void run() {
        try {
            do {
                if (!bookPage.smilPlaying) {
                    break;
                }
                mediaPosition = bookPage.smilPlayer.getCurrentPosition(); //音效目前在执行的点
                if (bookPage.smilParList.size() > 0 && (smilIndex > 0) && (smilIndex - 1 >= bookPage.smilParList.size() - 1) && mediaPosition >= (bookPage.smilParList.get(bookPage.smilParList.size() - 1).clipEnd)) {
                    isCompleted = true;
                }

                // Once the current par's audio file differs from the starting one, reaching the end
                // of the par just highlighted counts as done; a next par in the same file keeps
                // this check off.
                if (bookPage.smilParList.size() > 0 && (bookPage.smilPlayer.isPlaying()) && !nowParID.equals(prevParID) && ((smilIndex - 1) < (bookPage.smilParList.size())) && mediaPosition >= (bookPage.smilParList.get(smilIndex - 1).clipEnd)  ) {
                    isCompleted = true;
                }
                // Stopping before the last par reports state 2; stopping past it reports 3.
                if (!bookPage.smilPlayer.isPlaying() || isCompleted) {
                    if (smilIndex <= bookPage.smilParList.size() - 1) { // 还没到最後一个PAR
                        playState=2;
                        break;

                    } else { //每一页音效的最後一个PAR
                        playState=3;
                        break;
                    }
                }
                else{
                    // Only par smilIndex is tested, so pars are highlighted strictly in order, at
                    // most one per poll.
                    if(smilIndex<bookPage.smilParList.size() && mediaPosition>= bookPage.smilParList.get(smilIndex).clipBegin
                            && mediaPosition<bookPage.smilParList.get(smilIndex).clipEnd) {
                        //切换新的SMIL节点
                        Message msg = bookPage.uiHandler.obtainMessage(4);
                        msg.arg1 = smilIndex;
                        bookPage.uiHandler.sendMessage(msg);
                        smilIndex++;
                        // After the last par, nowParID keeps its previous value.
                        if(smilIndex<(bookPage.smilParList.size())){
                            nowParID = bookPage.smilParList.get(smilIndex).audioSrc;
                        }
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
            while(bookPage.smilPlaying);
        } catch (Exception e) {
            // Any failure, such as an index out of range, ends with state 1.
            playState=1;
        }

        // Nothing is reported while smilInProgress is set; otherwise the state and stop index are
        // sent, then message 4 with -1.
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
