/*
 * Runnable that hides the owner's brightness control container with the disappear animation, but
 * only when the container is visible. It sets the container to GONE, so it also stops taking up
 * layout space.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideViewRunnable implements Runnable {
    final ReflowBookOnePage owner;

    HideViewRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void run() {
        if (owner.brightnessControlContainer.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(owner.context,
                    R.anim.disappear);
            owner.brightnessControlContainer.startAnimation(slideDown);
            owner.brightnessControlContainer.setVisibility(View.GONE);
        }
    }
}
