/*
 * Stores and reads pen highlights and memos in SQLite across two tables: PEN_LIST, with one row
 * per pen keyed by company, book, spine index and pen date, and PEN_PAGE_LIST, which places that
 * pen on a page range for one combination of orientation, page spread, font size, line height,
 * font type and text align. saveBookInfo writes both rows in one transaction after looking up a
 * TOC_LIST title for the pen. The readers join the two tables on the current display settings, and
 * getBookmarks first calls countPens to choose between a spine-wide query and a page-filtered one.
 * Removal goes through getUpdateDate: a pen with no stored UPDATE_DATE is deleted outright,
 * otherwise its PEN_LIST row is kept with DELETE_YN 'Y' and SEND_YN 'N'. Several methods take the
 * pen key as a delimited string whose first row carries company id, book id, spine index and pen
 * date at fields 0, 2, 3 and 4, and every query or statement runs inside a try with an empty
 * catch.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.ColorCodec;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Inherits the context field that each method passes to DatabaseHelper.getDatabase and to
 * AppPrefs. The class keeps no state of its own, so every call reads the current preferences and
 * display settings afresh.
 */
public final class PenDataStoreImpl extends BookmarkStore
{
	public PenDataStoreImpl(Context context)
	{
		super(context);
	}


	/**
	 * 현재 화면 설정 기준으로 해당 스파인에서 COMPLETE_YN 이 'N' 이거나 페이지 정보가 없는 펜 개수
	 */
	public int countPens(EntityBookInfo bookInfo, int spine)
	{
		// Pens lacking page data are found because the display-setting conditions sit in the ON
		// clause of the LEFT OUTER JOIN. A pen with no PEN_PAGE_LIST row for the current settings
		// still yields one row, with all B columns NULL, and the COMPLETE_YN IS NULL test then
		// counts it. If those conditions moved into WHERE, such pens would drop out and the count
		// would miss them.
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		int count = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT  COUNT(*) AS CNT ");
		sb.append(" FROM PEN_LIST A ");
		sb.append(" LEFT OUTER JOIN PEN_PAGE_LIST B ");
		sb.append(" ON ");
		sb.append(" A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID ");
		sb.append(" AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
		sb.append(" AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " ");
		sb.append(" AND B.FONT_SIZE = " + bookInfo.fontSize + " ");
		sb.append(" AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " ");
		sb.append(" AND B.FONT_TYPE = " + bookInfo.fontType + " ");
		sb.append(" AND B.TEXT_ALIGN = " + bookInfo.textAlign + " ");
		sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
		sb.append(" AND A.PEN_DATE = B.PEN_DATE ");
		sb.append(" WHERE A.COMPANY_ID = ? ");
		sb.append(" AND   A.BOOK_ID = ? ");
		sb.append(" AND   A.SPINE_INDEX = " + spine + " ");
		sb.append(" AND   A.DELETE_YN = 'N' ");
		sb.append(" AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') ");
		sb.append(" ORDER BY A.PEN_DATE ");
		String[] args = { bookInfo.companyId, bookInfo.bookId };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			// COUNT(*) without GROUP BY returns exactly one row, so the loop body runs once and
			// the break only reads it. count stays 0 only when the query throws.
			cursor.moveToFirst();

			while (cursor.isAfterLast() == false)
			{
				count = cursor.getInt(cursor.getColumnIndex("CNT"));
				break;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return count;
	}


	/**
	 * Returns a fresh AnnotationEntity even when no live pen matches, so callers get no null to
	 * test; a missing pen shows up as an entity whose fields still hold their defaults. The spine
	 * comes from bookInfo.spineIndex, and because MEMO_DATE and COL_2 are not selected, memoDate
	 * and color also keep their defaults.
	 */
	@Override
	public AnnotationEntity getBookmark(EntityBookInfo bookInfo, String penDate)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		AnnotationEntity pen = new AnnotationEntity();

		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, ");
		sb.append(" TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, ");
		sb.append(" FOCUSNODE_ID, FOCUSOFFSET_VALUE ");
		sb.append(" FROM PEN_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		sb.append(" AND SPINE_INDEX = " + bookInfo.spineIndex + " ");
		sb.append(" AND PEN_DATE = ? ");
		sb.append(" AND DELETE_YN = 'N' ");
		String[] args = { bookInfo.companyId, bookInfo.bookId, penDate };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			// moveToFirst on an empty cursor leaves isAfterLast true, so this while-with-break
			// acts as an if and at most the first matching row is copied.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
				pen.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				pen.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				pen.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				pen.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				pen.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				break;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return pen;
	}


	/**
	 * Returns the MEMO_TEXT of the live pen addressed by the key string. It returns "" when no row
	 * matches or when the query throws.
	 */
	@Override
	public String getBookPath(String data)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		String bookPath = "";

		// 펜 키 데이터 분리
		DelimitedText d = new DelimitedText(data);

		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" MEMO_TEXT ");
		sb.append(" FROM PEN_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		// Field 3 of the key's first row is parsed as an int and written into the SQL text, while
		// fields 0, 2 and 4 are bound as company id, book id and pen date; field 1 is not used.
		// The key is parsed before the try, so any exception DelimitedText raises here reaches the
		// caller instead of being discarded.
		sb.append(" AND SPINE_INDEX = " + d.getRow(0).getInt(3) + " ");
		sb.append(" AND PEN_DATE = ? ");
		sb.append(" AND DELETE_YN = 'N' ");
		String[] args = { d.getRow(0).getString(0), d.getRow(0).getString(2), d.getRow(0).getString(4) };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				bookPath = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				break;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return bookPath;
	}


	/**
	 * Returns the pens to draw for the current spine. When countPens finds any pen whose page
	 * position is missing or marked 'N' under the current display settings, the page filter is
	 * skipped and every live pen in the spine is returned. Otherwise, only pens that have a
	 * PEN_PAGE_LIST row for these exact settings are joined in.
	 */
	@Override
	public ArrayList getBookmarks(EntityBookInfo bookInfo)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);

		ArrayList list = new ArrayList();
		StringBuilder sb = null;
		Cursor cursor = null;

		// 페이지 계산이 완료되지 않은 펜이 있는 경우 스파인 전체 조회
		if (countPens(bookInfo, bookInfo.spineIndex) > 0)
		{
			sb = new StringBuilder();
			sb.append(" SELECT ");
			sb.append(" 		COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, ");
			sb.append(" 		TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, ");
			sb.append(" 		FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 ");
			sb.append(" FROM PEN_LIST ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND   BOOK_ID = ? ");
			sb.append(" AND   SPINE_INDEX = " + bookInfo.spineIndex + " ");
			sb.append(" AND   DELETE_YN = 'N' ");
			sb.append(" ORDER BY PEN_DATE ");
		}
		// 그 외에는 현재 화면 설정의 페이지 정보 기준으로 조회
		else
		{
			sb = new StringBuilder();
			sb.append(" SELECT ");
			sb.append(" 		B.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.PEN_DATE, ");
			sb.append(" 		B.TOC_TEXT, B.SELECTION_TEXT, B.MEMO_TEXT, B.MEMO_DATE, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, ");
			sb.append(" 		B.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE, B.COL_2 ");
			sb.append(" FROM PEN_PAGE_LIST A, PEN_LIST B ");
			sb.append(" WHERE A.COMPANY_ID = ? ");
			sb.append(" AND A.BOOK_ID = ? ");
			sb.append(" AND A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
			sb.append(" AND A.PAGE_SPREAD = " + bookInfo.pageSpread + " ");
			sb.append(" AND A.FONT_SIZE = " + bookInfo.fontSize + " ");
			sb.append(" AND A.LINE_HEIGHT = " + bookInfo.lineHeight + " ");
			sb.append(" AND A.FONT_TYPE = " + bookInfo.fontType + " ");
			sb.append(" AND A.TEXT_ALIGN = " + bookInfo.textAlign + " ");
			sb.append(" AND A.SPINE_INDEX = " + bookInfo.spineIndex + " ");

			sb.append(" AND A.COMPANY_ID = B.COMPANY_ID ");
			sb.append(" AND A.LOGIN_ID = B.LOGIN_ID ");
			sb.append(" AND A.BOOK_ID = B.BOOK_ID ");
			sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
			sb.append(" AND A.PEN_DATE = B.PEN_DATE ");
			sb.append(" AND B.DELETE_YN = 'N' ");

			// 페이지 설정이 4 이고 보기 유형이 3 이 아니면 현재 페이지 범위 조건 없이 조회
			if (AppPrefs.getPageConfig(context) == 4 && bookInfo.pageSpread != 3)
			{
				// Without the page condition, every live pen in this spine that has a page row for
				// the current settings is returned.
				sb.append(" ORDER BY A.PEN_DATE ");
			}
			else
			{
				// Keeps a pen when the current page lies inside its stored range: for page 12, a
				// row with PAGE 10 and END_PAGE 14 passes, while one with PAGE 13 and END_PAGE 13
				// does not. Rows written by saveBookInfo hold PAGE equal to END_PAGE, so such a
				// pen matches only that one page.
				sb.append(" AND " + bookInfo.page + " BETWEEN A.PAGE AND A.END_PAGE ");
				sb.append(" ORDER BY A.PEN_DATE ");
			}
		}
		// Both query shapes bind only company id and book id; every other condition is
		// concatenated into the SQL text, so args has two elements in either branch.
		String[] args = { bookInfo.companyId, bookInfo.bookId };

		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				// A new entity is created per row. Reusing one would make every list element the
				// same object, holding the last row's values.
				AnnotationEntity pen = new AnnotationEntity();
				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
				pen.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				pen.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
				pen.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				pen.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				pen.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				pen.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				// COL_2 holds the string that ColorCodec.encodeColorInt produced in saveBookInfo
				// or insertBookmark, and decodeColorValue turns it back into the value kept in
				// pen.color.
				pen.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));

				// hasMemo is 1 only for rows with a memo date. Otherwise it keeps the entity's
				// default.
				if (pen.memoDate.length() > 0) pen.hasMemo = 1;
				list.add(pen);
				// Multi-row readers must advance the cursor here, unlike the single-row readers
				// that break; without moveToNext the loop would never end.
				cursor.moveToNext();
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return list;
	}


