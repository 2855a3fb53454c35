/*
 * Receives callbacks from the page's JavaScript layer, one ret_* method per event, and turns each
 * into changes on a single shared ReflowWebView. Most callbacks either forward their arguments to
 * a view method or post a numbered message to the view's webHandler so the view handles it later.
 * The two long-press callbacks do real work. They parse a semicolon-separated list of rectangles,
 * store the first and last as the selection's start and end rects, and derive selectionRect
 * according to bookInfo.pageDirection. They then post message 1000 with a rect list and message
 * 1003 with a handle point. The SMIL position callbacks fill startPos, endPos and page into the
 * smilEntries that belong to the current spine, in list order.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.entity.MarginInfo;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no state of its own: every flag, rect and list it touches lives on reflowView, so
 * callbacks see each other's effects only through that view.
 */
public class ReflowJavaScriptInterface implements JavascriptInterfaceCallback {
	final ReflowWebView reflowView;

	public ReflowJavaScriptInterface(final ReflowWebView reflowView) {
		this.reflowView = reflowView;
	}

	public void ret_html(String html) {
		this.reflowView.saveMathMl(html);
	}

	/**
	 * Handles a drag of a selection handle; posFlag "0" means the start handle is being moved, and
	 * any other value means the end handle. Each entry of rects, once split on ';', is expected to
	 * look like "{{n,L,R},{T,B}}".
	 */
	public void ret_long_tab_move(String rects, String keyword, String posFlag) {

		if (rects.length() == 0)
			return;

		int startLeft, startTop, startRight, startBottom;
		int endLeft, endTop, endRight, endBottom;

		reflowView.selecting = true;
		reflowView.longPressMoved = true;
		reflowView.highlightAtStart = true;
		final String[] posArray = rects.split(";");
		// In pageDirection 2, every rect is parsed so that neighbours on the first and last lines
		// can be merged; other directions use only the first and last entries as given.
		if (reflowView.bookInfo.pageDirection == 2) {
			final int j = posArray.length;
			final ArrayList<Rect> srcRectArray = new ArrayList<Rect>();
			final Rect firstRect = new Rect();
			final Rect lastRect = new Rect();
			for (int i = 0; i < j; i++) {
				int idx1 = posArray[i].indexOf(",");
				int idx2 = posArray[i].indexOf(",", idx1 + 1);
				int idx3 = posArray[i].indexOf(",", idx2 + 1);
				int idx4 = posArray[i].indexOf(",", idx3 + 1);
				// Traced on "{{1,10,50},{20,30}}": the commas sit at 3, 6, 10 and 14, so
				// left=sub(4,6)="10", right=sub(7,9)="50" (idx3-1 drops the '}'),
				// top=sub(12,14)="20" (idx3+2 skips '{'), bottom=sub(15,17)="30" (length-2 drops
				// "}}"). Rect takes left, top, right, bottom in that order.
				final Rect r = new Rect(Integer.parseInt(posArray[i].substring(idx1 + 1, idx2)),
						Integer.parseInt(posArray[i].substring(idx3 + 2, idx4)),
						Integer.parseInt(posArray[i].substring(idx2 + 1, idx3 - 1)),
						Integer.parseInt(posArray[i].substring(idx4 + 1, posArray[i].length() - 2)));
				srcRectArray.add(r);
			}
			// merge the following rects on the same line into the first rect
			firstRect.set(srcRectArray.get(0));
			for (int i = 1, c = srcRectArray.size(); i < c; i++) {
				final Rect target = srcRectArray.get(i);
				final int tgFirstCenter = (firstRect.bottom + firstRect.top) / 2;
				final int tgTargetCenter = (target.bottom + target.top) / 2;
				// Two rects count as one line when either spans the other vertically, or when each
				// one's vertical centre lies inside the other. Example: first (10,20,50,30) with
				// centre 25 and target (50,22,90,32) with centre 27 pass the centre test, so first
				// grows to (10,20,90,32). The loop stops at the first rect that fails.
				if ((firstRect.top <= target.top && target.bottom <= firstRect.bottom)
					|| (target.top <= firstRect.top && firstRect.bottom <= target.bottom)
					|| (firstRect.top <= tgTargetCenter && tgTargetCenter <= firstRect.bottom && target.top <= tgFirstCenter && tgFirstCenter <= target.bottom)) {
					firstRect.union(target);
				}
				else
					break;
			}
			// Start and end edges are taken from the merged rects, so a handle covers the whole
			// run of same-line fragments rather than one fragment.
			startRight = firstRect.right - 1;
			startTop = firstRect.top;
			startLeft = firstRect.left;
			startBottom = firstRect.bottom;

			// merge the preceding rects on the same line into the last rect
			lastRect.set(srcRectArray.get(srcRectArray.size() - 1));
			for (int i = srcRectArray.size() - 2; i >= 0; i--) {
				final Rect target = srcRectArray.get(i);
				final int tgLastCenter = (lastRect.bottom + lastRect.top) / 2;
				final int tgTargetCenter = (target.bottom + target.top) / 2;
				// This is the same same-line test, scanned backwards from the last rect. Both
				// scans include the top edge in the centre check.
				if ((lastRect.top <= target.top && target.bottom <= lastRect.bottom)
					|| (target.top <= lastRect.top && lastRect.bottom <= target.bottom)
					|| (lastRect.top <= tgTargetCenter && tgTargetCenter <= lastRect.bottom && target.top <= tgLastCenter && tgLastCenter <= target.bottom)) {
					lastRect.union(target);
				}
				else
					break;
			}
			endLeft = lastRect.left - 1;
			endTop = lastRect.top;
			endRight = lastRect.right;
			endBottom = lastRect.bottom;
			// Clearing is only local cleanup; the list is not used after this point.
			srcRectArray.clear();
		}
		else {
			String firstRect, lastRect;
			int len = posArray.length - 1;
			// Without merging, a multi-line selection here uses the raw first and last fragments.
			firstRect = posArray[0];
			lastRect = posArray[len];

			int idx1 = firstRect.indexOf(",");
			int idx2 = firstRect.indexOf(",", idx1 + 1);
			int idx3 = firstRect.indexOf(",", idx2 + 1);
			int idx4 = firstRect.indexOf(",", idx3 + 1);
			startLeft = Integer.parseInt(firstRect.substring(idx1 + 1, idx2));
			startRight = Integer.parseInt(firstRect.substring(idx2 + 1, idx3 - 1));
			startTop = Integer.parseInt(firstRect.substring(idx3 + 2, idx4));
			startBottom = Integer.parseInt(firstRect.substring(idx4 + 1, firstRect.length() - 2));

			int idx5 = lastRect.indexOf(",");
			int idx6 = lastRect.indexOf(",", idx5 + 1);
			int idx7 = lastRect.indexOf(",", idx6 + 1);
			int idx8 = lastRect.indexOf(",", idx7 + 1);
			endLeft = Integer.parseInt(lastRect.substring(idx5 + 1, idx6));
			endRight = Integer.parseInt(lastRect.substring(idx6 + 1, idx7 - 1));
			endTop = Integer.parseInt(lastRect.substring(idx7 + 2, idx8));
			endBottom = Integer.parseInt(lastRect.substring(idx8 + 1, lastRect.length() - 2));
		}
		reflowView.startRectDoc.set(startLeft, startTop, startRight, startBottom);
		reflowView.endRectDoc.set(endLeft, endTop, endRight, endBottom);
		// Builds the "{{x,y},{x,y}}" point strings the popup call expects: the start corner (left,
		// bottom) and the end corner (right, bottom), plus the start rect written as
		// {{left,right},{top,bottom}}.
		final String firstPoint_web = "{" + "{" + String.valueOf(startLeft) + "," + String.valueOf(startBottom) + "}," + "{" + String.valueOf(endRight) + ","
				+ String.valueOf(endBottom) + "}}" + ";";
		final String touchPoint_web = "{" + "{" + String.valueOf(startLeft) + "," + String.valueOf(startRight) + "}," + "{" + String.valueOf(startTop) + ","
				+ String.valueOf(startBottom) + "}}" + ";";
		reflowView.selectedNoteKey = keyword;

		reflowView.makeHighlightSelectionPopUpVisible(1, "a",firstPoint_web, "{{140,240},{235,253}};", touchPoint_web);
		// selectionRect joins the two handles. In direction 3 it runs from the horizontal centre
		// of the start's top to the centre of the end's bottom. In direction 2 it runs from the
		// start's right edge to the end's left edge, at mid-height. Otherwise it runs left to
		// right at mid-height; for example, start (10,20,50,30) and end (30,60,90,70) give
		// (10,25,90,65).
		if (reflowView.bookInfo.pageDirection == 3) {
			reflowView.selectionRect.set((startLeft + startRight) / 2, startTop, (endLeft + endRight) / 2, endBottom);
		}
		else if (reflowView.bookInfo.pageDirection == 2) {
			reflowView.selectionRect.set(startRight, (startTop + startBottom) / 2, endLeft, (endTop + endBottom) / 2);
		}
		else {
			reflowView.selectionRect.set(startLeft, (startTop + startBottom) / 2, endRight, (endTop + endBottom) / 2);
		}

		// Message 1000 carries the raw rect string, so the handler receives the same list this
		// method parsed.
		final Message m = reflowView.webHandler.obtainMessage(1000);
		m.obj = rects;
		reflowView.webHandler.sendMessage(m);
		final Message m1 = reflowView.webHandler.obtainMessage(1003);
		// Message 1003 gets the moved handle's anchor point, using the same per-direction edge or
		// centre as selectionRect. lastTapPageX/Y record that handle rect's width and height.
		if (reflowView.bookInfo.pageDirection == 3) {
			if (posFlag.equals("0")) {
				m1.arg1 = (startLeft + startRight) / 2;
				m1.arg2 = startTop;
				reflowView.lastTapPageX = startRight - startLeft;
				reflowView.lastTapPageY = startBottom - startTop;
			}
			else {
				m1.arg1 = (endLeft + endRight) / 2;
				m1.arg2 = endBottom;
				reflowView.lastTapPageX = endRight - endLeft;
				reflowView.lastTapPageY = endBottom - endTop;
			}
		}
		else if (reflowView.bookInfo.pageDirection == 2) {
			if (posFlag.equals("0")) {
				m1.arg1 = startRight;
				m1.arg2 = (startTop + startBottom) / 2;
				reflowView.lastTapPageX = startRight - startLeft;
				reflowView.lastTapPageY = startBottom - startTop;
			}
			else {
				m1.arg1 = endLeft;
				m1.arg2 = (endTop + endBottom) / 2;
				reflowView.lastTapPageX = endRight - endLeft;
				reflowView.lastTapPageY = endBottom - endTop;
			}
		}
		else {
			if (posFlag.equals("0")) {
				m1.arg1 = startLeft;
				m1.arg2 = (startTop + startBottom) / 2;
				reflowView.lastTapPageX = startRight - startLeft;
				reflowView.lastTapPageY = startBottom - startTop;
			}
			else {
				m1.arg1 = endRight;
				m1.arg2 = (endTop + endBottom) / 2;
				reflowView.lastTapPageX = endRight - endLeft;
				reflowView.lastTapPageY = endBottom - endTop;
			}
		}
		reflowView.webHandler.sendMessage(m1);
	}

