/*
 * Builds the query that gathers unsent local reading data and writes sync results back into the
 * local SQLite tables BOOKMARK_LIST, PEN_LIST and BOOK_LIST. getSyncQuery returns bookmarks,
 * highlights and the latest reading position as one uniform row shape, tagged with KIND and GUBN
 * codes. The apply methods write a server SyncRecord by turning GUBN D, U or A into a delete,
 * update or insert. The on methods either delete a local row or mark it SEND_YN = 'Y' so the query
 * stops returning it. Each write runs in its own transaction on the database from DatabaseHelper,
 * reads the company id from AppPrefs on every call, and swallows exceptions, which rolls the
 * transaction back.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.data.SyncRecord;

/**
 * Sync queue over BOOKMARK_LIST and PEN_LIST rows still flagged
 * SEND_YN = 'N', plus the latest reading position from BOOK_LIST.
 */
public final class SyncStore extends SyncRecordStore {

	/**
	 * Hands the context to the superclass; every method below reads it back through the inherited
	 * context field when it opens the database and reads AppPrefs.
	 */
	public SyncStore(Context context) {
		super(context);
	}

	// Doubles single quotes so a value can sit inside an SQL string literal.
	private static String escapeSql(String value) {
		// A null value comes back as null, and StringBuilder.append then writes the four letters
		// null into the literal, so a missing id matches no row. For example, the value O'Neil
		// becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The three SELECTs are joined by UNION ALL, so each must list the same 15 columns in the same
	 * order: book, spine, source date, create date, TOC, selection, memo, two anchor and two focus
	 * fields, KIND, GUBN, update date and COL_2. Bookmarks are KIND 01. Pen rows are 02 when
	 * MEMO_DATE is empty and 03 otherwise. The reading position is 04. GUBN is A while DELETE_YN
	 * is N and D otherwise; the position row is always A.
	 */
	@Override
	protected String getSyncQuery() {
		StringBuilder sql = new StringBuilder();
		// The ids are escaped because they are pasted into the SQL text. The write methods below
		// bind the same ids through placeholders, so they use the raw values.
		String companyId = escapeSql(AppPrefs.getCompanyId(context));
		String loginId = escapeSql(AppPrefs.getLoginId(context));

		// The third branch places NOW_TOTAL_PAGE in the TOC_TEXT column and NOW_PAGE in
		// SELECTION_TEXT, and applyRemovalRecord reads them back from those fields. SQLite applies
		// ORDER BY and LIMIT to a whole compound select, so the subquery wrapping keeps LIMIT 1
		// inside the third branch. That branch therefore returns only the most recently read
		// unsent book that has an anchor.
		sql.append(" SELECT  B.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE AS SOURCEDT, A.BOOKMARK_DATE AS CREATEDT, ")
				.append("         A.TOC_TEXT, A.BOOKMARK_TEXT AS SELECTION_TEXT, '' AS MEMO_TEXT, ")
				.append("         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, ")
				.append("         '01' AS KIND, ")
				.append("         CASE WHEN A.DELETE_YN = 'N' THEN 'A' ELSE 'D' END AS GUBN, ")
				.append("         A.UPDATE_DATE, ")
				.append("         '0' AS COL_2 ")
				.append(" FROM BOOKMARK_LIST A, BOOK_LIST B ")
				.append(" WHERE A.COMPANY_ID = B.COMPANY_ID ")
				.append(" AND   A.BOOK_ID = B.BOOK_ID ")
				.append(" AND   B.AUTHORING_YN = 'N' ")
				.append(" AND   A.SEND_YN = 'N' ")
				.append(" AND   A.COMPANY_ID = '").append(companyId).append("' ")
				.append(" AND   A.COL_1 = '").append(loginId).append("' ")
				.append(" UNION ALL ")
				.append(" SELECT  B.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE AS SOURCEDT, A.MEMO_DATE AS CREATEDT, ")
				.append("         A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, ")
				.append("         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, ")
				.append("         CASE WHEN A.MEMO_DATE = '' THEN '02' ELSE '03' END AS KIND, ")
				.append("         CASE WHEN A.DELETE_YN = 'N' THEN 'A' ELSE 'D' END AS GUBN, ")
				.append("         A.UPDATE_DATE, ")
				.append("         A.COL_2 ")
				.append(" FROM PEN_LIST A, BOOK_LIST B ")
				.append(" WHERE A.COMPANY_ID = B.COMPANY_ID ")
				.append(" AND   A.BOOK_ID = B.BOOK_ID ")
				.append(" AND   B.AUTHORING_YN = 'N' ")
				.append(" AND   A.SEND_YN = 'N' ")
				.append(" AND   A.COMPANY_ID = '").append(companyId).append("' ")
				.append(" AND   A.COL_1 = '").append(loginId).append("' ")
				.append(" UNION ALL ")
				.append(" SELECT * FROM ( ")
				.append(" SELECT * FROM ( ")
				.append(" SELECT  A.BOOK_ID, A.NOW_SPINE_INDEX AS SPINE_INDEX, A.READ_DATE AS SOURCEDT, A.READ_DATE AS CREATEDT, ")
				.append("         NOW_TOTAL_PAGE AS TOC_TEXT, NOW_PAGE AS SELECTION_TEXT, '' AS MEMO_TEXT, ")
				.append("         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, ")
				.append("         '04' AS KIND, ")
				.append("         'A' AS GUBN, ")
				.append("         A.UPDATE_DATE, ")
				.append("         '0' AS COL_2 ")
				.append(" FROM BOOK_LIST A ")
				.append(" WHERE A.COMPANY_ID = '").append(companyId).append("' ")
				.append(" AND   A.COL_1 = '").append(loginId).append("' ")
				.append(" AND   A.AUTHORING_YN = 'N' ")
				.append(" AND   A.SEND_YN = 'N' ")
				.append(" AND   A.ANCHORNODE_ID != '' ")
				.append(" ORDER BY A.READ_DATE DESC ")
				.append(" ) ")
				.append(" LIMIT 1 OFFSET 0 ")
				.append(" ) ");
		// Only rows with SEND_YN = 'N' are returned, so any write that sets SEND_YN to 'Y' removes
		// a row from later results.
		return sql.toString();
	}

	/**
	 * Writes one server bookmark. Rows are matched on company, the value from
	 * DrmUtil.encrypt(bookId), spine index and BOOKMARK_DATE, which is taken from
	 * record.sourceDate. The login id is used only on insert; the update and delete WHERE clauses
	 * do not filter on it.
	 */
	@Override
	protected void applyBookmarkRecord(SyncRecord record) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);

