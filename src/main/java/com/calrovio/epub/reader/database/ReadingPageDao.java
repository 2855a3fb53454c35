/*
 * Keeps per-layout page numbers for spine items, bookmarks and pen annotations in SQLite, where a
 * layout is the combination of orientation, page spread, font size, line height, font type and
 * text alignment taken from EntityBookInfo. The load methods append to a caller's list the rows
 * whose page calculation for the current layout is not complete. The two write methods take a list
 * filled by the matching load method (loadSpineListFrom for bookmarks, loadPens for pens) plus an
 * array of "start:end" page texts. They turn each text into page numbers and insert or update the
 * page-list row with COMPLETE_YN 'Y' in one transaction, choosing INSERT when the load query
 * marked the entry 'I'.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Overrides the paged-calculation queries of ReadingProgressDao; every method gets its database
 * from DatabaseHelper with the context passed up through the constructor.
 */
public final class ReadingPageDao extends ReadingProgressDao {

	/**
	 * The context given here reaches the superclass, and the methods below pass it to
	 * DatabaseHelper.getDatabase.
	 */
	public ReadingPageDao(Context context) {
		super(context);
	}

	
	/**
	 * SPINE_LIST, TOC_LIST, BOOKMARK_LIST, PEN_LIST 중 페이지 계산이 완료되지 않은 spineIndex 의
	 * SPINE_LIST 항목을 현재 설정 기준으로 조회
	 */
	@Override
	public void loadSpineList(ArrayList spineList, EntityBookInfo bookInfo) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = DatabaseHelper.getDatabase(context);

		String totalSql = "",  sql = "";
		
