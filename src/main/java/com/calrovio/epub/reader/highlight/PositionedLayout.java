/*
 * ViewGroup that places each child at a fixed left and top offset from its PositionedLayoutParams,
 * counted from the padding corner. onMeasure measures all children first. It then sizes itself to
 * the farthest right and bottom edges of the visible children, adds the padding, raises the result
 * to the suggested minimum and resolves it against the parent specs. onLayout then places each
 * non-GONE child at its offset with its measured size. Params of any other type are converted by
 * generateLayoutParams, which is why both methods can cast without checking.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PositionedLayout extends ViewGroup {

	@SuppressWarnings("unused") 
	public PositionedLayout(Context context) {  
	 super(context);  
	}  
	 
	@SuppressWarnings("unused") 
	public PositionedLayout(Context context, AttributeSet attrs) {  
	 super(context, attrs);  
	}  
	 
	@SuppressWarnings("unused") 
	public PositionedLayout(Context context, AttributeSet attrs, int defStyle) {  
	 super(context, attrs, defStyle);  
	}  
	
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Returning false for other params makes ViewGroup convert them through
		// generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
		return p instanceof PositionedLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new PositionedLayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// No offset attributes are read from XML, so inflated children start at 0, 0 until left
		// and top are set in code.
		return new PositionedLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
		ViewGroup.LayoutParams p) {
		// Converted params keep the source width and height but get offsets of 0, 0.
		return new PositionedLayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int parentLeft = this.getPaddingLeft();
		int parentTop = this.getPaddingTop();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				PositionedLayoutParams lp = (PositionedLayoutParams) child
					.getLayoutParams();
				// The offsets are added to the padding, so a child at left 30 with padding 8
				// starts at x 38.
				int childLeft = parentLeft + lp.left;
				int childTop = parentTop + lp.top;
				child.layout(childLeft, childTop, childLeft
					+ child.getMeasuredWidth(), childTop
					+ child.getMeasuredHeight());
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		// Measure all children before reading their sizes
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int width = 0;
		int height = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				PositionedLayoutParams lp = (PositionedLayoutParams) child
					.getLayoutParams();
				// A child at left 30 with measured width 100 reaches 130. The widest such edge
				// sets the content width.
				int childRight = lp.left + child.getMeasuredWidth();
				int childBottom = lp.top + child.getMeasuredHeight();
				width = Math.max(width, childRight);
				height = Math.max(height, childBottom);
			}
		}

		// Account for padding too
		width += this.getPaddingLeft() + this.getPaddingRight();
		height += this.getPaddingTop() + this.getPaddingBottom();

		// Check against our minimum height and width
		height = Math.max(height, this.getSuggestedMinimumHeight());
		width = Math.max(width, this.getSuggestedMinimumWidth());

		// resolveSize lets an EXACTLY spec override the computed size and caps it under AT_MOST.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
			resolveSize(height, heightMeasureSpec));
	}
}
