/*
 * Stores and queries reader bookmarks in two SQLite tables, BOOKMARK_LIST and BOOKMARK_PAGE_LIST,
 * on top of BookStore. BOOKMARK_LIST holds one row per bookmark, keyed by company, book, spine
 * index and BOOKMARK_DATE. BOOKMARK_PAGE_LIST records where that bookmark fell under one layout,
 * given by screen orientation, page spread, font size, line height, font type and text align. The
 * bookmark reads join the two tables on those keys plus the current layout from EntityBookInfo,
 * and skip rows flagged DELETE_YN 'Y'. Removal either deletes rows or flags them DELETE_YN 'Y' and
 * SEND_YN 'N', depending on whether UPDATE_DATE is empty.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has no fields of its own; each method gets the database from DatabaseHelper using the context
 * inherited from BookStore.
 */
public final class AltBookMarkStore extends BookStore {

    public AltBookMarkStore(Context context) {
        super(context);
    }

    /**
     * Counts live bookmarks in spine s_idx that either have no page row for the current layout or
     * have a page row with COMPLETE_YN 'N'. Example: spine 3 has two bookmarks, one with a page
     * row marked 'Y' under this layout and one with no page row; the result is 1. Returns 0 when
     * nothing matches or the query throws.
     */
    public int countSpineBookmarks(EntityBookInfo bookInfo, int s_idx) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();