	/**
	 * 펜/메모 저장 (현재 페이지 기준 목차명 포함)
	 */
	@Override
	public void saveBookInfo(EntityBookInfo bookInfo, String penText, int type, String penMemo, String penRange, String penDate, int nTopOffset, String completeYn, int penColor)
	{
		// Writes one new pen as a PEN_LIST row plus a PEN_PAGE_LIST row for the current display
		// settings, inside one transaction so that either both rows land or neither does.
		// nTopOffset is stored in DISTANCE_PAGE, completeYn is stored as given, and penDate
		// together with company, book and spine identifies the pen for every later call.
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);

		StringBuilder sb = null;
		SQLiteStatement ss_penList = null;
		SQLiteStatement ss_penPageList = null;

		// 선택 범위 데이터 분리
		DelimitedText d2 = new DelimitedText(penRange);

		// penRange holds four rows: the anchor node id is row 0's raw text, the anchor offset is
		// row 1's first field, the focus node id is row 2's raw text and the focus offset is row
		// 3's first field. It is parsed before the try, so a malformed range is not caught here.
		String anchorNode = d2.getRow(0).getRawValue();
		long anchorOffset = d2.getRow(1).getLong(0);
		String focusNode = d2.getRow(2).getRawValue();
		long focusOffset = d2.getRow(3).getLong(0);

