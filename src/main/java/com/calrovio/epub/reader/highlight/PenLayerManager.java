/*
 * Keeps the pen layers drawn over a WebViewMain. Each layer's view is added as a child of the web
 * view, and the layer is kept in a list whose positions serve as layer indexes. Hit tests walk
 * that list from the newest layer back, shift stored coordinates by the web view's scroll or by
 * the current page, and return the first index hit. Overlap and range queries build an
 * AnnotationEntity from delimited text. Memo icon clicks from every layer arrive here and are
 * passed on to the one listener set by setListener.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class PenLayerManager implements MemoIconClickListener{
	private Context context = null;
	protected WebViewMain webView  = null;
	/**
	 * Holds PenLayer objects. Removing one shifts every later index down by one, so indexes kept
	 * from addLayer or the find methods go stale.
	 */
	public ArrayList layers = new ArrayList();
	private MemoIconClickListener listener;
	/**
	 * Last scale passed to addLayer, used to turn stored dimension strings into pixels; it is 0
	 * until the first layer is added.
	 */
	private float zoom = 0;
	public boolean layersVisible = false;
	
	public PenLayerManager(Context context, WebViewMain webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/**
	 * Only layers with penKind 1 are tested, by their bounds. Edges count as misses because the
	 * comparisons are strict. Returns the list index, or -1 when nothing is hit.
	 */
	public int findLayerAt(float x, float y, EntityBookInfo bookInfo, int pageWidth, int pageHeight, float scale) {
		int count = layers.size();
		for ( int i = count - 1; i>=0; i--) {
			
			if(((PenLayer)layers.get(i)).penKind != 1) continue;
			int l = ((PenLayer)layers.get(i)).bounds.left;
			int t = ((PenLayer)layers.get(i)).bounds.top;
			int r = ((PenLayer)layers.get(i)).bounds.right;
			int b = ((PenLayer)layers.get(i)).bounds.bottom;
			
			// Under page config 4 with pageSpread other than 3, bounds are in scrolled content
			// coordinates. Layers outside the visible height are skipped, and the rest are shifted
			// by the current scroll.
			if( AppPrefs.getPageConfig(context)== 4 && bookInfo.pageSpread != 3){
				if(bookInfo.pageSpread != 3){
					int yt = webView.getScrollY();
					if( b < yt || (int)(pageHeight * scale) + yt < t || b > webView.getContentHeight() * webView.getScale())
						continue;
					l -= webView.getScrollX();
					r -= webView.getScrollX();
					t -= yt;
					b -= yt;
				}
			}
			else{
				// shift page coordinates back to the current page
				if( bookInfo.pageSpread  == 3){
					// For example, pageIndex 3, pageHeight 800 and scale 1.5 give an offset of
					// (int)(2 * 800 * 1.5) = 2400.
					int offset = (int)((bookInfo.pageIndex - 1)* pageHeight * scale);
					t -= offset;
					b -= offset;
				}
				else{
					int offset = (int)((bookInfo.pageIndex - 1)* pageWidth * scale);
					l -= offset;
					r -= offset;
				}
				
				// Layers reaching below the scaled page height are skipped.
				if( b > (int)(pageHeight * scale)) continue;
			}
			
			// A negative top or bottom after the shift means the layer lies above the visible
			// area.
			if( t < 0 || b < 0) continue;
			if( x > l && x < r ) {
				if( y > t && y < b) return i;
			}
		}
		return -1;
	}
	
	/**
	 * Records scale as zoom and visible as the shared visibility flag. For type 0 the key is built
	 * as bookId,chapter,page,offset,key with a trailing semicolon; any other type uses chapterid
	 * as it is. The layer's view is attached to the web view before its pens are laid out. The
	 * return value is the new layer's list index.
	 */
	public int addLayer(String pageXmlForReference, EntityBookInfo bookInfo, int x, int y, 
			int type, String key, String chapterid, int penid, int penwidth, int penopacity, float scale, int mode, int screenw, boolean visible) {
				
		this.zoom = scale;
		layersVisible = visible;
		String keyinfo = "";
		if( type == 0 ){
			StringBuilder ks = new StringBuilder(); 
			ks.append(bookInfo.bookId).append(",");
			ks.append(bookInfo.chapter).append(",");
			ks.append(bookInfo.page).append(",");
			ks.append(bookInfo.offset).append(",");
			ks.append(key).append(";");
			keyinfo = ks.toString();
		}
		else
			keyinfo = chapterid;
		
		PenLayer layer = new PenLayer(
				context, 
				x, 
				y, 
				pageXmlForReference, 
				bookInfo.pageIndex, 
				scale, 
				keyinfo,
				penid,
				bookInfo.pageSpread,
				penwidth,
				penopacity,
				mode,
				webView.getScrollX(),
				webView.getScrollY(),
				screenw,
				visible
				);
		layer.setOnMemoIconClickListener(this);
		
		webView.addView(layer.layerView);
		layer.layoutPens();
		layers.add(layer);
		return layers.size() - 1;
	}
	
	/**
	 * Compares the first stored rectangle with every highlight rectangle of each layer except
	 * temporary ones (penKind 2), newest layer first. Columns 0 to 3 are read as left, right, top
	 * and bottom. With no rows it returns a not-found result.
	 */
	public AnnotationEntity findOverlap( String storedRects, int writingMode, int pageWidth, int pageHeight, int offsetX, int offsetY) {
		AnnotationEntity info = new AnnotationEntity();
		DelimitedText rects = new DelimitedText(storedRects);
		if(rects.getRowCount() == 0 ) return info;
		
		int l2, g2, t2, b2;
		int l3, g3, t3, b3;
		boolean found = false; 
		int index = -1;
		if( AppPrefs.getPageConfig(context)== 4 && writingMode!= 3){
			// The offset is added and the sum wrapped to the page; e.g. a left of 1300 px with
			// offsetX 0 and pageWidth 600 becomes 100.
			l2 = (DeviceUtil.parseDimenToPx(rects.getRow(0).getString(0), context, zoom) + offsetX) % pageWidth;
			g2 =  (DeviceUtil.parseDimenToPx(rects.getRow(0).getString(1), context, zoom) + offsetX) % pageWidth;
			t2 = (DeviceUtil.parseDimenToPx(rects.getRow(0).getString(2), context, zoom)+ offsetY) % pageHeight;
			b2 = (DeviceUtil.parseDimenToPx(rects.getRow(0).getString(3), context, zoom)+ offsetY) % pageHeight;
		}
		else{
			l2 = DeviceUtil.parseDimenToPx(rects.getRow(0).getString(0), context, zoom);
			g2 = DeviceUtil.parseDimenToPx(rects.getRow(0).getString(1), context, zoom);
			t2 = DeviceUtil.parseDimenToPx(rects.getRow(0).getString(2), context, zoom);
			b2 = DeviceUtil.parseDimenToPx(rects.getRow(0).getString(3), context, zoom);
		}
		
		int count = layers.size();
		outer:
		for ( int i = count - 1; i>=0; i--) {
			PenLayer layer = (PenLayer)layers.get(i);
			if( layer.penKind == 2) continue;
			
			int size = layer.scaledRects.size();
			for( int j = 0 ; j < size; j++)
			{
				l3 = layer.offsetX + ((HighlightRange)layer.scaledRects.get(j)).left;
				g3 = layer.offsetX + ((HighlightRange)layer.scaledRects.get(j)).right;
				t3 = layer.offsetY + ((HighlightRange)layer.scaledRects.get(j)).top;
				b3 = layer.offsetY + ((HighlightRange)layer.scaledRects.get(j)).bottom;
				// Layer rectangles are wrapped the same way, so both sides are compared in
				// single-page coordinates.
				l3 = l3 % pageWidth;
				g3 = g3 % pageWidth;
				t3 = t3 % pageHeight;
				b3 = b3 % pageHeight;
				// a corner of either rectangle lies inside the other one
				if( l2 > l3 && l2 < g3 ) {
					if( t2 > t3 && t2 < b3){
						found = true;
						index = i;
						break outer;
					}
					if( b2 > t3 && b2 < b3){
						found = true;
						index = i;
						break outer;
					}
				}
				if(g2 > l3 && g2 < g3 ) {
					if( t2 > t3 && t2 < b3){
						found = true;
						index = i;
						break outer;
					}
					if( b2 > t3 && b2 < b3){
						found = true;
						index = i;
						break outer;
					}
				}
				if( l3 > l2 && l3 < g2 ) {
					if( t3 > t2 && t3 < b2){
						found = true;
						index = i;
						break outer;
					}
					if( b3 > t2 && b3 < b2){
						found = true;
						index = i;
						break outer;
					}
				}
				if( g3 > l2 && g3 < g2 ) {
					if( t3 > t2 && t3 < b2){
						found = true;
						index = i;
						break outer;
					}
					if( b3 > t2 && b3 < b2){
						found = true;
						index = i;
						break outer;
					}
				}
			}
		}
		
		// Fields are filled only when the layer's data parses to exactly one row; otherwise only
		// found and index are set.
		if( found ) {			
			info.found = true;
			info.index = index;
			PenLayer layer = (PenLayer)layers.get(index);
			DelimitedText delimited = new DelimitedText(layer.data);
			if( delimited.getRowCount() == 1 ){
				info.noteKey = delimited.getRow(0).getString(0);
				info.chapter = delimited.getRow(0).getString(1);
				info.anchor = delimited.getRow(0).getString(2);
				info.position = delimited.getRow(0).getInt(3);
				info.memoText = delimited.getRow(0).getString(4);
			}
		}
		return info;
	}
	
	
	
	/**
	 * Parses value as a double, so a non-numeric value throws NumberFormatException. The page is
	 * counted along the width when writingMode is 3 and along the height otherwise. Only a match
	 * with page goes on to read scrapXml's first row.
	 */
	public AnnotationEntity findHighlightByValue(String value, int pageWidth,int pageHeight, int writingMode, int page, String scrapXml) {
		AnnotationEntity info = new AnnotationEntity();
		
		boolean found = false;
		int pageNumber = 0;
		double pos = Double.parseDouble(value);
		if( writingMode == 3)
			pageNumber = ReaderUtil.pageCountFor(pos, pageWidth);
		else pageNumber = ReaderUtil.pageCountFor(pos, pageHeight);
		
		if( pageNumber == page) found = true;
		if( found == false ) return info;
		
		DelimitedText delimited = new DelimitedText(scrapXml);
		info.found = true;
		info.noteKey = delimited.getRow(0).getString(0);
		info.chapter = delimited.getRow(0).getString(1);
		info.anchor = delimited.getRow(0).getString(2);
		info.position = delimited.getRow(0).getInt(3);
		info.memoText = delimited.getRow(0).getString(4);
		return info;
	}
	
	public AnnotationEntity findHighlightInRange( String scrapLocationXml, int pageWidth, int pageHeight, int writingMode, String scrapXml) {
		AnnotationEntity info = new AnnotationEntity();
		DelimitedText rects = new DelimitedText(scrapLocationXml);
		
		boolean found = false;
		
		// Stops at the first row inside the page: column 3 is checked against pageHeight when
		// writingMode is 3, and column 1 against pageWidth otherwise, with both ends inclusive.
		int count  = rects.getRowCount();
		for( int i = 0; i < count; i++)
		{
			if(writingMode == 3){
				int value = DeviceUtil.parseDimenToPx(rects.getRow(i).getString(3), context, zoom);
				if( value < 0 || value > pageHeight) continue;
			}
			else{
				int value = DeviceUtil.parseDimenToPx(rects.getRow(i).getString(1), context, zoom);
				if( value <0 || value > pageWidth) continue;
			}
			found = true;
			break;
		}
		
		if(found == false) return info;
		
		DelimitedText delimited = new DelimitedText(scrapXml);
		info.found = true;
		info.noteKey = delimited.getRow(0).getString(0);
		info.chapter = delimited.getRow(0).getString(1);
		info.anchor = delimited.getRow(0).getString(2);
		info.position = delimited.getRow(0).getInt(3);
		info.memoText = delimited.getRow(0).getString(4);
		return info;
	}
	
	public void removeAll() {
		// Views go first because removeLayerViews walks the list that clear then empties.
		removeLayerViews();
		layers.clear();
	}
	
	/**
	 * ArrayList.get throws for an index outside the list.
	 */
	public void removeLayer(int index) {
		PenLayer layer = (PenLayer)layers.get(index);
		webView.removeView(layer.layerView);
		layers.remove(index);
	}

	@Override
	public void onMemoIconClick(int start, int end, String data) {
		// listener is null until setListener is called, so a click before then throws
		// NullPointerException.
		listener.onMemoIconClick(start, end, data);
	}
	
	public void setListener(MemoIconClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Removes only the first layer whose dataId equals annotationid. Returning at once keeps the
	 * loop from running past the shortened list. annotationid must not be null.
	 */
	public void removeLayerByData(String annotationid)
	{
		int count = layers.size();
		for ( int i = 0; i < count; i++) {
			if( annotationid.equals(((PenLayer)layers.get(i)).dataId)){
				removeLayer(i);
				return;
			}
		}
	}
	/**
	 * Unlike findLayerAt, this tests every scaled highlight rectangle of every layer, whatever its
	 * penKind, with the same coordinate shifts. A skipped rectangle only moves the search on to
	 * that layer's next rectangle.
	 */
	public int findLayerAtTouch(float x, float y, EntityBookInfo bookInfo, int pageWidth, int pageHeight, float scale) {
		int count = layers.size();
		for ( int i = count - 1; i>=0; i--) {
			int size = ((PenLayer)layers.get(i)).scaledRects.size();
			for( int j = 0 ; j < size; j++)
			{
				int l = ((HighlightRange)((PenLayer)layers.get(i)).scaledRects.get(j)).left;
				int t = ((HighlightRange)((PenLayer)layers.get(i)).scaledRects.get(j)).top;
				int r = ((HighlightRange)((PenLayer)layers.get(i)).scaledRects.get(j)).right;
				int b = ((HighlightRange)((PenLayer)layers.get(i)).scaledRects.get(j)).bottom;
				
				if( AppPrefs.getPageConfig(context)== 4 && bookInfo.pageSpread != 3){
					if(bookInfo.pageSpread != 3){
						int yt = webView.getScrollY();
						if( b < yt || (int)(pageHeight * scale) + yt < t || b > webView.getContentHeight() * webView.getScale())
							continue;
						l -= webView.getScrollX();
						r -= webView.getScrollX();
						t -= yt;
						b -= yt;
					}
				}
				else{
					// shift page coordinates back to the current page
					if( bookInfo.pageSpread  == 3){
						int offset = (int)((bookInfo.pageIndex - 1)* pageHeight * scale);
						t -= offset;
						b -= offset;
					}
					else{
						int offset = (int)((bookInfo.pageIndex - 1)* pageWidth * scale);
						l -= offset;
						r -= offset;
					}
					
					if( b > (int)(pageHeight * scale)) continue;
				}
				
				if( t < 0 || b < 0) continue;
				if( x > l && x < r ) {
					if( y > t && y < b) return i;
				}
			}
		}
		return -1;
	}
	
	public void removeLayerViews()
	{
		// Detaches the views of listed layers that are still children of the web view, but keeps
		// the layers in the list.
		int size = layers.size();
		for ( int i = 0; i < size; i++) {
			PenLayer layer = (PenLayer)layers.get(i);
			int vcount = webView.getChildCount();
			for( int j = 0; j < vcount; j++)
			{
				if( webView.getChildAt(j) == layer.layerView )
				{
					webView.removeView(layer.layerView);
				}
			}
		}
	}
	
	public void showLayers() {
		// Does nothing when the layers are already visible; otherwise each layer calls redrawPens.
		if( layersVisible ) return;
		
		layersVisible = true;
		int size = layers.size();
		for ( int i = 0; i < size; i++) {
			PenLayer layer = (PenLayer)layers.get(i);
			layer.redrawPens();
		}
	}
	
	public void hideLayers() {
		// Hides the layers by removing the children of each layer view. The layer views stay
		// attached and the layers stay listed, so showLayers can call redrawPens on them again.
		if( layersVisible == false) return;
		
		layersVisible = false;
		int size = layers.size();
		for ( int i = 0; i < size; i++) {
			PenLayer layer = (PenLayer)layers.get(i);
			layer.layerView.removeAllViews();
		}
	}
	
	public void removeTemporaryLayer() {
		int count  = layers.size();
		// Removes only the first temporary layer (penKind 2). The break also stops the loop before
		// it reaches an index past the shortened list.
		for ( int i = 0; i < count; i++) {
			if( ((PenLayer)layers.get(i)).penKind == 2)
			{
				removeLayer(i);
				break;
			}
		}
	}
	
	/**
	 * Returns 1 if any temporary layer exists, and 0 otherwise.
	 */
	public int hasTemporaryLayer() {
		int count  = layers.size();
		for ( int i = 0; i < count; i++) {
			if( ((PenLayer)layers.get(i)).penKind == 2)
				return 1;
		}
		
		return 0;
	}
}