        int totalCount = 0;
        sb.append(" SELECT  COUNT(*) AS CNT ");
        sb.append(" FROM BOOKMARK_LIST A ");
        sb.append(" LEFT OUTER JOIN BOOKMARK_PAGE_LIST B ");
        sb.append(" ON  A.COMPANY_ID = B.COMPANY_ID ");
        sb.append(" AND A.LOGIN_ID = B.LOGIN_ID ");
        sb.append(" AND A.BOOK_ID = B.BOOK_ID ");
        sb.append(" AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation);
        sb.append(" AND B.PAGE_SPREAD = " + bookInfo.pageSpread);
        sb.append(" AND B.FONT_SIZE = " + bookInfo.fontSize);
        sb.append(" AND B.LINE_HEIGHT = " + bookInfo.lineHeight);
        sb.append(" AND B.FONT_TYPE = " + bookInfo.fontType);
        sb.append(" AND B.TEXT_ALIGN = " + bookInfo.textAlign);
        sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
        sb.append(" AND A.BOOKMARK_DATE = B.BOOKMARK_DATE ");
        sb.append(" WHERE A.COMPANY_ID = ? ");
        sb.append(" AND   A.BOOK_ID = ? ");
        sb.append(" AND   A.DELETE_YN = 'N' ");
        sb.append(" AND   A.SPINE_INDEX = " + s_idx + " ");
        sb.append(" AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') ");
        sb.append(" ORDER BY A.BOOKMARK_DATE ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                totalCount = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return totalCount;
    }

    /**
     * Reads only and writes nothing. Returns how many non-deleted bookmarks of the book sit in
     * spine s_idx or spine moveSpine. When both arguments are equal, the IN list names the spine
     * twice but each row is counted once.
     */
    @Override
    public int saveReadPosition(EntityBookInfo bookInfo, int s_idx, int moveSpine) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();

        int totalCount = 0;
        sb.append(" SELECT  COUNT(*) AS CNT ");
        sb.append(" FROM BOOKMARK_LIST ");
        sb.append(" WHERE COMPANY_ID = ? ");
        sb.append(" AND   BOOK_ID = ? ");
        sb.append(" AND   SPINE_INDEX IN (" + s_idx + ", " + moveSpine + ") ");
        sb.append(" AND   DELETE_YN = 'N' ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                totalCount = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return totalCount;
    }

    @Override
    public int insertBookmark(AnnotationEntity bookMark) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();

        int totalCount = 0;
        sb.append(" SELECT  COUNT(*) AS CNT ");
        sb.append(" FROM BOOKMARK_LIST ");
        sb.append(" WHERE COMPANY_ID = ? ");
        sb.append(" AND   BOOK_ID = ? ");
        sb.append(" AND   SPINE_INDEX = " + bookMark.spineIndex + " ");
        sb.append(" AND   BOOKMARK_DATE = ? ");
        sb.append(" AND   DELETE_YN = 'N' ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookMark.companyId), String.valueOf(bookMark.bookId),
                    String.valueOf(bookMark.bookmarkDate)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                totalCount = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return totalCount;
    }

    @Override
    public AnnotationEntity loadBookInfo(EntityBookInfo bookInfo, String bmark_date) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();
        AnnotationEntity book_info = new AnnotationEntity();
        sb.append(" SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, ");
        sb.append("         TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, ");
        sb.append("         FOCUSNODE_ID, FOCUSOFFSET_VALUE ");
        sb.append(" FROM BOOKMARK_LIST ");
        sb.append(" WHERE COMPANY_ID = ? ");
        sb.append(" AND BOOK_ID = ? ");
        sb.append(" AND SPINE_INDEX = " + bookInfo.spineIndex + " ");
        sb.append(" AND BOOKMARK_DATE = ? ");
        sb.append(" AND DELETE_YN = 'N' ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId),
                    String.valueOf(bmark_date)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                book_info.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                book_info.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                book_info.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                book_info.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                book_info.bookmarkDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                book_info.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                book_info.bookmarkText = cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT"));
                book_info.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                book_info.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                book_info.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                book_info.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return book_info;
    }

    @Override
    public void removeBook(EntityBookInfo bookInfo) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;
        SQLiteStatement statement = null;
        StringBuilder sb = new StringBuilder();
        String curDatetime, loginId;

        // This timestamp becomes the row's BOOKMARK_DATE. Together with company, book and spine,
        // it forms the key the other methods use to find bookmarks.
        curDatetime = ReaderUtil.currentTimestamp();
        loginId = AppPrefs.getLoginId(context);

        try {
            database.beginTransaction();

            sb.setLength(0);
            sb.append(" INSERT INTO BOOKMARK_LIST( ");
            sb.append("   COMPANY_ID  ");
            sb.append(",LOGIN_ID  ");
            sb.append(",BOOK_ID  ");
            sb.append(",SPINE_INDEX  ");
            sb.append(",BOOKMARK_DATE  ");
            sb.append(",TOC_TEXT  ");
            sb.append(",BOOKMARK_TEXT  ");
            sb.append(",ANCHORNODE_ID  ");
            sb.append(",ANCHOROFFSET_VALUE  ");
            sb.append(",FOCUSNODE_ID  ");
            sb.append(",FOCUSOFFSET_VALUE  ");
            sb.append(",DELETE_YN  ");
            sb.append(",SEND_YN  ");
            sb.append(",COL_1  ");
            sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement = database.compileStatement(sb.toString());
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, curDatetime);
            statement.bindString(6, "");
            statement.bindString(7, "");
            statement.bindString(8, "0");
            statement.bindLong(9, 0);
            statement.bindString(10, "0");
            statement.bindLong(11, 0);
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            // COL_1 takes the login id from AppPrefs, while LOGIN_ID at bind 2 comes from
            // bookInfo; the two are set independently.
            statement.bindString(14, loginId);
            statement.execute();

            // Without this call endTransaction rolls back, so a failed insert leaves no row
            // behind.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
            if (statement != null) statement.close();
            if (database != null) database.endTransaction();
        }
    }

    @Override
    public void updateBookInfo(EntityBookInfo bookInfo, String b_text, String word_range,
                               String bmark_date, int distancePage, String completeYn) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;
        SQLiteStatement statement = null;
        StringBuilder sb = new StringBuilder();
        String tocText, loginId;

        // word_range is read as four rows: anchor node id, anchor offset, focus node id and focus
        // offset. This parsing runs outside the try block, so a malformed range throws to the
        // caller before anything is written.
        DelimitedText curRangeData = new DelimitedText(word_range);

        String anchorNodeId = curRangeData.getRow(0).getRawValue();
        long anchorOffsetVal = curRangeData.getRow(1).getLong(0);
        String focusNodeId = curRangeData.getRow(2).getRawValue();
        long focusOffsetVal = curRangeData.getRow(3).getLong(0);

        // Stays empty when neither TOC query finds a heading, and the empty string is then stored
        // as TOC_TEXT.
        tocText = "";
        loginId = AppPrefs.getLoginId(context);

        String[] tocArgs = new String[]{String.valueOf(bookInfo.companyId),
                String.valueOf(bookInfo.loginId), String.valueOf(bookInfo.bookId)};

        boolean transactionStarted = false;
        try {
            sb.setLength(0);
            sb.append(" SELECT  TEXT ");
            sb.append(" FROM TOC_LIST ");
            sb.append(" WHERE COMPANY_ID = ? ");
            sb.append(" AND   LOGIN_ID = ? ");
            sb.append(" AND   BOOK_ID = ? ");
            sb.append(" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
            sb.append(" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " ");
            sb.append(" AND   FONT_SIZE = " + bookInfo.fontSize + " ");
            sb.append(" AND   LINE_HEIGHT = " + bookInfo.lineHeight + "  ");
            sb.append(" AND   FONT_TYPE = " + bookInfo.fontType + "  ");
            sb.append(" AND   TEXT_ALIGN = " + bookInfo.textAlign + " ");
            sb.append(" AND   SPINE_INDEX = " + bookInfo.spineIndex + " ");
            // First pass: find the TOC entry on this spine at or before the current page, under
            // the same layout; ORDER BY PAGE DESC puts the nearest entry first. Example: entries
            // on pages 2 and 9 with the current page at 7 yields the page-2 entry.
            sb.append(" AND   PAGE <= " + bookInfo.page + " ");
            sb.append(" AND   (COL_1 = '' OR COL_1 = '1') ");
            sb.append(" ORDER BY PAGE DESC ");
            cursor = database.rawQuery(sb.toString(), tocArgs);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
            } else {
                // Second pass, run only when the current spine has no earlier heading: take the
                // last entry of the nearest earlier spine, ordered by spine then page descending.
                // The first cursor is closed here because the variable is about to be reassigned.
                cursor.close();
                sb.setLength(0);
                sb.append(" SELECT  TEXT ");
                sb.append(" FROM TOC_LIST ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   LOGIN_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " ");
                sb.append(" AND   PAGE_SPREAD = " + bookInfo.pageSpread + " ");
                sb.append(" AND   FONT_SIZE = " + bookInfo.fontSize + " ");
                sb.append(" AND   LINE_HEIGHT = " + bookInfo.lineHeight + "  ");
                sb.append(" AND   FONT_TYPE = " + bookInfo.fontType + "  ");
                sb.append(" AND   TEXT_ALIGN = " + bookInfo.textAlign + " ");
                sb.append(" AND   SPINE_INDEX < " + bookInfo.spineIndex + " ");
                sb.append(" AND   (COL_1 = '' OR COL_1 = '1') ");
                sb.append(" ORDER BY SPINE_INDEX DESC, PAGE DESC ");
                cursor = database.rawQuery(sb.toString(), tocArgs);
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
                }
            }

            // The transaction starts only after both reads. transactionStarted records that it
            // began, so the finally block never ends a transaction that was not started.
            database.beginTransaction();
            transactionStarted = true;

            sb.setLength(0);
            sb.append(" INSERT INTO BOOKMARK_LIST( ");
            sb.append("   COMPANY_ID  ");
            sb.append(",LOGIN_ID  ");
            sb.append(",BOOK_ID  ");
            sb.append(",SPINE_INDEX  ");
            sb.append(",BOOKMARK_DATE  ");
            sb.append(",TOC_TEXT  ");
            sb.append(",BOOKMARK_TEXT  ");
            sb.append(",ANCHORNODE_ID  ");
            sb.append(",ANCHOROFFSET_VALUE  ");
            sb.append(",FOCUSNODE_ID  ");
            sb.append(",FOCUSOFFSET_VALUE  ");
            sb.append(",DELETE_YN  ");
            sb.append(",SEND_YN  ");
            sb.append(",COL_1  ");
            sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement = database.compileStatement(sb.toString());
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, bmark_date);
            statement.bindString(6, tocText);
            statement.bindString(7, b_text);
            statement.bindString(8, anchorNodeId);
            statement.bindLong(9, anchorOffsetVal);
            statement.bindString(10, focusNodeId);
            statement.bindLong(11, focusOffsetVal);
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            statement.bindString(14, loginId);
            statement.execute();

            sb.setLength(0);
            sb.append(" INSERT INTO BOOKMARK_PAGE_LIST( ");
            sb.append("   COMPANY_ID  ");
            sb.append(",LOGIN_ID  ");
            sb.append(",BOOK_ID  ");
            sb.append(",SCREEN_ORIENTATION  ");
            sb.append(",PAGE_SPREAD  ");
            sb.append(",FONT_SIZE  ");
            sb.append(",LINE_HEIGHT  ");
            sb.append(",FONT_TYPE  ");
            sb.append(",TEXT_ALIGN  ");
            sb.append(",SPINE_INDEX  ");
            sb.append(",BOOKMARK_DATE  ");
            sb.append(",PAGE  ");
            sb.append(",DISTANCE_PAGE  ");
            sb.append(",COMPLETE_YN  ");
            sb.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            // The first statement is closed before the second is compiled, so only the latest
            // statement is left for the finally block to close.
            statement.close();
            statement = database.compileStatement(sb.toString());
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.screenOrientation);
            statement.bindLong(5, bookInfo.pageSpread);
            statement.bindLong(6, bookInfo.fontSize);
            statement.bindLong(7, bookInfo.lineHeight);
            statement.bindLong(8, bookInfo.fontType);
            statement.bindLong(9, bookInfo.textAlign);
            statement.bindLong(10, bookInfo.spineIndex);
            statement.bindString(11, bmark_date);
            statement.bindLong(12, bookInfo.page);
            statement.bindLong(13, distancePage);
            // completeYn is stored exactly as given; countSpineBookmarks treats only NULL or 'N'
            // as incomplete.
            statement.bindString(14, completeYn);
            statement.execute();

            // Both inserts commit together; if either one throws, the transaction rolls back and
            // neither row remains.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
            if (statement != null) statement.close();
            if (database != null && transactionStarted) database.endTransaction();
        }
    }

    @Override
    public void saveBookList(ArrayList bookList) {
        // An empty list returns before the database is touched or a transaction is opened.
        if (bookList.size() == 0) return;

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();
        AnnotationEntity bookItem;
        String u_date, rst_u_date, col_1;

        col_1 = AppPrefs.getLoginId(context);

        try {
            database.beginTransaction();

            for (Iterator i = bookList.iterator(); i.hasNext(); ) {
                bookItem = (AnnotationEntity) i.next();
                // getUpdateDate returns "" when no row matches, so a bookmark that is already gone
                // takes the delete branch, which then removes nothing.
                u_date = getUpdateDate(bookItem);
                rst_u_date = DrmUtil.decrypt(AppPrefs.getLoginId(context));
                // When the decoded login id equals "calrovio user", every bookmark is deleted
                // outright, whatever its UPDATE_DATE.
                if (rst_u_date.equals("calrovio user")) u_date = "";

                // keyArgs holds the three string keys in the order of the ? placeholders; the
                // spine index is written into the SQL text instead.
                Object[] keyArgs = new Object[]{String.valueOf(bookItem.companyId),
                        String.valueOf(bookItem.bookId), String.valueOf(bookItem.bookmarkDate)};

                if (u_date.equals("")) {
                    sb.setLength(0);
                    sb.append(" DELETE FROM BOOKMARK_LIST ");
                    sb.append(" WHERE COMPANY_ID = ? ");
                    sb.append(" AND   BOOK_ID = ? ");
                    sb.append(" AND   SPINE_INDEX = " + bookItem.spineIndex + " ");
                    sb.append(" AND   BOOKMARK_DATE = ? ");
                    database.execSQL(sb.toString(), keyArgs);
                } else {
                    sb.setLength(0);
                    sb.append(" UPDATE BOOKMARK_LIST SET ");
                    sb.append("    DELETE_YN  = 'Y' ");
                    sb.append("   ,SEND_YN  = 'N' ");
                    sb.append("   ,COL_1  = ? ");
                    sb.append(" WHERE COMPANY_ID = ? ");
                    sb.append(" AND   BOOK_ID = ? ");
                    sb.append(" AND   SPINE_INDEX = " + bookItem.spineIndex + " ");
                    sb.append(" AND   BOOKMARK_DATE = ? ");
                    // COL_1 is the first placeholder in this UPDATE, so the login id comes before
                    // the three key values.
                    database.execSQL(sb.toString(), new Object[]{String.valueOf(col_1),
                            keyArgs[0], keyArgs[1], keyArgs[2]});
                }

                // Page rows are deleted in either branch, so a flagged bookmark no longer matches
                // any layout's page lookup.
                sb.setLength(0);
                sb.append(" DELETE FROM BOOKMARK_PAGE_LIST ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SPINE_INDEX = " + bookItem.spineIndex + " ");
                sb.append(" AND   BOOKMARK_DATE = ? ");
                database.execSQL(sb.toString(), keyArgs);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    @Override
    public void addBookToList(ArrayList list, EntityBookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, ");
        sb.append("         A.TOC_TEXT, A.BOOKMARK_TEXT, B.PAGE, B.DISTANCE_PAGE, ");
        sb.append("         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN ");
        sb.append(" FROM BOOKMARK_LIST A ");
        sb.append(" LEFT OUTER JOIN BOOKMARK_PAGE_LIST B ");
        sb.append(" ON  A.COMPANY_ID = B.COMPANY_ID ");
        sb.append(" AND A.LOGIN_ID = B.LOGIN_ID ");
        sb.append(" AND A.BOOK_ID = B.BOOK_ID ");
        sb.append(" AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation);
        sb.append(" AND B.PAGE_SPREAD = " + bookInfo.pageSpread);
        sb.append(" AND B.FONT_SIZE = " + bookInfo.fontSize);
        sb.append(" AND B.LINE_HEIGHT = " + bookInfo.lineHeight);
        sb.append(" AND B.FONT_TYPE = " + bookInfo.fontType);
        sb.append(" AND B.TEXT_ALIGN = " + bookInfo.textAlign);
        sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
        sb.append(" AND A.BOOKMARK_DATE = B.BOOKMARK_DATE ");
        sb.append(" WHERE A.COMPANY_ID = ? ");
        sb.append(" AND   A.BOOK_ID = ? ");
        sb.append(" AND   A.DELETE_YN = 'N' ");
        sb.append(" ORDER BY A.BOOKMARK_DATE ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                AnnotationEntity b_item = new AnnotationEntity();
                b_item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                b_item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                b_item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                b_item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                b_item.bookmarkDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                b_item.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                // Only this reader normalizes line breaks in BOOKMARK_TEXT; loadBookInfo and
                // loadSpineList return the text unchanged.
                b_item.bookmarkText = ReaderUtil.normalizeLineBreaks(cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT")));
                b_item.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
                b_item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                b_item.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                list.add(b_item);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns UPDATE_DATE of the first BOOKMARK_LIST row found for spine s_idx, counting deleted
     * rows too, or "" when the spine has no rows. There is no ORDER BY, so when several rows
     * exist, SQLite decides which comes first. updateSpinePage uses the result to choose between
     * deleting and flagging.
     */
    public String getSpineUpdateDate(EntityBookInfo bookInfo, int s_idx) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();
        String rstValue;
        rstValue = "";
        sb.append(" SELECT  UPDATE_DATE ");
        sb.append(" FROM BOOKMARK_LIST ");
        sb.append(" WHERE COMPANY_ID = ? ");
        sb.append(" AND   BOOK_ID = ? ");
        sb.append(" AND   SPINE_INDEX = " + s_idx + " ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                rstValue = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return rstValue;
    }

    /**
     * Returns UPDATE_DATE of the bookmark matching company, book, spine and BOOKMARK_DATE,
     * whatever its DELETE_YN, or "" when none is found or the query throws. saveBookList treats ""
     * as the signal to delete the row outright.
     */
    public String getUpdateDate(AnnotationEntity book) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();
        String rstValue;
        rstValue = "";
        sb.append(" SELECT  UPDATE_DATE ");
        sb.append(" FROM BOOKMARK_LIST ");
        sb.append(" WHERE COMPANY_ID = ? ");
        sb.append(" AND   BOOK_ID = ? ");
        sb.append(" AND   SPINE_INDEX = " + book.spineIndex + " ");
        sb.append(" AND   BOOKMARK_DATE = ? ");

        try {
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(book.companyId), String.valueOf(book.bookId),
                    String.valueOf(book.bookmarkDate)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                rstValue = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return rstValue;
    }

    @Override
    public ArrayList loadSpineList(EntityBookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();

        ArrayList annotationList = new ArrayList();

        int pageCnt = countSpineBookmarks(bookInfo, bookInfo.spineIndex);

        sb.setLength(0);
        // Example: spine 4 has bookmarks on pages 3 and 8, both page rows marked COMPLETE_YN 'Y',
        // and page 8 is open; pageCnt is 0, so the inner join returns just the page-8 bookmark. If
        // one of them had no page row, pageCnt would be 1 and both would come back.
        if (pageCnt > 0) {
            sb.append(" SELECT  \t\tCOMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, ");
            sb.append(" \t\tTOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, ");
            sb.append(" \t\tFOCUSNODE_ID, FOCUSOFFSET_VALUE ");
            sb.append(" FROM BOOKMARK_LIST ");
            sb.append(" WHERE COMPANY_ID = ? ");
            sb.append(" AND   BOOK_ID = ? ");
            sb.append(" AND   SPINE_INDEX = " + bookInfo.spineIndex + " ");
            sb.append(" AND   DELETE_YN = 'N' ");
            sb.append(" ORDER BY BOOKMARK_DATE ");
        } else {
            sb.append(" SELECT  \t\tB.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.BOOKMARK_DATE, ");
            sb.append(" \t\tB.TOC_TEXT, B.BOOKMARK_TEXT, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, ");
            sb.append(" \t\tB.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE ");
            // This is an inner join, so in this branch a bookmark with no page row for this layout
            // is left out.
            sb.append(" FROM BOOKMARK_PAGE_LIST A, BOOKMARK_LIST B ");
            sb.append(" WHERE A.COMPANY_ID = ? ");
            sb.append(" AND   A.BOOK_ID = ? ");
            sb.append(" AND A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation);
            sb.append(" AND A.PAGE_SPREAD = " + bookInfo.pageSpread);
            sb.append(" AND A.FONT_SIZE = " + bookInfo.fontSize + " ");
            sb.append(" AND A.LINE_HEIGHT = " + bookInfo.lineHeight + " ");
            sb.append(" AND A.FONT_TYPE = " + bookInfo.fontType + " ");
            sb.append(" AND A.TEXT_ALIGN = " + bookInfo.textAlign + " ");
            sb.append(" AND A.SPINE_INDEX = " + bookInfo.spineIndex + " ");
            sb.append(" AND A.PAGE = " + bookInfo.page + " ");
            sb.append(" AND A.COMPANY_ID = B.COMPANY_ID ");
            sb.append(" AND A.LOGIN_ID = B.LOGIN_ID ");
            sb.append(" AND A.BOOK_ID = B.BOOK_ID ");
            sb.append(" AND A.SPINE_INDEX = B.SPINE_INDEX ");
            sb.append(" AND A.BOOKMARK_DATE = B.BOOKMARK_DATE ");
            sb.append(" AND B.DELETE_YN = 'N' ");
            sb.append(" ORDER BY A.BOOKMARK_DATE ");
        }

        try {
            // Both branches bind the same two placeholders, company then book, so one argument
            // array serves either query.
            cursor = database.rawQuery(sb.toString(), new String[]{
                    String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                AnnotationEntity item = new AnnotationEntity();
                item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                item.bookmarkDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                item.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                item.bookmarkText = cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT"));
                item.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                item.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                item.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                item.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                annotationList.add(item);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) cursor.close();
        }

        return annotationList;
    }

    /**
     * Clears all bookmarks of spines s_idx and t_idx in one transaction. For each spine, an empty
     * UPDATE_DATE (or the "calrovio user" login) means the rows are deleted outright; otherwise they
     * are flagged DELETE_YN 'Y', SEND_YN 'N'. BOOKMARK_PAGE_LIST rows are left in place.
     */
    @Override
    public void updateSpinePage(EntityBookInfo bookInfo, int s_idx, int t_idx) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        StringBuilder sb = new StringBuilder();
        String col_1, u_date, rst_u_date;

        col_1 = AppPrefs.getLoginId(context);

        Object[] keyArgs = new Object[]{String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.bookId)};
        Object[] updateArgs = new Object[]{String.valueOf(col_1), keyArgs[0], keyArgs[1]};

        try {
            database.beginTransaction();
            u_date = getSpineUpdateDate(bookInfo, s_idx);
            // rst_u_date is computed once here and reused for the t_idx step, so both spines
            // follow the same login check.
            rst_u_date = DrmUtil.decrypt(AppPrefs.getLoginId(context));
            if (rst_u_date.equals("calrovio user")) u_date = "";

            if (u_date.equals("")) {
                sb.setLength(0);
                sb.append(" DELETE FROM BOOKMARK_LIST ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SPINE_INDEX = " + s_idx + " ");
                database.execSQL(sb.toString(), keyArgs);
            } else {
                sb.setLength(0);
                sb.append(" UPDATE BOOKMARK_LIST SET ");
                sb.append("    DELETE_YN  = 'Y' ");
                sb.append("   ,SEND_YN  = 'N' ");
                sb.append("   ,COL_1  = ? ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SPINE_INDEX = " + s_idx + " ");
                database.execSQL(sb.toString(), updateArgs);
            }

            // Read after the s_idx write. If t_idx equals s_idx and those rows were just deleted,
            // this finds no rows and returns "", so the second delete removes nothing further.
            u_date = getSpineUpdateDate(bookInfo, t_idx);
            if (rst_u_date.equals("calrovio user")) u_date = "";

            if (u_date.equals("")) {
                sb.setLength(0);
                sb.append(" DELETE FROM BOOKMARK_LIST ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SPINE_INDEX = " + t_idx + " ");
                database.execSQL(sb.toString(), keyArgs);
            } else {
                sb.setLength(0);
                sb.append(" UPDATE BOOKMARK_LIST SET ");
                sb.append("    DELETE_YN  = 'Y' ");
                sb.append("   ,SEND_YN  = 'N' ");
                sb.append("   ,COL_1  = ? ");
                sb.append(" WHERE COMPANY_ID = ? ");
                sb.append(" AND   BOOK_ID = ? ");
                sb.append(" AND   SPINE_INDEX = " + t_idx + " ");
                database.execSQL(sb.toString(), updateArgs);
            }
            // Commits the changes to both spines together; an exception in either step rolls both
            // back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) database.endTransaction();
        }
    }

}