		// Collects every spine index that still has incomplete work for the current layout, across
		// four sources. BOOKMARK_LIST and PEN_LIST are left-joined to their page lists on the
		// current layout, so an annotation with no page row yet has a NULL B.COMPLETE_YN and
		// counts as incomplete. Those two branches filter on COMPANY_ID and BOOK_ID only, so each
		// binds two values instead of three. UNION ALL can repeat an index: a TOC row and two
		// bookmarks in spine 4 give three 4s, and DISTINCT collapses them to one.
		totalSql = 
			 " SELECT DISTINCT SPINE_INDEX "
		+" FROM ( "
		+"   SELECT  SPINE_INDEX "
		+"   FROM SPINE_LIST "
		+"   WHERE COMPANY_ID = ? "
		+"   AND   LOGIN_ID = ? "
		+"   AND   BOOK_ID = ? "
		+"   AND   SCREEN_ORIENTATION = "+bookInfo.screenOrientation+" "
	    +"   AND   PAGE_SPREAD = "+bookInfo.pageSpread+" "
	    +"   AND   FONT_SIZE = "+bookInfo.fontSize+" "
	    +"   AND   LINE_HEIGHT = "+bookInfo.lineHeight+" "
	    +"   AND   FONT_TYPE = "+bookInfo.fontType+" "
	    +"   AND   TEXT_ALIGN = "+bookInfo.textAlign+" "
	    +"   AND   COMPLETE_YN = 'N' "
		+"   UNION ALL "
		+"   SELECT  SPINE_INDEX "
		+"   FROM TOC_LIST "
		+"   WHERE COMPANY_ID = ? "
		+"   AND   LOGIN_ID = ? "
		+"   AND   BOOK_ID = ? "
		+"   AND   SCREEN_ORIENTATION = "+bookInfo.screenOrientation+" "
	    +"   AND   PAGE_SPREAD = "+bookInfo.pageSpread+" "
	    +"   AND   FONT_SIZE = "+bookInfo.fontSize+" "
	    +"   AND   LINE_HEIGHT = "+bookInfo.lineHeight+" "
	    +"   AND   FONT_TYPE = "+bookInfo.fontType+" "
	    +"   AND   TEXT_ALIGN = "+bookInfo.textAlign+" "
	    +"   AND   COMPLETE_YN = 'N' "
		+"   UNION ALL "
		+"   SELECT  A.SPINE_INDEX "
		+"   FROM BOOKMARK_LIST A "
		+"   LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
		+"   ON  A.COMPANY_ID = B.COMPANY_ID "
		+"   AND A.LOGIN_ID = B.LOGIN_ID "
		+"   AND A.BOOK_ID = B.BOOK_ID "
		+"   AND B.SCREEN_ORIENTATION = "+bookInfo.screenOrientation+" "
	    +"   AND B.PAGE_SPREAD = "+bookInfo.pageSpread+" "
	    +"   AND B.FONT_SIZE = "+bookInfo.fontSize+" "
	    +"   AND B.LINE_HEIGHT = "+bookInfo.lineHeight+" "
	    +"   AND B.FONT_TYPE = "+bookInfo.fontType+" "
	    +"   AND B.TEXT_ALIGN = "+bookInfo.textAlign+" "
		+"   AND A.SPINE_INDEX = B.SPINE_INDEX "
		+"   AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
		+"   WHERE A.COMPANY_ID = ? "
		+"   AND   A.BOOK_ID = ? "
		+"   AND   A.DELETE_YN = 'N' "
		+"   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
		+"   UNION ALL "
		+"   SELECT  A.SPINE_INDEX "
		+"   FROM PEN_LIST A "
		+"   LEFT OUTER JOIN PEN_PAGE_LIST B "
		+"   ON  A.COMPANY_ID = B.COMPANY_ID "
		+"   AND A.LOGIN_ID = B.LOGIN_ID "
		+"   AND A.BOOK_ID = B.BOOK_ID "
		+"   AND B.SCREEN_ORIENTATION = "+bookInfo.screenOrientation+" "
	    +"   AND B.PAGE_SPREAD = "+bookInfo.pageSpread+" "
	    +"   AND B.FONT_SIZE = "+bookInfo.fontSize+" "
	    +"   AND B.LINE_HEIGHT = "+bookInfo.lineHeight+" "
	    +"   AND B.FONT_TYPE = "+bookInfo.fontType+" "
	    +"   AND B.TEXT_ALIGN = "+bookInfo.textAlign+" "
		+"   AND A.SPINE_INDEX = B.SPINE_INDEX "
		+"   AND A.PEN_DATE = B.PEN_DATE "
		+"   WHERE A.COMPANY_ID = ? "
		+"   AND   A.BOOK_ID = ? "
		+"   AND   A.DELETE_YN = 'N' "
		+"   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
		+" ) "; 

		// Returns the full SPINE_LIST rows for the current layout whose index appears in totalSql,
		// ordered by SPINE_INDEX. An index found only through a bookmark or pen yields nothing
		// unless SPINE_LIST has a row for it under this layout. COMPLETE_YN is not filtered here,
		// so a row already 'Y' is still returned when a TOC, bookmark or pen entry in that spine
		// is incomplete.
		sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX, "
				+ "         OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
				+ " FROM SPINE_LIST "
				+ " WHERE COMPANY_ID = ? "
				+ " AND   LOGIN_ID = ? "
				+ " AND   BOOK_ID = ? "
				+ " AND   SCREEN_ORIENTATION = "
				+ bookInfo.screenOrientation
				+ " "
				+ " AND   PAGE_SPREAD = "
				+ bookInfo.pageSpread
				+ " "
				+ " AND   FONT_SIZE = "
				+ bookInfo.fontSize
				+ " "
				+ " AND   LINE_HEIGHT = "
				+ bookInfo.lineHeight
				+ " "
				+ " AND   FONT_TYPE = "
				+ bookInfo.fontType
				+ " "
				+ " AND   TEXT_ALIGN = "
				+ bookInfo.textAlign
				+ " "
				+ " AND   SPINE_INDEX IN ("
				+totalSql
				+") "
				+ " ORDER BY SPINE_INDEX ";

