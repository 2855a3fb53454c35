/*
 * Applies the local side of bookmark, highlight and reading-position synchronisation for the
 * company and login ids held in AppPrefs. getSyncQuery builds one SQL text that collects unsent
 * rows from BOOKMARK_LIST, PEN_LIST and BOOK_LIST in a shared column layout. The apply*Record
 * methods write received SyncRecord values into those tables. The on*Row methods settle a single
 * local row by deleting it or stamping it as sent. Each write runs in its own transaction, and
 * every update or insert sets SEND_YN to 'Y', the flag getSyncQuery filters on, so those rows stop
 * being reported as unsent.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.data.SyncRecord;

public final class SyncRecordDao extends SyncRecordStore {

    /**
     * The context used by every method here is inherited, not declared in this class, and is
     * handed up through this call.
     */
    public SyncRecordDao(Context context) {
        super(context);
    }

    /** Unsent bookmarks and pen marks of the current user, plus the latest unsent reading position. */
    @Override
    protected String getSyncQuery() {
        // sqlEscapeString wraps each id in quotes and escapes it, so it can be spliced straight
        // into the text; both ids restrict all three parts. KIND is 01 for BOOKMARK_LIST rows, 02
        // or 03 for PEN_LIST rows and 04 for the BOOK_LIST row. GUBN is 'A' when DELETE_YN is 'N'
        // and 'D' otherwise; the position row is always 'A'.
        final String companyId = DatabaseUtils.sqlEscapeString(AppPrefs.getCompanyId(context));
        final String loginId = DatabaseUtils.sqlEscapeString(AppPrefs.getLoginId(context));
        // The three SELECTs of the UNION ALL must return the same fifteen columns in the same
        // order, because the compound takes its names from the first. Only books with AUTHORING_YN
        // 'N' contribute. The position part puts NOW_TOTAL_PAGE in TOC_TEXT and NOW_PAGE in
        // SELECTION_TEXT. It is nested in subqueries because SQLite accepts ORDER BY and LIMIT
        // only at the end of a compound select. Nesting lets LIMIT 1 keep the single newest row by
        // READ_DATE, and only books with a non-empty ANCHORNODE_ID qualify.
        return " SELECT  B.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE AS SOURCEDT, A.BOOKMARK_DATE AS CREATEDT,  " +
                "        A.TOC_TEXT, A.BOOKMARK_TEXT AS SELECTION_TEXT, '' AS MEMO_TEXT,  " +
                "        A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE,  " +
                "        '01' AS KIND,  " +
                "        CASE WHEN A.DELETE_YN = 'N' THEN 'A' ELSE 'D' END AS GUBN,  " +
                "        A.UPDATE_DATE,  " +
                "        '0' AS COL_2  FROM BOOKMARK_LIST A, BOOK_LIST B  WHERE A.COMPANY_ID = B.COMPANY_ID  " +
                " AND   A.LOGIN_ID = B.LOGIN_ID  " +
                " AND   A.BOOK_ID = B.BOOK_ID  " +
                " AND   B.AUTHORING_YN = 'N'  " +
                " AND   A.SEND_YN = 'N'  " +
                " AND   A.COMPANY_ID = "+companyId+"  " +
                " AND   A.LOGIN_ID = "+loginId+"  " +
                " UNION ALL  SELECT  B.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE AS SOURCEDT, A.MEMO_DATE AS CREATEDT,  " +
                "        A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT,  " +
                "        A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE,  " +
                "        CASE WHEN A.MEMO_DATE = '' THEN '02' ELSE '03' END AS KIND,  " +
                "        CASE WHEN A.DELETE_YN = 'N' THEN 'A' ELSE 'D' END AS GUBN,  " +
                "        A.UPDATE_DATE,  " +
                "        A.COL_2  FROM PEN_LIST A, BOOK_LIST B  WHERE A.COMPANY_ID = B.COMPANY_ID  " +
                " AND   A.LOGIN_ID = B.LOGIN_ID  " +
                " AND   A.BOOK_ID = B.BOOK_ID  " +
                " AND   B.AUTHORING_YN = 'N'  " +
                " AND   A.SEND_YN = 'N'  " +
                " AND   A.COMPANY_ID = "+companyId+"  " +
                " AND   A.LOGIN_ID = "+loginId+"  " +
                " UNION ALL  SELECT * FROM (  " +
                "        SELECT * FROM (  " +
                "        SELECT  A.BOOK_ID, A.NOW_SPINE_INDEX AS SPINE_INDEX, A.READ_DATE AS SOURCEDT, A.READ_DATE AS CREATEDT,  " +
                "        NOW_TOTAL_PAGE AS TOC_TEXT, NOW_PAGE AS SELECTION_TEXT, '' AS MEMO_TEXT,  " +
                "        A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE,  " +
                "        '04' AS KIND,  " +
                "        'A' AS GUBN,  " +
                "        A.UPDATE_DATE,  " +
                "        '0' AS COL_2  FROM BOOK_LIST A  WHERE A.COMPANY_ID = "+companyId+"  " +
                " AND   A.LOGIN_ID = "+loginId+"  " +
                " AND   A.AUTHORING_YN = 'N'  " +
                " AND   A.SEND_YN = 'N'  " +
                " AND   A.ANCHORNODE_ID != ''  " +
                " ORDER BY A.READ_DATE DESC  )  LIMIT 1 OFFSET 0  ) " ;
    }

    /** BOOKMARK_LIST delete, update or insert by the record's GUBN (parameter-bound, transactional). */
    @Override
    protected void applyBookmarkRecord(SyncRecord reqData) {
        // Rows are keyed by company, login, encrypted book id, spine index and BOOKMARK_DATE. A
        // GUBN other than D, U or A compiles nothing and commits an empty transaction.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            // A null gubn throws here, inside the try, so it ends like any other failure with
            // nothing written.
            if (reqData.gubn.equals("D")) {
                // DELETE
                statement = database.compileStatement(
                        " DELETE FROM BOOKMARK_LIST" +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND SPINE_INDEX = ? " +
                        " AND BOOKMARK_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                // BOOK_ID is matched against DrmUtil.encrypt of the record's id, not the id
                // itself. onBookmarkRow and onHighlightRow instead bind the id they receive
                // unchanged.
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                // Spine index and the two offsets are bound as longs through
                // ReaderUtil.parseLongOrZero.
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                // sourceDate is the BOOKMARK_DATE that identifies the bookmark, the same column
                // getSyncQuery reports as SOURCEDT.
                statement.bindString(5, reqData.sourceDate);
                statement.execute();
                // The first statement is closed and cleared before the second is compiled, so the
                // finally block closes only the one still open.
                statement.close();
                statement = null;

                // The same key removes the matching BOOKMARK_PAGE_LIST rows inside the same
                // transaction, so both tables change together or not at all.
                statement = database.compileStatement(
                        " DELETE FROM BOOKMARK_PAGE_LIST" +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND SPINE_INDEX = ? " +
                        " AND BOOKMARK_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindString(5, reqData.sourceDate);
                statement.execute();
            }
            else if (reqData.gubn.equals("U")) {
                // UPDATE
                statement = database.compileStatement(
                        " UPDATE BOOKMARK_LIST SET " +
                        "   TOC_TEXT = ? " +
                        "   ,BOOKMARK_TEXT = ? " +
                        "   ,ANCHORNODE_ID = ? " +
                        "   ,ANCHOROFFSET_VALUE = ? " +
                        "   ,FOCUSNODE_ID = ? " +
                        "   ,FOCUSOFFSET_VALUE = ? " +
                        "   ,UPDATE_DATE = ? " +
                        "   ,SEND_YN = ? " +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND SPINE_INDEX = ? " +
                        " AND BOOKMARK_DATE = ? "
                );
                // Thirteen parameters: the eight SET values first, then the five key values.
                statement.bindString(1, reqData.tocText);
                // selectionText fills BOOKMARK_TEXT, the column getSyncQuery reports as
                // SELECTION_TEXT.
                statement.bindString(2, reqData.selectionText);
                statement.bindString(3, reqData.anchorNodeId);
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(5, reqData.focusNodeId);
                statement.bindLong(6, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                // UPDATE_DATE takes the record's createDate, not the local clock.
                statement.bindString(7, reqData.createDate);
                // getSyncQuery selects only SEND_YN 'N' rows, so this keeps the received change
                // from being reported back as unsent.
                statement.bindString(8, "Y");
                statement.bindString(9, companyId);
                statement.bindString(10, loginId);
                statement.bindString(11, DrmUtil.encrypt(reqData.bookId));
                statement.bindLong(12, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindString(13, reqData.sourceDate);
                statement.execute();
            }
            else if (reqData.gubn.equals("A")) {
                // INSERT
                statement = database.compileStatement(
                        " INSERT INTO BOOKMARK_LIST( " +
                        "   COMPANY_ID " +
                        "   ,LOGIN_ID " +
                        "   ,BOOK_ID " +
                        "   ,SPINE_INDEX " +
                        "   ,BOOKMARK_DATE " +
                        "   ,TOC_TEXT " +
                        "   ,BOOKMARK_TEXT " +
                        "   ,ANCHORNODE_ID " +
                        "   ,ANCHOROFFSET_VALUE " +
                        "   ,FOCUSNODE_ID " +
                        "   ,FOCUSOFFSET_VALUE " +
                        "   ,UPDATE_DATE " +
                        "   ,DELETE_YN " +
                        "   ,SEND_YN " +
                        " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                );
                // Fourteen values are bound in the order of the column list, key columns first as
                // in the delete.
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindString(5, reqData.sourceDate);
                statement.bindString(6, reqData.tocText);
                statement.bindString(7, reqData.selectionText);
                statement.bindString(8, reqData.anchorNodeId);
                statement.bindLong(9, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(10, reqData.focusNodeId);
                statement.bindLong(11, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                statement.bindString(12, reqData.createDate);
                // New rows start live (DELETE_YN 'N') and already sent (SEND_YN 'Y').
                statement.bindString(13, "N");
                statement.bindString(14, "Y");
                statement.execute();
            }

            // Reached only when the chosen branch ran without throwing. This mark is what lets
            // endTransaction commit instead of roll back.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Rolled back below
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /** PEN_LIST delete, update or insert by the record's GUBN; kind 02 carries no memo. */
    @Override
    protected void applyHighlightRecord(SyncRecord reqData, String sType) {
        // PEN_LIST rows are keyed for delete and update by company, login, encrypted book id and
        // PEN_DATE. Unlike bookmarks, SPINE_INDEX is not in that key, though the insert stores it.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            if (reqData.gubn.equals("D")) {
                // DELETE
                statement = database.compileStatement(
                        " DELETE FROM PEN_LIST" +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND PEN_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                // sourceDate is matched as PEN_DATE, the column getSyncQuery reports as SOURCEDT
                // for pen rows.
                statement.bindString(4, reqData.sourceDate);
                statement.execute();
                statement.close();
                statement = null;

                // Matching PEN_PAGE_LIST rows are removed in the same transaction, after the first
                // statement has been closed and cleared.
                statement = database.compileStatement(
                        " DELETE FROM PEN_PAGE_LIST" +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND PEN_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                statement.bindString(4, reqData.sourceDate);
                statement.execute();
            }
            else if (reqData.gubn.equals("U")) {
                // UPDATE
                statement = database.compileStatement(
                        " UPDATE PEN_LIST SET " +
                        "   TOC_TEXT = ? " +
                        "   ,SELECTION_TEXT = ? " +
                        "   ,MEMO_TEXT = ? " +
                        "   ,MEMO_DATE = ? " +
                        "   ,ANCHORNODE_ID = ? " +
                        "   ,ANCHOROFFSET_VALUE = ? " +
                        "   ,FOCUSNODE_ID = ? " +
                        "   ,FOCUSOFFSET_VALUE = ? " +
                        "   ,UPDATE_DATE = ? " +
                        "   ,SEND_YN = ? " +
                        "   ,COL_2 = ? " +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND PEN_DATE = ? "
                );
                // Fifteen parameters: the eleven SET values first, then the four key values.
                statement.bindString(1, reqData.tocText);
                statement.bindString(2, reqData.selectionText);
                // Type 02 is a highlight with no memo, so MEMO_TEXT and MEMO_DATE are blanked.
                // getSyncQuery reports a row as KIND 02 only while MEMO_DATE is '', so a non-empty
                // createDate written here makes it report as 03.
                if (sType.equals("02")) {
                    statement.bindString(3, "");
                    statement.bindString(4, "");
                } else {
                    statement.bindString(3, reqData.memoText);
                    // MEMO_DATE takes createDate, the value getSyncQuery reports as CREATEDT for
                    // pen rows. An sType other than 02 with an empty createDate still stores
                    // MEMO_DATE '' and so comes back as KIND 02.
                    statement.bindString(4, reqData.createDate);
                }
                statement.bindString(5, reqData.anchorNodeId);
                statement.bindLong(6, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(7, reqData.focusNodeId);
                statement.bindLong(8, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                // UPDATE_DATE takes createDate whatever sType is, even when MEMO_DATE is blanked.
                statement.bindString(9, reqData.createDate);
                statement.bindString(10, "Y");
                // COL_2 is copied from the record. getSyncQuery reports it back for pen rows but
                // returns '0' for the other kinds.
                statement.bindString(11, reqData.col2);
                statement.bindString(12, companyId);
                statement.bindString(13, loginId);
                statement.bindString(14, DrmUtil.encrypt(reqData.bookId));
                statement.bindString(15, reqData.sourceDate);
                statement.execute();
            }
            else if (reqData.gubn.equals("A")) {
                // INSERT
                statement = database.compileStatement(
                        " INSERT INTO PEN_LIST( " +
                        "   COMPANY_ID " +
                        "   ,LOGIN_ID " +
                        "   ,BOOK_ID " +
                        "   ,SPINE_INDEX " +
                        "   ,PEN_DATE " +
                        "   ,TOC_TEXT " +
                        "   ,SELECTION_TEXT " +
                        "   ,MEMO_TEXT " +
                        "   ,MEMO_DATE " +
                        "   ,ANCHORNODE_ID " +
                        "   ,ANCHOROFFSET_VALUE " +
                        "   ,FOCUSNODE_ID " +
                        "   ,FOCUSOFFSET_VALUE " +
                        "   ,UPDATE_DATE " +
                        "   ,DELETE_YN " +
                        "   ,SEND_YN " +
                        "   ,COL_2 " +
                        " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, DrmUtil.encrypt(reqData.bookId));
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindString(5, reqData.sourceDate);
                statement.bindString(6, reqData.tocText);
                statement.bindString(7, reqData.selectionText);
                // Same rule as in the update: for sType 02 both memo columns are stored empty,
                // which makes getSyncQuery report the row as KIND 02.
                if (sType.equals("02")) {
                    statement.bindString(8, "");
                    statement.bindString(9, "");
                } else {
                    statement.bindString(8, reqData.memoText);
                    statement.bindString(9, reqData.createDate);
                }
                statement.bindString(10, reqData.anchorNodeId);
                statement.bindLong(11, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(12, reqData.focusNodeId);
                statement.bindLong(13, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                statement.bindString(14, reqData.createDate);
                // New pen rows start live and already sent, as bookmark inserts do.
                statement.bindString(15, "N");
                statement.bindString(16, "Y");
                statement.bindString(17, reqData.col2);
                statement.execute();
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Rolled back below
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    @Override
    protected void onBookmarkRow(String bookId, int spineIndex, String date, String kind) {
        // kind 'D' removes the bookmark row outright. Any other value keeps the row and marks it
        // sent, with the local time as UPDATE_DATE. The key includes spineIndex, and date is
        // matched as BOOKMARK_DATE.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            if (kind.equals("D")) {
                // DELETE
                statement = database.compileStatement(
                        " DELETE FROM BOOKMARK_LIST" +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? " +
                                " AND SPINE_INDEX = ? " +
                                " AND BOOKMARK_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                // bookId is bound as passed, with no DrmUtil.encrypt, so it has to be in the form
                // already stored in BOOK_ID to match.
                statement.bindString(3, bookId);
                statement.bindLong(4, spineIndex);
                statement.bindString(5, date);
            }
            else {
                // UPDATE
                statement = database.compileStatement(
                        " UPDATE BOOKMARK_LIST SET " +
                                "   UPDATE_DATE = ? " +
                                "   ,SEND_YN = 'Y' " +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? " +
                                " AND SPINE_INDEX = ? " +
                                " AND BOOKMARK_DATE = ? "
                );
                // The timestamp comes from ReaderUtil at this moment, not from any received value.
                statement.bindString(1, ReaderUtil.currentTimestamp());
                statement.bindString(2, companyId);
                statement.bindString(3, loginId);
                statement.bindString(4, bookId);
                statement.bindLong(5, spineIndex);
                statement.bindString(6, date);
            }
            // Shared by both branches, since each leaves a compiled statement behind.
            statement.execute();

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // NOP / 오류발생시 row를 Rollback
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    @Override
    protected void onRemovalRow(String bookId, String date) {
        // Marks the book's BOOK_LIST row as sent. With SEND_YN 'Y' the row no longer qualifies for
        // the KIND 04 part of getSyncQuery. The book id is bound as given, without
        // DrmUtil.encrypt.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);
        SQLiteStatement statement = null;

        try {
            database.beginTransaction();

            statement = database.compileStatement(
                    " UPDATE BOOK_LIST SET " +
                            "   UPDATE_DATE = ? " +
                            "   ,SEND_YN = 'Y' " +
                            " WHERE COMPANY_ID = ? " +
                            " AND LOGIN_ID = ? " +
                            " AND BOOK_ID = ? "
            );
            // The caller's date becomes UPDATE_DATE, whereas onBookmarkRow and onHighlightRow take
            // ReaderUtil.currentTimestamp().
            statement.bindString(1, date);
            statement.bindString(2, companyId);
            statement.bindString(3, loginId);
            statement.bindString(4, bookId);
            statement.execute();

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // NOP / 오류발생시 row를 Rollback
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    @Override
    protected void applyRemovalRecord(SyncRecord reqData) {
        // Writes a received reading position into the book's BOOK_LIST row and marks it sent. The
        // fields follow the KIND 04 layout of getSyncQuery: tocText carries the total page count,
        // selectionText the current page, and createDate the READ_DATE.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            if (ReaderUtil.parseLongOrZero(reqData.tocText) == 0) { // no total page count: NOW_PAGE / NOW_TOTAL_PAGE stay as they are
                statement = database.compileStatement(
                        " UPDATE BOOK_LIST SET " +
                                "   NOW_SPINE_INDEX = ? " +
                                "   ,NOW_SPINE_PAGE = ? " +
                                "   ,READ_DATE = ? " +
                                "   ,ANCHORNODE_ID = ? " +
                                "   ,ANCHOROFFSET_VALUE = ? " +
                                "   ,FOCUSNODE_ID = ? " +
                                "   ,FOCUSOFFSET_VALUE = ? " +
                                "   ,SEND_YN = ? " +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? "
                );
                statement.bindLong(1, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindLong(2, -99);
                // READ_DATE takes the record's createDate. getSyncQuery sorts on READ_DATE to
                // choose the single newest position, so this value decides which book wins that
                // pick.
                statement.bindString(3, reqData.createDate);
                statement.bindString(4, reqData.anchorNodeId);
                statement.bindLong(5, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(6, reqData.focusNodeId);
                statement.bindLong(7, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                statement.bindString(8, "Y");
                statement.bindString(9, companyId);
                statement.bindString(10, loginId);
                // The row is found by the encrypted book id, as in the bookmark and pen records.
                statement.bindString(11, DrmUtil.encrypt(reqData.bookId));
            } else {
                // Example: tocText "320" and selectionText "45", parsing to 320 and 45, take this
                // branch and store NOW_TOTAL_PAGE 320 and NOW_PAGE 45. tocText "0" takes the
                // branch above and leaves both columns as they were.
                statement = database.compileStatement(
                        " UPDATE BOOK_LIST SET " +
                                "   NOW_SPINE_INDEX = ? " +
                                "   ,NOW_SPINE_PAGE = ? " +
                                "   ,READ_DATE = ? " +
                                "   ,NOW_PAGE = ? " +
                                "   ,NOW_TOTAL_PAGE = ? " +
                                "   ,ANCHORNODE_ID = ? " +
                                "   ,ANCHOROFFSET_VALUE = ? " +
                                "   ,FOCUSNODE_ID = ? " +
                                "   ,FOCUSOFFSET_VALUE = ? " +
                                "   ,SEND_YN = ? " +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? "
                );
                statement.bindLong(1, ReaderUtil.parseLongOrZero(reqData.spineIndex));
                statement.bindLong(2, -99);
                statement.bindString(3, reqData.createDate);
                statement.bindLong(4, ReaderUtil.parseLongOrZero(reqData.selectionText));
                statement.bindLong(5, ReaderUtil.parseLongOrZero(reqData.tocText));
                statement.bindString(6, reqData.anchorNodeId);
                statement.bindLong(7, ReaderUtil.parseLongOrZero(reqData.anchorOffset));
                statement.bindString(8, reqData.focusNodeId);
                statement.bindLong(9, ReaderUtil.parseLongOrZero(reqData.focusOffset));
                statement.bindString(10, "Y");
                statement.bindString(11, companyId);
                statement.bindString(12, loginId);
                statement.bindString(13, DrmUtil.encrypt(reqData.bookId));
            }

            // Both branches leave a compiled statement, so this execute runs for every record that
            // reaches it.
            statement.execute();

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // NOP / 오류발생시 row를 Rollback
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    @Override
    protected void onHighlightRow(String bookId, int spineIndex, String date, String kind) {
        // Mirrors onBookmarkRow for PEN_LIST. kind 'D' deletes the row; any other value stamps it
        // sent with the local time. Here the key includes SPINE_INDEX as well as PEN_DATE, and
        // bookId is bound unchanged.
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String companyId = AppPrefs.getCompanyId(context);
        final String loginId = AppPrefs.getLoginId(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            if (kind.equals("D")) {
                statement = database.compileStatement(
                        " DELETE FROM PEN_LIST" +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? " +
                                " AND SPINE_INDEX = ? " +
                                " AND PEN_DATE = ? "
                );
                statement.bindString(1, companyId);
                statement.bindString(2, loginId);
                statement.bindString(3, bookId);
                statement.bindLong(4, spineIndex);
                statement.bindString(5, date);
            }
            else {
                statement = database.compileStatement(
                        " UPDATE PEN_LIST SET " +
                                "   UPDATE_DATE = ? " +
                                "   ,SEND_YN = 'Y' " +
                                " WHERE COMPANY_ID = ? " +
                                " AND LOGIN_ID = ? " +
                                " AND BOOK_ID = ? " +
                                " AND SPINE_INDEX = ? " +
                                " AND PEN_DATE = ? "
                );
                // UPDATE_DATE takes the current local timestamp, as in onBookmarkRow.
                statement.bindString(1, ReaderUtil.currentTimestamp());
                statement.bindString(2, companyId);
                statement.bindString(3, loginId);
                statement.bindString(4, bookId);
                statement.bindLong(5, spineIndex);
                statement.bindString(6, date);
            }
            statement.execute();

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // NOP / 오류발생시 row를 Rollback
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }
}