	/**
	 * Starts a new selection from a long press. Unlike ret_long_tab_move, it scales the JavaScript
	 * rects through MarginInfo and pixelScale and tests whether the press point lies on one of
	 * them.
	 */
	public void ret_long_tab_start(String rects, String keyword) {
		// An empty keyword or an empty rects string aborts the whole selection.
		if ((keyword.length() == 0) || (rects.length() == 0))
			return;

		final ArrayList<MarginInfo> srcRectArray = new ArrayList<MarginInfo>();
		String str = "";
		final String[] posArray = rects.split(";");
		for (int i = 0; i < posArray.length; i++) {
			// The ';' removed by split is added back before each entry goes to
			// MarginInfo.parseValues.
			String realSource = posArray[i] + ";";
			MarginInfo margin = new MarginInfo();
			margin.parseValues(realSource, reflowView.context, reflowView.pixelScale);
			srcRectArray.add(margin);

			// Rebuilds the rect list in the "{{1, L,R},{T,B}};" layout, dividing each margin by
			// pixelScale and truncating to int. This rebuilt list, not the input, is what message
			// 1000 carries.
			str = str + "{{1, " + String.valueOf((int) (margin.marginLeft / reflowView.pixelScale)) + "," + String.valueOf((int) (margin.marginRight / reflowView.pixelScale))
					+ "},{" + String.valueOf((int) (margin.marginTop / reflowView.pixelScale)) + "," + String.valueOf((int) (margin.marginBottom / reflowView.pixelScale))
					+ "}};";
		}

		// make 1st rect start point, last rect end point

		final int firstLeft = (int) (srcRectArray.get(0).marginLeft / reflowView.pixelScale);
		final int firstTop = (int) (srcRectArray.get(0).marginTop / reflowView.pixelScale);
		final int firstRight = (int) (srcRectArray.get(0).marginRight / reflowView.pixelScale);
		final int firstBottom = (int) (srcRectArray.get(0).marginBottom / reflowView.pixelScale);

		// There is one MarginInfo per split entry, so posArray.length - 1 and srcRectArray.size()
		// - 1 name the same last rect.
		final int lastLeft = (int) (srcRectArray.get(posArray.length - 1).marginLeft / reflowView.pixelScale);
		final int lastTop = (int) (srcRectArray.get(posArray.length - 1).marginTop / reflowView.pixelScale);
		final int lastRight = (int) (srcRectArray.get(posArray.length - 1).marginRight / reflowView.pixelScale);
		final int lastBottom = (int) (srcRectArray.get(posArray.length - 1).marginBottom / reflowView.pixelScale);

		final String firstPoint_web = "{" + "{" + String.valueOf((int) (srcRectArray.get(0).marginLeft / reflowView.pixelScale)) + ","
				+ String.valueOf((int) (srcRectArray.get(0).marginBottom / reflowView.pixelScale)) + "}," + "{"
				+ String.valueOf((int) (srcRectArray.get(srcRectArray.size() - 1).marginRight / reflowView.pixelScale)) + ","
				+ String.valueOf((int) (srcRectArray.get(srcRectArray.size() - 1).marginBottom / reflowView.pixelScale)) + "}}" + ";";
		final String touchPoint_web = "{" + "{" + String.valueOf(firstLeft) + "," + String.valueOf(firstRight) + "}," + "{" + String.valueOf(firstTop) + ","
				+ String.valueOf(firstBottom) + "}}" + ";";
		reflowView.startRectDoc.set(firstLeft, firstTop, firstRight, firstBottom);
		reflowView.endRectDoc.set(lastLeft, lastTop, lastRight, lastBottom);

		reflowView.selectedNoteKey = keyword;
		if (reflowView.bookInfo.pageDirection == 3) {
			reflowView.selectionRect.set((firstLeft + firstRight) / 2, firstTop, (lastLeft + lastRight) / 2, lastBottom);
		}
		else if (reflowView.bookInfo.pageDirection == 2) {
			reflowView.selectionRect.set(firstRight, (firstTop + firstBottom) / 2, lastLeft, (lastTop + lastBottom) / 2);
		}
		else {
			reflowView.selectionRect.set(firstLeft, (firstTop + firstBottom) / 2, lastRight, (lastTop + lastBottom) / 2);
		}

		// Clamps the selection to the page width: left below 0 becomes 0, and a right edge above
		// htmlUnitWidth becomes htmlUnitWidth - 1. For a width of 800, a right of 812 becomes 799,
		// while exactly 800 is left as is.
		if (reflowView.selectionRect.left < 0)
			reflowView.selectionRect.left = 0;

		if (reflowView.selectionRect.right > reflowView.htmlUnitWidth)
			reflowView.selectionRect.right = reflowView.htmlUnitWidth - 1;

		// Hit-tests the press point (downX, downY) against each scaled rect, widened by 10 on
		// every side. Only the first hit sets selectionFlag and posts 1003 with that rect's
		// centre; if nothing is hit, no 1003 is sent and selectionFlag is not set here.
		for (int i = 0; i < srcRectArray.size(); i++) {
			final int startX = (int) (srcRectArray.get(i).marginLeft / reflowView.pixelScale);
			final int startY = (int) (srcRectArray.get(i).marginTop / reflowView.pixelScale);
			final int endX = (int) (srcRectArray.get(i).marginRight / reflowView.pixelScale);
			final int endY = (int) (srcRectArray.get(i).marginBottom / reflowView.pixelScale);
			if ((((startX - 10) <= reflowView.downX) && (reflowView.downX <= (endX + 10)) && ((startY - 10) <= reflowView.downY) && (reflowView.downY <= (endY + 10)))) {
				reflowView.selectionFlag = true;
				final Message m = reflowView.webHandler.obtainMessage(1003);
				m.arg1 = (startX + endX) / 2;
				m.arg2 = (startY + endY) / 2;
				reflowView.lastTapPageX = endX - startX;
				reflowView.lastTapPageY = endY - startY;
				reflowView.webHandler.sendMessage(m);
				break;
			}
		}
		reflowView.makeHighlightSelectionPopUpVisible(1, keyword,firstPoint_web, "{{140,240},{235,253}};", touchPoint_web);

		Message m = reflowView.webHandler.obtainMessage(1000);
		m.obj = str;
		reflowView.webHandler.sendMessage(m);

		// selecting and skipFrame are set only after the popup and message 1000 are issued, and
		// only when the early return did not fire.
		reflowView.selecting = true;
		reflowView.skipFrame = true;
		srcRectArray.clear();
	}