		// 바인딩 순서: 바깥 SPINE_LIST, 안쪽 SPINE_LIST, TOC_LIST, BOOKMARK_LIST, PEN_LIST
		String companyId = String.valueOf(bookInfo.companyId);
		String loginId = String.valueOf(bookInfo.loginId);
		String bookId = String.valueOf(bookInfo.bookId);
		// The 13 values must follow the placeholder order exactly: 3 for the outer query, 3 each
		// for the inner SPINE_LIST and TOC_LIST branches, and 2 each for the bookmark and pen
		// branches. Adding a placeholder anywhere means shifting this array.
		String[] args = {
				companyId, loginId, bookId,
				companyId, loginId, bookId,
				companyId, loginId, bookId,
				companyId, bookId,
				companyId, bookId };

		try {
			cursor = db.rawQuery(sql, args);
			// On an empty result, isAfterLast is already true, so the loop adds nothing and
			// spineList is left as it was.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				
				// Items are appended, so entries already in the caller's list are kept ahead of
				// these.
				SpineItem spineItem = new SpineItem();
				spineItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				spineItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				spineItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				spineItem.screenOrientation = cursor.getInt(cursor.getColumnIndex("SCREEN_ORIENTATION"));
				spineItem.pageSpread = cursor.getInt(cursor.getColumnIndex("PAGE_SPREAD"));
				spineItem.fontSize = cursor.getInt(cursor.getColumnIndex("FONT_SIZE"));
				spineItem.lineHeight = cursor.getInt(cursor.getColumnIndex("LINE_HEIGHT"));
				spineItem.fontType = cursor.getInt(cursor.getColumnIndex("FONT_TYPE"));
				spineItem.textAlign = cursor.getInt(cursor.getColumnIndex("TEXT_ALIGN"));
				spineItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				spineItem.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				spineItem.href = cursor.getString(cursor.getColumnIndex("HREF"));
				spineItem.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
				spineItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				spineItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				spineList.add(spineItem);
				
				cursor.moveToNext();
			}