		try {
			// The transaction groups the two deletes in the D branch, so either both tables lose
			// the bookmark or neither does.
			db.beginTransaction();
			if (record.gubn.equals("D")) {
				// DELETE
				sql.append(" DELETE FROM BOOKMARK_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND BOOKMARK_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, DrmUtil.encrypt(record.bookId));
				// The spine index arrives as a string and is bound as a long through
				// ReaderUtil.parseLongOrZero, so it compares with the integer SPINE_INDEX column.
				updater.bindLong(3, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindString(4, record.sourceDate);
				updater.execute();

				// The first statement is closed and nulled before the second is compiled. If the
				// second compile throws, the finally block then has nothing left over to close
				// twice.
				updater.close();
				updater = null;
				// The builder is reset so that the DELETE for BOOKMARK_PAGE_LIST does not get
				// appended to the first DELETE text.
				sql.setLength(0);
				sql.append(" DELETE FROM BOOKMARK_PAGE_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND BOOKMARK_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, DrmUtil.encrypt(record.bookId));
				updater.bindLong(3, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindString(4, record.sourceDate);
				updater.execute();
			} else if (record.gubn.equals("U")) {
				// UPDATE
				sql.append(" UPDATE BOOKMARK_LIST SET ");
				sql.append("    TOC_TEXT  = ? ");
				sql.append("   ,BOOKMARK_TEXT  = ? ");
				sql.append("   ,ANCHORNODE_ID  = ? ");
				sql.append("   ,ANCHOROFFSET_VALUE  = ? ");
				sql.append("   ,FOCUSNODE_ID  = ? ");
				sql.append("   ,FOCUSOFFSET_VALUE  = ? ");
				sql.append("   ,UPDATE_DATE  = ? ");
				sql.append("   ,SEND_YN  = ? ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND BOOKMARK_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, record.tocText);
				updater.bindString(2, record.selectionText);
				updater.bindString(3, record.anchorNodeId);
				updater.bindLong(4, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(5, record.focusNodeId);
				updater.bindLong(6, ReaderUtil.parseLongOrZero(record.focusOffset));
				// UPDATE_DATE takes the record's create date, not the device clock, so the local
				// row carries the server's timestamp.
				updater.bindString(7, record.createDate);
				// The row already reflects server state, so it is marked sent and getSyncQuery
				// will not send it back.
				updater.bindString(8, "Y");

				updater.bindString(9, companyId);
				updater.bindString(10, DrmUtil.encrypt(record.bookId));
				updater.bindLong(11, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindString(12, record.sourceDate);
				updater.execute();
			} else if (record.gubn.equals("A")) {
				// INSERT
				sql.append(" INSERT INTO BOOKMARK_LIST( ");
				sql.append("   COMPANY_ID  ");
				sql.append("  ,LOGIN_ID  ");
				sql.append("  ,BOOK_ID  ");
				sql.append("  ,SPINE_INDEX  ");
				sql.append("  ,BOOKMARK_DATE  ");
				sql.append("  ,TOC_TEXT  ");
				sql.append("  ,BOOKMARK_TEXT  ");
				sql.append("  ,ANCHORNODE_ID  ");
				sql.append("  ,ANCHOROFFSET_VALUE  ");
				sql.append("  ,FOCUSNODE_ID  ");
				sql.append("  ,FOCUSOFFSET_VALUE  ");
				sql.append("  ,UPDATE_DATE  ");
				sql.append("  ,DELETE_YN  ");
				sql.append("  ,SEND_YN  ");
				sql.append("  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, loginId);
				updater.bindString(3, DrmUtil.encrypt(record.bookId));
				updater.bindLong(4, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindString(5, record.sourceDate);
				updater.bindString(6, record.tocText);
				updater.bindString(7, record.selectionText);
				updater.bindString(8, record.anchorNodeId);
				updater.bindLong(9, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(10, record.focusNodeId);
				updater.bindLong(11, ReaderUtil.parseLongOrZero(record.focusOffset));
				updater.bindString(12, record.createDate);
				// New rows start as not deleted and already sent. This keeps a server insert out
				// of the next upload.
				updater.bindString(13, "N");
				updater.bindString(14, "Y");
				updater.execute();
			}
			// Also reached when gubn is none of D, U or A. The transaction then commits with
			// no change.
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			// An exception anywhere above skips setTransactionSuccessful, so endTransaction rolls
			// back every statement in this call. The caller is not told that the write failed.
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Writes one server highlight or memo. Unlike the bookmark version, rows are matched only on
	 * company, encrypted book id and PEN_DATE, and the spine index is used only when inserting. A
	 * delete removes matching rows from both PEN_LIST and PEN_PAGE_LIST.
	 */
	@Override
	protected void applyHighlightRecord(SyncRecord record, String kind) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);

		try {
			db.beginTransaction();
			// A null gubn throws here. The catch then swallows the exception and the transaction
			// rolls back with no change.
			if (record.gubn.equals("D")) {
				// DELETE
				sql.append(" DELETE FROM PEN_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND PEN_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, DrmUtil.encrypt(record.bookId));
				updater.bindString(3, record.sourceDate);
				updater.execute();

				updater.close();
				updater = null;
				sql.setLength(0);
				sql.append(" DELETE FROM PEN_PAGE_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND PEN_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, DrmUtil.encrypt(record.bookId));
				updater.bindString(3, record.sourceDate);
				updater.execute();
			} else if (record.gubn.equals("U")) {
				// UPDATE
				sql.append(" UPDATE PEN_LIST SET ");
				sql.append("    TOC_TEXT  = ? ");
				sql.append("   ,SELECTION_TEXT  = ? ");
				sql.append("   ,MEMO_TEXT  = ? ");
				sql.append("   ,MEMO_DATE  = ? ");
				sql.append("   ,ANCHORNODE_ID  = ? ");
				sql.append("   ,ANCHOROFFSET_VALUE  = ? ");
				sql.append("   ,FOCUSNODE_ID  = ? ");
				sql.append("   ,FOCUSOFFSET_VALUE  = ? ");
				sql.append("   ,UPDATE_DATE  = ? ");
				sql.append("   ,SEND_YN  = ? ");
				sql.append("   ,COL_2  = ? ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND PEN_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, record.tocText);
				updater.bindString(2, record.selectionText);
				// Kind 02 is a plain highlight, so the memo text and memo date are stored empty.
				// This keeps an empty MEMO_DATE, which getSyncQuery reads as KIND 02. For example,
				// kind 03 with memo text note stores note and sets MEMO_DATE to record.createDate.
				if (kind.equals("02")) {
					updater.bindString(3, "");
					updater.bindString(4, "");
				} else {
					updater.bindString(3, record.memoText);
					updater.bindString(4, record.createDate);
				}
				updater.bindString(5, record.anchorNodeId);
				updater.bindLong(6, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(7, record.focusNodeId);
				updater.bindLong(8, ReaderUtil.parseLongOrZero(record.focusOffset));
				updater.bindString(9, record.createDate);
				updater.bindString(10, "Y");
				// COL_2 is copied through unchanged from the record, and getSyncQuery sends it
				// back from PEN_LIST as is.
				updater.bindString(11, record.col2);

				updater.bindString(12, companyId);
				updater.bindString(13, DrmUtil.encrypt(record.bookId));
				updater.bindString(14, record.sourceDate);
				updater.execute();
			} else if (record.gubn.equals("A")) {
				// INSERT
				sql.append(" INSERT INTO PEN_LIST( ");
				sql.append("   COMPANY_ID  ");
				sql.append("  ,LOGIN_ID  ");
				sql.append("  ,BOOK_ID  ");
				sql.append("  ,SPINE_INDEX  ");
				sql.append("  ,PEN_DATE  ");
				sql.append("  ,TOC_TEXT  ");
				sql.append("  ,SELECTION_TEXT  ");
				sql.append("  ,MEMO_TEXT  ");
				sql.append("  ,MEMO_DATE  ");
				sql.append("  ,ANCHORNODE_ID  ");
				sql.append("  ,ANCHOROFFSET_VALUE  ");
				sql.append("  ,FOCUSNODE_ID  ");
				sql.append("  ,FOCUSOFFSET_VALUE  ");
				sql.append("  ,UPDATE_DATE  ");
				sql.append("  ,DELETE_YN  ");
				sql.append("  ,SEND_YN  ");
				sql.append("  ,COL_2  ");
				// There are 17 placeholders, one for each listed column; the bind indexes below
				// must follow the same column order.
				sql.append("  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, loginId);
				updater.bindString(3, DrmUtil.encrypt(record.bookId));
				updater.bindLong(4, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindString(5, record.sourceDate);
				updater.bindString(6, record.tocText);
				updater.bindString(7, record.selectionText);
				// This uses the same kind 02 blanking as the update branch, here for MEMO_TEXT and
				// MEMO_DATE at positions 8 and 9.
				if (kind.equals("02")) {
					updater.bindString(8, "");
					updater.bindString(9, "");
				} else {
					updater.bindString(8, record.memoText);
					updater.bindString(9, record.createDate);
				}
				updater.bindString(10, record.anchorNodeId);
				updater.bindLong(11, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(12, record.focusNodeId);
				updater.bindLong(13, ReaderUtil.parseLongOrZero(record.focusOffset));
				updater.bindString(14, record.createDate);
				updater.bindString(15, "N");
				updater.bindString(16, "Y");
				updater.bindString(17, record.col2);
				updater.execute();
			}
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Runs on a bookmark that has been sent. A D row is deleted from BOOKMARK_LIST only, and
	 * BOOKMARK_PAGE_LIST is not touched. Any other gubn stamps the current time and sets SEND_YN
	 * to 'Y'. The bookId is bound exactly as passed, with no encrypt call, so it must already be
	 * in the stored BOOK_ID form.
	 */
	@Override
	protected void onBookmarkRow(String bookId, int spineIndex,
			String bookmarkDate, String gubn) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);

		try {
			db.beginTransaction();
			if (gubn.equals("D")) {
				// DELETE
				sql.append(" DELETE FROM BOOKMARK_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND BOOKMARK_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, bookId);
				updater.bindLong(3, spineIndex);
				updater.bindString(4, bookmarkDate);
			} else {
				// UPDATE
				sql.append(" UPDATE BOOKMARK_LIST SET ");
				sql.append("    UPDATE_DATE  = ? ");
				sql.append("   ,SEND_YN  = 'Y' ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND BOOKMARK_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, ReaderUtil.currentTimestamp());
				updater.bindString(2, companyId);
				updater.bindString(3, bookId);
				updater.bindLong(4, spineIndex);
				updater.bindString(5, bookmarkDate);
			}
			// Each branch compiles its statement before this point, so one execute serves both the
			// delete and the update. A null gubn fails earlier, at the equals call.
			updater.execute();
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * This is the highlight counterpart of onBookmarkRow. Here the delete also matches on
	 * SPINE_INDEX, while applyHighlightRecord matches on PEN_DATE alone.
	 */
	@Override
	protected void onHighlightRow(String bookId, int spineIndex, String penDate,
			String gubn) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);

		try {
			db.beginTransaction();
			// Only PEN_LIST is deleted from; PEN_PAGE_LIST rows for the same PEN_DATE stay.
			if (gubn.equals("D")) {
				// DELETE
				sql.append(" DELETE FROM PEN_LIST ");
				sql.append(" WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND PEN_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, companyId);
				updater.bindString(2, bookId);
				updater.bindLong(3, spineIndex);
				updater.bindString(4, penDate);
			} else {
				// UPDATE
				sql.append(" UPDATE PEN_LIST SET ");
				sql.append("    UPDATE_DATE  = ? ");
				sql.append("   ,SEND_YN  = 'Y' ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");
				sql.append(" AND SPINE_INDEX = ? ");
				sql.append(" AND PEN_DATE = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindString(1, ReaderUtil.currentTimestamp());
				updater.bindString(2, companyId);
				updater.bindString(3, bookId);
				updater.bindLong(4, spineIndex);
				updater.bindString(5, penDate);
			}
			updater.execute();
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Marks the BOOK_LIST row for the sent reading position as sent. UPDATE_DATE is set to the
	 * given readDate rather than the current time. The match is on company and book id only, so
	 * every login's row for that book is updated.
	 */
	@Override
	protected void onRemovalRow(String bookId, String readDate) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);

		try {
			db.beginTransaction();

			// UPDATE
			sql.append(" UPDATE BOOK_LIST SET ");
			sql.append("     UPDATE_DATE  = ? ");
			sql.append("    ,SEND_YN  = 'Y' ");
			sql.append(" WHERE COMPANY_ID = ? ");
			sql.append(" AND BOOK_ID = ? ");

			updater = db.compileStatement(sql.toString());
			updater.bindString(1, readDate);
			updater.bindString(2, companyId);
			updater.bindString(3, bookId);

			updater.execute();
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Writes a server reading position, which uses the kind 04 layout: tocText holds the total
	 * page count and selectionText the current page. Both branches set NOW_SPINE_PAGE to the fixed
	 * value -99 and mark the row sent.
	 */
	@Override
	protected void applyRemovalRecord(SyncRecord record) {
		StringBuilder sql = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		SQLiteStatement updater = null;
		String companyId = AppPrefs.getCompanyId(context);

		try {
			db.beginTransaction();

			// When the total page count parses to 0, the stored page numbers are left unchanged
			// and only the spine, date and anchor fields are written. For example, tocText 350
			// with selectionText 12 takes the else branch and sets NOW_TOTAL_PAGE to 350 and
			// NOW_PAGE to 12.
			if (ReaderUtil.parseLongOrZero(record.tocText) == 0) {
				// UPDATE
				sql.append(" UPDATE BOOK_LIST SET ");
				sql.append("    NOW_SPINE_INDEX  = ? ");
				sql.append("   ,NOW_SPINE_PAGE  = ? ");
				sql.append("   ,READ_DATE  = ? ");
				sql.append("   ,ANCHORNODE_ID  = ? ");
				sql.append("   ,ANCHOROFFSET_VALUE  = ? ");
				sql.append("   ,FOCUSNODE_ID  = ? ");
				sql.append("   ,FOCUSOFFSET_VALUE  = ? ");
				sql.append("   ,SEND_YN  = ? ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindLong(1, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindLong(2, -99L);
				// READ_DATE takes the record's create date. For the kind 04 row, getSyncQuery
				// filled that date from READ_DATE, so the value makes a round trip unchanged.
				updater.bindString(3, record.createDate);
				updater.bindString(4, record.anchorNodeId);
				updater.bindLong(5, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(6, record.focusNodeId);
				updater.bindLong(7, ReaderUtil.parseLongOrZero(record.focusOffset));
				updater.bindString(8, "Y");

				updater.bindString(9, companyId);
				updater.bindString(10, DrmUtil.encrypt(record.bookId));
			} else {
				// UPDATE
				sql.append(" UPDATE BOOK_LIST SET ");
				sql.append("    NOW_SPINE_INDEX  = ? ");
				sql.append("   ,NOW_SPINE_PAGE  = ? ");
				sql.append("   ,READ_DATE  = ? ");
				sql.append("   ,NOW_PAGE  = ? ");
				sql.append("   ,NOW_TOTAL_PAGE  = ? ");
				sql.append("   ,ANCHORNODE_ID  = ? ");
				sql.append("   ,ANCHOROFFSET_VALUE  = ? ");
				sql.append("   ,FOCUSNODE_ID  = ? ");
				sql.append("   ,FOCUSOFFSET_VALUE  = ? ");
				sql.append("   ,SEND_YN  = ? ");
				sql.append("  WHERE COMPANY_ID = ? ");
				sql.append(" AND BOOK_ID = ? ");

				updater = db.compileStatement(sql.toString());
				updater.bindLong(1, ReaderUtil.parseLongOrZero(record.spineIndex));
				updater.bindLong(2, -99L);
				updater.bindString(3, record.createDate);
				updater.bindLong(4, ReaderUtil.parseLongOrZero(record.selectionText));
				updater.bindLong(5, ReaderUtil.parseLongOrZero(record.tocText));
				updater.bindString(6, record.anchorNodeId);
				updater.bindLong(7, ReaderUtil.parseLongOrZero(record.anchorOffset));
				updater.bindString(8, record.focusNodeId);
				updater.bindLong(9, ReaderUtil.parseLongOrZero(record.focusOffset));
				updater.bindString(10, "Y");

				updater.bindString(11, companyId);
				updater.bindString(12, DrmUtil.encrypt(record.bookId));
			}

			// Both branches compile their own statement before this point, so one execute covers
			// both. A parse or encrypt exception thrown earlier skips it, and the transaction
			// rolls back.
			updater.execute();
			db.setTransactionSuccessful();
		} catch (Exception ignore) {
		} finally {
			if (updater != null)
				updater.close();
			if (db != null) {
				db.endTransaction();
			}
		}
	}
}