	public void ret_actionOnClick(String className, String data) {
		reflowView.onActionOnClick(className, data);
	}

	public void ret_actionOnDoubleClick(String className, String data, String data2) {
		reflowView.onActionOnDoubleClick(className, data, data2);
	}

	public void ret_anchorOnClick(String data, String value, String data3, String data4, String data5, String data6) {
		reflowView.onAnchorOnClick(data, value, data3, data4, data5, data6);
	}

	public void ret_OptionCssStyle() {
		reflowView.sendPageRefresh();
	}

	public void ret_selectionChanged(int canMakeHighlights, String selectedText, String word, String point, String hiddenPoint) {
		reflowView.makeHighlightSelectionPopUpVisible(canMakeHighlights, selectedText, word, point, hiddenPoint);
	}

	/**
	 * Only value 1 posts 316; every other value posts 317, the same message the class conversion
	 * completion sends.
	 */
	public void ret_mathml_check_class(int value) {
		if (value == 1)
			reflowView.webHandler.sendEmptyMessage(316);
		else
			reflowView.webHandler.sendEmptyMessage(317);
	}

	public void ret_mathml_class_conversion_completed() {
		reflowView.webHandler.sendEmptyMessage(317);
	}

	public void ret_mathml_conversion_completed(int value) {
		reflowView.onMathMlConversionCompleted(value);
	}

