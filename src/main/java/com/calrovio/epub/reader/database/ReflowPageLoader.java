/*
 * Finds which spine sections of one book still carry unfinished page data for the current layout
 * (orientation, spread, font size, line height, font type and text alignment), reads the pending
 * bookmarks and pens of one spine index, and writes their computed pages back. The load methods
 * append to caller-supplied lists. Each pending annotation carries COMPLETE_YN 'I' when no page
 * row exists yet for this layout, and 'N' when a row exists but is unfinished. The two write
 * methods take such a list and an array of position strings, turn each string into a page through
 * ReaderUtil, and insert or update the page rows in one transaction. They mark each row 'Y', so it
 * drops out of later loads. Every method gets its database from DatabaseHelper using the context
 * held by the superclass.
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
 * Loads spine items, bookmarks and pens whose page numbers still have to be
 * calculated for the current layout, and stores the calculated pages.
 */
public final class ReflowPageLoader extends ReadingProgressDao {

    /**
     * The context is handed to the superclass, and each method below reads it back to get the
     * database.
     */
    public ReflowPageLoader(Context context) {
        super(context);
    }

    // =========================================================================
    // Loading
    // =========================================================================

    @Override
    public void loadSpineList(ArrayList<SpineItem> list, EntityBookInfo entityBookInfo) {

        // Appends one SpineItem per SPINE_LIST row of the current layout whose spine index is
        // pending, and keeps any entries already in the list. An index that is pending only
        // because of a bookmark or pen still yields its spine row, whatever that row's own flag
        // is. It yields nothing if no spine row exists for this layout.
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        // Starts as null so the finally block can tell whether rawQuery ever returned a cursor.
        Cursor cursor = null;

        // Spine indexes that still have an incomplete spine, TOC, bookmark or pen entry
        String sql1 = " SELECT DISTINCT SPINE_INDEX " +
                " FROM (" +
                "    SELECT  SPINE_INDEX" +
                "    FROM SPINE_LIST" +
                "    WHERE COMPANY_ID = ?" +
                "    AND   LOGIN_ID = ?" +
                "    AND   BOOK_ID = ?" +
                "    AND   SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "    AND   PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "    AND   FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "    AND   LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "    AND   FONT_TYPE = " + entityBookInfo.fontType + "" +
                "    AND   TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "    AND   COMPLETE_YN = 'N'" +
                "    UNION ALL" +
                "    SELECT  SPINE_INDEX" +
                "    FROM TOC_LIST" +
                "    WHERE COMPANY_ID = ?" +
                "    AND   LOGIN_ID = ?" +
                "    AND   BOOK_ID = ?" +
                "    AND   SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "    AND   PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "    AND   FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "    AND   LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "    AND   FONT_TYPE = " + entityBookInfo.fontType + "" +
                "    AND   TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "    AND   COMPLETE_YN = 'N'" +
                "    UNION ALL" +
                "    SELECT  A.SPINE_INDEX" +
                "    FROM BOOKMARK_LIST A" +
                "    LEFT OUTER JOIN BOOKMARK_PAGE_LIST B" +
                "    ON  A.COMPANY_ID = B.COMPANY_ID" +
                "    AND A.LOGIN_ID = B.LOGIN_ID" +
                "    AND A.BOOK_ID = B.BOOK_ID" +
                "    AND B.SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "    AND B.PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "    AND B.FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "    AND B.LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "    AND B.FONT_TYPE = " + entityBookInfo.fontType + "" +
                "    AND B.TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "    AND A.SPINE_INDEX = B.SPINE_INDEX" +
                "    AND A.BOOKMARK_DATE = B.BOOKMARK_DATE" +
                "    WHERE A.COMPANY_ID = ?" +
                "    AND   A.LOGIN_ID = ?" +
                "    AND   A.BOOK_ID = ?" +
                "    AND   A.DELETE_YN = 'N'" +
                "    AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')" +
                "    UNION ALL" +
                "    SELECT  A.SPINE_INDEX" +
                "    FROM PEN_LIST A" +
                "    LEFT OUTER JOIN PEN_PAGE_LIST B" +
                "    ON  A.COMPANY_ID = B.COMPANY_ID" +
                "    AND A.LOGIN_ID = B.LOGIN_ID" +
                "    AND A.BOOK_ID = B.BOOK_ID" +
                "    AND B.SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "    AND B.PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "    AND B.FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "    AND B.LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "    AND B.FONT_TYPE = " + entityBookInfo.fontType + "" +
                "    AND B.TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "    AND A.SPINE_INDEX = B.SPINE_INDEX" +
                "    AND A.PEN_DATE = B.PEN_DATE" +
                "    WHERE A.COMPANY_ID = ?" +
                "    AND   A.LOGIN_ID = ?" +
                "    AND   A.BOOK_ID = ?" +
                "    AND   A.DELETE_YN = 'N'" +
                "    AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')" +
                "  ) ";

        // The bookmark and pen branches of sql1 put the layout filters in the ON clause of the
        // left join. An annotation with no page row for this layout therefore survives with a null
        // B.COMPLETE_YN and counts as pending. The outer IN test ignores duplicate indexes from
        // the UNION ALL, and the ORDER BY returns rows in ascending spine index.
        String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX," +
                "          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN" +
                "  FROM SPINE_LIST" +
                "  WHERE COMPANY_ID = ?" +
                "  AND   LOGIN_ID = ?" +
                "  AND   BOOK_ID = ?" +
                "  AND   SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "  AND   PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "  AND   FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "  AND   LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "  AND   FONT_TYPE = " + entityBookInfo.fontType + "" +
                "  AND   TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "  AND   SPINE_INDEX IN (" + sql1 + ")" +
                "  ORDER BY SPINE_INDEX ";

        // Company, login and book ids for the outer query and each of the four sub-queries
        String[] selectionArgs = {
                entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId,
                entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId,
                entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId,
                entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId,
                entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId
        };

        try {
            // The SQL holds fifteen placeholders: three in the outer WHERE and three in each of
            // the four branches. They are bound in text order, so adding a branch needs another
            // triple in the array.
            cursor = database.rawQuery(sql, selectionArgs);
            // On an empty result isAfterLast is already true after moveToFirst, so the loop never
            // runs and the list is left as it was.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                SpineItem spineItem = new SpineItem();

                spineItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                spineItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                spineItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                // These layout columns always equal the entityBookInfo values, because the WHERE
                // clause filters on each of them.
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
                // This is the spine row's own stored flag. It can be 'Y' when only a bookmark or
                // pen put this index in the result.
                spineItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                list.add(spineItem);

                cursor.moveToNext();

            }

        } catch (Exception ex) {
            // On failure the list keeps the rows read so far
        } finally {
            // Closing in finally releases the cursor on both normal exit and an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * startIndex is matched against A.SPINE_INDEX. The method appends each undeleted bookmark of
     * that one spine index whose page row for the current layout is missing or unfinished, oldest
     * BOOKMARK_DATE first.
     */
    @Override
    public void loadSpineListFrom(ArrayList<AnnotationEntity> list, EntityBookInfo entityBookInfo, int startIndex) {

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;

        // The CASE turns a missing page row, which the left join returns as null, into 'I', and
        // applyTocPageText reads 'I' as a request to insert rather than update. For example, a
        // bookmark with no BOOKMARK_PAGE_LIST row for this layout arrives with completeYn 'I',
        // while one with an unfinished row keeps 'N'.
        String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE," +
                "          A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE," +
                "          A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE," +
                "          CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN" +
                "  FROM BOOKMARK_LIST A" +
                "  LEFT OUTER JOIN BOOKMARK_PAGE_LIST B" +
                "  ON  A.COMPANY_ID = B.COMPANY_ID" +
                "  AND A.LOGIN_ID = B.LOGIN_ID" +
                "  AND A.BOOK_ID = B.BOOK_ID" +
                "  AND B.SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "  AND B.PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "  AND B.FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "  AND B.LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "  AND B.FONT_TYPE = " + entityBookInfo.fontType + "" +
                "  AND B.TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "  AND A.SPINE_INDEX = B.SPINE_INDEX" +
                "  AND A.BOOKMARK_DATE = B.BOOKMARK_DATE" +
                "  WHERE A.COMPANY_ID = ?" +
                "  AND   A.LOGIN_ID = ?" +
                "  AND   A.BOOK_ID = ?" +
                "  AND   A.SPINE_INDEX = " + startIndex + "" +
                "  AND   A.DELETE_YN = 'N'" +
                "  AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')" +
                "  ORDER BY A.BOOKMARK_DATE ";

        // Only the three ids are bound. The layout values and startIndex are written into the SQL
        // text.
        String[] selectionArgs = { entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId };

        try {
            cursor = database.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                AnnotationEntity annotationEntity = new AnnotationEntity();

                annotationEntity.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationEntity.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationEntity.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationEntity.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // The page row for this bookmark is later matched on this date together with the
                // layout and spine index.
                annotationEntity.annotationDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                annotationEntity.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationEntity.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationEntity.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationEntity.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // The selected BOOKMARK_LIST columns carry no layout, so it is copied from
                // entityBookInfo. applyTocPageText uses these copies as key values for the row it
                // inserts or updates.
                annotationEntity.screenOrientation = entityBookInfo.screenOrientation;
                annotationEntity.pageSpread = entityBookInfo.pageSpread;
                annotationEntity.fontSize = entityBookInfo.fontSize;
                annotationEntity.lineHeight = entityBookInfo.lineHeight;
                annotationEntity.fontType = entityBookInfo.fontType;
                annotationEntity.textAlign = entityBookInfo.textAlign;
                // Always 'I' or 'N' here, because the WHERE clause drops rows that are already
                // 'Y'.
                annotationEntity.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                // applyTocPageText reads pageTextArray by list position, so an array built for
                // this list must follow this date order.
                list.add(annotationEntity);

                cursor.moveToNext();

            }

        } catch (Exception ex) {
            // On failure the list keeps the rows read so far
        } finally {
            // Closing in finally also runs when a column read throws partway through the rows.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * pageIndex is matched against A.SPINE_INDEX. Pens are appended the same way loadSpineListFrom
     * appends bookmarks, with PEN_DATE as both the identifying date and the sort order.
     */
    @Override
    public void loadPens(ArrayList<AnnotationEntity> list, EntityBookInfo entityBookInfo, int pageIndex) {

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;

        // The layout filters sit in the ON clause, so a pen without a PEN_PAGE_LIST row for this
        // layout survives the left join with nulls and is reported as 'I'.
        String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE," +
                "          A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE," +
                "          A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE," +
                "          CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN" +
                "  FROM PEN_LIST A" +
                "  LEFT OUTER JOIN PEN_PAGE_LIST B" +
                "  ON  A.COMPANY_ID = B.COMPANY_ID" +
                " AND A.LOGIN_ID = B.LOGIN_ID" +
                " AND A.BOOK_ID = B.BOOK_ID" +
                " AND B.SCREEN_ORIENTATION = " + entityBookInfo.screenOrientation + "" +
                "  AND B.PAGE_SPREAD = " + entityBookInfo.pageSpread + "" +
                "  AND B.FONT_SIZE = " + entityBookInfo.fontSize + "" +
                "  AND B.LINE_HEIGHT = " + entityBookInfo.lineHeight + "" +
                "  AND B.FONT_TYPE = " + entityBookInfo.fontType + "" +
                "  AND B.TEXT_ALIGN = " + entityBookInfo.textAlign + "" +
                "  AND A.SPINE_INDEX = B.SPINE_INDEX" +
                "  AND A.PEN_DATE = B.PEN_DATE" +
                "  WHERE A.COMPANY_ID = ?" +
                "  AND   A.LOGIN_ID = ?" +
                "  AND   A.BOOK_ID = ?" +
                "  AND   A.SPINE_INDEX = " + pageIndex + "" +
                "  AND   A.DELETE_YN = 'N'" +
                "  AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')" +
                "  ORDER BY A.PEN_DATE ";

        // The three ids are bound here. The layout values and pageIndex are already part of the
        // SQL text.
        String[] selectionArgs = { entityBookInfo.companyId, entityBookInfo.loginId, entityBookInfo.bookId };

        try {
            cursor = database.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                AnnotationEntity annotationEntity = new AnnotationEntity();

                annotationEntity.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationEntity.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationEntity.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationEntity.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // annotationDate holds PEN_DATE here, and recalculateTocPages matches the existing
                // pen page row on it.
                annotationEntity.annotationDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationEntity.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationEntity.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationEntity.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationEntity.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // PEN_LIST columns are read without layout, so the layout comes from
                // entityBookInfo and later keys the PEN_PAGE_LIST row.
                annotationEntity.screenOrientation = entityBookInfo.screenOrientation;
                annotationEntity.pageSpread = entityBookInfo.pageSpread;
                annotationEntity.fontSize = entityBookInfo.fontSize;
                annotationEntity.lineHeight = entityBookInfo.lineHeight;
                annotationEntity.fontType = entityBookInfo.fontType;
                annotationEntity.textAlign = entityBookInfo.textAlign;
                annotationEntity.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                // recalculateTocPages pairs list positions with pageTextArray slots, so an array
                // built for this list must follow the PEN_DATE order.
                list.add(annotationEntity);

                cursor.moveToNext();

            }

        } catch (Exception ex) {
            // On failure the list keeps the rows read so far
        } finally {
            // Closing in finally releases the cursor whether or not the loop finished.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    // =========================================================================
    // Page calculation
    // =========================================================================

    @Override
    public void applyTocPageText(ArrayList<AnnotationEntity> list, int startIndex, int distancePage,
                                   String[] pageTextArray, int primaryPage, int secondaryPage, int type) {

        // Writes one BOOKMARK_PAGE_LIST row per list entry. Entry k takes its text from
        // pageTextArray[startIndex + k]. With an empty list, the list.get(0) below throws before
        // any transaction begins, so nothing is written.
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;
        // This is the exclusive end of i. For example, startIndex 4 with three entries gives i =
        // 4, 5, 6 and list indexes 0, 1, 2, so pageTextArray needs at least seven slots. A shorter
        // array throws inside the loop and the whole batch is rolled back.
        int pageIndex = startIndex + list.size();
        // Set only after beginTransaction succeeds, so the finally block never calls
        // endTransaction without a matching begin.
        boolean transactionStarted = false;

        try {

            // A single TOTAL_PAGE lookup uses the first entry's keys, so every entry must share
            // its spine index and layout. Lists from loadSpineListFrom meet this, since they hold
            // one spine index and copy the layout from one EntityBookInfo.
            String sqlTotalPage = " SELECT  TOTAL_PAGE" +
                    "  FROM SPINE_LIST" +
                    "  WHERE COMPANY_ID = ?" +
                    "  AND   LOGIN_ID = ?" +
                    "  AND   BOOK_ID = ?" +
                    "  AND   SCREEN_ORIENTATION = " + list.get(0).screenOrientation + "" +
                    "  AND   PAGE_SPREAD = " + list.get(0).pageSpread + "" +
                    "  AND   FONT_SIZE = " + list.get(0).fontSize + "" +
                    "  AND   LINE_HEIGHT = " + list.get(0).lineHeight + "" +
                    "  AND   FONT_TYPE = " + list.get(0).fontType + "" +
                    "  AND   TEXT_ALIGN = " + list.get(0).textAlign + "" +
                    "  AND   SPINE_INDEX = " + list.get(0).spineIndex + " ";

            String[] selectionArgs = { list.get(0).companyId, list.get(0).loginId, list.get(0).bookId };

            cursor = database.rawQuery(sqlTotalPage, selectionArgs);
            cursor.moveToFirst();

            // Stays 0 if the spine has no row for this layout, and that 0 is then passed to
            // clampPage unchanged.
            int totalPages = 0;

            // The break means only the first row is read.
            while (cursor.isAfterLast() == false) {

                totalPages = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                break;

            }

            // The total-page query runs before the transaction begins, and its cursor stays open
            // until the finally block.
            database.beginTransaction();
            transactionStarted = true;

            for (int i = startIndex; i < pageIndex; i++) {

                int index = i - startIndex;

                // Only the part before the first ':' is used. For example, "12.6:40" gives "12.6",
                // and an entry with no ':' is taken whole.
                String text = pageTextArray[i].split(":")[0];

                int page = 0;
                int calculatePage = 0;

                // An anchor offset of -1 means the text holds the page directly
                if (list.get(index).anchorOffset == -1) {
                    // With type 3, the direct branch passes primaryPage and the computed branch
                    // passes secondaryPage to ReaderUtil. Any other type swaps the two.
                    if (type == 3) {
                        page = ReaderUtil.parseIntOrDefault(text, primaryPage);
                    } else {
                        page = ReaderUtil.parseIntOrDefault(text, secondaryPage);
                    }
                } else {
                    // The result of parseRoundedInt goes to clampPage together with 1 and
                    // totalPages as the other two values.
                    calculatePage = ReaderUtil.parseRoundedInt(text);
                    if (type == 3) {
                        page = ReaderUtil.clampPage(calculatePage, 1, totalPages, secondaryPage);
                    } else {
                        page = ReaderUtil.clampPage(calculatePage, 1, totalPages, primaryPage);
                    }
                }

                String sqlPage;

                // 'I' comes from the load query's CASE when no page row existed, so this branch
                // inserts. 'N' means a row exists and is updated in place.
                if (list.get(index).completeYn.equals("I")) {

                    // The new row is written already marked 'Y', so this bookmark no longer
                    // appears in loadSpineListFrom for this layout. distancePage is the same for
                    // every row in the batch.
                    sqlPage = " INSERT INTO BOOKMARK_PAGE_LIST(" +
                            "   COMPANY_ID  ,LOGIN_ID  ,BOOK_ID  ,SCREEN_ORIENTATION  ,PAGE_SPREAD  ,FONT_SIZE  ,LINE_HEIGHT  ,FONT_TYPE  ,TEXT_ALIGN  ," +
                            "SPINE_INDEX  ,BOOKMARK_DATE  ,PAGE  ,DISTANCE_PAGE  ,COMPLETE_YN  " +
                            ") VALUES (" +
                            "   ?" +
                            "  ,?" +
                            "  ,?" +
                            "  , " + list.get(index).screenOrientation + "" +
                            "  , " + list.get(index).pageSpread + "" +
                            "  , " + list.get(index).fontSize + "" +
                            "  , " + list.get(index).lineHeight + "" +
                            "  , " + list.get(index).fontType + "" +
                            "  , " + list.get(index).textAlign + "" +
                            "  , " + list.get(index).spineIndex + "" +
                            "  ,?" +
                            "  , " + page + "" +
                            "  , " + distancePage + "" +
                            "  , 'Y'  ) ";

                } else {

                    // The WHERE clause matches the full key that the insert would use, so only
                    // this bookmark's row for this layout changes. Setting 'Y' removes it from the
                    // pending set.
                    sqlPage = " UPDATE BOOKMARK_PAGE_LIST SET" +
                            "    PAGE = " + page + "" +
                            "   ,DISTANCE_PAGE = " + distancePage + "" +
                            "   ,COMPLETE_YN = 'Y'" +
                            "  WHERE COMPANY_ID = ?" +
                            "  AND LOGIN_ID = ?" +
                            "  AND BOOK_ID = ?" +
                            "  AND SCREEN_ORIENTATION = " + list.get(index).screenOrientation + "" +
                            "  AND PAGE_SPREAD = " + list.get(index).pageSpread + "" +
                            "  AND FONT_SIZE = " + list.get(index).fontSize + "" +
                            "  AND LINE_HEIGHT = " + list.get(index).lineHeight + "" +
                            "  AND FONT_TYPE = " + list.get(index).fontType + "" +
                            "  AND TEXT_ALIGN = " + list.get(index).textAlign + "" +
                            "  AND SPINE_INDEX = " + list.get(index).spineIndex + "" +
                            "  AND BOOKMARK_DATE = ? ";

                }

                // Both statements take company, login and book id, then the bookmark date
                Object[] bindArgs = { list.get(index).companyId, list.get(index).loginId,
                        list.get(index).bookId, list.get(index).annotationDate };

                // A failing statement jumps to catch before setTransactionSuccessful, so rows
                // written earlier in this call are discarded too.
                database.execSQL(sqlPage, bindArgs);

            }

            // Reached only when every row in the batch has been written.
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            // The transaction is rolled back below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // endTransaction commits when setTransactionSuccessful ran and rolls back otherwise.
            // The method returns normally in both cases.
            if (database != null && transactionStarted) {
                database.endTransaction();
            }
        }

    }

    /**
     * Follows the same flow as applyTocPageText but writes PEN_PAGE_LIST, storing both PAGE and
     * END_PAGE per pen. There is no direct-page branch: both positions of every entry go through
     * parseRoundedInt and clampPage.
     */
    @Override
    public void recalculateTocPages(ArrayList<AnnotationEntity> list, int startIndex, int distancePage,
                              String[] pageTextArray, int primaryPage, int secondaryPage, int type) {

        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;
        // As in applyTocPageText, entry k uses pageTextArray[startIndex + k], and an empty list
        // throws at list.get(0) before anything is written.
        int pageIndex = startIndex + list.size();

        // Guards endTransaction in finally so it only pairs with a begun transaction.
        boolean transactionStarted = false;

        try {

            // One lookup keyed on the first entry, so every pen in the list must share its spine
            // index and layout.
            String sqlTotalPage = " SELECT  TOTAL_PAGE" +
                    "  FROM SPINE_LIST" +
                    "  WHERE COMPANY_ID = ?" +
                    "  AND   LOGIN_ID = ?" +
                    "  AND   BOOK_ID = ?" +
                    "  AND   SCREEN_ORIENTATION = " + list.get(0).screenOrientation + "" +
                    "  AND   PAGE_SPREAD = " + list.get(0).pageSpread + "" +
                    "  AND   FONT_SIZE = " + list.get(0).fontSize + "" +
                    "  AND   LINE_HEIGHT = " + list.get(0).lineHeight + "" +
                    "  AND   FONT_TYPE = " + list.get(0).fontType + "" +
                    "  AND   TEXT_ALIGN = " + list.get(0).textAlign + "" +
                    "  AND   SPINE_INDEX = " + list.get(0).spineIndex + " ";

            String[] selectionArgs = { list.get(0).companyId, list.get(0).loginId, list.get(0).bookId };

            cursor = database.rawQuery(sqlTotalPage, selectionArgs);
            cursor.moveToFirst();

            // Remains 0 when the spine has no row for this layout.
            int totalPages = 0;

            while (cursor.isAfterLast() == false) {

                totalPages = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                break;

            }

            // The transaction covers only the writes. The total-page lookup above is read first.
            database.beginTransaction();
            transactionStarted = true;

            for (int i = startIndex; i < pageIndex; i++) {

                // Each entry is "startPosition:endPosition"
                String text = pageTextArray[i].split(":")[0];
                // For example, "3.4:5.9" gives text "3.4" and text2 "5.9". An entry with no ':'
                // makes index 1 out of range, which aborts the loop and rolls back every pen in
                // the batch.
                String text2 = pageTextArray[i].split(":")[1];

                int page = 0;
                int endPage = 0;
                int calculatePage = 0;
                int calculateEndPage = 0;

                // With type 3, both ends pass secondaryPage to clampPage. Any other type passes
                // primaryPage for both.
                if (type == 3) {
                    calculatePage = ReaderUtil.parseRoundedInt(text);
                    page = ReaderUtil.clampPage(calculatePage, 1, totalPages, secondaryPage);
                    calculateEndPage = ReaderUtil.parseRoundedInt(text2);
                    endPage = ReaderUtil.clampPage(calculateEndPage, 1, totalPages, secondaryPage);
                } else {
                    calculatePage = ReaderUtil.parseRoundedInt(text);
                    page = ReaderUtil.clampPage(calculatePage, 1, totalPages, primaryPage);
                    calculateEndPage = ReaderUtil.parseRoundedInt(text2);
                    endPage = ReaderUtil.clampPage(calculateEndPage, 1, totalPages, primaryPage);
                }

                // Computed after the page values here, but it maps i to the same list position as
                // in applyTocPageText.
                int index = i - startIndex;

                String sqlPage;

                // 'I' inserts a fresh row. Anything else updates the existing row with the same
                // key and PEN_DATE.
                if (list.get(index).completeYn.equals("I")) {

                    // The row starts as 'Y', so this pen leaves loadPens' result for this layout.
                    sqlPage = " INSERT INTO PEN_PAGE_LIST(" +
                            "   COMPANY_ID  ,LOGIN_ID  ,BOOK_ID  ,SCREEN_ORIENTATION  ,PAGE_SPREAD  ,FONT_SIZE  ,LINE_HEIGHT  ,FONT_TYPE  ,TEXT_ALIGN  ," +
                            "SPINE_INDEX  ,PEN_DATE  ,PAGE  ,END_PAGE  ,DISTANCE_PAGE  ,COMPLETE_YN  " +
                            ") VALUES (" +
                            "   ?" +
                            "  ,?" +
                            "  ,?" +
                            "  , " + list.get(index).screenOrientation + "" +
                            "  , " + list.get(index).pageSpread + "" +
                            "  , " + list.get(index).fontSize + "" +
                            "  , " + list.get(index).lineHeight + "" +
                            "  , " + list.get(index).fontType + "" +
                            "  , " + list.get(index).textAlign + "" +
                            "  , " + list.get(index).spineIndex + "" +
                            "  ,?" +
                            "  , " + page + "" +
                            "  , " + endPage + "" +
                            "  , " + distancePage + "" +
                            "  , 'Y'  ) ";

                } else {

                    // Matches the full key including PEN_DATE, then overwrites PAGE, END_PAGE and
                    // DISTANCE_PAGE and marks the row 'Y'.
                    sqlPage = " UPDATE PEN_PAGE_LIST SET" +
                            "    PAGE = " + page + "" +
                            "   ,END_PAGE = " + endPage + "" +
                            "   ,DISTANCE_PAGE = " + distancePage + "" +
                            "   ,COMPLETE_YN = 'Y'" +
                            "  WHERE COMPANY_ID = ?" +
                            "  AND LOGIN_ID = ?" +
                            "  AND BOOK_ID = ?" +
                            "  AND SCREEN_ORIENTATION = " + list.get(index).screenOrientation + "" +
                            "  AND PAGE_SPREAD = " + list.get(index).pageSpread + "" +
                            "  AND FONT_SIZE = " + list.get(index).fontSize + "" +
                            "  AND LINE_HEIGHT = " + list.get(index).lineHeight + "" +
                            "  AND FONT_TYPE = " + list.get(index).fontType + "" +
                            "  AND TEXT_ALIGN = " + list.get(index).textAlign + "" +
                            "  AND SPINE_INDEX = " + list.get(index).spineIndex + "" +
                            "  AND PEN_DATE = ? ";

                }

                // Both statements take company, login and book id, then the pen date
                Object[] bindArgs = { list.get(index).companyId, list.get(index).loginId,
                        list.get(index).bookId, list.get(index).annotationDate };

                // A failure here skips setTransactionSuccessful, so the pens already written in
                // this call are discarded.
                database.execSQL(sqlPage, bindArgs);

            }

            // Reached only after every pen row was written. endTransaction below then commits.
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            // The transaction is rolled back below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Without a successful mark this rolls back. Either way the method returns without
            // reporting the outcome.
            if (database != null && transactionStarted) {
                database.endTransaction();
            }
        }

    }
}
