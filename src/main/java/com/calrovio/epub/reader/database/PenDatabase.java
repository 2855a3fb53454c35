/*
 * Stores pen highlights and their memos in SQLite across two tables. PEN_LIST holds one row per
 * pen, keyed by company, login, book, spine index and PEN_DATE. PEN_PAGE_LIST holds where that pen
 * sits on a page for one layout: orientation, spread, font size, line height, font type and text
 * align. saveBookInfo writes both rows in one transaction, and the update and delete methods touch
 * both tables through the same five-part key, either taken from an AnnotationEntity or parsed from
 * a DelimitedText key string. Deletion is physical when the pen has no stored UPDATE_DATE;
 * otherwise the row is only flagged DELETE_YN = 'Y' with SEND_YN = 'N'. Every method catches its
 * own exceptions and falls back to an empty or default result.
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
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * 펜 정보 DB를 관리한다.
 */
public final class PenDatabase extends BookmarkStore {

	/**
	 * Hands the context to the superclass; every method below passes that inherited context to
	 * DatabaseHelper.getDatabase to get the shared database.
	 */
	public PenDatabase(Context context) {
		super(context);
	}

	/**
	 * 펜 정보를 조회한다.
	 */
	@Override
	public ArrayList getBookmarks(EntityBookInfo book) {

		SQLiteDatabase				database		= null;
		Cursor						cursor			= null;

		String						strSQL			= "";
		ArrayList<AnnotationEntity> arrayResult		= null;
		AnnotationEntity			annotationEntity	= null;

		database = DatabaseHelper.getDatabase(context);
		arrayResult = new ArrayList<AnnotationEntity>();

		// countPens counts live pens in this spine whose page row for the current layout is
		// missing or has COMPLETE_YN other than 'Y'. When any exist, page positions cannot be
		// relied on, so the first query returns every live pen of the spine with no page filter.
		if ( countPens(book, book.spineIndex) > 0 ) {

			strSQL = " SELECT  " +
					"\t\tCOMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, " +
					" \t\tTOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, " +
					" \t\tFOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 " +
					" FROM PEN_LIST " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SPINE_INDEX = " + book.spineIndex + " " +
					" AND   DELETE_YN = 'N' " +
					" ORDER BY PEN_DATE ";

		}
		else {

			// Every pen in this spine has a completed page row for the current layout, so the
			// inner join keeps only pens laid out for exactly these layout values.
			strSQL = " SELECT  " +
					"\t\tB.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.PEN_DATE, " +
					" \t\tB.TOC_TEXT, B.SELECTION_TEXT, B.MEMO_TEXT, B.MEMO_DATE, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, " +
					" \t\tB.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE, B.COL_2" +
					" FROM PEN_PAGE_LIST A, PEN_LIST B " +
					" WHERE A.COMPANY_ID = ? " +
					" AND A.LOGIN_ID = ? " +
					" AND A.BOOK_ID = ? " +
					" AND A.SCREEN_ORIENTATION = " + book.screenOrientation + " " +
					" AND A.PAGE_SPREAD = " + book.pageSpread + " " +
					" AND A.FONT_SIZE = " + book.fontSize + " " +
					" AND A.LINE_HEIGHT = " + book.lineHeight + " " +
					" AND A.FONT_TYPE = " + book.fontType + " " +
					" AND A.TEXT_ALIGN = " + book.textAlign + " " +
					" AND A.SPINE_INDEX = " + book.spineIndex + " " +
					" AND A.COMPANY_ID = B.COMPANY_ID " +
					" AND A.LOGIN_ID = B.LOGIN_ID " +
					" AND A.BOOK_ID = B.BOOK_ID " +
					" AND A.SPINE_INDEX = B.SPINE_INDEX " +
					" AND A.PEN_DATE = B.PEN_DATE " +
					" AND B.DELETE_YN = 'N' ";

			// With page config 4 and a book kind other than 3, the whole spine's pens come back.
			// Otherwise only pens whose PAGE..END_PAGE range covers the current page are kept. For
			// example, with book.page = 12, a row with PAGE 10 and END_PAGE 14 is kept and a row
			// with PAGE 13 is dropped.
			if ( AppPrefs.getPageConfig(context) == 4 && book.kind != 3 )
				strSQL += " ORDER BY A.PEN_DATE ";
			else
				strSQL += " AND " + book.page + " BETWEEN A.PAGE AND A.END_PAGE " +
				" ORDER BY A.PEN_DATE ";

		}

		try {

			// Only company, login and book are bound as parameters; the numeric layout and page
			// values were concatenated into the SQL above.
			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

				annotationEntity = new AnnotationEntity();

				annotationEntity.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				annotationEntity.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				annotationEntity.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				annotationEntity.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				annotationEntity.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				annotationEntity.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				annotationEntity.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
				annotationEntity.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				annotationEntity.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
				annotationEntity.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				annotationEntity.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				annotationEntity.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				annotationEntity.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
				// The color is stored as a string in COL_2 and turned back into a color value by
				// ColorCodec. saveBookInfo writes it with the matching encodeColorInt.
				annotationEntity.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));

