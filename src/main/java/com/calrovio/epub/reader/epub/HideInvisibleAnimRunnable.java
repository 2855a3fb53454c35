/*
 * Posted task that plays the disappear animation on the orientation lock box and sets it to
 * INVISIBLE, which keeps its layout space; it does nothing unless the box is visible.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideInvisibleAnimRunnable implements Runnable {
    final ReflowBookTwoPage page;

    HideInvisibleAnimRunnable(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void run() {
        if (page.orientationLockBox.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
            page.orientationLockBox.startAnimation(anim);
            page.orientationLockBox.setVisibility(View.INVISIBLE);
        }
    }
}