	public void ret_mathml_request_save_file(int spineIndex, String id, int index, int size) {
		reflowView.onMathMLRequestSaveFile(spineIndex, id, index, size);
	}

	public void ret_mathml_reuse_image() {
	}

	public void ret_smil_fragment_attr(String fragments) {
	}

	/**
	 * An empty id list is ignored, so mathPrefix keeps its previous value.
	 */
	public void ret_smil_playback_active_list(String ids) {
		if (ids.length() != 0)
			reflowView.mathPrefix = ids;
	}

	/**
	 * searchJumpPending is a one-shot flag. When it is set, it is cleared and only charLeft is
	 * posted as message 2013, with lead and count unused; otherwise all three values go to
	 * useSearchHighlight.
	 */
	public void ret_find_highlight_real_position(int charLeft, int lead, int count) {
		if (reflowView.searchJumpPending) {
			reflowView.searchJumpPending = false;
			final Message m = reflowView.webHandler.obtainMessage(2013);
			m.arg1 = charLeft;
			reflowView.webHandler.sendMessage(m);
		}
		else
			reflowView.useSearchHighlight(charLeft, lead, count);
	}

	public void ret_onscroll() {
		// Restarts only for navigation kind 2. The flag is cleared before message 2012 is posted
		// 10 ms later, so repeated scroll events cause a single restart.
		if (reflowView.pendingCurlRefresh && reflowView.lastNavKind == 2) {
			reflowView.pendingCurlRefresh = false;
			reflowView.restartPending = true;
			reflowView.webHandler.sendEmptyMessageDelayed(2012, 10);
		}
	}