				// saveBookInfo leaves MEMO_DATE as an empty string when a pen has no memo, so a
				// non-empty date marks a memo. A null MEMO_DATE would throw here; the catch then
				// ends the loop and the list keeps only the rows read so far.
				if ( annotationEntity.memoDate.length() > 0 )
					annotationEntity.hasMemo = 1;

				arrayResult.add(annotationEntity);

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		// The result is never null: a new list that is empty when nothing matched or the query
		// failed.
		return arrayResult;
	}

	/**
	 * 펜 등록정보를 저장한다.
	 */
	@Override
	public void saveBookInfo(EntityBookInfo book, String selection, int hasMemo, String memo, String anchorData, String createdData, int pages, String complete, int color) {

		SQLiteDatabase				database		= null;
		SQLiteStatement				statement		= null;
		Cursor						cursor			= null;

		DelimitedText				dt				= null;
		String						anchorNodeId	= "";
		String						focusNodeId		= "";
		long						anchorOffset	= 0;
		long						focusOffset		= 0;

		String						strSQL			= "";
		String						memoDate		= "";
		String						tocText			= "";
		String						strColor		= "";

		database = DatabaseHelper.getDatabase(context);

		// anchorData must hold at least four rows: anchor node id (raw), anchor offset (first
		// field as long), focus node id (raw), focus offset (first field as long).
		dt = new DelimitedText(anchorData);
		anchorNodeId = dt.getRow(0).getRawValue();
		anchorOffset = dt.getRow(1).getLong(0);
		focusNodeId = dt.getRow(2).getRawValue();
		focusOffset = dt.getRow(3).getLong(0);

		// The memo is kept only when hasMemo is 1, and its MEMO_DATE is then the creation stamp,
		// which is also the PEN_DATE. Otherwise the memo is blanked and MEMO_DATE stays empty,
		// which is the condition insertBookmarks and getBookmarks test.
		if ( hasMemo == 1 )
			memoDate = createdData;
		else
			memo = "";

		// The same encoded color string goes into PEN_LIST.COL_2 and PEN_PAGE_LIST.COL_1.
		strColor = ColorCodec.encodeColorInt(color);

		// The table-of-contents lookups run before beginTransaction. This flag keeps finally from
		// calling endTransaction when a failure happens before a transaction was started.
		boolean inTransaction = false;
		try {

			// COL_1이 '' 또는 '1'인 목차만 대상으로 한다.
			strSQL = " SELECT  " +
					"TEXT " +
					" FROM TOC_LIST " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SCREEN_ORIENTATION = " + book.screenOrientation + " " +
					" AND   PAGE_SPREAD = " + book.pageSpread + " " +
					" AND   FONT_SIZE = " + book.fontSize + " " +
					" AND   LINE_HEIGHT = " + book.lineHeight + " " +
					" AND   FONT_TYPE = " + book.fontType + " " +
					" AND   TEXT_ALIGN = " + book.textAlign + " " +
					" AND   SPINE_INDEX = " + book.spineIndex + " " +
					" AND   PAGE <= " + book.page + " " +
					" AND   (COL_1 = '' OR COL_1 = '1') " +
					" ORDER BY PAGE DESC ";

			// Finds the nearest table-of-contents entry at or before the current page in this
			// spine for the current layout. The newest page comes first, so with entries on pages
			// 3 and 9 and book.page = 7, the page 3 entry is taken.
			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() ) {

				tocText = cursor.getString(cursor.getColumnIndex("TEXT"));

			}
			else {

				// No entry was found in this spine, so this falls back to the last entry of the
				// nearest earlier spine, ordered by spine then page, both descending. If this also
				// finds nothing, tocText stays an empty string.
				strSQL = " SELECT  " +
						"TEXT " +
						" FROM TOC_LIST " +
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SCREEN_ORIENTATION = " + book.screenOrientation + " " +
						" AND   PAGE_SPREAD = " + book.pageSpread + " " +
						" AND   FONT_SIZE = " + book.fontSize + " " +
						" AND   LINE_HEIGHT = " + book.lineHeight + " " +
						" AND   FONT_TYPE = " + book.fontType + " " +
						" AND   TEXT_ALIGN = " + book.textAlign + " " +
						" AND   SPINE_INDEX < " + book.spineIndex + " " +
						" AND   (COL_1 = '' OR COL_1 = '1') " +
						" ORDER BY SPINE_INDEX DESC, PAGE DESC ";

				// The first cursor is closed before the variable is reused, because finally closes
				// only the cursor the variable holds at the end.
				cursor.close();
				cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });
				cursor.moveToFirst();

				if ( !cursor.isAfterLast() ) {

					tocText = cursor.getString(cursor.getColumnIndex("TEXT"));

				}

			}

			// Both inserts share one transaction. If the second fails, the catch skips
			// setTransactionSuccessful and endTransaction rolls back the PEN_LIST row as well.
			database.beginTransaction();
			inTransaction = true;

			strSQL = " INSERT INTO PEN_LIST" +
					"(" +
					"   COMPANY_ID" +
					"  ,LOGIN_ID" +
					"  ,BOOK_ID" +
					"  ,SPINE_INDEX" +
					"  ,PEN_DATE" +
					"  ,TOC_TEXT" +
					"  ,SELECTION_TEXT" +
					"  ,MEMO_TEXT" +
					"  ,MEMO_DATE" +
					"  ,ANCHORNODE_ID" +
					"  ,ANCHOROFFSET_VALUE" +
					"  ,FOCUSNODE_ID" +
					"  ,FOCUSOFFSET_VALUE" +
					"  ,DELETE_YN" +
					"  ,SEND_YN" +
					"  ,COL_2" +
					"  ) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			statement = database.compileStatement(strSQL);
			statement.bindString(1, book.companyId);
			statement.bindString(2, book.loginId);
			statement.bindString(3, book.bookId);
			statement.bindLong(4, book.spineIndex);
			// createdData becomes PEN_DATE, the part of the key that links this row to its
			// PEN_PAGE_LIST row. Every later lookup, update and delete matches on it.
			statement.bindString(5, createdData);
			statement.bindString(6, tocText);
			statement.bindString(7, selection);
			statement.bindString(8, memo);
			statement.bindString(9, memoDate);
			statement.bindString(10, anchorNodeId);
			statement.bindLong(11, anchorOffset);
			statement.bindString(12, focusNodeId);
			statement.bindLong(13, focusOffset);
			// A new pen starts live (DELETE_YN 'N') and not yet sent (SEND_YN 'N').
			statement.bindString(14, "N");
			statement.bindString(15, "N");
			statement.bindString(16, strColor);
			statement.execute();
			// Closed here because the variable is reassigned next; finally then closes only the
			// second statement.
			statement.close();

			strSQL = " INSERT INTO PEN_PAGE_LIST" +
					"(" +
					"   COMPANY_ID" +
					"  ,LOGIN_ID" +
					"  ,BOOK_ID" +
					"  ,SCREEN_ORIENTATION" +
					"  ,PAGE_SPREAD" +
					"  ,FONT_SIZE" +
					"  ,LINE_HEIGHT" +
					"  ,FONT_TYPE" +
					"  ,TEXT_ALIGN" +
					"  ,SPINE_INDEX" +
					"  ,PEN_DATE" +
					"  ,PAGE" +
					"  ,END_PAGE" +
					"  ,DISTANCE_PAGE" +
					"  ,COMPLETE_YN" +
					"  ,COL_1" +
					"  ) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			statement = database.compileStatement(strSQL);
			statement.bindString(1, book.companyId);
			statement.bindString(2, book.loginId);
			statement.bindString(3, book.bookId);
			statement.bindLong(4, book.screenOrientation);
			statement.bindLong(5, book.pageSpread);
			statement.bindLong(6, book.fontSize);
			statement.bindLong(7, book.lineHeight);
			statement.bindLong(8, book.fontType);
			statement.bindLong(9, book.textAlign);
			statement.bindLong(10, book.spineIndex);
			statement.bindString(11, createdData);
			// PAGE and END_PAGE both start at the current page, so the range test in getBookmarks
			// matches only this page until another write widens the range.
			statement.bindLong(12, book.page);
			statement.bindLong(13, book.page);
			statement.bindLong(14, pages);
			// COMPLETE_YN comes from the caller. countPens treats anything other than 'Y', or a
			// missing row, as incomplete.
			statement.bindString(15, complete);
			statement.bindString(16, strColor);
			statement.execute();

			database.setTransactionSuccessful();

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();

			if ( statement != null )
				statement.close();

			if ( database != null && inTransaction )
				database.endTransaction();
		}

	}

	/**
	 * 펜의 갱신 날짜와 색상을 저장한다.
	 */
	@Override
	public void insertBookmark(AnnotationEntity pen) {

		SQLiteDatabase	database		= null;
		String			strSQL			= "";
		String			memoDate		= "";
		String			updateDate		= "";
		String			strColor		= "";

		database = DatabaseHelper.getDatabase(context);

		try {

			database.beginTransaction();

			// Returns an empty string when the row has no UPDATE_DATE or the row does not exist.
			updateDate = getUpdateDate(pen);

			// A stored update date is replaced with the current time. An empty one stays empty, so
			// UPDATE_DATE is written back as '' and the pen can still be physically deleted by
			// updateBookmark and deleteBook.
			if ( !updateDate.isEmpty() )
				updateDate = ReaderUtil.currentTimestamp();

			strColor = ColorCodec.encodeColorInt(pen.color);

			strSQL = " UPDATE PEN_LIST SET ";

			// MEMO_DATE is rewritten only for pens that already carry one and have a stored update
			// date, so a pen without a memo keeps its empty MEMO_DATE and an unsent memo its date.
			if ( pen.memoDate.isEmpty() || updateDate.isEmpty() )
				memoDate = "";
			else
				memoDate = "\tMEMO_DATE = '" + updateDate + "', ";

			// The date and color are concatenated into the SQL as literals; only the key strings
			// are bound.
			strSQL += memoDate +
					"\tUPDATE_DATE = '" + updateDate + "', " +
					"  SEND_YN  = 'N', " +
					"  COL_2  = '" + strColor + "' " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SPINE_INDEX = " + pen.spineIndex + " " +
					" AND   PEN_DATE = ? ";
			database.execSQL(strSQL, new Object[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });

			// The new color is copied to COL_1 of the pen's page rows. There is no layout filter,
			// so the rows for every layout change.
			strSQL = " UPDATE PEN_PAGE_LIST SET " +
					" COL_1  = '" + strColor + "' " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SPINE_INDEX = " + pen.spineIndex + " " +
					" AND   PEN_DATE = ? ";
			database.execSQL(strSQL, new Object[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });

			database.setTransactionSuccessful();

		}
		catch (Exception e) {
		}
		finally {

			// When an update threw, setTransactionSuccessful was skipped, so this rolls back both
			// updates together.
			if ( database != null )
				database.endTransaction();

		}

	}

	/**
	 * 펜 정보를 삭제한다. UPDATE_DATE가 있으면 삭제 표시만 한다.
	 */
	@Override
	public void updateBookmark(AnnotationEntity pen) {

		SQLiteDatabase	database	= null;
		String			strSQL		= "";

		database = DatabaseHelper.getDatabase(context);

		try {

			database.beginTransaction();

			// A pen with an empty UPDATE_DATE is removed outright. One with a date is only flagged
			// deleted and unsent, and every read in this class filters that flag out. When no row
			// exists the lookup returns an empty string, and the DELETE then matches nothing.
			if ( getUpdateDate(pen).equals("") ) {

				strSQL = " DELETE FROM PEN_LIST " +
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SPINE_INDEX = " + pen.spineIndex + " " +
						" AND   PEN_DATE = ? ";
				database.execSQL(strSQL, new Object[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });

			}
			else {

				strSQL = " UPDATE PEN_LIST SET " +
						"   DELETE_YN  = 'Y' " +
						"  ,SEND_YN  = 'N' " +
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SPINE_INDEX = " + pen.spineIndex + " " +
						" AND   PEN_DATE = ? ";
				database.execSQL(strSQL, new Object[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });

			}

			// The page rows are removed in both cases and for every layout, since no layout
			// columns are in the condition.
			strSQL = " DELETE FROM PEN_PAGE_LIST " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SPINE_INDEX = " + pen.spineIndex + " " +
					" AND   PEN_DATE = ? ";
			database.execSQL(strSQL, new Object[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });

			database.setTransactionSuccessful();

		}
		catch (Exception e) {
		}
		finally {

			if ( database != null ) {

				database.endTransaction();

			}

		}

	}

	/**
	 * 지정한 날짜의 펜 정보를 가져온다.
	 */
	@Override
	public AnnotationEntity getBookmark(EntityBookInfo book, String date) {

		SQLiteDatabase	database			= null;
		Cursor			cursor				= null;

		String			strSQL				= "";
		AnnotationEntity	annotationEntity	= null;

		database = DatabaseHelper.getDatabase(context);
		// The returned entity is never null. When no live row matches, or the query fails, its
		// fields keep their AnnotationEntity defaults.
		annotationEntity = new AnnotationEntity();

		// MEMO_DATE and COL_2 are not selected, so memoDate, hasMemo and color on the result keep
		// their defaults even for a pen that has a memo or a color.
		strSQL = " SELECT  " +
				"COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, " +
				"         TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, " +
				"         FOCUSNODE_ID, FOCUSOFFSET_VALUE " +
				" FROM PEN_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND SPINE_INDEX = " + book.spineIndex + " " +
				" AND PEN_DATE = ? " +
				" AND DELETE_YN = 'N' ";

		try {

			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId, date });
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() ) {

				annotationEntity.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				annotationEntity.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				annotationEntity.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				annotationEntity.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				annotationEntity.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				annotationEntity.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				annotationEntity.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
				annotationEntity.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				annotationEntity.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
				annotationEntity.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
				annotationEntity.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
				annotationEntity.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		return annotationEntity;
	}

	/**
	 * 조건에 맞는 펜 데이터 수를 조회한다.
	 */
	@Override
	public int indexOfBookmark(AnnotationEntity pen) {

		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;

		String			strSQL		= "";
		int				result		= 0;

		database = DatabaseHelper.getDatabase(context);

		strSQL = " SELECT  COUNT(*) AS CNT " +
				" FROM PEN_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND SPINE_INDEX = " + pen.spineIndex + " " +
				" AND PEN_DATE = ? " +
				" AND DELETE_YN = 'N' ";

		try {

			// The count covers live rows with the pen's full key. It is 0 when the pen is missing,
			// soft-deleted, or the query failed.
			cursor = database.rawQuery(strSQL, new String[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() )
				result = cursor.getInt(cursor.getColumnIndex("CNT"));

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		return result;
	}

	/**
	 * 메모가 없는 펜 정보를 목록에 담는다.
	 */
	@Override
	public void insertBookmarks(ArrayList arrayList, EntityBookInfo book) {

		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;

		String			strSQL		= "";

		database = DatabaseHelper.getDatabase(context);

		// Collects live pens without a memo (empty MEMO_DATE) across every spine of the book. The
		// left join attaches the page row for the current layout when one exists, and the CASE
		// turns a missing COMPLETE_YN into 'N'.
		strSQL = " SELECT  " +
				"A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, " +
				"         A.TOC_TEXT, A.SELECTION_TEXT, B.PAGE, B.DISTANCE_PAGE, " +
				"         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 " +
				" FROM PEN_LIST A " +
				" LEFT OUTER JOIN PEN_PAGE_LIST B " +
				" ON  A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + book.screenOrientation + " " +
				" AND B.PAGE_SPREAD = " + book.pageSpread + " " +
				" AND B.FONT_SIZE = " + book.fontSize + " " +
				" AND B.LINE_HEIGHT = " + book.lineHeight + " " +
				" AND B.FONT_TYPE = " + book.fontType + " " +
				" AND B.TEXT_ALIGN = " + book.textAlign + " " +
				" AND A.SPINE_INDEX = B.SPINE_INDEX " +
				" AND A.PEN_DATE = B.PEN_DATE " +
				" WHERE A.COMPANY_ID = ? " +
				" AND A.LOGIN_ID = ? " +
				" AND A.BOOK_ID = ? " +
				" AND A.DELETE_YN = 'N' " +
				" AND A.MEMO_DATE = '' " +
				" ORDER BY A.PEN_DATE ";

		try {

			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });

			// Rows are appended to the caller's list without clearing it first, in PEN_DATE order.
			// An exception stops the loop and leaves the rows added so far in place.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

				AnnotationEntity pen = new AnnotationEntity();

				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				// The selection text is trimmed here for list display; the stored value is left as
				// it was.
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
				pen.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				pen.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				pen.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				pen.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));

				arrayList.add(pen);

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

	}

	/**
	 * 메모 내용을 저장한다.
	 */
	@Override
	public void renameBook(String key, String memo) {

		SQLiteDatabase	database	= null;
		SQLiteStatement	statement	= null;

		String			strSQL		= "";
		String			updateDate	= "";
		DelimitedText	dt			= null;

		database = DatabaseHelper.getDatabase(context);
		// The key's first row supplies fields 0 to 4: company, login, book, spine index and pen
		// date. The same layout is read by deleteBook, getBookPath and getUpdateDateByKey.
		dt = new DelimitedText(key);

		// The timestamp is taken once and becomes the new MEMO_DATE. A non-empty MEMO_DATE drops
		// the pen from insertBookmarks and makes getBookmarks set hasMemo.
		updateDate = ReaderUtil.currentTimestamp();

		try {

			database.beginTransaction();

			// Only live rows are updated, so a memo saved for a soft-deleted pen changes nothing.
			// SEND_YN is reset so the edit is marked as unsent.
			strSQL = " UPDATE PEN_LIST SET " +
					"   MEMO_TEXT  = ? " +
					"  ,MEMO_DATE  = ? " +
					"  ,SEND_YN  = 'N' " +
					" WHERE COMPANY_ID = ? " +
					" AND LOGIN_ID = ? " +
					" AND BOOK_ID = ? " +
					" AND SPINE_INDEX = ? " +
					" AND PEN_DATE = ? " +
					" AND DELETE_YN = 'N' ";
			statement = database.compileStatement(strSQL);

			statement.bindString(1, memo);
			statement.bindString(2, updateDate);
			statement.bindString(3, dt.getRow(0).getString(0));
			statement.bindString(4, dt.getRow(0).getString(1));
			statement.bindString(5, dt.getRow(0).getString(2));
			// Unlike the other key-based methods, the spine index is bound here as a long instead
			// of being concatenated into the SQL.
			statement.bindLong(6, dt.getRow(0).getInt(3));
			statement.bindString(7, dt.getRow(0).getString(4));
			statement.execute();

			database.setTransactionSuccessful();

		}
		catch (Exception e) {
		}
		finally {

			if ( statement != null )
				statement.close();

			if ( database != null )
				database.endTransaction();

		}

	}

	/**
	 * 펜 등록 정보를 삭제한다.
	 */
	@Override
	public void deleteBook(String key) {

		SQLiteDatabase	database	= null;
		String			strSQL		= "";
		DelimitedText	dt			= null;
		Object[]		args		= null;

		database = DatabaseHelper.getDatabase(context);
		dt = new DelimitedText(key);

		try {

			database.beginTransaction();

			// getUpdateDateByKey parses the same key and runs after beginTransaction, so its read
			// happens inside this transaction. An empty result chooses physical deletion; a stored
			// date chooses the soft delete in the else branch.
			if ( getUpdateDateByKey(key).equals("") ) {

				strSQL = " DELETE FROM PEN_LIST " +
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SPINE_INDEX = " + dt.getRow(0).getInt(3) + " " +
						" AND   PEN_DATE = ? ";
				// The argument order must match the placeholders: company, login, book, then pen
				// date. The spine index is already in the SQL text.
				args = new Object[] { dt.getRow(0).getString(0), dt.getRow(0).getString(1), dt.getRow(0).getString(2), dt.getRow(0).getString(4) };
				database.execSQL(strSQL, args);

			}
			else {

				strSQL = " UPDATE PEN_LIST SET " +
						"   DELETE_YN  = 'Y' " +
						"  ,SEND_YN  = 'N' " +
						" WHERE COMPANY_ID = ? " +
						" AND   LOGIN_ID = ? " +
						" AND   BOOK_ID = ? " +
						" AND   SPINE_INDEX = " + dt.getRow(0).getInt(3) + " " +
						" AND   PEN_DATE = ? ";
				args = new Object[] { dt.getRow(0).getString(0), dt.getRow(0).getString(1), dt.getRow(0).getString(2), dt.getRow(0).getString(4) };
				database.execSQL(strSQL, args);

			}

			// As in updateBookmark, the pen's page rows are removed for every layout whichever
			// branch ran above.
			strSQL = " DELETE FROM PEN_PAGE_LIST " +
					" WHERE COMPANY_ID = ? " +
					" AND   LOGIN_ID = ? " +
					" AND   BOOK_ID = ? " +
					" AND   SPINE_INDEX = " + dt.getRow(0).getInt(3) + " " +
					" AND   PEN_DATE = ? ";
			args = new Object[] { dt.getRow(0).getString(0), dt.getRow(0).getString(1), dt.getRow(0).getString(2), dt.getRow(0).getString(4) };
			database.execSQL(strSQL, args);

			database.setTransactionSuccessful();

		}
		catch (Exception e) {
		}
		finally {
			if ( database != null )
				database.endTransaction();
		}

	}

	/**
	 * 펜 정보 목록을 조회한다.
	 */
	@Override
	public void deleteBookmarks(ArrayList arrayList, EntityBookInfo book) {

		SQLiteDatabase				database	= null;
		Cursor						cursor		= null;

		String						strSQL		= "";
		AnnotationEntity			pen			= null;

		database = DatabaseHelper.getDatabase(context);

		// Reads every live pen of the book across all spines, with memo fields, whether or not it
		// has a memo. It uses the same layout left join as insertBookmarks, and appends the rows
		// to the caller's list in PEN_DATE order.
		strSQL = " SELECT  " +
				"A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, " +
				"         A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, B.PAGE, B.DISTANCE_PAGE, " +
				"         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 " +
				" FROM PEN_LIST A " +
				" LEFT OUTER JOIN PEN_PAGE_LIST B " +
				" ON  A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + book.screenOrientation + " " +
				" AND B.PAGE_SPREAD = " + book.pageSpread + " " +
				" AND B.FONT_SIZE = " + book.fontSize + " " +
				" AND B.LINE_HEIGHT = " + book.lineHeight + " " +
				" AND B.FONT_TYPE = " + book.fontType + " " +
				" AND B.TEXT_ALIGN = " + book.textAlign + " " +
				" AND A.SPINE_INDEX = B.SPINE_INDEX " +
				" AND A.PEN_DATE = B.PEN_DATE " +
				" WHERE A.COMPANY_ID = ? " +
				" AND   A.LOGIN_ID = ? " +
				" AND   A.BOOK_ID = ? " +
				" AND   A.DELETE_YN = 'N' " +
				" ORDER BY A.PEN_DATE ";

		try {

			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

				pen = new AnnotationEntity();

				pen.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				pen.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				pen.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				pen.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
				pen.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
				pen.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
				// The selection text is trimmed as in insertBookmarks, so both lists show the same
				// text for a pen.
				pen.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
				pen.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
				pen.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
				pen.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
				pen.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
				pen.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
				pen.color = ColorCodec.decodeColorValue(cursor.getString(cursor.getColumnIndex("COL_2")));

				arrayList.add(pen);

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

	}

	/**
	 * Returns the MEMO_TEXT of the live pen named by the key. The result is an empty string when
	 * no live row matches or the query fails.
	 */
	@Override
	public String getBookPath(String key) {
		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;
		String			strSQL		= "";
		String			strResult	= "";
		DelimitedText	dt			= null;
		String[]		args		= null;

		database = DatabaseHelper.getDatabase(context);
		dt = new DelimitedText(key);

		strSQL = " SELECT  " +
				"MEMO_TEXT " +
				" FROM PEN_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND LOGIN_ID = ? " +
				" AND BOOK_ID = ? " +
				" AND SPINE_INDEX = " + dt.getRow(0).getInt(3) + " " +
				" AND PEN_DATE = ? " +
				" AND DELETE_YN = 'N' ";
		args = new String[] { dt.getRow(0).getString(0), dt.getRow(0).getString(1), dt.getRow(0).getString(2), dt.getRow(0).getString(4) };

		try {

			cursor = database.rawQuery(strSQL, args);
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() ) {

				strResult = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		return strResult;
	}

	/**
	 * 키에 해당하는 펜의 업데이트 날짜를 가져온다.
	 */
	public String getUpdateDateByKey(String key) {

		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;

		String			strSQL		= "";
		String			strResult	= "";
		DelimitedText	dt			= null;
		String[]		args		= null;

		database = DatabaseHelper.getDatabase(context);
		dt = new DelimitedText(key);

		strSQL = " SELECT  " +
				"UPDATE_DATE " +
				" FROM PEN_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND   LOGIN_ID = ? " +
				" AND   BOOK_ID = ? " +
				" AND   SPINE_INDEX = " + dt.getRow(0).getInt(3) + " " +
				" AND   PEN_DATE = ? ";
		args = new String[] { dt.getRow(0).getString(0), dt.getRow(0).getString(1), dt.getRow(0).getString(2), dt.getRow(0).getString(4) };

		try {

			cursor = database.rawQuery(strSQL, args);
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() ) {

				strResult = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		return strResult;
	}

	/**
	 * 업데이트 날짜를 가져온다.
	 */
	public String getUpdateDate(AnnotationEntity pen) {

		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;

		String			strSQL		= "";
		String			strResult	= "";

		database = DatabaseHelper.getDatabase(context);

		strSQL = " SELECT  " +
				"UPDATE_DATE " +
				" FROM PEN_LIST " +
				" WHERE COMPANY_ID = ? " +
				" AND   LOGIN_ID = ? " +
				" AND   BOOK_ID = ? " +
				" AND   SPINE_INDEX = " + pen.spineIndex + " " +
				" AND   PEN_DATE = ? ";

		try {

			cursor = database.rawQuery(strSQL, new String[] { pen.companyId, pen.loginId, pen.bookId, pen.penDate });
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() ) {

				strResult = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));

			}

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		return strResult;
	}

	/**
	 * 조건에 맞는 펜 데이터를 카운트한다.
	 */
	public int countPens(EntityBookInfo book, int spineIndex) {

		SQLiteDatabase	database	= null;
		Cursor			cursor		= null;

		String			strSQL		= "";
		int				result		= 0;

		database = DatabaseHelper.getDatabase(context);

		strSQL = " SELECT  COUNT(*) AS CNT " +
				" FROM PEN_LIST A " +
				" LEFT OUTER JOIN PEN_PAGE_LIST B " +
				" ON  A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + book.screenOrientation + " " +
				" AND B.PAGE_SPREAD = " + book.pageSpread + " " +
				" AND B.FONT_SIZE = " + book.fontSize + " " +
				" AND B.LINE_HEIGHT = " + book.lineHeight + " " +
				" AND B.FONT_TYPE = " + book.fontType + " " +
				" AND B.TEXT_ALIGN = " + book.textAlign + " " +
				" AND A.SPINE_INDEX = B.SPINE_INDEX " +
				" AND A.PEN_DATE = B.PEN_DATE " +
				" WHERE A.COMPANY_ID = ? " +
				" AND   A.LOGIN_ID = ? " +
				" AND   A.BOOK_ID = ? " +
				" AND   A.SPINE_INDEX = " + spineIndex + " " +
				" AND   A.DELETE_YN = 'N' " +
				" AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
				" ORDER BY A.PEN_DATE ";

		try {

			cursor = database.rawQuery(strSQL, new String[] { book.companyId, book.loginId, book.bookId });
			cursor.moveToFirst();

			if ( !cursor.isAfterLast() )
				result = cursor.getInt(cursor.getColumnIndex("CNT"));

		}
		catch (Exception e) {
		}
		finally {
			if ( cursor != null )
				cursor.close();
		}

		// Zero also covers a failed query, so getBookmarks then takes its page-filtered join
		// branch.
		return result;
	}

}
