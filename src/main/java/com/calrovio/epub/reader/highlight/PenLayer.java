/*
 * Builds the on-page overlay for one highlight, memo highlight or search result. layoutPens parses
 * delimited rect rows, scales them, keeps those inside the current column, merges rects on the
 * same text line, rotates them when orientation is 3, and records their union in bounds. The
 * summaryRange it creates is shared with loadRects, mergeRects and scaleRects. Pen views, and for
 * a memo its icon, are added to layerView, a separately inflated PenLayer, either at once when
 * autoDraw is set or later through redrawPens. layoutPens must run before redrawPens because it
 * fills scaledRects.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.HighlightColorUtil;

import java.util.ArrayList;

public class PenLayer extends PositionedLayout {
	
	Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Inflated in initLayer. Every pen view and the memo icon go into this view rather than into
	 * this instance, and updateLayerSize sizes it.
	 */
	public PenLayer layerView = null;
	
	/**
	 * Recreated on each layoutPens call. loadRects seeds it with the last kept rect, mergeRects
	 * may replace its top and bottom, and scaleRects reads its bottom.
	 */
	private HighlightRange summaryRange = null;
	/**
	 * Holds the final HighlightRange list; it stays null until layoutPens runs.
	 */
	public ArrayList scaledRects = null;
	public String dataId = "";
	public int penKind = 0;
	/**
	 * A value of 3 selects the rotated paths in loadRects, layoutPens and updateLayerSize; other
	 * values use the unrotated paths.
	 */
	int orientation = 1;
	
	int pageWidth = 0;
	int pageHeight = 0;
	public Rect bounds = new Rect();
	
	/**
	 * Only the highlight rects' views are kept here, for updatePenColors; the memo icon is not
	 * added.
	 */
	private ArrayList penViews = new ArrayList();
	public int penColor = 0;
	private boolean autoDraw = false;
	
	int layerWidth = 0;
	int layerHeight = 0;
	/**
	 * Rows hold an id followed by left, right, top and bottom in page units.
	 */
	String data = "";
	
	/**
	 * Counted from 1: column 1 spans 0 to pageWidth*scale horizontally.
	 */
	int columnIndex = 0;
	private float scale = 0.f;
	private int zoomLevel = 0;
	
	public int offsetX = 0;
	public int offsetY = 0;
	
	MemoIconClickListener penMemoIconListener;
	
	/**
	 * Only the other constructor sets context and calls initLayer, so an instance made here has no
	 * inflater or layerView and cannot lay out pens.
	 */
	public PenLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PenLayer(Context context, int width, int height, String data, int columnIndex,
			float scale, String dataId, int penKind, int orientation, int pageWidth, int pageHeight, int zoomLevel,
			int _offsetX, int _offsetY, int currentPenColor, boolean autoDraw) {
		
		super(context);
		
		this.context = context;
		this.layerWidth = width;
		this.layerHeight = height;
		this.data = data;
		this.columnIndex = columnIndex;
		this.scale = scale;
		this.dataId = dataId;
		this.penKind = penKind;
		this.orientation = orientation;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.zoomLevel = zoomLevel;
		
		this.offsetX = _offsetX;
		this.offsetY = _offsetY;
		this.penColor = currentPenColor;
		this.autoDraw = autoDraw;
		
		initLayer();
	}
	
	@SuppressWarnings("unchecked")
	public void layoutPens() {
		
		// Must exist before loadRects writes into it.
		summaryRange = new HighlightRange();
		
		ArrayList loadedPens = loadRects();
		ArrayList mergedPens = mergeRects(loadedPens);
		
		loadedPens.clear();
		scaledRects = scaleRects(mergedPens);
		
		mergedPens.clear();

		// Example: with layerWidth 1000, a rect with left 100, right 300, top 40 and bottom 60
		// becomes left 940, right 960, top 100, bottom 300.
		if (orientation == 3) {
			
			final int scaledRectsLen = scaledRects.size();
			
			// rotate the rects into the layer's coordinates
			for (int i = 0; i < scaledRectsLen; i++) {
				
				final int left = ((HighlightRange)scaledRects.get(i)).left;
				final int right = ((HighlightRange)scaledRects.get(i)).right;
				final int top = ((HighlightRange)scaledRects.get(i)).top;
				final int bottom = ((HighlightRange)scaledRects.get(i)).bottom;
				
				((HighlightRange)scaledRects.get(i)).left = layerWidth - bottom;
				((HighlightRange)scaledRects.get(i)).right = layerWidth - top;
				((HighlightRange)scaledRects.get(i)).top = left;
				((HighlightRange)scaledRects.get(i)).bottom = right;
				((HighlightRange)scaledRects.get(i)).updateDimensions();
			}
		}
		
		// bounds is the union of the rects, for PenLayerManager.findLayerAt
		bounds.setEmpty();
		for (int i = 0; i < scaledRects.size(); i++) {
			HighlightRange range = (HighlightRange)scaledRects.get(i);
			bounds.union(range.left, range.top, range.right, range.bottom);
		}
		
		// With autoDraw off, the rects and bounds are still computed, but no views appear until
		// redrawPens.
		if (autoDraw) {
			
			addPenViews(scaledRects, penKind);
		}
		
		if (autoDraw) {
			
			updateLayerSize();
		}
	}
	
	public void redrawPens() {
		
		addPenViews(scaledRects, penKind);
		updateLayerSize();
	}
	
	/**
	 * Only search_text gets the fixed search-result color, with a dark variant when the book
	 * background preference is 2. Every other kind, memo_icon included, uses the color for
	 * penColor; a null kind counts as empty.
	 */
	private SelectionPenView createPenView(String penKind) {
		
		String usedKind = (penKind == null) ? "" : penKind;
			
		SelectionPenView penView = (SelectionPenView)inflater.inflate(R.layout.selection_pen_color, null);
		
		int color;
		if (usedKind.equals("search_text")) {
			
			if (AppPrefs.getBookBackground(context) == 2) {
				
				color = context.getResources().getColor(R.color.highlight_color_search_result_black_theme);
			} else {
				
				color = context.getResources().getColor(R.color.highlight_color_search_result);
			}
			
			penView.setSearchResult(true);
		} else {
			
			color = HighlightColorUtil.getHighlightColor(context, penColor);
			penView.setSearchResult(false);
		}
		
		penView.setColor(color);
		
		return penView;
	}
	
	private void addPenView(String penKind, int left, int top, int width, int height) {
		
		SelectionPenView penView = createPenView(penKind);
		
		// The view is inflated without a parent, so it gets its layout params only when layerView
		// adds it; the cast below depends on this order.
		layerView.addView(penView);
		penViews.add(penView);
		
		final PositionedLayoutParams layoutParams = (PositionedLayoutParams)penView.getLayoutParams();
		layoutParams.left = left;
		layoutParams.top = top;
		layoutParams.width = width;
		layoutParams.height = height;
		
		penView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Copies the rects without changing their size. With two or more, any rect whose bottom lies
	 * below summaryRange.bottom is dropped, so nothing extends past the last line.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList scaleRects(ArrayList mergedPens) {
		
		ArrayList scaledPens = new ArrayList();
		
		final int isize = mergedPens.size();
		
		if (isize == 0) {
			
		} else if (isize == 1) {
			
			HighlightRange range = new HighlightRange();
			range.left = ((HighlightRange)mergedPens.get(0)).left;
			range.right = ((HighlightRange)mergedPens.get(0)).right;
			range.top = ((HighlightRange)mergedPens.get(0)).top;
			range.bottom = ((HighlightRange)mergedPens.get(0)).bottom;
			range.updateDimensions();
			
			scaledPens.add(range);
		} else {
			
			for (int i = 0; i < isize; i++) {
				
				final int left = ((HighlightRange)mergedPens.get(i)).left;
				final int right = ((HighlightRange)mergedPens.get(i)).right;
				final int top = ((HighlightRange)mergedPens.get(i)).top;
				final int bottom = ((HighlightRange)mergedPens.get(i)).bottom;
				
				if (bottom > summaryRange.bottom) {
					
					continue;
				}
					
				HighlightRange range = new HighlightRange();
				range.left = left;
				range.right = right;
				range.top = top;
				range.bottom = bottom;
				range.updateDimensions();
				
				scaledPens.add(range);
			}
		}
		
		return scaledPens;
	}
	
	private void addPenViews(ArrayList rangeList, int kind) {
		
		final int isize = rangeList.size();
		
		if (isize == 0) {
			
			return;
		}
		
		// Kinds 0, 1 and 2 map to pen_color, pen_memo_color and search_text; any other kind adds
		// no views.
		for (int i = 0; i < isize; i++) {
			
			if (kind == 0) {
				
				addPenView("pen_color", ((HighlightRange)rangeList.get(i)).left, ((HighlightRange)rangeList.get(i)).top,
					((HighlightRange)rangeList.get(i)).width, ((HighlightRange)rangeList.get(i)).height);
			} else if (kind == 1) {
				
				addPenView("pen_memo_color", ((HighlightRange)rangeList.get(i)).left, ((HighlightRange)rangeList.get(i)).top,
					((HighlightRange)rangeList.get(i)).width, ((HighlightRange)rangeList.get(i)).height);
			} else if (kind == 2) {
				
				addPenView("search_text", ((HighlightRange)rangeList.get(i)).left, ((HighlightRange)rangeList.get(i)).top,
					((HighlightRange)rangeList.get(i)).width, ((HighlightRange)rangeList.get(i)).height);
			}
		}
		
		// a memo highlight carries its memo icon
		if (kind == 1) {
			setDrawMemoParams(rangeList);
		}
	}
	
	/**
	 * Works greedily. Each rect i not yet absorbed takes in every later, unabsorbed rect on the
	 * same line, growing i's bounds, and is then emitted as one rect. The merged flags stay set on
	 * the input objects.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList mergeRects(ArrayList inputPenRects) {
		
		ArrayList mergedPenRects = new ArrayList();
		
		final int isize = inputPenRects.size();
		
		if (isize == 0) {
			
		} else if (isize == 1) {
			
			HighlightRange range = new HighlightRange();
			range.left = ((HighlightRange)inputPenRects.get(0)).left;
			range.right = ((HighlightRange)inputPenRects.get(0)).right;
			range.top = ((HighlightRange)inputPenRects.get(0)).top;
			range.bottom = ((HighlightRange)inputPenRects.get(0)).bottom;
			range.updateDimensions();
			
			mergedPenRects.add(range);
		} else {
			for (int i = 0; i < isize; i++) {
				
				boolean toprowchecked = ((HighlightRange)inputPenRects.get(i)).merged;
				if (toprowchecked) {
					
					continue;
				}
				int left1 = ((HighlightRange)inputPenRects.get(i)).left;
				int right1 = ((HighlightRange)inputPenRects.get(i)).right;
				int top1 = ((HighlightRange)inputPenRects.get(i)).top;
				int bottom1 = ((HighlightRange)inputPenRects.get(i)).bottom;
				int height1 = ((HighlightRange)inputPenRects.get(i)).height;
				float centerY1 = ((HighlightRange)inputPenRects.get(i)).centerY;
				
				for (int j = i + 1; j < isize; j++) {
					
					if (j == isize) {
						
						break;
					}
					
					boolean checked2 = ((HighlightRange)inputPenRects.get(j)).merged;
					int left2 = ((HighlightRange)inputPenRects.get(j)).left;
					int right2 = ((HighlightRange)inputPenRects.get(j)).right;
					int top2 = ((HighlightRange)inputPenRects.get(j)).top;
					int bottom2 = ((HighlightRange)inputPenRects.get(j)).bottom;
					int height2 = ((HighlightRange)inputPenRects.get(j)).height;
					float centerY2 = ((HighlightRange)inputPenRects.get(j)).centerY;
					
					if (checked2) {
						
						continue;
					}
					
					// rects on the same row are merged
					if ((centerY2 >= top1 && centerY2 < bottom1) ||
							(centerY1 >= top2 && centerY1 < bottom2)) {
						
						// only when their heights are comparable
						if (height1 < height2 * 3 && height2 < height1 * 3) {
							
							((HighlightRange)inputPenRects.get(j)).merged = true;
							
							top1 = (top2 <= top1) ? top2 : top1;
							bottom1 = (bottom2 >= bottom1) ? bottom2 : bottom1;
							left1 = (left2 <= left1) ? left2 : left1;
							
							// When the absorbed rect is the last input, the right edge is taken
							// from summaryRange, which is that last rect's right edge.
							// summaryRange's top and bottom also become the merged line's, so
							// scaleRects keeps this line.
							if (j == isize - 1) {
								
								right1 = summaryRange.right;
								summaryRange.top = top1;
								summaryRange.bottom = bottom1;
							} else {
								
								right1 = (right2 >= right1) ? right2 : right1;
							}
						}
					}
				}
				
				HighlightRange range = new HighlightRange();
				range.left = left1;
				range.right = right1;
				range.top = top1;
				range.bottom = bottom1;
				
				range.updateDimensions();
				mergedPenRects.add(range);
			}
		}
		
		return mergedPenRects;
	}
	
	/**
	 * Needs context to be set, which the full constructor does before calling this.
	 */
	private void initLayer() {
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layerView = (PenLayer)inflater.inflate(R.layout.selection_pen_layer_for_highlight, null);
	}
	
	/**
	 * Parses each row and scales it by scale, truncating to int, then keeps only the rects that
	 * fall in the current column or page.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList loadRects() {
		
		int dataCalWidth = this.layerWidth;
		int dataCalHeight = this.layerHeight;
		
		ArrayList rects = new ArrayList();
		
		DelimitedText delimitedText = new DelimitedText(data);
		final int deltxtrowcount = delimitedText.getRowCount();
		
		ArrayList loadedPens = new ArrayList();
		
		if (deltxtrowcount == 0) {
			
			return loadedPens;
		}
		
		if (orientation == 3) {
			
			dataCalWidth = this.layerHeight;
			dataCalHeight = this.layerWidth;
			
			for (int i = 0; i < deltxtrowcount; i++) {
				
				HighlightRange range = new HighlightRange();
				range.id = delimitedText.getRow(i).getString(0);
				
				float rawLeft = delimitedText.getRow(i).getFloat(1);
				float rawRight = delimitedText.getRow(i).getFloat(2);
				float rawTop = delimitedText.getRow(i).getFloat(3);
				float rawBottom = delimitedText.getRow(i).getFloat(4);
				
				// In rotated mode, left and right are mirrored across pageWidth unless negative,
				// then the axes are swapped. For example, pageWidth 600 and scale 2 turn left 100,
				// right 200, top 10, bottom 30 into left 20, right 60, top 800, bottom 1000.
				if (!(rawRight < 0)) {
					
					rawRight = pageWidth - rawRight;
				}
				
				if (!(rawLeft < 0)) {
					
					rawLeft = pageWidth - rawLeft;
				}
				
				range.left = (int)(rawTop * scale);
				range.right = (int)(scale * rawBottom);
				range.top = (int)(rawRight * scale);
				range.bottom = (int)(rawLeft * scale);
				
				rects.add(range);
			}
		} else {
			
			for (int i = 0; i < deltxtrowcount; i++) {
				
				HighlightRange range = new HighlightRange();
				range.id = delimitedText.getRow(i).getString(0);
				range.left = (int)(Float.parseFloat(delimitedText.getRow(i).getString(1)) * scale);
				range.right = (int)(Float.parseFloat(delimitedText.getRow(i).getString(2)) * scale);
				range.top = (int)(Float.parseFloat(delimitedText.getRow(i).getString(3)) * scale);
				range.bottom = (int)(Float.parseFloat(delimitedText.getRow(i).getString(4)) * scale);
				
				rects.add(range);
			}
		}
		
		// bounds of the current column
		int paintedSpanLimitLeft = (int)((columnIndex - 1) * pageWidth * scale);
		// Example: columnIndex 2, pageWidth 600 and scale 1.5 give a span from 900 to 1800.
		int paintedSpanLimitRight = (int)(columnIndex * pageWidth * scale);
		
		int paintedSpanLimitTop = (int)((columnIndex - 1) * pageHeight * scale);
		int paintedSpanLimitBottom = (int)(columnIndex * pageHeight * scale);
			
		final int rectsLen = rects.size();
		for (int i = 0; i < rectsLen; i++) {
			
			String apsx = ((HighlightRange)rects.get(i)).id;
			int left = ((HighlightRange)rects.get(i)).left;
			int right = ((HighlightRange)rects.get(i)).right;
			int top = ((HighlightRange)rects.get(i)).top;
			int bottom = ((HighlightRange)rects.get(i)).bottom;
			
			boolean shouldAdd = false;
			// Page config 4 keeps every rect. Otherwise the unrotated check needs horizontal
			// overlap with the column span plus vertical overlap with the layer height. The
			// rotated check needs the rect to lie vertically within layerHeight and to overlap
			// horizontally the pageHeight-based span.
			if (AppPrefs.getPageConfig(context) == 4) {
				
				shouldAdd = true;
			} else if (orientation == 3) {
				
				if (top >= 0 && bottom <= dataCalWidth && left <= paintedSpanLimitBottom && right >= paintedSpanLimitTop) {
					
					shouldAdd = true;
				}
			} else {
				
				if (right >= paintedSpanLimitLeft && left <= paintedSpanLimitRight && top <= dataCalHeight && bottom >= 0) {
					
					shouldAdd = true;
				}
			}
			
			if (shouldAdd) {
				
				HighlightRange range = new HighlightRange();
				range.id = apsx;
				range.left = left;
				range.right = right;
				range.top = top;
				range.bottom = bottom;
				range.updateDimensions();
				
				loadedPens.add(range);
			}
		}
		
		// summary rect
		final int linesize = loadedPens.size() - 1;
		
		// With no kept rects, summaryRange keeps the default values of a new HighlightRange.
		if (linesize >= 0) {
			summaryRange.left = ((HighlightRange)loadedPens.get(linesize)).left;
			summaryRange.right = ((HighlightRange)loadedPens.get(linesize)).right;
			summaryRange.top = ((HighlightRange)loadedPens.get(linesize)).top;
			summaryRange.bottom = ((HighlightRange)loadedPens.get(linesize)).bottom;
		}
		
		return loadedPens;
	}

	/**
	 * For page config 4 without rotation, the height covers zoomLevel pages. Otherwise the layer
	 * extends over columnIndex pages along its page axis. For example, pageWidth 600, columnIndex
	 * 3 and scale 1.5 give a width of 2700.
	 */
	private void updateLayerSize() {
		
		ViewGroup.LayoutParams lp = layerView.getLayoutParams();
		
		if (AppPrefs.getPageConfig(context) == 4 && orientation != 3) {
			
			if (orientation == 3) {
				
				lp.height = layerHeight;
				lp.width = (int)(pageWidth * zoomLevel * scale);
			} else {
				
				lp.height = (int)(pageHeight * zoomLevel * scale);
				lp.width = layerWidth;
			}
		} else if (orientation == 3) {
			
			lp.height = (int)(pageHeight * columnIndex * scale);
			lp.width = layerWidth;
		} else {
			
			lp.height = layerHeight;
			lp.width = (int)(pageWidth * columnIndex * scale);
		}
		
		layerView.setLayoutParams(lp);
	}
	
	/**
	 * The memo icon is anchored to the first rect's top and bottom. Its click listener gets those
	 * values, and its placement is posted to run 50 ms later.
	 */
	private void setDrawMemoParams(ArrayList rangeList) {
		
		final int isize = rangeList.size();
		if (isize == 0) {
			
			return;
		}
		
		final int top = ((HighlightRange)rangeList.get(0)).top;
		final int bottom = ((HighlightRange)rangeList.get(0)).bottom;
		
		LinearLayout menuPenButton = createPenView("memo_icon");
		layerView.addView(menuPenButton);
		
		menuPenButton.setOnClickListener(new PenLayerClickListener(this, top, bottom));
		
		new Handler().postDelayed(new MemoPositionTask(this , menuPenButton, top), 50);
	}
	
	public void setOnMemoIconClickListener(MemoIconClickListener cl) {
		
		penMemoIconListener = cl;
	}
	
	/**
	 * Every view in penViews, search-result ones included, is given the color for the current
	 * penColor.
	 */
	public void updatePenColors() {
		
		final int isize = penViews.size();
		
		for (int i = 0; i < isize; i++) {
			
			((SelectionPenView)penViews.get(i)).setColor(HighlightColorUtil.getHighlightColor(context, penColor));
		}
	}
	
	/**
	 * penColor 0 to 99 gives 0 and 100 to 198 gives 1; any other value, such as 199 or a negative
	 * one, gives -1.
	 */
	public int getHighlightStyle() {
		
		int highlightStyle = -1;
		
		if (penColor >= 0 && penColor < 100) {
			
			highlightStyle = 0;
		} else if (penColor >= 100 && penColor < 199) {
			
			highlightStyle = 1;
		}
		
		return highlightStyle;
	}
}
