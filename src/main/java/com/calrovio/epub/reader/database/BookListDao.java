/*
 * Imports EPUB books into the local BOOK_LIST table and queries, filters and deletes them, using
 * the database handle from DatabaseHelper and the company and login ids from AppPrefs. loadBooks
 * parses each new entry with EpubParser and inserts one row per book inside a single transaction,
 * returning the entries it skipped. applyCollectionChange reads rows back into BookItem objects,
 * filtered by search text and collection membership and sorted by a saved preference, replacing
 * the caller's list in place. setCollectionChecked deletes a book, or every book of the company,
 * from BOOK_LIST and each per-book table in one transaction.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.TitleUrlPair;
import com.calrovio.epub.reader.parser.EpubParser;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Database side of the book shelf: each override runs its own SQL against the shared database,
 * always scoped by the current company id from AppPrefs.
 */
public final class BookListDao extends BookCollectionTask {

    public BookListDao(Context context) {
        super(context);
    }

    /**
     * Inserts a BOOK_LIST row for each BookEntry in list whose BOOK_ID is not yet stored for the
     * company, and adds the parsed EntityBookInfo to tempBookItems. Non-store entries whose file
     * name carries the DRM marker, or that fail the DRM version check, are not inserted; their id
     * and title go into the returned list instead.
     */
    @Override
    public ArrayList loadBooks( ArrayList list, String storeYn, String authoringYn, String col2, Context inContext, ArrayList tempBookItems ) {
        
        // Collects TitleUrlPair entries for books that were skipped, so the caller can report
        // them; it is returned even if an exception ends the loop early.
        ArrayList strList = new ArrayList();
        SQLiteDatabase db = DatabaseHelper.getDatabase( context );
        // One InsertHelper serves every insert in the loop; its column indexes are looked up once
        // below and reused for each row.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper( db, "BOOK_LIST" );
        Cursor c = null;

        String myCompanyId = AppPrefs.getCompanyId( context );
        String myLoginId = AppPrefs.getLoginId( context );
        BookEntry tempBookEntry  = null;
        int result = 0;
        int temp = 0;
        
        try {
            
            // All inserts share this transaction, so the import is committed as a whole or not at
            // all.
            db.beginTransaction();
            
            int COMPANY_ID = ih.getColumnIndex( "COMPANY_ID" );
            int LOGIN_ID = ih.getColumnIndex( "LOGIN_ID" );
            int BOOK_ID = ih.getColumnIndex( "BOOK_ID" );
            int STORE_YN = ih.getColumnIndex( "STORE_YN" );
            int AUTHORING_YN = ih.getColumnIndex( "AUTHORING_YN" );
            int EPUB_DIR = ih.getColumnIndex( "EPUB_DIR" );
            int EPUB_FILE_NAME = ih.getColumnIndex( "EPUB_FILE_NAME" );
            int EPUB_IMPORT_FILE_NAME = ih.getColumnIndex( "EPUB_IMPORT_FILE_NAME" );
            int OPF_DIR = ih.getColumnIndex( "OPF_DIR" );
            int OPF_NAME = ih.getColumnIndex( "OPF_NAME" );
            int TOC_NAME = ih.getColumnIndex( "TOC_NAME" );
            int TITLE = ih.getColumnIndex( "TITLE" );
            int IDENTIFIER_ISBN = ih.getColumnIndex( "IDENTIFIER_ISBN" );
            int SUBJECT = ih.getColumnIndex( "SUBJECT" );
            int CREATOR = ih.getColumnIndex( "CREATOR" );
            int CONTRIBUTOR = ih.getColumnIndex( "CONTRIBUTOR" );
            int PUBLISHER = ih.getColumnIndex( "PUBLISHER" );
            int LANGUAGE = ih.getColumnIndex( "LANGUAGE" );
            int DRM_ID = ih.getColumnIndex( "DRM_ID" );
            int DRM_VERSION = ih.getColumnIndex( "DRM_VERSION" );
            int COVER_CONTENT = ih.getColumnIndex( "COVER_CONTENT" );
            int COVER_IMG = ih.getColumnIndex( "COVER_IMG" );
            int READ_DATE = ih.getColumnIndex( "READ_DATE" );
            int NOW_EPUB_FORMAT = ih.getColumnIndex( "NOW_EPUB_FORMAT" );
            int NOW_SCREEN_ORIENTATION = ih.getColumnIndex( "NOW_SCREEN_ORIENTATION" );
            int NOW_PAGE_SPREAD = ih.getColumnIndex( "NOW_PAGE_SPREAD" );
            int NOW_SPINE_INDEX = ih.getColumnIndex( "NOW_SPINE_INDEX" );
            int NOW_SPINE_PAGE = ih.getColumnIndex( "NOW_SPINE_PAGE" );
            int NOW_FONT_SIZE = ih.getColumnIndex( "NOW_FONT_SIZE" );
            int NOW_LINE_HEIGHT = ih.getColumnIndex( "NOW_LINE_HEIGHT" );
            int NOW_FONT_TYPE = ih.getColumnIndex( "NOW_FONT_TYPE" );
            int NOW_TEXT_ALIGN = ih.getColumnIndex( "NOW_TEXT_ALIGN" );
            int ANCHORNODE_ID = ih.getColumnIndex( "ANCHORNODE_ID" );
            int ANCHOROFFSET_VALUE = ih.getColumnIndex( "ANCHOROFFSET_VALUE" );
            int FOCUSNODE_ID = ih.getColumnIndex( "FOCUSNODE_ID" );
            int FOCUSOFFSET_VALUE = ih.getColumnIndex( "FOCUSOFFSET_VALUE" );
            int COL_1 = ih.getColumnIndex( "COL_1" );
            int COL_2 = ih.getColumnIndex( "COL_2" );
            
            for(Iterator it = list.iterator(); it.hasNext();) {
                
                tempBookEntry = (BookEntry) it.next();
            
                String import_bookId = tempBookEntry.bookId;
                StringBuilder query = new StringBuilder();
                query.append( "SELECT COUNT(*) AS CNT " );
                query.append( "FROM BOOK_LIST " );
                query.append( " WHERE COMPANY_ID = ? " );
                query.append( " AND BOOK_ID = ?" );
                // The cursor from the previous iteration is closed before a new query replaces it;
                // the last one is closed in finally.
                if (c != null) {
                    c.close();
                }  // if
                c = db.rawQuery( query.toString(), new String[] { String.valueOf( myCompanyId ), String.valueOf( import_bookId ) } );
                c.moveToFirst();
                
                int count = 0;
                if (!c.isAfterLast()) {
                    count = c.getInt( c.getColumnIndex( "CNT" ) );
                }  // if
                
                // Only books absent for this company are imported; duplicates in list are caught
                // too, because a row inserted earlier in the same transaction is counted.
                if (count == 0) {

                    // The encrypted file name is both passed to the parser and stored in
                    // EPUB_FILE_NAME.
                    String encryptFileName = DrmUtil.encrypt( tempBookEntry.fileName );
                    
                    // Store books keep an empty import file name; only non-store imports record
                    // the plain file name, which is also what the DRM marker check below inspects.
                    String import_fileName = "";
                    if (storeYn.equals( "Y" ) == false) {
                        import_fileName = tempBookEntry.fileName;
                    }
                    
                    EntityBookInfo epubBook = new EntityBookInfo();
                    EpubParser epubPar = new EpubParser( inContext );
                    epubBook = epubPar.loadBookInfo( tempBookEntry.epubDir, encryptFileName );
                    
                    // Title falls back from the parsed metadata to the entry's title, then to the
                    // file name with its extension cut off, e.g. "novel.epub" gives "novel" and
                    // "notes.pdf" gives "notes"; a name with neither extension is used whole.
                    String title = epubBook.title;
                    if (title.equals( "" )) {
                        if (tempBookEntry.title.isEmpty()) {
                            int index = tempBookEntry.fileName.lastIndexOf( ".epub" );
                            if (index >= 0) {
                                title = tempBookEntry.fileName.substring( 0, index );
                            } else {
                                index = tempBookEntry.fileName.lastIndexOf( ".pdf" );
                                if (index >= 0) {
                                    title = tempBookEntry.fileName.substring( 0, index );
                                } else {
                                    title = tempBookEntry.fileName;
                                }
                            }
                        } else {
                            title = tempBookEntry.title;
                        }
                    }
                    
                    // Creator falls back to the entry's creator only when the parsed one is empty;
                    // if both are empty it stays empty.
                    String creator = epubBook.creator;
                    if (creator.isEmpty()) {
                        if (!tempBookEntry.creator.isEmpty()) {
                            creator = tempBookEntry.creator;
                        }
                    }
                    
                    // A non-store file whose plain name contains the DRM marker is listed as
                    // skipped and never inserted.
                    if (storeYn.equals( "Y" ) == false) {
                        if (import_fileName.indexOf( "calrovio_DRM" ) != -1) {
                        	TitleUrlPair testPair = new TitleUrlPair();
                            testPair.bookId = import_bookId;
                            testPair.title = title;
                            strList.add( testPair );
                            continue;
                        }
                    }
                    // The DRM version check applies only when not using the SD card and the entry
                    // asks for it; for non-store books a parsed version of zero or above sends the
                    // book to the skipped list.
                    if ((PathConfig.useSdCard == false) && (tempBookEntry.drmCheckRequired == true)) {
                        temp = ReaderUtil.parseIntOrZero( epubBook.drmVersion );
                        if (storeYn.equals( "Y" ) == false) {
                            if (temp >= 0) {
                            	TitleUrlPair testPair = new TitleUrlPair();
                                testPair.bookId = import_bookId;
                                testPair.title = title;
                                strList.add( testPair );
                                continue;
                            }
                        }
                    }
                    // Forcing fixed layout overrides whatever format the parser detected with the
                    // format code 1000.
                    if (tempBookEntry.forceFixedLayout == true) {
                        epubBook.epubFormat = 1000;
                    }
                    
                    // prepareForInsert starts a fresh row, so values bound for the previous book
                    // do not carry over.
                    ih.prepareForInsert();
                    ih.bind( COMPANY_ID, myCompanyId );
                    ih.bind( LOGIN_ID, myLoginId );
                    ih.bind( BOOK_ID, import_bookId );
                    ih.bind( STORE_YN, storeYn );
                    ih.bind( AUTHORING_YN, authoringYn );
                    ih.bind( EPUB_DIR, tempBookEntry.epubDir );
                    ih.bind( EPUB_FILE_NAME, encryptFileName );
                    ih.bind( EPUB_IMPORT_FILE_NAME, import_fileName );
                    ih.bind( OPF_DIR, epubBook.opfDir );
                    ih.bind( OPF_NAME, epubBook.opfName );
                    ih.bind( TOC_NAME, epubBook.tocName );
                    ih.bind( TITLE, title );
                    ih.bind( IDENTIFIER_ISBN, epubBook.identifierIsbn );
                    ih.bind( SUBJECT, epubBook.subject );
                    ih.bind( CREATOR, creator );
                    ih.bind( CONTRIBUTOR, epubBook.contributor );
                    ih.bind( PUBLISHER, epubBook.publisher );
                    // Language and default font type come from substring matches on the lowercased
                    // code: "ko-KR" gives "ko" and 200100, "ja" or anything containing "jp" gives
                    // "ja" and 300100, and anything else, such as "en-US" or an empty code, gives
                    // "en" and 100100.
                    String lang = "", language = "";
                    int FONT_TYPE_NO = 0;
                    lang = epubBook.language;
                    lang = lang.toLowerCase();
                    if (lang.indexOf( "ko" ) != -1) {
                        language = "ko";
                        FONT_TYPE_NO = 200100;
                    } else {
                        if ((lang.indexOf( "ja" ) != -1) || ((lang.indexOf( "jp" ) != -1))) {
                            language = "ja";
                            FONT_TYPE_NO = 300100;
                        } else {
                            language = "en";
                            FONT_TYPE_NO = 100100;
                        }
                    }
                    ih.bind( LANGUAGE, language );
                    ih.bind( DRM_ID, epubBook.drmId );
                    ih.bind( DRM_VERSION, epubBook.drmVersion );
                    ih.bind( COVER_CONTENT, epubBook.coverContent );
                    ih.bind( COVER_IMG, epubBook.coverImg );
                    // The import time becomes the read date, so a newly imported book sorts first
                    // under the default most-recent ordering in applyCollectionChange.
                    ih.bind( READ_DATE, ReaderUtil.currentTimestamp() );
                    ih.bind( NOW_EPUB_FORMAT, epubBook.epubFormat );
                    ih.bind( NOW_SCREEN_ORIENTATION, epubBook.screenOrientation );
                    ih.bind( NOW_PAGE_SPREAD, epubBook.pageSpread );
                    // A new book opens at spine index 0, page 1, with no saved selection: empty
                    // node ids and offsets of -1.
                    ih.bind( NOW_SPINE_INDEX, 0 );
                    ih.bind( NOW_SPINE_PAGE, 1 );
                    ih.bind( NOW_FONT_SIZE, Flags.threadCount );
                    ih.bind( NOW_LINE_HEIGHT, Flags.zoomLevel );
                    ih.bind( NOW_FONT_TYPE, FONT_TYPE_NO );
                    ih.bind( NOW_TEXT_ALIGN, Flags.pageMode );
                    ih.bind( ANCHORNODE_ID, "" );
                    ih.bind( ANCHOROFFSET_VALUE, -1 );
                    ih.bind( FOCUSNODE_ID, "" );
                    ih.bind( FOCUSOFFSET_VALUE, -1 );
                    ih.bind( COL_1, myLoginId );
                    ih.bind( COL_2, col2 );
                    // execute returns the new row id, or -1 when the insert fails.
                    if ((ih.execute() < 1)) {
                        result = -1;
                        // a failed insert stops the import and the transaction is not committed
                        break;
                    } else {
                        result = 1;
                        // The parsed info is tagged with the same ids as the row so the caller can
                        // match it to the database.
                        epubBook.companyId = myCompanyId;
                        epubBook.loginId = myLoginId;
                        epubBook.bookId = import_bookId;
                        tempBookItems.add( epubBook );
                    }
                }  // if
            
            }
            
            // result holds the outcome of the last insert; if every entry already existed or was
            // skipped it stays 0 and nothing is committed, which is harmless because nothing was
            // written.
            if (result > 0) {
                db.setTransactionSuccessful();
            }
            
        } catch (Exception e) {
        } finally {
            // Every resource is released here whether the loop finished, broke or threw;
            // endTransaction without a prior setTransactionSuccessful rolls the inserts back.
            if (c != null) {
            	c.close();
            }  // if
            if (ih != null) {
                ih.close();
            }  // if
            if (db != null) {
                db.endTransaction();
            }  // if
        }
        // Returned on every path, including after a swallowed exception, holding only the entries
        // skipped before that point.
        return strList;
        
    }