			// The cursor is set to null after closing so the finally block does not close it a
			// second time.
			cursor.close();
			cursor = null;

		} catch (Exception e) {
			// Any exception ends the scan without being rethrown, and spineList keeps the items
			// added before the failure.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

	}
	
	
	/**
	 * 해당 spineIndex 에서 현재 설정 기준 페이지 계산이 완료되지 않은 BOOKMARK_LIST 항목 조회
	 * (BOOKMARK_PAGE_LIST 에 행이 없으면 COMPLETE_YN 은 'I')
	 */
	@Override
	public void loadSpineListFrom(ArrayList bookmarkPageList, EntityBookInfo bookInfo, int spineIndex) {

		// Reads the bookmarks of one spine that still need a page for the current layout. The
		// result feeds applyTocPageText.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = DatabaseHelper.getDatabase(context);

		// The CASE turns a missing BOOKMARK_PAGE_LIST row into 'I', and an existing incomplete row
		// reads 'N'. Rows already 'Y' are filtered out. The join also matches on LOGIN_ID, but the
		// WHERE clause binds only company and book. Ordering by BOOKMARK_DATE fixes the list order
		// that applyTocPageText pairs with pageTexts by position.
		String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, "
				+ "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, "
				+ "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, "
				+ "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN "
				+ " FROM BOOKMARK_LIST A "
				+ " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
				+ " ON  A.COMPANY_ID = B.COMPANY_ID "
				+ " AND A.LOGIN_ID = B.LOGIN_ID "
				+ " AND A.BOOK_ID = B.BOOK_ID "
				+ " AND B.SCREEN_ORIENTATION = "
				+ bookInfo.screenOrientation
				+ " "
				+ " AND B.PAGE_SPREAD = "
				+ bookInfo.pageSpread
				+ " "
				+ " AND B.FONT_SIZE = "
				+ bookInfo.fontSize
				+ " "
				+ " AND B.LINE_HEIGHT = "
				+ bookInfo.lineHeight
				+ " "
				+ " AND B.FONT_TYPE = "
				+ bookInfo.fontType
				+ " "
				+ " AND B.TEXT_ALIGN = "
				+ bookInfo.textAlign
				+ " "
				+ " AND A.SPINE_INDEX = B.SPINE_INDEX "
				+ " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
				+ " WHERE A.COMPANY_ID = ? "
				+ " AND   A.BOOK_ID = ? "
				+ " AND   A.SPINE_INDEX = "
				+ spineIndex
				+ " "
				+ " AND   A.DELETE_YN = 'N' "
				+ " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
				+ " ORDER BY A.BOOKMARK_DATE ";
		// Two values for the two placeholders in the WHERE clause. The layout values and
		// spineIndex are already written into the SQL text.
		String[] args = { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId) };

		try {
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				AnnotationEntity location = new AnnotationEntity();
				location.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				location.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				location.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				
				location.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				location.annotationDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
				location.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				location.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				location.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				location.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				
				// The layout is copied from bookInfo rather than read from the row, because B is
				// absent for 'I' rows. This gives the later INSERT or UPDATE the current layout.
				location.screenOrientation = bookInfo.screenOrientation;
				location.pageSpread = bookInfo.pageSpread;
				location.fontSize = bookInfo.fontSize;
				location.lineHeight = bookInfo.lineHeight;
				location.fontType = bookInfo.fontType;
				location.textAlign = bookInfo.textAlign;
				
				// Holds either 'I' (no page row yet) or 'N' (row exists but incomplete).
				// applyTocPageText branches on exactly the value 'I'.
				location.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

				bookmarkPageList.add(location);

				cursor.moveToNext();
			}

			cursor.close();
			cursor = null;

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	} 
	
	/**
	 * BOOKMARK_PAGE_LIST 페이지 텍스트 변환 ('I' 이면 INSERT, 그 외 UPDATE)
	 */
	@Override
	public void applyTocPageText(ArrayList bookmarkPageList, int bookmarkPageIndex, int distancePage, String[] pageTexts, int singlePageCount, int spreadPageCount, int pageSpread) {
		// Writes a page number for each bookmark in bookmarkPageList. The text for list entry k is
		// taken from pageTexts[bookmarkPageIndex + k].
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		String sql = "";
		int totalPage = 0;
		int page = 0;
		boolean transactionStarted = false;
		// The list maps onto a window of pageTexts. For example, with bookmarkPageIndex 5 and
		// three entries, pageTexts[5..7] pair with list entries 0..2, so pageTexts must be at
		// least 8 long. An empty list makes get(0) throw before the transaction begins, and the
		// exception is caught, so nothing is written.
		int lastBookmarkPageIndex = bookmarkPageIndex + bookmarkPageList.size();
		try {
			// TOTAL_PAGE is read once, using the first entry's layout and spine. This relies on
			// every entry sharing them, as the list from loadSpineListFrom does.
			sql = " SELECT  TOTAL_PAGE "
					+ " FROM SPINE_LIST "
					+ " WHERE COMPANY_ID = ? "
					+ " AND   LOGIN_ID = ? "
					+ " AND   BOOK_ID = ? "
					+ " AND   SCREEN_ORIENTATION = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).screenOrientation
					+ " "
					+ " AND   PAGE_SPREAD = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).pageSpread
					+ " "
					+ " AND   FONT_SIZE = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).fontSize
					+ " "
					+ " AND   LINE_HEIGHT = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).lineHeight
					+ " "
					+ " AND   FONT_TYPE = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).fontType
					+ " "
					+ " AND   TEXT_ALIGN = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).textAlign
					+ " "
					+ " AND   SPINE_INDEX = "
					+ ((AnnotationEntity)bookmarkPageList.get(0)).spineIndex
					+ " ";
			cursor = db.rawQuery(sql, new String[] {
					String.valueOf(((AnnotationEntity)bookmarkPageList.get(0)).companyId),
					String.valueOf(((AnnotationEntity)bookmarkPageList.get(0)).loginId),
					String.valueOf(((AnnotationEntity)bookmarkPageList.get(0)).bookId) });
			cursor.moveToFirst();
			// If the spine has no row for this layout, totalPage stays 0 and that 0 is the upper
			// bound handed to clampPage.
			if (!cursor.isAfterLast()) {
				totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
			}
			// The transaction starts only after the read. The flag lets finally call
			// endTransaction only when beginTransaction actually ran.
			db.beginTransaction();
			transactionStarted = true;
			
			for (int i = bookmarkPageIndex; i < lastBookmarkPageIndex; i++) {
				int indexInSpine = (i - bookmarkPageIndex);
				
				// Only the text before the first ':' is used: "12.6:14" gives "12.6", and a text
				// with no ':' is used whole.
				String offsetValue = pageTexts[i].split(":")[0];
			
				// Entries with anchorOffset -1 read the text through parseIntOrDefault. All other entries
				// go through parseRoundedInt and then clampPage with bounds 1 and totalPage.
				if(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).anchorOffset == -1) {
					// With pageSpread 3, entries at -1 default to singlePageCount and other
					// entries pass spreadPageCount to clampPage. With any other pageSpread, the
					// two counts trade places.
					if(pageSpread == 3) 
						page =  ReaderUtil.parseIntOrDefault(offsetValue, singlePageCount);
					else page =  ReaderUtil.parseIntOrDefault(offsetValue, spreadPageCount);
				}
				else {
					if(pageSpread == 3) 
						page =  ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(offsetValue), 1, totalPage, spreadPageCount);
					else page =  ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(offsetValue), 1, totalPage, singlePageCount);
				}
				
				

				// An 'I' entry gets a new row already marked 'Y'. Any other entry updates the
				// existing row, matched by company, book, layout, spine and BOOKMARK_DATE without
				// LOGIN_ID. page and distancePage are written into the SQL text in both branches.
				sql = ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).completeYn.equals("I") ? " INSERT INTO BOOKMARK_PAGE_LIST("
						+ "   COMPANY_ID"
						+ "  ,LOGIN_ID"
						+ "  ,BOOK_ID"
						+ "  ,SCREEN_ORIENTATION"
						+ "  ,PAGE_SPREAD"
						+ "  ,FONT_SIZE"
						+ "  ,LINE_HEIGHT"
						+ "  ,FONT_TYPE"
						+ "  ,TEXT_ALIGN"
						+ "  ,SPINE_INDEX"
						+ "  ,BOOKMARK_DATE"
						+ "  ,PAGE"
						+ "  ,DISTANCE_PAGE"
						+ "  ,COMPLETE_YN"
						+ "  ) VALUES ("
						+ "   ?"
						+ "  ,?"
						+ "  ,?"
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).screenOrientation
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).pageSpread
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).fontSize
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).lineHeight
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).fontType
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).textAlign
						+ "  , "
						+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).spineIndex
						+ "  ,?"
						+ "  , "
						+ page
						+ "  , "
						+ distancePage
						+ "  , 'Y'"
						+ "  ) "

						: " UPDATE BOOKMARK_PAGE_LIST SET "
								+ "   PAGE = " + page + "" + "   ,DISTANCE_PAGE = "
								+ distancePage + "" + "   ,COMPLETE_YN = 'Y' "
								+ " WHERE COMPANY_ID = ? "
								+ " AND BOOK_ID = ? "
								+ " AND SCREEN_ORIENTATION = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).screenOrientation
								+ " " + " AND PAGE_SPREAD = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).pageSpread
								+ " " + " AND FONT_SIZE = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).fontSize
								+ " " + " AND LINE_HEIGHT = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).lineHeight
								+ " " + " AND FONT_TYPE = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).fontType
								+ " " + " AND TEXT_ALIGN = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).textAlign
								+ " " + " AND SPINE_INDEX = "
								+ ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).spineIndex
								+ " " + " AND BOOKMARK_DATE = ? ";

				// Bind values must match the statement chosen above: four (company, login, book,
				// date) for INSERT, three (company, book, date) for UPDATE.
				Object[] bindArgs = ((AnnotationEntity)bookmarkPageList.get(indexInSpine)).completeYn.equals("I")
						? new Object[] {
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).companyId),
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).loginId),
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).bookId),
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).annotationDate) }
						: new Object[] {
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).companyId),
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).bookId),
								String.valueOf(((AnnotationEntity)bookmarkPageList.get(indexInSpine)).annotationDate) };

				db.execSQL(sql, bindArgs);

			}

			// This line is reached only if every statement ran. Any exception skips it, and
			// endTransaction then rolls back every row written in this call.
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Without the flag check, an exception thrown before beginTransaction would lead to
			// endTransaction on a transaction never opened.
			if (db != null && transactionStarted) {
				db.endTransaction();
			}
		}
	}

	/**
	 * 해당 spineIndex 에서 현재 설정 기준 페이지 계산이 완료되지 않은 PEN_LIST 항목 조회
	 * (PEN_PAGE_LIST 에 행이 없으면 COMPLETE_YN 은 'I')
	 */
	@Override
	public void loadPens(ArrayList penPageList, EntityBookInfo bookInfo, int spineIndex) {

		// Reads the pen annotations of one spine that still need pages for the current layout. The
		// result feeds recalculateTocPages.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = DatabaseHelper.getDatabase(context);

		// The same shape as the bookmark query, keyed on PEN_DATE: a missing PEN_PAGE_LIST row
		// reads 'I', rows already 'Y' are excluded, and results are ordered by PEN_DATE so
		// positions line up with pageTexts.
		String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
				+ "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, "
				+ "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, "
				+ "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN "
				+ " FROM PEN_LIST A "
				+ " LEFT OUTER JOIN PEN_PAGE_LIST B "
				+ " ON  A.COMPANY_ID = B.COMPANY_ID"
				+ " AND A.LOGIN_ID = B.LOGIN_ID"
				+ " AND A.BOOK_ID = B.BOOK_ID"
				+ " AND B.SCREEN_ORIENTATION = "
				+ bookInfo.screenOrientation
				+ " "
				+ " AND B.PAGE_SPREAD = "
				+ bookInfo.pageSpread
				+ " "
				+ " AND B.FONT_SIZE = "
				+ bookInfo.fontSize
				+ " "
				+ " AND B.LINE_HEIGHT = "
				+ bookInfo.lineHeight
				+ " "
				+ " AND B.FONT_TYPE = "
				+ bookInfo.fontType
				+ " "
				+ " AND B.TEXT_ALIGN = "
				+ bookInfo.textAlign
				+ " "
				+ " AND A.SPINE_INDEX = B.SPINE_INDEX "
				+ " AND A.PEN_DATE = B.PEN_DATE "
				+ " WHERE A.COMPANY_ID = ? "
				+ " AND   A.BOOK_ID = ? "
				+ " AND   A.SPINE_INDEX = "
				+ spineIndex
				+ " "
				+ " AND   A.DELETE_YN = 'N' "
				+ " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
				+ " ORDER BY A.PEN_DATE ";
		// Only company and book are bound. The layout and spineIndex are already in the SQL text.
		String[] args = { String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId) };

		try {
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AnnotationEntity location = new AnnotationEntity();
				location.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				location.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				location.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				
				location.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				location.annotationDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				location.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				location.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				location.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				location.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				
				// Taken from bookInfo because the joined row may not exist. These values become
				// the layout written by recalculateTocPages.
				location.screenOrientation = bookInfo.screenOrientation;
				location.pageSpread = bookInfo.pageSpread;
				location.fontSize = bookInfo.fontSize;
				location.lineHeight = bookInfo.lineHeight;
				location.fontType = bookInfo.fontType;
				location.textAlign = bookInfo.textAlign;
		
				// Either 'I' or 'N', which decides INSERT versus UPDATE later.
				location.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				penPageList.add(location);
				cursor.moveToNext();
			}

			cursor.close();
			cursor = null;

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

	}

	/**
	 * PEN_PAGE_LIST 페이지 텍스트 변환 ('I' 이면 INSERT, 그 외 UPDATE)
	 */
	@Override
	public void recalculateTocPages(ArrayList penPageList,int penPageIndex, int distancePage, String[] pageTexts, int singlePageCount, int spreadPageCount, int pageSpread) {
		// Writes a start and an end page for each pen entry. The text for list entry k is taken
		// from pageTexts[penPageIndex + k].
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		String sql = "";
		int totalPage = 0;
		int startPage = 0;
		int endPage = 0;
		// With penPageIndex 2 and four entries, lastIndex is 6, so pageTexts[2..5] are used and
		// the array must hold at least 6 texts.
		int lastIndex = penPageIndex + penPageList.size();
		boolean transactionStarted = false;
		try {
			// TOTAL_PAGE comes from the first entry alone, assuming all entries share one spine
			// and layout. If no row is found, totalPage stays 0.
			sql = " SELECT  TOTAL_PAGE "
					+ " FROM SPINE_LIST "
					+ " WHERE COMPANY_ID = ? "
					+ " AND   LOGIN_ID = ? "
					+ " AND   BOOK_ID = ? "
					+ " AND   SCREEN_ORIENTATION = "
					+ ((AnnotationEntity)penPageList.get(0)).screenOrientation
					+ " "
					+ " AND   PAGE_SPREAD = "
					+ ((AnnotationEntity)penPageList.get(0)).pageSpread
					+ " "
					+ " AND   FONT_SIZE = "
					+ ((AnnotationEntity)penPageList.get(0)).fontSize
					+ " "
					+ " AND   LINE_HEIGHT = "
					+ ((AnnotationEntity)penPageList.get(0)).lineHeight
					+ " "
					+ " AND   FONT_TYPE = "
					+ ((AnnotationEntity)penPageList.get(0)).fontType
					+ " "
					+ " AND   TEXT_ALIGN = "
					+ ((AnnotationEntity)penPageList.get(0)).textAlign
					+ " "
					+ " AND   SPINE_INDEX = "
					+ ((AnnotationEntity)penPageList.get(0)).spineIndex
					+ " ";
			cursor = db.rawQuery(sql, new String[] {
					String.valueOf(((AnnotationEntity)penPageList.get(0)).companyId),
					String.valueOf(((AnnotationEntity)penPageList.get(0)).loginId),
					String.valueOf(((AnnotationEntity)penPageList.get(0)).bookId) });
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
			}
			// The transaction is opened after the lookup, and the flag records that it was opened
			// so finally ends it.
			db.beginTransaction();
			transactionStarted = true;
			
			for (int i = penPageIndex; i < lastIndex; i++) {
				// "3.2:5.8" gives a start of "3.2" and an end of "5.8". A text with no ':' makes
				// index 1 throw, which aborts the loop and rolls back every row of this call.
				String offsetValue = pageTexts[i].split(":")[0];
				String endOffsetValue = pageTexts[i].split(":")[1];
				
				// Unlike bookmarks, pen entries have no anchorOffset -1 case. Both ends always go
				// through parseRoundedInt and clampPage with bounds 1 and totalPage.
				if(pageSpread == 3) {
					// With pageSpread 3, both ends are clamped with spreadPageCount; otherwise
					// they are clamped with singlePageCount.
					startPage = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(offsetValue), 1, totalPage, spreadPageCount);
					endPage = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(endOffsetValue), 1, totalPage, spreadPageCount);
				}
				else {
					startPage = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(offsetValue), 1, totalPage, singlePageCount);
					endPage = ReaderUtil.clampPage(ReaderUtil.parseRoundedInt(endOffsetValue), 1, totalPage, singlePageCount);
				}
				// The list position that matches pageTexts[i].
				int indexInSpine = (i - penPageIndex);
				// An 'I' entry inserts a row with PAGE, END_PAGE and COMPLETE_YN 'Y'. Any other
				// entry updates the row matched by company, book, layout, spine and PEN_DATE,
				// without LOGIN_ID.
				sql = ((AnnotationEntity)penPageList.get(indexInSpine)).completeYn.equals("I") ? " INSERT INTO PEN_PAGE_LIST("
						+ "   COMPANY_ID"
						+ "  ,LOGIN_ID"
						+ "  ,BOOK_ID"
						+ "  ,SCREEN_ORIENTATION"
						+ "  ,PAGE_SPREAD"
						+ "  ,FONT_SIZE"
						+ "  ,LINE_HEIGHT"
						+ "  ,FONT_TYPE"
						+ "  ,TEXT_ALIGN"
						+ "  ,SPINE_INDEX"
						+ "  ,PEN_DATE"
						+ "  ,PAGE"
						+ "  ,END_PAGE"
						+ "  ,DISTANCE_PAGE"
						+ "  ,COMPLETE_YN"
						+ "  ) VALUES ("
						+ "   ?"
						+ "  ,?"
						+ "  ,?"
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).screenOrientation
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).pageSpread
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).fontSize
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).lineHeight
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).fontType
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).textAlign
						+ "  , "
						+ ((AnnotationEntity)penPageList.get(indexInSpine)).spineIndex
						+ "  ,?"
						+ "  , "
						+ startPage
						+ "  , "
						+ endPage
						+ "  , "
						+ distancePage
						+ "  , 'Y'"
						+ "  ) "

						: " UPDATE PEN_PAGE_LIST SET "
								+ "   PAGE = " + startPage + ""
								+ "   ,END_PAGE = " + endPage + ""
								+ "   ,DISTANCE_PAGE = " + distancePage + ""
								+ "   ,COMPLETE_YN = 'Y' "
								+ " WHERE COMPANY_ID = ? "
								+ " AND BOOK_ID = ? "
								+ " AND SCREEN_ORIENTATION = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).screenOrientation
								+ " " + " AND PAGE_SPREAD = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).pageSpread
								+ " " + " AND FONT_SIZE = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).fontSize
								+ " " + " AND LINE_HEIGHT = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).lineHeight
								+ " " + " AND FONT_TYPE = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).fontType
								+ " " + " AND TEXT_ALIGN = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).textAlign
								+ " " + " AND SPINE_INDEX = "
								+ ((AnnotationEntity)penPageList.get(indexInSpine)).spineIndex
								+ " " + " AND PEN_DATE = ? ";

				// INSERT binds four values (company, login, book, date) and UPDATE binds three
				// (company, book, date), matching the placeholders in the chosen statement.
				Object[] bindArgs = ((AnnotationEntity)penPageList.get(indexInSpine)).completeYn.equals("I")
						? new Object[] {
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).companyId),
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).loginId),
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).bookId),
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).annotationDate) }
						: new Object[] {
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).companyId),
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).bookId),
								String.valueOf(((AnnotationEntity)penPageList.get(indexInSpine)).annotationDate) };

				db.execSQL(sql, bindArgs);

			}

			// Marks the batch for commit only after every entry was written. Any exception skips
			// this line, so the whole batch rolls back.
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Ends the transaction only if it was begun, so a failure during the TOTAL_PAGE lookup
			// does not call endTransaction.
			if (db != null && transactionStarted) {
				db.endTransaction();
			}
		}
	}
	
}
