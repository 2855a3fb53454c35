/*
 * Runnable that hides the owner's orientation lock view with the disappear animation, but only
 * when the view is visible. It leaves the view INVISIBLE, so it keeps its space in the layout.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideInvisibleRunnable implements Runnable {
    final ReflowBookOnePage owner;

    HideInvisibleRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void run() {
        if (owner.orientationLock.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(owner.context,
                    R.anim.disappear);
            owner.orientationLock.startAnimation(slideDown);
            owner.orientationLock.setVisibility(View.INVISIBLE);
        }
    }
}
