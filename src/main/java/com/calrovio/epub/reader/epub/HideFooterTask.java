/*
 * Runnable that fades out page.footerLayout with the disappear animation when it is visible. It
 * sets the footer INVISIBLE, so the footer keeps its space in the layout rather than collapsing.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.compassmedia.epub.reader.app.R;

class HideFooterTask implements Runnable{
	final ReflowBookScrollPage page;
	
	HideFooterTask(ReflowBookScrollPage page){
		this.page = page;
	}
	
	@Override
	public void run() {
		if(page.footerLayout.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
			page.footerLayout.startAnimation(fadeOut);
			page.footerLayout.setVisibility(View.INVISIBLE);
		}
	}
}
