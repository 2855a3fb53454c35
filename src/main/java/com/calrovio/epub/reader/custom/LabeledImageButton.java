package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose picture is a plain placeholder: it writes its word (its content
 * description) over the picture, white with a dark outline, so that it reads on any colour. Made with
 * no default style and not focusable, it lays out, draws and takes taps as the ImageView it stands
 * for (a focusable view in a list row would keep the row from its clicks).
 */
public class LabeledImageButton extends ImageButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setFocusable(false);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null)
			return;
		// 11sp, smaller where the word is wider than the button
		paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
		float width = paint.measureText(word.toString());
		if (width > getWidth())
			paint.setTextSize(paint.getTextSize() * getWidth() / width);
		float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(word.toString(), getWidth() / 2f, baseline, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawText(word.toString(), getWidth() / 2f, baseline, paint);
	}
}