	/**
	 * Sets COL_2 to 'F' on the company's BOOK_LIST row whose BOOK_ID equals collectionId; if no
	 * row matches, nothing changes.
	 */
	@Override
	public void onCollectionSelected( String collectionId ) {

        // On any exception the transaction ends without being marked successful and the update is
        // rolled back.
        SQLiteDatabase db = DatabaseHelper.getDatabase( context );
        String myCompanyId = AppPrefs.getCompanyId( context );
        
        try {
            
            db.beginTransaction();
            
            StringBuilder query = new StringBuilder();
            query.append( " UPDATE BOOK_LIST SET" );
            query.append( "    COL_2 = 'F' ");
            query.append( " WHERE COMPANY_ID = ? ");
            query.append( " AND BOOK_ID = ? ");
            
            db.execSQL( query.toString(), new Object[] { String.valueOf( myCompanyId ), String.valueOf( collectionId ) } );
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }  // if
        }
	}

	/**
	 * Deletes stored data for one book, where BOOK_ID equals collectionId, or for every book of
	 * the company when where is true, across BOOK_LIST and ten related tables in one transaction.
	 */
	@Override
	public void setCollectionChecked( String collectionId, boolean where ) {

        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        String myCompanyId = AppPrefs.getCompanyId( context );
        String myLoginId = AppPrefs.getLoginId( context );
        StringBuilder sql;
        // values for the COMPANY_ID and, when limited to one book, BOOK_ID placeholders
        Object[] bindArgs = where
                ? new Object[] { String.valueOf( myCompanyId ) }
                : new Object[] { String.valueOf( myCompanyId ), String.valueOf( collectionId ) };

        // All eleven deletes share one transaction: if any statement throws, none of them are
        // committed, so the tables never keep a partial deletion.
        try {
            
            db.beginTransaction();
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 1. BOOK_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM BOOK_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            // Every company-scoped delete reuses bindArgs, whose length matches the placeholders
            // the statement was given: one when where is true, two when it is false.
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 2. SPINE_LIST 삭제"> 
            sql = new StringBuilder();
            sql.append( " DELETE FROM SPINE_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 3. SMIL_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM SMIL_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 4. TOC_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM TOC_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 5. BOOKMARK_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM BOOKMARK_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 6. BOOKMARK_PAGE_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM BOOKMARK_PAGE_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 7. PEN_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM PEN_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 8. PEN_PAGE_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM PEN_PAGE_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
                sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 9. TAG_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM TAG_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 10. ENCRYPTION_LIST 삭제">
            sql = new StringBuilder();
            sql.append( " DELETE FROM ENCRYPTION_LIST " );
            sql.append( " WHERE COMPANY_ID = ? " );
            if (where == false) {
            	sql.append( " AND BOOK_ID = ?" );
            }
            db.execSQL( sql.toString(), bindArgs );
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="==========================>> 11. BOOK_COLLECTION_REF_LIST 삭제">
            sql = new StringBuilder();
            // BOOK_COLLECTION_REF_LIST is not filtered by company, so when where is true every row
            // of it is deleted; otherwise only rows for the one BOOK_ID go.
            sql.append( " DELETE FROM BOOK_COLLECTION_REF_LIST" );
            if (where == false) {
            	sql.append( " WHERE BOOK_ID = ?" );
            	db.execSQL( sql.toString(), new Object[] { String.valueOf( collectionId ) } );
            } else {
            	db.execSQL( sql.toString() );
            }
            //</editor-fold>
            
            db.setTransactionSuccessful();
            
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }  // if
        }
	}

	/**
	 * Rebuilds tempBookList in place from BOOK_LIST: rows of the company, optionally limited to or
	 * excluding a collection and matched against search text, in the saved sort order. Cover
	 * bitmaps already loaded for a book are carried over from the old list to the new item.
	 */
	@Override
	public void applyCollectionChange( String collectionId, boolean where, ArrayList tempBookList, String addedWhere ) {
        
        SQLiteDatabase db = DatabaseHelper.getDatabase( context );
        String myCompanyId = AppPrefs.getCompanyId( context );
        String myLoginId = AppPrefs.getLoginId( context );
        ArrayList tempBookItems = new ArrayList();
        ArrayList<String> queryArgs = new ArrayList<String>();
        // A copy taken before any change, used to restore the caller's list if the query fails.
        ArrayList originalBooks = new ArrayList( tempBookList );
        Cursor c = null;
        
        StringBuilder query = new StringBuilder();
        query.append( " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, TITLE, CREATOR, PUBLISHER," );
        query.append( "          OPF_DIR, COVER_IMG, EPUB_FILE_NAME, DRM_ID, DRM_VERSION, NOW_PAGE, NOW_TOTAL_PAGE " );
        query.append( " FROM BOOK_LIST " );
        query.append( " WHERE COMPANY_ID = ? " );
        queryArgs.add( String.valueOf( myCompanyId ) );
        
        String where1 = "";
        
        // The search text is uppercased and escaped with sqlEscapeString, which wraps it in quotes
        // and doubles inner quotes; the substring strips the outer quotes so it can sit inside the
        // LIKE literal, e.g. "o'neil" becomes O''NEIL. A row matches if title, creator or
        // publisher contains it, ignoring case.
        if (addedWhere.equals( "" ) == false) {
            String likeStr = DatabaseUtils.sqlEscapeString( addedWhere.toUpperCase() );
            likeStr = likeStr.substring( 1, likeStr.length() - 1 );
            where1 = " AND (UPPER(TITLE) LIKE '%" + likeStr + "%'" + 
                    "    OR UPPER(CREATOR) LIKE '%" + likeStr + "%'" + 
                    "    OR UPPER(PUBLISHER) LIKE '%" + likeStr + "%' ) ";
        }  // if
        
        String where2 = "";
        // With a collection id, where false keeps only books in that collection and where true
        // keeps only books outside it; without one, no collection filter is applied.
        if ((collectionId != null) && (!collectionId.isEmpty())) {
            where2 = " AND BOOK_ID " + (!where ? "IN ( " : "NOT IN ( ") + 
                    "\t\tSELECT BOOK_ID FROM BOOK_COLLECTION_REF_LIST " + 
                    "\t\tWHERE COLLECTION_ID = ? " + 
                    "\t) ";
            queryArgs.add( collectionId );
        }  // if
        
        // where2 precedes where1 and where1 has no placeholders, so queryArgs stays in placeholder
        // order: company id, then collection id.
        query.append( where2 + where1 );

        // Sort 2 orders by title, then creator, then newest read date; sort 3 by creator, then
        // title, then date; any other value by newest read date first, then title and creator.
        // Empty titles and creators are replaced by a fixed literal in the sort key instead of
        // comparing as empty strings.
        int sort = AppPrefs.getBookSortGubun( context );
        String sortGubun = "";
        if (sort == 2) {
            sortGubun = " ORDER BY CASE WHEN TITLE = '' THEN '\uD7A3' ELSE UPPER(TITLE) END, " + 
                " CASE WHEN CREATOR = '' THEN '\uD7A3' ELSE UPPER(CREATOR) END, " +
                " READ_DATE DESC ";
        } else if (sort == 3) {
            sortGubun = " ORDER BY CASE WHEN CREATOR = '' THEN '\uD7A3' ELSE UPPER(CREATOR) END, " + 
                " CASE WHEN TITLE = '' THEN '\uD7A3' ELSE UPPER(TITLE) END, " +
                " READ_DATE DESC ";
        } else {
            sortGubun = " ORDER BY READ_DATE DESC, " + 
                " CASE WHEN TITLE = '' THEN '\uD7A3' ELSE UPPER(TITLE) END, " + 
                " CASE WHEN CREATOR = '' THEN '\uD7A3' ELSE UPPER(CREATOR) END ";
        }  // if
        
        query.append( sortGubun );

        try {
            
            c = db.rawQuery( query.toString(), queryArgs.toArray( new String[0] ) );
            c.moveToFirst();
            BookItem item = null;
            int index = 0;
            
            // Each row becomes a BookItem of item type 2 marked as downloaded, not downloading,
            // not in progress, and selectable.
            while(!c.isAfterLast()) {
                
                item = new BookItem();
                item.itemType = 2;
                item.companyId = c.getString( c.getColumnIndex( "COMPANY_ID" ) );
                item.loginId = c.getString( c.getColumnIndex( "LOGIN_ID" ) );
                item.bookId = c.getString( c.getColumnIndex( "BOOK_ID" ) );
                item.title = c.getString( c.getColumnIndex( "TITLE" ) );
                item.author = c.getString( c.getColumnIndex( "CREATOR" ) );
                item.publisher = c.getString( c.getColumnIndex( "PUBLISHER" ) );
                item.opfDir = c.getString( c.getColumnIndex( "OPF_DIR" ) );
                item.coverImg = c.getString( c.getColumnIndex( "COVER_IMG" ) );
                item.epubFileName = c.getString( c.getColumnIndex( "EPUB_FILE_NAME" ) );
                item.drmId = c.getString( c.getColumnIndex( "DRM_ID" ) );
                item.drmVersion = c.getString( c.getColumnIndex( "DRM_VERSION" ) );
                item.downloadedYn = "Y";
                item.downloadingYn = "N";
                item.progressYn = "N";
                item.epubDir = c.getString( c.getColumnIndex( "EPUB_DIR" ) );
                item.nowPage = c.getInt( c.getColumnIndex( "NOW_PAGE" ) );
                item.nowTotalPage = c.getInt( c.getColumnIndex( "NOW_TOTAL_PAGE" ) );
                // Finds the old item with the same book id and reuses its cover bitmap; the match
                // is removed so it is used once and later searches scan a shorter list.
                for (index = 0; index < tempBookList.size(); index++) {
                    if (item.bookId.equals(((BookItem)(tempBookList.get( index ))).bookId)) {
                        item.coverBitmap = ((BookItem)(tempBookList.get( index ))).coverBitmap;
                        tempBookList.remove( index );
                        break;
                    }  // if
                }  // for
                item.selectable = 1;
                tempBookItems.add( item );
                c.moveToNext();
            }  // while
            
        } catch(Exception e ) {
            // On failure the caller's list, possibly shortened by the bitmap matching above, is
            // restored from the copy, so it ends up as it was before the call.
            tempBookList.clear();
            tempBookList.addAll( originalBooks );
            return;
        } finally {
            if (c != null) {
                c.close();
            }  // if
        }

        // Only after every row was read is the caller's list replaced with the new items; an empty
        // result leaves it empty.
        tempBookList.clear();
        tempBookList.addAll(tempBookItems);
        tempBookItems.clear();
	}

	/**
	 * Returns how many BOOK_LIST rows the current company has with this book id, e.g. 1 if it was
	 * imported and 0 if not; 0 is also returned when the query throws.
	 */
	@Override
	public int countBooks( String bookId ) {

        SQLiteDatabase db = DatabaseHelper.getDatabase( context );
        Cursor c = null;
        String myCompanyId = AppPrefs.getCompanyId( context );
        
        StringBuilder query = new StringBuilder();
        query.append( " SELECT  COUNT(*) AS CNT " );
        query.append( " FROM BOOK_LIST " );
        query.append( " WHERE COMPANY_ID = ? " );
        query.append( " AND BOOK_ID = ? " );
        
        int result = 0;

        try {
            c = db.rawQuery( query.toString(), new String[] { String.valueOf( myCompanyId ), String.valueOf( bookId ) } );
            c.moveToFirst();
            if (!c.isAfterLast()) {
                result = c.getInt( c.getColumnIndex( "CNT" ) );
            }  // if
            
        } catch (Exception e) {
        } finally {
            if (c != null) {
            	c.close();
            }  // if
        }
        return result;
	}

}