		// 목차명
		String toc = "";
		String memo = "";
		String memoDate = "";

		// 메모(type 1)인 경우에만 메모 내용과 메모 일자 저장
		if (type == 1)
		{
			memo = penMemo;
			memoDate = penDate;
		}
		else
		{
			memo = "";
			memoDate = "";
		}

		// PEN_LIST.COL_1 receives this preference value on every insert or update in this class,
		// while the LOGIN_ID column itself is filled from bookInfo.loginId.
		String loginId = AppPrefs.getLoginId(context);
		// The same encoded string goes to PEN_LIST.COL_2 and PEN_PAGE_LIST.COL_1, the two columns
		// that insertBookmark later rewrites together.
		String color = ColorCodec.encodeColorInt(penColor);

		Cursor cursor = null;
		// This flag is set only after beginTransaction returns, so the finally block calls
		// endTransaction only when a transaction is open. If the TOC lookup throws first, finally
		// must not end a transaction that never began.
		boolean inTransaction = false;
		try
		{
			// 목차명 가져오기
			String[] tocArgs = { bookInfo.companyId, bookInfo.loginId, bookInfo.bookId };
			sb = new StringBuilder();
			sb.append(" SELECT ");
			sb.append(" TEXT ");
			sb.append(" FROM TOC_LIST ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND   LOGIN_ID = ? ");
			sb.append(" AND   BOOK_ID = ? ");
			sb.append(" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
			sb.append(" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " ");
			sb.append(" AND   FONT_SIZE = " + bookInfo.fontSize + " ");
			sb.append(" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " ");
			sb.append(" AND   FONT_TYPE = " + bookInfo.fontType + " ");
			sb.append(" AND   TEXT_ALIGN = " + bookInfo.textAlign + " ");
			sb.append(" AND   SPINE_INDEX = " + bookInfo.spineIndex + " ");
			sb.append(" AND   PAGE <= " + bookInfo.page + " ");
			sb.append(" AND   (COL_1 = '' OR COL_1 = '1') ");
			// Picks the nearest TOC entry at or before the current page in this spine. For
			// example, with page 7 and entries on pages 3 and 9, PAGE <= 7 leaves only page 3, and
			// PAGE DESC puts it first. Only rows whose COL_1 is '' or '1' are considered.
			sb.append(" ORDER BY PAGE DESC ");

			cursor = wdb.rawQuery(sb.toString(), tocArgs);
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				toc = cursor.getString(cursor.getColumnIndex("TEXT"));
			}
			// SPINE 기준으로 현재 페이지 이전 목차명이 없을 경우
			else
			{
				// The first cursor is closed before the variable is reassigned, because the
				// finally block closes only the cursor the variable holds at the end.
				cursor.close();

				sb = new StringBuilder();
				sb.append(" SELECT ");
				sb.append(" TEXT ");
				sb.append(" FROM TOC_LIST ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   LOGIN_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
				sb.append(" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " ");
				sb.append(" AND   FONT_SIZE = " + bookInfo.fontSize + " ");
				sb.append(" AND   LINE_HEIGHT = " + bookInfo.lineHeight + " ");
				sb.append(" AND   FONT_TYPE = " + bookInfo.fontType + " ");
				sb.append(" AND   TEXT_ALIGN = " + bookInfo.textAlign + " ");
				sb.append(" AND   SPINE_INDEX < " + bookInfo.spineIndex + " ");
				sb.append(" AND   (COL_1 = '' OR COL_1 = '1') ");
				// Falls back to earlier spines: SPINE_INDEX DESC then PAGE DESC puts the last
				// entry of the nearest previous spine first. For example, from spine 4 with
				// entries only in spine 2 on pages 1 and 5, the page 5 entry wins. With no earlier
				// entry either, toc stays "".
				sb.append(" ORDER BY SPINE_INDEX DESC, PAGE DESC ");

				cursor = wdb.rawQuery(sb.toString(), tocArgs);
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false)
				{
					toc = cursor.getString(cursor.getColumnIndex("TEXT"));
					break;
				}
			}

			// The TOC reads stay outside the transaction; only the two inserts must commit or roll
			// back together.
			wdb.beginTransaction();
			inTransaction = true;

			// PEN_LIST
			sb = new StringBuilder();
			sb.append(" INSERT INTO PEN_LIST( ");
			sb.append("   COMPANY_ID  ,LOGIN_ID  ,BOOK_ID  ,SPINE_INDEX  ,PEN_DATE  ,TOC_TEXT  ,SELECTION_TEXT  ,MEMO_TEXT  ,MEMO_DATE  ,ANCHORNODE_ID  ,ANCHOROFFSET_VALUE  ,FOCUSNODE_ID  ,FOCUSOFFSET_VALUE  ,DELETE_YN  ,SEND_YN  ,COL_1  ,COL_2  ");
			sb.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

			// SQLiteStatement.bindString rejects null, so a null penText, penDate, node id,
			// loginId or bookInfo key field raises an exception here. The empty catch then skips
			// setTransactionSuccessful, and endTransaction rolls back anything already inserted.
			ss_penList = wdb.compileStatement(sb.toString());
			ss_penList.bindString(1, bookInfo.companyId); // COMPANY_ID
			ss_penList.bindString(2, bookInfo.loginId); // LOGIN_ID
			ss_penList.bindString(3, bookInfo.bookId); // BOOK_ID
			ss_penList.bindLong(4, bookInfo.spineIndex); // SPINE_INDEX
			ss_penList.bindString(5, penDate); // PEN_DATE
			ss_penList.bindString(6, toc); // TOC_TEXT
			ss_penList.bindString(7, penText); // SELECTION_TEXT
			ss_penList.bindString(8, memo); // MEMO_TEXT
			ss_penList.bindString(9, memoDate); // MEMO_DATE
			ss_penList.bindString(10, anchorNode); // ANCHORNODE_ID
			ss_penList.bindLong(11, anchorOffset); // ANCHOROFFSET_VALUE
			ss_penList.bindString(12, focusNode); // FOCUSNODE_ID
			ss_penList.bindLong(13, focusOffset); // FOCUSOFFSET_VALUE
			ss_penList.bindString(14, "N"); // DELETE_YN
			ss_penList.bindString(15, "N"); // SEND_YN
			ss_penList.bindString(16, loginId); // COL_1
			ss_penList.bindString(17, color); // COL_2
			// DELETE_YN and SEND_YN both start as 'N', the values that the readers filter on and
			// that later updates reset to.
			ss_penList.execute();

			// PEN_PAGE_LIST
			sb = new StringBuilder();
			sb.append(" INSERT INTO PEN_PAGE_LIST( ");
			sb.append("   COMPANY_ID  ,LOGIN_ID  ,BOOK_ID  ,SCREEN_ORIENTATION  ,PAGE_SPREAD  ,FONT_SIZE  ,LINE_HEIGHT  ,FONT_TYPE  ,TEXT_ALIGN  ,SPINE_INDEX  ,PEN_DATE  ,PAGE  ,END_PAGE  ,DISTANCE_PAGE  ,COMPLETE_YN  ,COL_1  ");
			sb.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

			ss_penPageList = wdb.compileStatement(sb.toString());
			ss_penPageList.bindString(1, bookInfo.companyId); // COMPANY_ID
			ss_penPageList.bindString(2, bookInfo.loginId); // LOGIN_ID
			ss_penPageList.bindString(3, bookInfo.bookId); // BOOK_ID
			ss_penPageList.bindLong(4, bookInfo.screenOrientation); // SCREEN_ORIENTATION
			ss_penPageList.bindLong(5, bookInfo.pageSpread); // PAGE_SPREAD
			ss_penPageList.bindLong(6, bookInfo.fontSize); // FONT_SIZE
			ss_penPageList.bindLong(7, bookInfo.lineHeight); // LINE_HEIGHT
			ss_penPageList.bindLong(8, bookInfo.fontType); // FONT_TYPE
			ss_penPageList.bindLong(9, bookInfo.textAlign); // TEXT_ALIGN
			ss_penPageList.bindLong(10, bookInfo.spineIndex); // SPINE_INDEX
			ss_penPageList.bindString(11, penDate); // PEN_DATE
			// PAGE and END_PAGE both get the current page, so the range used by the BETWEEN test
			// in getBookmarks starts as this single page.
			ss_penPageList.bindLong(12, bookInfo.page); // PAGE
			ss_penPageList.bindLong(13, bookInfo.page); // END_PAGE
			ss_penPageList.bindLong(14, nTopOffset); // DISTANCE_PAGE
			// completeYn decides whether countPens treats this pen as lacking page data: 'N' is
			// counted, and any other value is not.
			ss_penPageList.bindString(15, completeYn); // COMPLETE_YN
			ss_penPageList.bindString(16, color); // COL_1
			ss_penPageList.execute();

			wdb.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
			if (ss_penList != null) ss_penList.close();
			if (ss_penPageList != null) ss_penPageList.close();
			// endTransaction commits only if setTransactionSuccessful was reached, so an exception
			// in either insert undoes both. The cursor and statements are closed before it runs.
			if (wdb != null && inTransaction) wdb.endTransaction();
		}
	}


	/**
	 * Updates an existing pen instead of adding one. In PEN_LIST it sets SEND_YN 'N', COL_1 to the
	 * preference login id and COL_2 to the entity's encoded color, and the PEN_LIST UPDATE has no
	 * DELETE_YN filter, so a soft-deleted row is rewritten too. If no row matches the key, both
	 * UPDATEs change nothing.
	 */
	@Override
	public void insertBookmark(AnnotationEntity entity)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		String loginId = AppPrefs.getLoginId(context);

		try
		{
			wdb.beginTransaction();

			String memoDate = getUpdateDate(entity);
			// A non-empty stored update date is replaced with the current timestamp. An empty one
			// stays empty and is written as-is to UPDATE_DATE.
			if (memoDate.isEmpty() == false) memoDate = ReaderUtil.currentTimestamp();

			String color = ColorCodec.encodeColorInt(entity.color);

			// PEN_LIST
			ArrayList<Object> args = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder();
			sb.append(" UPDATE PEN_LIST SET ");
			// MEMO_DATE is bound only when the entity carries a memo date and the row has a stored
			// update date. Because placeholders
			// are positional, its argument must be added before the UPDATE_DATE argument below, or
			// every later value shifts by one.
			if (entity.memoDate.isEmpty() == false && memoDate.isEmpty() == false)
			{
				sb.append("	MEMO_DATE = ?, ");
				args.add(memoDate);
			}
			sb.append(" 	UPDATE_DATE = ?, ");
			sb.append(" 	SEND_YN  = 'N', ");
			sb.append(" 	COL_1  = ?, ");
			sb.append(" 	COL_2  = ? ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND   BOOK_ID = ? ");
			sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
			sb.append(" AND   PEN_DATE = ? ");
			args.add(memoDate);
			args.add(loginId);
			args.add(color);
			args.add(entity.companyId);
			args.add(entity.bookId);
			args.add(entity.penDate);
			// For example, with a stored date and a non-empty entity memo date, the array is [now,
			// now, loginId, color, company, book, penDate]. With a stored date but no memo date it
			// is [now, loginId, color, company, book, penDate], and with no stored date it is ["",
			// loginId, color, company, book, penDate].
			wdb.execSQL(sb.toString(), args.toArray());

			// PEN_PAGE_LIST
			sb = new StringBuilder();
			sb.append(" UPDATE PEN_PAGE_LIST SET ");
			sb.append("   COL_1  = ? ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND   BOOK_ID = ? ");
			sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
			sb.append(" AND   PEN_DATE = ? ");
			// This UPDATE carries no display-setting filter, so every page row of the pen, across
			// all layouts, takes the new color.
			wdb.execSQL(sb.toString(), new Object[] { color, entity.companyId, entity.bookId, entity.penDate });

			wdb.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			// endTransaction commits when setTransactionSuccessful was reached and rolls back
			// otherwise, so a failure in the second UPDATE also undoes the first.
			if (wdb != null) wdb.endTransaction();
		}
	}


	/**
	 * Replaces a live pen's MEMO_TEXT with rename and stamps MEMO_DATE with the current time;
	 * UPDATE_DATE is left unchanged. The DELETE_YN filter leaves soft-deleted pens alone. Unlike
	 * the other key-based methods, the spine index is bound as a parameter rather than
	 * concatenated.
	 */
	@Override
	public void renameBook(String data, String rename)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		SQLiteStatement ss_penList = null;

		// 펜 키 데이터 분리
		DelimitedText d = new DelimitedText(data);
		String memoDate = ReaderUtil.currentTimestamp();
		String loginId = AppPrefs.getLoginId(context);

		try
		{
			wdb.beginTransaction();
			StringBuilder sb = new StringBuilder();
			sb.append(" UPDATE PEN_LIST SET ");
			sb.append("    MEMO_TEXT  = ? ");
			sb.append("   ,MEMO_DATE  = ? ");
			sb.append("   ,SEND_YN  = 'N' ");
			sb.append("   ,COL_1  = ? ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND BOOK_ID = ? ");
			sb.append(" AND SPINE_INDEX = ? ");
			sb.append(" AND PEN_DATE = ? ");
			sb.append(" AND DELETE_YN = 'N' ");

			ss_penList = wdb.compileStatement(sb.toString());
			ss_penList.bindString(1, rename);
			ss_penList.bindString(2, memoDate);
			ss_penList.bindString(3, loginId);
			ss_penList.bindString(4, d.getRow(0).getString(0));
			ss_penList.bindString(5, d.getRow(0).getString(2));
			ss_penList.bindLong(6, d.getRow(0).getInt(3));
			ss_penList.bindString(7, d.getRow(0).getString(4));
			// A key that matches no live row executes without error and changes nothing, and the
			// method gives no sign of it.
			ss_penList.execute();

			wdb.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (ss_penList != null) ss_penList.close();
			if (wdb != null) wdb.endTransaction();
		}
	}


