/*
 * Keeps an EPUB reader's bookmarks in SQLite using two tables. BOOKMARK_LIST has one row per
 * bookmark, keyed by company, login, book, spine index and BOOKMARK_DATE. BOOKMARK_PAGE_LIST
 * records the page and completion flag of that bookmark under one layout, given by screen
 * orientation, page spread, font size, line height, font type and text align. Every method gets
 * the database from DatabaseHelper with the inherited context, binds the three identity strings as
 * parameters and closes its cursor or statement in finally. Errors are swallowed: counts fall back
 * to 0, loads keep what was read and writes roll back their transaction.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has no state of its own; the context field used by every method is inherited from BookStore, so
 * all calls share whatever database DatabaseHelper returns for it.
 */
public final class BookmarkDao extends BookStore {
    /**
     * The context handed up here is the one every later DatabaseHelper.getDatabase call uses.
     */
    public BookmarkDao(Context applicationContext) {
        super(applicationContext);
    }

    // 전달받은 BookInfo 의 SPINE_INDEX 에서 완료되지 않은 BookMark Count
    public int countUnreadBookmarks(EntityBookInfo aBookInfo, int aSpineIndex) {
        // Counts live bookmarks of one spine that are not finished under the reader's current
        // layout. loadSpineList uses the result to choose between its spine-wide and page-only
        // queries.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        int count = 0;
        // The LEFT OUTER JOIN keeps bookmarks that have no page row for the current layout, and
        // B.COMPLETE_YN is NULL for them, so they count as unfinished. Example: spine 4 has three
        // bookmarks. One has a page row with 'Y', one has a row with 'N' and one has a row only
        // under another font size. The result is 2.
        mQuery =   " SELECT  COUNT(*) AS CNT "                                                                         ;
        mQuery += " FROM BOOKMARK_LIST A "                                                                             ;
        mQuery += " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "                                                             ;
        mQuery += " ON  A.COMPANY_ID = B.COMPANY_ID "                                                                  ;
        mQuery += " AND A.LOGIN_ID = B.LOGIN_ID "                                                                      ;
        mQuery += " AND A.BOOK_ID = B.BOOK_ID "                                                                        ;
        // The six layout values are concatenated as numbers, and a page row must match all of
        // them. A row saved at font size 3 does not join while the reader is at font size 4.
        mQuery += " AND B.SCREEN_ORIENTATION = " + aBookInfo.screenOrientation                                         ;
        mQuery += " AND B.PAGE_SPREAD = " + aBookInfo.pageSpread                                                       ;
        mQuery += " AND B.FONT_SIZE = " + aBookInfo.fontSize                                                           ;
        mQuery += " AND B.LINE_HEIGHT = " + aBookInfo.lineHeight                                                       ;
        mQuery += " AND B.FONT_TYPE = " + aBookInfo.fontType                                                           ;
        mQuery += " AND B.TEXT_ALIGN = " + aBookInfo.textAlign                                                         ;
        mQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX "                                                                ;
        // BOOKMARK_DATE is part of the join key, so each page row belongs to exactly the bookmark
        // created with the same timestamp string.
        mQuery += " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "                                                            ;
        mQuery += " WHERE A.COMPANY_ID = ? "                                                                           ;
        mQuery += " AND   A.LOGIN_ID = ? "                                                                             ;
        mQuery += " AND   A.BOOK_ID = ? "                                                                              ;
        mQuery += " AND   A.DELETE_YN = 'N' "                                                                          ;
        // The spine comes from the argument rather than aBookInfo.spineIndex, although
        // loadSpineList passes aBookInfo.spineIndex anyway.
        mQuery += " AND   A.SPINE_INDEX = " + aSpineIndex                                                              ;
        // This filter is in WHERE after the outer join, so a missing page row (NULL) and an
        // explicit 'N' both count. Any other stored value, such as 'Y', marks the bookmark
        // finished.
        mQuery += " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "                                              ;
        mQuery += " ORDER BY A.BOOKMARK_DATE "                                                                         ;

        try {
            // The three placeholders are filled in order with companyId, loginId and bookId. The
            // spine and layout values are already in the text.
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            // COUNT(*) yields one row even when nothing matches, so this guard only matters if the
            // cursor is unexpectedly empty.
            if (!mCursor.isAfterLast()) {
                count = mCursor.getInt(mCursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            // Any failure reports 0, which loadSpineList reads as no unfinished bookmarks and
            // answers with the page-only list.
            count = 0;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return count;
    }

    // 전달받은 두 Spine 의 BookMark Count
    @Override
    public int saveReadPosition(EntityBookInfo aBookInfo, int aSpineIndex_Start, int aSpineIndex_End) {
        // Counts live BOOKMARK_LIST rows whose spine index equals either argument. It only reads
        // and never writes, and layout and page rows play no part.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        int count = 0;
        mQuery =   " SELECT  COUNT(*) AS CNT "                                                                         ;
        mQuery += " FROM BOOKMARK_LIST "                                                                               ;
        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
        mQuery += " AND   BOOK_ID = ? "                                                                                ;
        // Both indexes go into one IN list. Example: spine 2 holds 3 live bookmarks and spine 3
        // holds 1, so (2, 3) returns 4. (2, 2) returns 3, because a repeated value in IN does not
        // count rows twice.
        mQuery += " AND   SPINE_INDEX IN (" + aSpineIndex_Start + ", " + aSpineIndex_End + ") "                        ;
        // Rows soft-deleted by saveBookList or updateSpinePage (DELETE_YN = 'Y') are left out of
        // the count.
        mQuery += " AND   DELETE_YN = 'N' "                                                                            ;

        try {
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {
                count = mCursor.getInt(mCursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            // On any error the count is 0, the same as finding no bookmarks.
            count = 0;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return count;
    }

    // AnnotationEntity 에 해당하는 삭제되지 않은 BookMark Count
    @Override
    public int insertBookmark(AnnotationEntity aBookMarkItem) {
        // Returns how many live rows share this item's company, login, book, spine index and
        // BOOKMARK_DATE. Nothing is inserted here.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        int count = 0;
        mQuery =   " SELECT  COUNT(*) AS CNT "                                                                         ;
        mQuery += " FROM BOOKMARK_LIST "                                                                               ;
        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
        mQuery += " AND   BOOK_ID = ? "                                                                                ;
        // The spine index is concatenated into the SQL text, while the date stays a bound
        // parameter, the fourth one below.
        mQuery += " AND   SPINE_INDEX = " + aBookMarkItem.spineIndex                                                   ;
        mQuery += " AND   BOOKMARK_DATE = ? "                                                                          ;
        mQuery += " AND   DELETE_YN = 'N' "                                                                            ;

        try {
            // The bind order must match the four placeholders: company, login, book, then
            // bookmarkDate.
            mCursor = database.rawQuery(mQuery, new String[] { aBookMarkItem.companyId, aBookMarkItem.loginId,
                    aBookMarkItem.bookId, aBookMarkItem.bookmarkDate });
            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {
                count = mCursor.getInt(mCursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            // Errors yield 0, which cannot be told apart from "no such bookmark".
            count = 0;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return count;
    }

    // BOOKMARK_DATE 에 해당하는 BookMark 상세 DATA Load
    @Override
    public AnnotationEntity loadBookInfo(EntityBookInfo aBookInfo, String aBookmarkDate) {
        // Looks up one live bookmark by the caller's identity, aBookInfo.spineIndex and the given
        // date. The result is always a non-null AnnotationEntity; when nothing matches it keeps
        // the default field values.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        AnnotationEntity mBookMarkItem = new AnnotationEntity();
        mQuery =   " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE,        "                      ;
        mQuery += "         TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE,        "                      ;
        mQuery += "         FOCUSNODE_ID, FOCUSOFFSET_VALUE "                                                          ;
        mQuery += " FROM BOOKMARK_LIST "                                                                               ;
        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
        mQuery += " AND LOGIN_ID = ? "                                                                                 ;
        mQuery += " AND BOOK_ID = ? "                                                                                  ;
        // The spine comes from aBookInfo, not from the bookmark date, so a date that was stored
        // under another spine finds nothing.
        mQuery += " AND SPINE_INDEX = "    + aBookInfo.spineIndex                                                      ;
        mQuery += " AND BOOKMARK_DATE = ? "                                                                            ;
        mQuery += " AND DELETE_YN = 'N' "                                                                              ;

        try {
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId,
                    aBookInfo.bookId, aBookmarkDate });
            mCursor.moveToFirst();

            // Only the first row is read; any further rows with the same key are ignored.
            if (!mCursor.isAfterLast()) {
                mBookMarkItem.companyId         = mCursor.getString(mCursor.getColumnIndex("COMPANY_ID"));
                mBookMarkItem.loginId           = mCursor.getString(mCursor.getColumnIndex("LOGIN_ID"));
                mBookMarkItem.bookId            = mCursor.getString(mCursor.getColumnIndex("BOOK_ID"));
                mBookMarkItem.spineIndex        = mCursor.getInt(mCursor.getColumnIndex("SPINE_INDEX"));
                mBookMarkItem.bookmarkDate      = mCursor.getString(mCursor.getColumnIndex("BOOKMARK_DATE"));
                mBookMarkItem.tocText           = mCursor.getString(mCursor.getColumnIndex("TOC_TEXT"));
                mBookMarkItem.bookmarkText      = mCursor.getString(mCursor.getColumnIndex("BOOKMARK_TEXT"));
                mBookMarkItem.anchorNodeId      = mCursor.getString(mCursor.getColumnIndex("ANCHORNODE_ID"));
                // The offsets were written with bindLong but are read back as int here.
                mBookMarkItem.anchorOffset = mCursor.getInt(mCursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                mBookMarkItem.focusNodeId       = mCursor.getString(mCursor.getColumnIndex("FOCUSNODE_ID"));
                mBookMarkItem.focusOffset  = mCursor.getInt(mCursor.getColumnIndex("FOCUSOFFSET_VALUE"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        // If an exception hits partway through the copy, the fields set before it stay filled in
        // the returned entity.
        return mBookMarkItem;
    }

    // 현재 시각으로 빈 BookMark INSERT
    @Override
    public void removeBook(EntityBookInfo aBookInfo) {
        // Inserts a placeholder bookmark for aBookInfo.spineIndex with no text and no selection.
        // It writes no BOOKMARK_PAGE_LIST row, so countUnreadBookmarks counts this bookmark as
        // unfinished and the page-only query in loadSpineList never returns it.
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        Cursor mCursor = null;
        String mQuery;
        SQLiteStatement mSQLiteStatement = null;
        String mBookmarkDate = "";

        // The timestamp is taken once, before the transaction, and becomes the BOOKMARK_DATE key
        // that later lookups and deletes match on.
        mBookmarkDate = ReaderUtil.currentTimestamp();

        try {

            // If compiling, binding or executing throws, setTransactionSuccessful is skipped, and
            // endTransaction in finally rolls the insert back.
            database.beginTransaction();
            mQuery =   " INSERT INTO BOOKMARK_LIST(                       "                                                ;
            mQuery += "    COMPANY_ID                                    "                                                ;
            mQuery += "	  ,LOGIN_ID                                      "                                                ;
            mQuery += "	  ,BOOK_ID                                       "                                                ;
            mQuery += "	  ,SPINE_INDEX                                   "                                                ;
            mQuery += "	  ,BOOKMARK_DATE                                 "                                                ;
            mQuery += "	  ,TOC_TEXT                                      "                                                ;
            mQuery += "	  ,BOOKMARK_TEXT                                 "                                                ;
            mQuery += "	  ,ANCHORNODE_ID                                 "                                                ;
            mQuery += "	  ,ANCHOROFFSET_VALUE                            "                                                ;
            mQuery += "	  ,FOCUSNODE_ID                                  "                                                ;
            mQuery += "	  ,FOCUSOFFSET_VALUE                             "                                                ;
            mQuery += "	  ,DELETE_YN                                     "                                                ;
            mQuery += "	  ,SEND_YN                                       "                                                ;
            mQuery += "	) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "                                                ;

            mSQLiteStatement = database.compileStatement(mQuery);

            // Bind positions 1 to 13 follow the column order in the INSERT list above. Reordering
            // either side alone would store values in the wrong columns.
            mSQLiteStatement.bindString(1, aBookInfo.companyId);
            mSQLiteStatement.bindString(2, aBookInfo.loginId);
            mSQLiteStatement.bindString(3, aBookInfo.bookId);
            mSQLiteStatement.bindLong(4, aBookInfo.spineIndex);
            mSQLiteStatement.bindString(5, mBookmarkDate);
            mSQLiteStatement.bindString(6, "");
            mSQLiteStatement.bindString(7, "");
            // The node ids are stored as the string "0" and the offsets as the number 0, which
            // mark an empty selection.
            mSQLiteStatement.bindString(8, "0");
            mSQLiteStatement.bindLong  (9, 0);
            mSQLiteStatement.bindString(10, "0");
            mSQLiteStatement.bindLong  (11, 0);
            // Both flags start at 'N': the row is live and has not been sent.
            mSQLiteStatement.bindString(12, "N");
            mSQLiteStatement.bindString(13, "N");

            mSQLiteStatement.execute(); //INSERT 실행

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }

            if (mSQLiteStatement != null) {
                mSQLiteStatement.close();
            }

            // This always pairs with the beginTransaction inside try, and it commits only if
            // setTransactionSuccessful was reached.
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    // BOOKMARK_LIST 와 BOOKMARK_PAGE_LIST 에 BookMark INSERT
    @Override
    public void updateBookInfo(EntityBookInfo aBookInfo, String aBookmark_Text, String aSelection_Text, String aBookmarkDate, int distance_Page, String aComplete_Yn) {
        // Saves a bookmark in three stages. It parses the selection, looks up the nearest
        // table-of-contents title, then inserts into BOOKMARK_LIST and BOOKMARK_PAGE_LIST inside
        // one transaction, keyed by the caller's aBookmarkDate.
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        Cursor mCursor                         = null;
        String mQuery;

        SQLiteStatement mSQLiteStatement       = null;

        // aSelection_Text is split by DelimitedText into at least four rows: anchor node id,
        // anchor offset, focus node id and focus offset. This parsing runs before the try, so a
        // parse exception reaches the caller instead of being swallowed.
        DelimitedText aClientPayLoadTo = new DelimitedText(aSelection_Text);
        String mAnchorNodeId     = aClientPayLoadTo.getRow(0).getRawValue();
        long mAnchorOffsetValue  = aClientPayLoadTo.getRow(1).getLong(0);
        String mFocusNodeId      = aClientPayLoadTo.getRow(2).getRawValue();
        long mFocusOffsetValue   = aClientPayLoadTo.getRow(3).getLong(0);

        // This stays empty when neither TOC lookup finds a row.
        String mToc_Text               = "";

        // The TOC lookups run before beginTransaction, so finally must know whether a transaction
        // exists before calling endTransaction.
        boolean transactionStarted = false;
        try {
            // The first lookup finds the closest TOC entry at or before the current page in the
            // same spine and layout. PAGE DESC puts the nearest one first. Example: spine 3 has
            // entries on pages 1 and 5, and the bookmark is on page 7, so the title from page 5 is
            // used.
            mQuery =   " SELECT  TEXT "                                                                                    ;
            mQuery += " FROM TOC_LIST "                                                                                    ;
            mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
            mQuery += " AND   LOGIN_ID = ? "                                                                               ;
            mQuery += " AND   BOOK_ID = ? "                                                                                ;
            mQuery += " AND   SCREEN_ORIENTATION = " + aBookInfo.screenOrientation                                         ;
            mQuery += " AND   PAGE_SPREAD = " + aBookInfo.pageSpread                                                       ;
            mQuery += " AND   FONT_SIZE = " + aBookInfo.fontSize                                                           ;
            mQuery += " AND   LINE_HEIGHT = " + aBookInfo.lineHeight                                                       ;
            mQuery += " AND   FONT_TYPE = " + aBookInfo.fontType                                                           ;
            mQuery += " AND   TEXT_ALIGN = " + aBookInfo.textAlign                                                         ;
            mQuery += " AND   SPINE_INDEX = " + aBookInfo.spineIndex                                                       ;
            mQuery += " AND   PAGE <= " + aBookInfo.page                                                                   ;
            // Both lookups consider only TOC rows whose COL_1 is empty or '1'.
            mQuery += " AND   (COL_1 = '' OR COL_1 = '1') "                                                                ;
            mQuery += " ORDER BY PAGE DESC "                                                                               ;

            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {
                mToc_Text               = mCursor.getString(mCursor.getColumnIndex("TEXT"));
            } else {
                // The first cursor is closed before the variable is reused, because finally only
                // closes whichever cursor the variable holds last.
                mCursor.close();

                // The fallback takes the last TOC entry of any earlier spine, the highest spine
                // first, then the highest page. Example: a bookmark on page 2 of spine 3, where
                // spine 3's first entry is on page 4, gets the final title of spine 2.
                mQuery =   " SELECT  TEXT "                                                                                    ;
                mQuery += " FROM TOC_LIST "                                                                                    ;
                mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                mQuery += " AND   BOOK_ID = ? "                                                                                ;
                mQuery += " AND   SCREEN_ORIENTATION = " + aBookInfo.screenOrientation                                         ;
                mQuery += " AND   PAGE_SPREAD = " + aBookInfo.pageSpread                                                       ;
                mQuery += " AND   FONT_SIZE = " + aBookInfo.fontSize                                                           ;
                mQuery += " AND   LINE_HEIGHT = " + aBookInfo.lineHeight                                                       ;
                mQuery += " AND   FONT_TYPE = " + aBookInfo.fontType                                                           ;
                mQuery += " AND   TEXT_ALIGN = " + aBookInfo.textAlign                                                         ;
                mQuery += " AND   SPINE_INDEX < " + aBookInfo.spineIndex                                                       ;
                mQuery += " AND   (COL_1 = '' OR COL_1 = '1') "                                                                ;
                mQuery += " ORDER BY SPINE_INDEX DESC, PAGE DESC "                                                             ;

                mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
                mCursor.moveToFirst();

                if (!mCursor.isAfterLast()) {
                    mToc_Text               = mCursor.getString(mCursor.getColumnIndex("TEXT"));
                }
            }

            // The transaction starts only after the reads, so the two inserts commit together or
            // roll back together.
            database.beginTransaction();
            transactionStarted = true;

            // BOOKMARK_LIST
            mQuery =   " INSERT INTO BOOKMARK_LIST(                       "                                                ;
            mQuery += "    COMPANY_ID                                    "                                                ;
            mQuery += "	  ,LOGIN_ID                                      "                                                ;
            mQuery += "	  ,BOOK_ID                                       "                                                ;
            mQuery += "	  ,SPINE_INDEX                                   "                                                ;
            mQuery += "	  ,BOOKMARK_DATE                                 "                                                ;
            mQuery += "	  ,TOC_TEXT                                      "                                                ;
            mQuery += "	  ,BOOKMARK_TEXT                                 "                                                ;
            mQuery += "	  ,ANCHORNODE_ID                                 "                                                ;
            mQuery += "	  ,ANCHOROFFSET_VALUE                            "                                                ;
            mQuery += "	  ,FOCUSNODE_ID                                  "                                                ;
            mQuery += "	  ,FOCUSOFFSET_VALUE                             "                                                ;
            mQuery += "	  ,DELETE_YN                                     "                                                ;
            mQuery += "	  ,SEND_YN                                       "                                                ;
            mQuery += "	) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "                                                ;

            mSQLiteStatement = database.compileStatement(mQuery);

            mSQLiteStatement.bindString(1, aBookInfo.companyId);
            mSQLiteStatement.bindString(2, aBookInfo.loginId);
            mSQLiteStatement.bindString(3, aBookInfo.bookId);
            mSQLiteStatement.bindLong(4, aBookInfo.spineIndex);
            // The same caller-supplied date is written to both tables; it is the key that joins
            // them and that deletes match on.
            mSQLiteStatement.bindString(5, aBookmarkDate);
            mSQLiteStatement.bindString(6, mToc_Text);
            mSQLiteStatement.bindString(7, aBookmark_Text);
            // The parsed selection fills positions 8 to 11, so the stored anchor and focus come
            // entirely from aSelection_Text.
            mSQLiteStatement.bindString(8, mAnchorNodeId);
            mSQLiteStatement.bindLong  (9, mAnchorOffsetValue);
            mSQLiteStatement.bindString(10, mFocusNodeId);
            mSQLiteStatement.bindLong  (11, mFocusOffsetValue);
            mSQLiteStatement.bindString(12, "N");
            mSQLiteStatement.bindString(13, "N");

            mSQLiteStatement.execute(); //INSERT 실행
            // The statement is closed and set to null so it can hold the second statement, and so
            // finally does not close the first one twice.
            mSQLiteStatement.close();
            mSQLiteStatement = null;

            // BOOKMARK_PAGE_LIST
            mQuery =   " INSERT INTO BOOKMARK_PAGE_LIST(                  "                                                ;
            mQuery += "    COMPANY_ID                                    "                                                ;
            mQuery += "	  ,LOGIN_ID                                      "                                                ;
            mQuery += "	  ,BOOK_ID                                       "                                                ;
            mQuery += "	  ,SCREEN_ORIENTATION                            "                                                ;
            mQuery += "	  ,PAGE_SPREAD                                   "                                                ;
            mQuery += "	  ,FONT_SIZE                                     "                                                ;
            mQuery += "	  ,LINE_HEIGHT                                   "                                                ;
            mQuery += "	  ,FONT_TYPE                                     "                                                ;
            mQuery += "	  ,TEXT_ALIGN                                    "                                                ;
            mQuery += "	  ,SPINE_INDEX                                   "                                                ;
            mQuery += "	  ,BOOKMARK_DATE                                 "                                                ;
            mQuery += "	  ,PAGE                                          "                                                ;
            mQuery += "	  ,DISTANCE_PAGE                                 "                                                ;
            mQuery += "	  ,COMPLETE_YN                                   "                                                ;
            mQuery += "	) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "                                                ;

            mSQLiteStatement = database.compileStatement(mQuery);

            mSQLiteStatement.bindString(1, aBookInfo.companyId);
            mSQLiteStatement.bindString(2, aBookInfo.loginId);
            mSQLiteStatement.bindString(3, aBookInfo.bookId);
            // The six layout values are stored with the page so later joins only match when the
            // reader uses the same layout.
            mSQLiteStatement.bindLong(4, aBookInfo.screenOrientation);
            mSQLiteStatement.bindLong(5, aBookInfo.pageSpread);
            mSQLiteStatement.bindLong(6, aBookInfo.fontSize);
            mSQLiteStatement.bindLong(7, aBookInfo.lineHeight);
            mSQLiteStatement.bindLong(8, aBookInfo.fontType);
            mSQLiteStatement.bindLong(9, aBookInfo.textAlign);
            mSQLiteStatement.bindLong(10, aBookInfo.spineIndex);
            mSQLiteStatement.bindString(11, aBookmarkDate);
            // PAGE is the current page from aBookInfo; DISTANCE_PAGE and COMPLETE_YN are stored as
            // passed in.
            mSQLiteStatement.bindLong(12, aBookInfo.page);
            mSQLiteStatement.bindLong(13, distance_Page);
            // Android's bindString throws IllegalArgumentException for null. A null text, date or
            // flag therefore ends in the catch, the transaction rolls back, and neither table is
            // written.
            mSQLiteStatement.bindString(14, aComplete_Yn);

            mSQLiteStatement.execute(); //INSERT 실행

            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }

            if (mSQLiteStatement != null) {
                mSQLiteStatement.close();
            }

            // endTransaction is called only when beginTransaction ran. If a TOC lookup failed
            // first, no transaction exists to end.
            if (database != null && transactionStarted) {
                database.endTransaction();
            }
        }
    }

    // 전달받은 BookMark 목록 삭제 (UPDATE_DATE 가 없으면 DELETE, 있으면 DELETE_YN = 'Y')
    @Override
    public void saveBookList(ArrayList aBookMarkList) {
        // Removes each AnnotationEntity in the list, together with its page rows, in one
        // transaction.
        String mQuery = "";

        // An empty list returns at once without opening the database.
        if (aBookMarkList.size() != 0) {
            SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
            try {

                AnnotationEntity mBookMarkItem;

                // The whole list is removed in one transaction. Any exception, including a list
                // element that is not a AnnotationEntity, skips setTransactionSuccessful, so
                // endTransaction rolls back every item in the batch.
                database.beginTransaction();
                for (Iterator iterator = aBookMarkList.iterator(); iterator.hasNext(); ) {
                    mBookMarkItem = (AnnotationEntity)iterator.next();

                    // getUpdateDate runs on the same database inside the open transaction. An
                    // empty result, which also covers no matching row or a query error, leads to a
                    // hard DELETE. Any other value keeps the row and flags it DELETE_YN = 'Y' with
                    // SEND_YN = 'N'.
                    if (getUpdateDate(mBookMarkItem).equals("")) {
                        mQuery =   " DELETE FROM BOOKMARK_LIST "                                                                       ;
                        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                        mQuery += " AND   BOOK_ID = ? "                                                                                ;
                        // The spine index is concatenated into the text; the identity and
                        // bookmarkDate are the four bound values.
                        mQuery += " AND   SPINE_INDEX = " + mBookMarkItem.spineIndex                                                   ;
                        mQuery += " AND   BOOKMARK_DATE = ? "                                                                          ;
                        database.execSQL(mQuery, new Object[] { mBookMarkItem.companyId, mBookMarkItem.loginId,
                                mBookMarkItem.bookId, mBookMarkItem.bookmarkDate });
                    } else {
                        // The soft-deleted row drops out of every read here, because they all
                        // filter on DELETE_YN = 'N'.
                        mQuery =   " UPDATE BOOKMARK_LIST SET "                                                                        ;
                        mQuery += "    DELETE_YN  = 'Y'  "                                                                             ;
                        mQuery += "   ,SEND_YN  = 'N' "                                                                                ;
                        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                        mQuery += " AND   BOOK_ID = ? "                                                                                ;
                        mQuery += " AND   SPINE_INDEX = " + mBookMarkItem.spineIndex                                                   ;
                        mQuery += " AND   BOOKMARK_DATE = ? "                                                                          ;
                        database.execSQL(mQuery, new Object[] { mBookMarkItem.companyId, mBookMarkItem.loginId,
                                mBookMarkItem.bookId, mBookMarkItem.bookmarkDate });
                    }

                    // Page rows are removed in both branches, so a soft-deleted bookmark keeps no
                    // page position.
                    mQuery =   " DELETE FROM BOOKMARK_PAGE_LIST "                                                                  ;
                    mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                    mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                    mQuery += " AND   BOOK_ID = ? "                                                                                ;
                    mQuery += " AND   SPINE_INDEX = " + mBookMarkItem.spineIndex                                                   ;
                    mQuery += " AND   BOOKMARK_DATE = ? "                                                                          ;
                    database.execSQL(mQuery, new Object[] { mBookMarkItem.companyId, mBookMarkItem.loginId,
                            mBookMarkItem.bookId, mBookMarkItem.bookmarkDate });
                }

                // This is reached only if every item succeeded; otherwise endTransaction undoes
                // the whole batch.
                database.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                if (database != null) {
                    database.endTransaction();
                }
            }
        }
    }

    // 삭제되지 않은 BookMark 목록 전체를 aBookMarkList 에 Load
    @Override
    public void addBookToList(ArrayList aBookMarkList, EntityBookInfo aBookInfo) {
        // Appends every live bookmark of the book to the caller's list, in BOOKMARK_DATE order,
        // with page data for the current layout. The list is not cleared first.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        mQuery =   " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE,        "              ;
        mQuery += "         A.TOC_TEXT, A.BOOKMARK_TEXT, B.PAGE, B.DISTANCE_PAGE,        "                             ;
        // The CASE turns a missing page row into 'N', so each loaded item gets a completeYn value
        // even without page data.
        mQuery += "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN "           ;
        mQuery += " FROM BOOKMARK_LIST A "                                                                             ;
        mQuery += " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "                                                             ;
        mQuery += " ON  A.COMPANY_ID = B.COMPANY_ID "                                                                  ;
        mQuery += " AND A.LOGIN_ID = B.LOGIN_ID "                                                                      ;
        mQuery += " AND A.BOOK_ID = B.BOOK_ID "                                                                        ;
        // Layout conditions sit in the ON clause, so a bookmark with no page row for this layout
        // is still listed, only without page values.
        mQuery += " AND B.SCREEN_ORIENTATION = " + aBookInfo.screenOrientation                                         ;
        mQuery += " AND B.PAGE_SPREAD = " + aBookInfo.pageSpread                                                       ;
        mQuery += " AND B.FONT_SIZE = " + aBookInfo.fontSize                                                           ;
        mQuery += " AND B.LINE_HEIGHT = " + aBookInfo.lineHeight                                                       ;
        mQuery += " AND B.FONT_TYPE = " + aBookInfo.fontType                                                           ;
        mQuery += " AND B.TEXT_ALIGN = " + aBookInfo.textAlign                                                         ;
        mQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX "                                                                ;
        mQuery += " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "                                                            ;
        mQuery += " WHERE A.COMPANY_ID = ? "                                                                           ;
        mQuery += " AND   A.LOGIN_ID = ? "                                                                             ;
        mQuery += " AND   A.BOOK_ID = ? "                                                                              ;
        mQuery += " AND   A.DELETE_YN = 'N' "                                                                          ;
        mQuery += " ORDER BY A.BOOKMARK_DATE "                                                                         ;

        try {
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            // Each row becomes a new AnnotationEntity; rows added before an exception stay in the
            // caller's list.
            while (!mCursor.isAfterLast()) {
                AnnotationEntity mBookMarkItem            = new AnnotationEntity();

                mBookMarkItem.companyId     = mCursor.getString(mCursor.getColumnIndex("COMPANY_ID"));
                mBookMarkItem.loginId       = mCursor.getString(mCursor.getColumnIndex("LOGIN_ID"));
                mBookMarkItem.bookId        = mCursor.getString(mCursor.getColumnIndex("BOOK_ID"));
                mBookMarkItem.spineIndex    = mCursor.getInt(mCursor.getColumnIndex("SPINE_INDEX"));
                mBookMarkItem.bookmarkDate  = mCursor.getString(mCursor.getColumnIndex("BOOKMARK_DATE"));
                mBookMarkItem.tocText       = mCursor.getString(mCursor.getColumnIndex("TOC_TEXT"));
                // Only this method passes BOOKMARK_TEXT through ReaderUtil.normalizeLineBreaks;
                // loadBookInfo and loadSpineList return the stored text as is.
                mBookMarkItem.bookmarkText  = ReaderUtil.normalizeLineBreaks(mCursor.getString(mCursor.getColumnIndex("BOOKMARK_TEXT")));
                mBookMarkItem.page          = mCursor.getInt(mCursor.getColumnIndex("PAGE"));
                mBookMarkItem.distancePage  = mCursor.getInt(mCursor.getColumnIndex("DISTANCE_PAGE"));
                mBookMarkItem.completeYn    = mCursor.getString(mCursor.getColumnIndex("COMPLETE_YN"));

                aBookMarkList.add(mBookMarkItem);
                mCursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    // 전달받은 BookInfo 와 Spine_Index 의 UPDATE_DATE
    public String getUpdateDate(EntityBookInfo aBookInfo, int aSpineIndex) {
        // Returns UPDATE_DATE of the first BOOKMARK_LIST row in the given spine, or "" when there
        // is none or the query fails. It filters on neither date nor DELETE_YN, and there is no
        // ORDER BY, so the row read is whichever SQLite returns first.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;
        String mReturn = "";
        mQuery =   " SELECT  UPDATE_DATE "                                                                             ;
        mQuery += " FROM BOOKMARK_LIST "                                                                               ;
        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
        mQuery += " AND   BOOK_ID = ? "                                                                                ;
        mQuery += " AND   SPINE_INDEX = " + aSpineIndex                                                                ;

        try {
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {
                mReturn = mCursor.getString(mCursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
            // The error result is the same empty string as "no row", and callers treat both as
            // grounds for a hard delete.
            mReturn = "";
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return mReturn;
    }

    // 전달받은 AnnotationEntity 정보의 UPDATE_DATE
    public String getUpdateDate(AnnotationEntity aBookMarkItem) {
        // Unlike the spine-level overload, this one also matches BOOKMARK_DATE, so it reads the
        // UPDATE_DATE of a single bookmark. Rows already flagged deleted are still found.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;
        String mReturn = "";
        mQuery =   " SELECT  UPDATE_DATE "                                                                             ;
        mQuery += " FROM BOOKMARK_LIST "                                                                               ;
        mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
        mQuery += " AND   LOGIN_ID = ? "                                                                               ;
        mQuery += " AND   BOOK_ID = ? "                                                                                ;
        mQuery += " AND   SPINE_INDEX = " + aBookMarkItem.spineIndex                                                   ;
        mQuery += " AND   BOOKMARK_DATE = ? "                                                                          ;

        try {
            mCursor = database.rawQuery(mQuery, new String[] { aBookMarkItem.companyId, aBookMarkItem.loginId,
                    aBookMarkItem.bookId, aBookMarkItem.bookmarkDate });
            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {
                mReturn = mCursor.getString(mCursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
            // Errors return "", which sends saveBookList down the hard-delete branch for this
            // item.
            mReturn = "";
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return mReturn;
    }

    // 현재 Spine 에 완료되지 않은 BookMark 가 있으면 Spine 전체, 없으면 현재 PAGE 의 BookMark 목록 Load
    @Override
    public ArrayList loadSpineList(EntityBookInfo aBookInfo) {
        // Returns a new list every call. It stays empty when nothing matches, and on error it
        // holds the rows read before the failure.
        Cursor mCursor                         = null;
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        ArrayList mSpineList  = new ArrayList();

        // This runs its own COUNT query first; its error result of 0 also selects the page-only
        // branch.
        if (countUnreadBookmarks(aBookInfo, aBookInfo.spineIndex) > 0) {
            // Spine branch: every live bookmark in the spine, whatever its layout, page or
            // page-row status.
            mQuery =   " SELECT  "                                                                                         ;
            mQuery += "		COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE,  "                                  ;
            mQuery += "		TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE,  "                                 ;
            mQuery += "		FOCUSNODE_ID, FOCUSOFFSET_VALUE "                                                              ;
            mQuery += " FROM BOOKMARK_LIST "                                                                               ;
            mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
            mQuery += " AND   LOGIN_ID = ? "                                                                               ;
            mQuery += " AND   BOOK_ID = ? "                                                                                ;
            mQuery += " AND   SPINE_INDEX = "    + aBookInfo.spineIndex                                                    ;
            mQuery += " AND   DELETE_YN = 'N' "                                                                            ;
            mQuery += " ORDER BY BOOKMARK_DATE "                                                                           ;


        } else {
            // Page branch: an inner join, so only bookmarks with a page row matching the current
            // layout, spine and exact page appear. Example: the reader is at spine 2, page 6. A
            // bookmark saved on page 6 at the same font size is returned, while one saved on page
            // 6 at a larger font is not.
            mQuery =   " SELECT  "                                                                                         ;
            mQuery += "		B.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.BOOKMARK_DATE,  "                        ;
            mQuery += "		B.TOC_TEXT, B.BOOKMARK_TEXT, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE,  "                         ;
            mQuery += "		B.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE "                                                          ;
            mQuery += " FROM BOOKMARK_PAGE_LIST A, BOOKMARK_LIST B "                                                       ;
            mQuery += " WHERE A.COMPANY_ID = ? "                                                                           ;
            mQuery += " AND   A.LOGIN_ID = ? "                                                                             ;
            mQuery += " AND   A.BOOK_ID = ? "                                                                              ;
            mQuery += " AND A.SCREEN_ORIENTATION = " + aBookInfo.screenOrientation                                         ;
            mQuery += " AND A.PAGE_SPREAD = "        + aBookInfo.pageSpread                                                ;
            mQuery += " AND A.FONT_SIZE = "          + aBookInfo.fontSize                                                  ;
            mQuery += " AND A.LINE_HEIGHT = "        + aBookInfo.lineHeight                                                ;
            mQuery += " AND A.FONT_TYPE = "          + aBookInfo.fontType                                                  ;
            mQuery += " AND A.TEXT_ALIGN = "         + aBookInfo.textAlign                                                 ;
            mQuery += " AND A.SPINE_INDEX = "        + aBookInfo.spineIndex                                                ;
            mQuery += " AND A.PAGE = "               + aBookInfo.page                                                      ;
            mQuery += " AND A.COMPANY_ID = B.COMPANY_ID "                                                                  ;
            mQuery += " AND A.LOGIN_ID = B.LOGIN_ID "                                                                      ;
            mQuery += " AND A.BOOK_ID = B.BOOK_ID "                                                                        ;
            mQuery += " AND A.SPINE_INDEX = B.SPINE_INDEX "                                                                ;
            mQuery += " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "                                                            ;
            mQuery += " AND B.DELETE_YN = 'N' "                                                                            ;
            mQuery += " ORDER BY A.BOOKMARK_DATE "                                                                         ;
        }

        try {
            // Both queries have exactly three placeholders, so one bind array serves either
            // branch.
            mCursor = database.rawQuery(mQuery, new String[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            mCursor.moveToFirst();

            // Both branches select the same eleven columns, which lets a single read loop fill the
            // entities.
            while (!mCursor.isAfterLast()) {
                AnnotationEntity mBookMarkItem = new AnnotationEntity();

                mBookMarkItem.companyId          = mCursor.getString(mCursor.getColumnIndex("COMPANY_ID"));
                mBookMarkItem.loginId            = mCursor.getString(mCursor.getColumnIndex("LOGIN_ID"));
                mBookMarkItem.bookId             = mCursor.getString(mCursor.getColumnIndex("BOOK_ID"));
                mBookMarkItem.spineIndex         = mCursor.getInt(mCursor.getColumnIndex("SPINE_INDEX"));
                mBookMarkItem.bookmarkDate       = mCursor.getString(mCursor.getColumnIndex("BOOKMARK_DATE"));
                mBookMarkItem.tocText            = mCursor.getString(mCursor.getColumnIndex("TOC_TEXT"));
                mBookMarkItem.bookmarkText       = mCursor.getString(mCursor.getColumnIndex("BOOKMARK_TEXT"));
                mBookMarkItem.anchorNodeId       = mCursor.getString(mCursor.getColumnIndex("ANCHORNODE_ID"));
                mBookMarkItem.anchorOffset  = mCursor.getInt(mCursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                mBookMarkItem.focusNodeId        = mCursor.getString(mCursor.getColumnIndex("FOCUSNODE_ID"));
                mBookMarkItem.focusOffset   = mCursor.getInt(mCursor.getColumnIndex("FOCUSOFFSET_VALUE"));

                mSpineList.add(mBookMarkItem);
                mCursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return mSpineList;
    }

    // 전달받은 두 SPINE 의 BookMark 삭제 (UPDATE_DATE 가 없으면 DELETE, 있으면 DELETE_YN = 'Y')
    @Override
    public void updateSpinePage(EntityBookInfo aBookInfo, int aSpineIndex_Start, int aSpineIndex_End) {
        // Removes or flags every bookmark in two spines, without any date filter. Both spine
        // changes share one transaction, and BOOKMARK_PAGE_LIST is left untouched, unlike in
        // saveBookList.
        SQLiteDatabase database  = DatabaseHelper.getDatabase(context);
        String mQuery;

        try {
            database.beginTransaction();

            // The delete-or-flag choice is made once per spine from the first row getUpdateDate
            // finds, then applied to all rows in that spine.
            if (getUpdateDate(aBookInfo, aSpineIndex_Start).equals("")) {
                mQuery =   " DELETE FROM BOOKMARK_LIST "                                                                       ;
                mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                mQuery += " AND   BOOK_ID = ? "                                                                                ;
                mQuery += " AND   SPINE_INDEX = " + aSpineIndex_Start                                                          ;
                database.execSQL(mQuery, new Object[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            } else {
                mQuery =   " UPDATE BOOKMARK_LIST SET "                                                                        ;
                mQuery += "    DELETE_YN  = 'Y'  "                                                                             ;
                mQuery += "   ,SEND_YN  = 'N' "                                                                                ;
                mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                mQuery += " AND   BOOK_ID = ? "                                                                                ;
                mQuery += " AND   SPINE_INDEX = " + aSpineIndex_Start                                                          ;
                database.execSQL(mQuery, new Object[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            }

            // When the start and end spines are equal, this step repeats for the same spine. After
            // a hard delete, the check returns "" and the second DELETE removes nothing more.
            if (getUpdateDate(aBookInfo, aSpineIndex_End).equals("")) {
                mQuery =   " DELETE FROM BOOKMARK_LIST "                                                                       ;
                mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                mQuery += " AND   BOOK_ID = ? "                                                                                ;
                mQuery += " AND   SPINE_INDEX = " + aSpineIndex_End                                                            ;
                database.execSQL(mQuery, new Object[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            } else {
                mQuery =   " UPDATE BOOKMARK_LIST SET "                                                                        ;
                mQuery += "    DELETE_YN  = 'Y'  "                                                                             ;
                mQuery += "   ,SEND_YN  = 'N' "                                                                                ;
                mQuery += " WHERE COMPANY_ID = ? "                                                                             ;
                mQuery += " AND   LOGIN_ID = ? "                                                                               ;
                mQuery += " AND   BOOK_ID = ? "                                                                                ;
                mQuery += " AND   SPINE_INDEX = " + aSpineIndex_End                                                            ;
                database.execSQL(mQuery, new Object[] { aBookInfo.companyId, aBookInfo.loginId, aBookInfo.bookId });
            }
            // Reached only if all four possible statements succeeded; otherwise endTransaction
            // rolls back both spines.
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }
}
