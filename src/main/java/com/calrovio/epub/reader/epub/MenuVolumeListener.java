/*
 * Seek bar listener for the media menu's volume control. It passes the new progress to the menu's
 * listener only for changes made by the user, so calls to setProgress in code raise no volume
 * callback.
 */
package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

class MenuVolumeListener implements SeekBar.OnSeekBarChangeListener {

    final MediaOverlayMenu owner;

    MenuVolumeListener(MediaOverlayMenu ref) {
        owner = ref;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            owner.listener.onMediaVolumeChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