	/**
	 * Appends to the caller's list, without clearing it, every live pen of the book across all
	 * spines whose MEMO_DATE is the empty string, which saveBookInfo writes for every type other
	 * than 1. Each pen comes with its page position under the current display settings.
	 */
	@Override
	public void insertBookmarks(ArrayList list, EntityBookInfo bookInfo)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		StringBuilder sb = null;
		Cursor cursor = null;

		sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" 		A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, ");
		sb.append(" 		A.TOC_TEXT, A.SELECTION_TEXT, B.PAGE, B.DISTANCE_PAGE, ");
		// A pen with no page row for the current settings still comes back through the outer join.
		// The CASE reports its COMPLETE_YN as 'N', and its NULL PAGE and DISTANCE_PAGE are read by
		// getInt below as 0.
		sb.append(" 		CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 ");
		sb.append(" FROM PEN_LIST A ");
		sb.append(" LEFT OUTER JOIN PEN_PAGE_LIST B ");
		sb.append(" ON ");
		sb.append(" A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID ");
		sb.append(" AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
		sb.append(" AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " ");
		sb.append(" AND B.FONT_SIZE = " + bookInfo.fontSize + " ");
		sb.append(" AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " ");
		sb.append(" AND B.FONT_TYPE = " + bookInfo.fontType + " ");
		sb.append(" AND B.TEXT_ALIGN = " + bookInfo.textAlign + " ");
		sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
		sb.append(" AND A.PEN_DATE = B.PEN_DATE ");
		sb.append(" WHERE A.COMPANY_ID = ? ");
		sb.append(" AND A.BOOK_ID = ? ");
		sb.append(" AND A.DELETE_YN = 'N' ");
		// MEMO_DATE = '' does not match SQL NULL, so a pen whose MEMO_DATE is NULL is left out,
		// along with every pen that has a memo date.
		sb.append(" AND A.MEMO_DATE = '' ");
		sb.append(" ORDER BY A.PEN_DATE ");
		String[] args = { bookInfo.companyId, bookInfo.bookId };

		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			// An exception inside this loop leaves the pens already appended in list, so the
			// caller can receive a partial result with no signal.
			while (cursor.isAfterLast() == false)
			{
				AnnotationEntity pen = new AnnotationEntity();
				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
				pen.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				pen.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				pen.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				pen.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));
				list.add(pen);
				cursor.moveToNext();
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}


	/**
	 * Removes a pen. If the pen has no stored UPDATE_DATE, it is deleted from both tables. If it
	 * has one, it stays in PEN_LIST with DELETE_YN 'Y', SEND_YN 'N' and COL_1 set to the current
	 * login id, and only its PEN_PAGE_LIST rows are deleted.
	 */
	@Override
	public void updateBookmark(AnnotationEntity entity)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		String loginId = AppPrefs.getLoginId(context);
		String delYn = "N";

		try
		{
			wdb.beginTransaction();

			String memoDate = getUpdateDate(entity);
			// When the preference login id decrypts to a fixed literal, the stored date is
			// ignored, so for that login the pen is always deleted outright and never
			// soft-deleted.
			if (DrmUtil.decrypt(AppPrefs.getLoginId(context)).equals("calrovio user")) memoDate = "";

			// 수정일이 없는 경우 바로 삭제, 있으면 삭제 표시
			if (memoDate.equals("")) delYn = "Y";

			StringBuilder sb = new StringBuilder();
			if (delYn.equals("Y"))
			{
				// PEN_LIST
				sb = new StringBuilder();
				sb.append(" DELETE FROM PEN_LIST ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
				sb.append(" AND   PEN_DATE = ? ");
				// The hard-delete WHERE has no DELETE_YN filter, so it also removes a row that was
				// soft-deleted earlier.
				wdb.execSQL(sb.toString(), new Object[] { entity.companyId, entity.bookId, entity.penDate });

				// PEN_PAGE_LIST
				sb = new StringBuilder();
				sb.append(" DELETE FROM PEN_PAGE_LIST ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
				sb.append(" AND   PEN_DATE = ? ");
				wdb.execSQL(sb.toString(), new Object[] { entity.companyId, entity.bookId, entity.penDate });
			}
			else
			{
				// PEN_LIST
				sb = new StringBuilder();
				sb.append(" UPDATE PEN_LIST SET ");
				sb.append("    DELETE_YN  = 'Y' ");
				sb.append("   ,SEND_YN  = 'N' ");
				sb.append("   ,COL_1  = ? ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
				sb.append(" AND   PEN_DATE = ? ");
				wdb.execSQL(sb.toString(), new Object[] { loginId, entity.companyId, entity.bookId, entity.penDate });

				// PEN_PAGE_LIST
				sb = new StringBuilder();
				sb.append(" DELETE FROM PEN_PAGE_LIST ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
				sb.append(" AND   PEN_DATE = ? ");
				// Page rows are deleted in both branches, so a soft-deleted pen keeps only its
				// PEN_LIST row.
				wdb.execSQL(sb.toString(), new Object[] { entity.companyId, entity.bookId, entity.penDate });
			}

			wdb.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (wdb != null) wdb.endTransaction();
		}
	}


	/**
	 * Applies the same removal rule as updateBookmark, but names the pen by a key string. A single
	 * PEN_PAGE_LIST delete after the branch replaces the per-branch deletes.
	 */
	@Override
	public void deleteBook(String data)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		StringBuilder sb = null;

		// 펜 키 데이터 분리
		DelimitedText d = new DelimitedText(data);
		String loginId = AppPrefs.getLoginId(context);
		String delYn = "N";

		try
		{
			wdb.beginTransaction();
			sb = new StringBuilder();

			// The String overload of getUpdateDate parses the same key fields, so the date that
			// decides the branch comes from the row the statements below target.
			String memoDate = getUpdateDate(data);
			if (DrmUtil.decrypt(AppPrefs.getLoginId(context)).equals("calrovio user")) memoDate = "";

			// 수정일이 없는 경우 바로 삭제, 있으면 삭제 표시
			if (memoDate.equals(""))
			{
				delYn = "Y";
			}

			if (delYn.equals("Y"))
			{
				// PEN_LIST
				sb = new StringBuilder();
				sb.append(" DELETE FROM PEN_LIST ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + d.getRow(0).getInt(3) + " ");
				sb.append(" AND   PEN_DATE = ? ");
				wdb.execSQL(sb.toString(), new Object[] { d.getRow(0).getString(0), d.getRow(0).getString(2), d.getRow(0).getString(4) });
			}
			else
			{
				// PEN_LIST
				sb = new StringBuilder();
				sb.append(" UPDATE PEN_LIST SET ");
				sb.append("    DELETE_YN  = 'Y' ");
				sb.append("   ,SEND_YN  = 'N' ");
				sb.append("   ,COL_1  = ? ");
				sb.append(" WHERE COMPANY_ID = ? ");
				sb.append(" AND   BOOK_ID = ? ");
				sb.append(" AND   SPINE_INDEX = " + d.getRow(0).getInt(3) + " ");
				sb.append(" AND   PEN_DATE = ? ");
				wdb.execSQL(sb.toString(), new Object[] { loginId, d.getRow(0).getString(0), d.getRow(0).getString(2), d.getRow(0).getString(4) });
			}

			// PEN_PAGE_LIST
			sb = new StringBuilder();
			sb.append(" DELETE FROM PEN_PAGE_LIST ");
			sb.append(" WHERE COMPANY_ID = ? ");
			sb.append(" AND   BOOK_ID = ? ");
			sb.append(" AND   SPINE_INDEX = " + d.getRow(0).getInt(3) + " ");
			sb.append(" AND   PEN_DATE = ? ");
			wdb.execSQL(sb.toString(), new Object[] { d.getRow(0).getString(0), d.getRow(0).getString(2), d.getRow(0).getString(4) });

			wdb.setTransactionSuccessful();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (wdb != null) wdb.endTransaction();
		}
	}


	/**
	 * Despite the name, nothing is deleted. It appends to the caller's list every live pen of the
	 * book across all spines, memos included, each joined to its page row under the current
	 * display settings. Compared with insertBookmarks, it drops the MEMO_DATE = '' filter and also
	 * reads MEMO_TEXT and MEMO_DATE.
	 */
	@Override
	public void deleteBookmarks(ArrayList list, EntityBookInfo bookInfo)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		StringBuilder sb = null;
		Cursor cursor = null;

		sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" 		A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, ");
		sb.append(" 		A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, B.PAGE, B.DISTANCE_PAGE, ");
		sb.append(" 		CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 ");
		sb.append(" FROM PEN_LIST A ");
		sb.append(" LEFT OUTER JOIN PEN_PAGE_LIST B ");
		sb.append(" ON ");
		sb.append(" A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID ");
		sb.append(" AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
		sb.append(" AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " ");
		sb.append(" AND B.FONT_SIZE = " + bookInfo.fontSize + " ");
		sb.append(" AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " ");
		sb.append(" AND B.FONT_TYPE = " + bookInfo.fontType + " ");
		sb.append(" AND B.TEXT_ALIGN = " + bookInfo.textAlign + " ");
		sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
		sb.append(" AND A.PEN_DATE = B.PEN_DATE ");
		sb.append(" WHERE A.COMPANY_ID = ? ");
		sb.append(" AND   A.BOOK_ID = ? ");
		sb.append(" AND   A.DELETE_YN = 'N' ");
		sb.append(" ORDER BY A.PEN_DATE ");
		String[] args = { bookInfo.companyId, bookInfo.bookId };

		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				AnnotationEntity pen = new AnnotationEntity();
				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
				pen.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				pen.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
				pen.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				pen.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				pen.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				pen.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));
				list.add(pen);
				cursor.moveToNext();
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}


	/**
	 * Counts live PEN_LIST rows with the entity's key, so the result is 0 when the pen is missing
	 * or soft-deleted, and 1 for a single live pen. It is not a position in any list. The return
	 * inside the loop still runs the finally block, so the cursor is closed.
	 */
	@Override
	public int indexOfBookmark(AnnotationEntity entity)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		int count = 0;
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" COUNT(*) AS CNT ");
		sb.append(" FROM PEN_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND BOOK_ID = ? ");
		sb.append(" AND SPINE_INDEX = " + entity.spineIndex + " ");
		sb.append(" AND PEN_DATE = ? ");
		sb.append(" AND DELETE_YN = 'N' ");
		String[] args = { entity.companyId, entity.bookId, entity.penDate };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				count = cursor.getInt(cursor.getColumnIndex("CNT"));
				return count;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return count;
	}

	/**
	 * Reads UPDATE_DATE for the key string without a DELETE_YN filter, so a soft-deleted pen still
	 * reports its date. It returns "" when no row matches or the query throws, but a row whose
	 * UPDATE_DATE is SQL NULL yields null, because Cursor.getString returns null for NULL.
	 */
	public String getUpdateDate(String data)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		String updateDate = "";
		DelimitedText d = new DelimitedText(data);
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" UPDATE_DATE ");
		sb.append(" FROM PEN_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND   BOOK_ID = ? ");
		sb.append(" AND   SPINE_INDEX = " + d.getRow(0).getInt(3) + " ");
		sb.append(" AND   PEN_DATE = ? ");
		String[] args = { d.getRow(0).getString(0), d.getRow(0).getString(2), d.getRow(0).getString(4) };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
				break;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return updateDate;
	}


	/**
	 * Performs the same lookup as the String overload, keyed by the entity's companyId, bookId,
	 * spineIndex and penDate. insertBookmark and updateBookmark call it after beginTransaction, to
	 * choose between stamping a new date and between hard and soft deletion.
	 */
	public String getUpdateDate(AnnotationEntity entity)
	{
		SQLiteDatabase wdb = DatabaseHelper.getDatabase(context);
		String updateDate = "";
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append(" UPDATE_DATE ");
		sb.append(" FROM PEN_LIST ");
		sb.append(" WHERE COMPANY_ID = ? ");
		sb.append(" AND   BOOK_ID = ? ");
		sb.append(" AND   SPINE_INDEX = " + entity.spineIndex + " ");
		sb.append(" AND   PEN_DATE = ? ");
		String[] args = { entity.companyId, entity.bookId, entity.penDate };

		Cursor cursor = null;
		try
		{
			cursor = wdb.rawQuery(sb.toString(), args);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
				break;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return updateDate;
	}
}