	public void ret_onresize() {
		// Stays Integer.MAX_VALUE in viewing mode 4 with pageDirection 3, so the lastNavKind 2
		// case below can never fire there.
		int viewedPageCount = Integer.MAX_VALUE;
		if (reflowView.getCurrentViewingMode() == 4) {

			if (reflowView.bookInfo.pageDirection != 3)
				viewedPageCount = reflowView.pageIndexInSpine / reflowView.htmlUnitHeight;
		}
		else {
			// Pages are counted by dividing the position by the page unit along the reading axis.
			// For example, pageIndexInSpine 3000 with htmlUnitWidth 800 gives 3, which is under 5,
			// so kind 2 qualifies.
			if (reflowView.bookInfo.pageDirection == 3)
				viewedPageCount = reflowView.pageIndexInSpine / reflowView.htmlUnitHeight;
			else
				viewedPageCount = reflowView.pageIndexInSpine / reflowView.htmlUnitWidth;
		}

		// Kinds 1 and 3 restart whenever a refresh is pending; kind 2 restarts only within the
		// first five pages. Clearing pendingCurlRefresh makes this a one-time trigger, shared with
		// ret_onscroll.
		if (reflowView.pendingCurlRefresh
			&& (reflowView.lastNavKind == 1
				|| reflowView.lastNavKind == 3
			|| (reflowView.lastNavKind == 2 && viewedPageCount < 5))
		) {
			reflowView.pendingCurlRefresh = false;
			reflowView.restartPending = true;
			reflowView.webHandler.sendEmptyMessageDelayed(2012, 10);
		}
	}

