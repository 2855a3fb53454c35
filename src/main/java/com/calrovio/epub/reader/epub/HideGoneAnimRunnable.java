/*
 * Posted task that plays the disappear animation on the brightness panel and sets it to GONE, so
 * it no longer takes layout space; it does nothing unless the panel is visible.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideGoneAnimRunnable implements Runnable {
    final ReflowBookTwoPage page;

    HideGoneAnimRunnable(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void run() {
        if (page.brightnessContainer.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
            page.brightnessContainer.startAnimation(anim);
            page.brightnessContainer.setVisibility(View.GONE);
        }
    }
}
