/*
 * Character span that underlines text in the color given at construction. updateDrawState looks up
 * TextPaint.setUnderlineText(int, float) by reflection on each call and invokes it with thickness
 * 2. Any exception falls back to a plain underline.
 */
package com.calrovio.epub.reader.adapter;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

final class PenUnderlineStyleSpan extends CharacterStyle implements UpdateAppearance {
	final PenListAdapter adapter;
	
	private final int color;
	public PenUnderlineStyleSpan(PenListAdapter adapter, int color) {
		super();
		this.adapter = adapter;
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		try {
			// Hidden API for a colored underline; fall back to a plain underline
			Method method = TextPaint.class.getMethod("setUnderlineText", new Class[] {int.class, float.class});
			method.invoke(ds, color, 2f);
		}
		catch(Exception ex) {
			ds.setUnderlineText(true);
		}
	}
}