	public void ret_getTotalHeight(String str) {
		reflowView.parseScrollLength(str, 0);
	}

	/**
	 * Ids are tried in the order given. The first id that matches a "par" entry plays that entry
	 * and ends the search, so earlier ids win over later ones.
	 */
	public void ret_smil_clicked_element_id(String ids) {
		final String[] idArray = ids.split(";");
		for (int i = 0; i < idArray.length; i++) {
			for (int j = 0; j < reflowView.smilEntries.size(); j++) {
				if (reflowView.smilEntries.get(j).type.equals("par") && reflowView.smilEntries.get(j).fragmentId.equals(idArray[i])) {
					reflowView.playSmilEntry(j);
					return;
				}
			}
		}
	}

	public void ret_getElementPosArray(String str) {
		final String[] elementArray = str.split(";");
		// The count starts at 1, so field 0 of the string is skipped. Each entry of the current
		// spine then takes the next field in list order, which means the string needs one more
		// field than there are such entries.
		int index = 1;
		for (int i = 0; i < reflowView.smilEntries.size(); i++) {
			if (reflowView.bookInfo.spineIndex == reflowView.smilEntries.get(i).spineIndex) {
				// The second argument to parseIntOrDefault is htmlUnitWidth for pageDirection 3
				// and htmlUnitHeight otherwise. page is then derived from the stored position.
				final int pos = reflowView.bookInfo.pageDirection == 3 ? ReaderUtil.parseIntOrDefault(elementArray[index], reflowView.htmlUnitWidth)
					: ReaderUtil.parseIntOrDefault(elementArray[index], reflowView.htmlUnitHeight);
				reflowView.smilEntries.get(i).startPos = pos;
				reflowView.smilEntries.get(i).page = reflowView.pageOfPosition(pos);
				index++;
			}
		}
	}

	public void ret_getElementPosArray_for_smil(String positions) { // for SMIL playback
		final String[] positionArray = positions.split(";");
		// Fields come in start/end pairs counted only over matching entries. If smilEntries 0 and
		// 2 are in this spine, they read fields 0,1 and 2,3, and entry 1 is skipped without using
		// any field.
		int startPos, endPos, index = 0;
		for (int i = 0; i < reflowView.smilEntries.size(); i++) {
			if (reflowView.bookInfo.spineIndex == reflowView.smilEntries.get(i).spineIndex) {
				if (reflowView.bookInfo.pageDirection == 3) {
					startPos = ReaderUtil.parseIntOrDefault(positionArray[index * 2], reflowView.htmlUnitWidth);
					endPos = ReaderUtil.parseIntOrDefault(positionArray[index * 2 + 1], reflowView.htmlUnitWidth);
				}
				else {
					startPos = ReaderUtil.parseIntOrDefault(positionArray[index * 2], reflowView.htmlUnitHeight);
					endPos = ReaderUtil.parseIntOrDefault(positionArray[index * 2 + 1], reflowView.htmlUnitHeight);
				}
				reflowView.smilEntries.get(i).startPos = startPos;
				reflowView.smilEntries.get(i).endPos = endPos;
				reflowView.smilEntries.get(i).page = reflowView.pageOfPosition(startPos);
				index++;
			}
		}
	}

	public void ret_check_element(String elementsData) {
		final Message msg = reflowView.webHandler.obtainMessage(1004);
		msg.obj = elementsData;
		reflowView.webHandler.sendMessage(msg);
	}

	public void ret_checkReplaceCss() {
		// The flag is cleared before reloadContent so that the next call after the reload posts
		// 2011 instead of reloading again.
		if (reflowView.mathMlChanged) {
			reflowView.mathMlChanged = false;
			reflowView.reloadContent();
		}
		else
			reflowView.webHandler.sendEmptyMessage(2011);
	}

