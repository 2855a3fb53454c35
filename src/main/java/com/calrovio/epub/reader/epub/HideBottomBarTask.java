/*
 * Runnable that fades out page.brightnessLayout when it is visible. It starts the disappear
 * animation, then sets the layout GONE so it no longer takes layout space. A layout that is
 * already hidden is left untouched.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideBottomBarTask implements Runnable {
	final ReflowBookScrollPage page;
	
	HideBottomBarTask(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run(){
		if(page.brightnessLayout.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
			page.brightnessLayout.startAnimation(fadeOut);
			page.brightnessLayout.setVisibility(View.GONE);
		}
	}
}