	public void ret_mathjax_load_finished(int investigationMode) {
		reflowView.sendBookmarkMessage(investigationMode);
	}

	public void ret_make_book_mark_range(String memo, String sourceID, int isBookMarkRange) {
		// A range marker stores memo as highlightPosition and ignores sourceID; any other value
		// hands both to setSourceAndMemo.
		if (isBookMarkRange == 1)
			reflowView.highlightPosition = memo;
		else {
			reflowView.setSourceAndMemo(memo, sourceID);
		}
	}

	public void ret_make_book_mark_range_for_reflow(String memo) {
		reflowView.setMemoInfo(memo);
	}

	public void ret_make_book_mark_range_for_return(String str) {
		reflowView.setAnchorInfo(str);
	}

	public void ret_find_highlight_real_position_for_CFI(int reflowPageNum, String id, String idString, String textString, int highlightLeft, int highlightTop, int highlightRight,
		int highlightBottom) {

		reflowView.showSmilTarget(reflowPageNum, id, idString, textString, highlightLeft, highlightTop, highlightRight, highlightBottom);
	}

	public void ret_fixedMediaRects_info(String info) {
		reflowView.onFixedMediaRectsInfo(info);
	}

	public void ret_image_src_attr_for_fallback(String path) {
		// Each non-empty path is resolved against the directory of the current file under
		// currentBookPath.
		final String[] elementArray = path.split(";");
		for (int i = 0; i < elementArray.length; i++) {
			if (elementArray[i].length() == 0)
				continue;
			final File f = new File(reflowView.currentBookPath + "/" + reflowView.currentFileName);
			final String f1 = com.calrovio.epub.reader.util.ReaderUtil.resolveRelativePath(elementArray[i], f.getParent());
			final Point size = ReaderUtil.readImageSize(f1);
			// An image that reports at least one pixel in either dimension is left alone; only
			// paths with no readable size are looked up through resolveImageSource.
			if (size.x >= 1 || size.y >= 1)
				continue;

			final String imagePath = reflowView.resolveImageSource(f1);
			if (imagePath.length() > 0) {
				// Each marker pairs the path exactly as the page sent it, used as the label, with
				// the resolved source. The list is created on first use.
				final LabelPath labelPath = new LabelPath();
				labelPath.label = elementArray[i];
				labelPath.path = imagePath;
				if (reflowView.pendingMarkers == null)
					reflowView.pendingMarkers = new ArrayList<LabelPath>();
				reflowView.pendingMarkers.add(labelPath);
			}
		}
		// pendingMarkers is not cleared here, so message 3000 is posted whenever the list holds
		// anything, even if this call added nothing.
		if (reflowView.pendingMarkers != null && reflowView.pendingMarkers.size() > 0)
			reflowView.webHandler.sendEmptyMessage(3000);
	}

	public void ret_invalid_input_tag_value(int type, String filtered) {
		// Type codes 0, 1 and 2 select the retry message, and the filtered input is appended on a
		// new line in parentheses; any other type shows nothing.
		if (type == 0) // tel
			DialogUtil.showShortToastText(
				reflowView.context,
				new StringBuilder(String.valueOf(reflowView.context.getString(R.string.invalid_tel_retry))).append("\n(").append(filtered).append(")").toString());
		else if (type == 1) // URL
			DialogUtil.showShortToastText(
				reflowView.context,
				new StringBuilder(String.valueOf(reflowView.context.getString(R.string.invalid_url_retry))).append("\n(").append(filtered).append(")").toString());
		else if (type == 2) // email
			DialogUtil.showShortToastText(
				reflowView.context,
				new StringBuilder(String.valueOf(reflowView.context.getString(R.string.invalid_email_retry))).append("\n(").append(filtered).append(")").toString());
	}

	public void ret_svg_text_completed() {
		// Only posts message 150; the view's handler does the follow-up work.
		reflowView.webHandler.sendEmptyMessage(150);
	}

	public void ret_selectionPenBounds(int highlightBottom, int lineEndX, String bounds, String mode, int scrollY, String bookpen, String ruby, String mathml, int math_top) {
		reflowView.showPenBounds(highlightBottom, lineEndX, bounds, mode, scrollY, bookpen, ruby, mathml, math_top);
	}
}
