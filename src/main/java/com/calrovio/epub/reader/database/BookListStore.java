/*
 * Stores and reads book records in the BOOK_LIST table of the app's SQLite database and in the
 * other tables keyed by company, login and book id. loadBooks parses each new EPUB entry and skips
 * entries that are already stored. It rejects some DRM entries and inserts the rest in one
 * transaction, appending parsed info to the caller's list and returning the rejected entries.
 * applyCollectionChange rebuilds the caller's book list from a filtered, sorted query, and
 * setCollectionChecked deletes a book's or a login's rows across the per-book tables. countBooks
 * and onCollectionSelected read or flag a single row, and each method gets its database from
 * DatabaseHelper and its ids from AppPrefs.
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
 * Methods share only the inherited context; each call opens its own transaction or cursor and ends
 * or closes it before returning.
 */
public final class BookListStore extends BookCollectionTask {

	public BookListStore(Context context) {
		super(context);
	}

	/**
	 * Inserted books are appended as EntityBookInfo to a_ret_epub_list, and the returned list
	 * holds only the entries rejected for DRM reasons. When a_library_save is "Y", rows are stored
	 * under the current login; otherwise they go under the fixed encrypted id. On an insert
	 * failure or an exception, every entry appended by this call is removed again, while entries
	 * the caller already had stay.
	 */
	@Override
	public ArrayList loadBooks(ArrayList aLoadFiles, String a_library_save, String a_epub_www_yn, String a_col_2, Context a_context, ArrayList a_ret_epub_list) {
		
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		String tableName = "BOOK_LIST";
		// Prepares one insert statement for BOOK_LIST whose column indexes are resolved once
		// below; it is closed in finally.
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, tableName);
		Cursor cursor = null;
        String query = "";
        
        int returnVal = 0;
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = DrmUtil.encrypt("calrovio user");
		if (a_library_save.equals("Y")) {
			loginId = AppPrefs.getLoginId(context);
		}
        String epubFileName = "";
        String epubImportFileName = "";
        
        ArrayList<TitleUrlPair> ret_reject_list = new ArrayList<TitleUrlPair>();
        // Records the list size on entry so a rollback trims exactly this call's additions; with 3
        // entries before and 2 added, subList(3, 5) is cleared.
        int retEpubStart = a_ret_epub_list.size();
        
		try {
            // All inserts share one transaction; endTransaction in finally commits only if
            // setTransactionSuccessful ran, so a failure leaves none of this call's rows.
            database.beginTransaction();
            
            int companyIdNum = insertHelper.getColumnIndex("COMPANY_ID");
            int loginIdNum = insertHelper.getColumnIndex("LOGIN_ID");
            int bookIdNum = insertHelper.getColumnIndex("BOOK_ID");
            int libraryYnNum = insertHelper.getColumnIndex("STORE_YN");
            int epubWwwNum = insertHelper.getColumnIndex("AUTHORING_YN");
            int epubDirNum = insertHelper.getColumnIndex("EPUB_DIR");
            int epubFileNameNum = insertHelper.getColumnIndex("EPUB_FILE_NAME");
            int epubImportFileNameNum = insertHelper.getColumnIndex("EPUB_IMPORT_FILE_NAME");
            int opfDirNum = insertHelper.getColumnIndex("OPF_DIR");
            int opfNameNum = insertHelper.getColumnIndex("OPF_NAME");
            int tocNameNum = insertHelper.getColumnIndex("TOC_NAME");
            int titleNum = insertHelper.getColumnIndex("TITLE");
            int identifierIsbnNum = insertHelper.getColumnIndex("IDENTIFIER_ISBN");
            int subjectNum = insertHelper.getColumnIndex("SUBJECT");
            int creatorNum = insertHelper.getColumnIndex("CREATOR");
            int contributorNum = insertHelper.getColumnIndex("CONTRIBUTOR");
            int publisherNum = insertHelper.getColumnIndex("PUBLISHER");
            int languageNum = insertHelper.getColumnIndex("LANGUAGE");
            int drmIdNum = insertHelper.getColumnIndex("DRM_ID");
            int drmVersionNum = insertHelper.getColumnIndex("DRM_VERSION");
            int coverContentNum = insertHelper.getColumnIndex("COVER_CONTENT");
            int coverImgNum = insertHelper.getColumnIndex("COVER_IMG");
            int readDateNum = insertHelper.getColumnIndex("READ_DATE");
            int nowEpubFormatNum = insertHelper.getColumnIndex("NOW_EPUB_FORMAT");
            int nowSreenOrientationNum = insertHelper.getColumnIndex("NOW_SCREEN_ORIENTATION");
            int nowPageSpreadNum = insertHelper.getColumnIndex("NOW_PAGE_SPREAD");
            int nowSpineIndexNum = insertHelper.getColumnIndex("NOW_SPINE_INDEX");
            int nowSpinePageNum = insertHelper.getColumnIndex("NOW_SPINE_PAGE");
            int nowFontSizeNum = insertHelper.getColumnIndex("NOW_FONT_SIZE");
            int nowLineHeightNum = insertHelper.getColumnIndex("NOW_LINE_HEIGHT");
            int nowFontTypeNum = insertHelper.getColumnIndex("NOW_FONT_TYPE");
            int nowTextAlignNum = insertHelper.getColumnIndex("NOW_TEXT_ALIGN");
            int anchorNodeIdNum = insertHelper.getColumnIndex("ANCHORNODE_ID");
            int anchorOffsetValueNum = insertHelper.getColumnIndex("ANCHOROFFSET_VALUE");
            int focusNodeIdNum = insertHelper.getColumnIndex("FOCUSNODE_ID");
            int focusOffsetValueNum = insertHelper.getColumnIndex("FOCUSOFFSET_VALUE");
            int col_2Num = insertHelper.getColumnIndex("COL_2");         
            
            Iterator iterator = aLoadFiles.iterator();
            while (iterator.hasNext()) {
            	BookEntry bookEntry = (BookEntry) iterator.next();
	   			String bookId = bookEntry.bookId;
	  			
	   			int oriCnt = 0;
		  		query = "SELECT COUNT(*) AS CNT FROM " + tableName + " "
		  				+ " WHERE COMPANY_ID = ? "
		  				+ " AND LOGIN_ID = ? "
		  				+ " AND BOOK_ID = ?";
	
		  		// One cursor variable is reused across iterations, so the previous entry's cursor
		  		// is closed before the new query; the last one is closed in finally.
		  		if (cursor != null) {
		  			cursor.close();
		  		}
		  		cursor = database.rawQuery(query, new String[] {
		  				String.valueOf(companyId), String.valueOf(loginId), String.valueOf(bookId) });
		  		cursor.moveToFirst();
		  		
		  		// Reads only the first row; on an empty cursor oriCnt stays 0 and the entry counts
		  		// as new.
		  		while (!cursor.isAfterLast()) {
		  			oriCnt = cursor.getInt(cursor.getColumnIndex("CNT"));
		  			break;
		  		}
		  		// An entry already stored for this company, login and book id is skipped without
		  		// being rejected, appended, or counted toward returnVal.
		  		if (oriCnt != 0) {
		  			continue;
		  		}
		  			
				// The stored file name is the encrypted form, and the parser is given that form
				// together with the entry's directory.
				epubFileName = DrmUtil.encrypt(bookEntry.fileName);
				epubImportFileName = bookEntry.fileName; 
				// Library saves keep no import name, so the "calrovio_DRM" name check below only
				// ever sees non-library imports.
				if (a_library_save.equals("Y")) {
					epubImportFileName = "";
				}
				
				// Get Book Info
				EntityBookInfo entityBookInfo = new EntityBookInfo();
				EpubParser epubParser = null;
	   			epubParser = new EpubParser(a_context);
	            entityBookInfo = epubParser.loadBookInfo(bookEntry.epubDir, epubFileName);
	            
	            String titleStr = entityBookInfo.title;
	            // Title fallback order is parsed title, then the entry's title, then the file name
	            // cut at its last ".epub" or ".pdf"; "novel.epub" gives "novel", "scan.pdf" gives
	            // "scan", "notes" stays "notes", and "a.epub.old" gives "a".
	            if (titleStr.equals("")) {
	            	if (bookEntry.title.isEmpty()) {
	            		int index = bookEntry.fileName.lastIndexOf(".epub");
	            		if (index >= 0) {
	            			titleStr = bookEntry.fileName.substring(0, index);
	            		} else {
		            		index = bookEntry.fileName.lastIndexOf(".pdf");
		            		if (index >= 0) {
		            			titleStr = bookEntry.fileName.substring(0, index);
		            		} else {
		            			titleStr = bookEntry.fileName;
		            		}
	            		}
	            	} else {
	            		titleStr = bookEntry.title;
	            	}
	            }
	            String creatorStr = entityBookInfo.creator;
	            // The parsed creator wins, and the entry's creator is used only when the parsed
	            // one is empty.
	            if (creatorStr.isEmpty() && !bookEntry.creator.isEmpty()) {
	            	creatorStr = bookEntry.creator;
	            }
	            
				// A non-library import whose file name contains "calrovio_DRM" goes to the reject
				// list and is neither inserted nor appended.
				if (!a_library_save.equals("Y") && epubImportFileName.indexOf("calrovio_DRM") != -1) {
					TitleUrlPair reject_item = new TitleUrlPair();
					reject_item.bookId = bookId;
					reject_item.title = titleStr;
					ret_reject_list.add(reject_item);
	      			continue;
				}
	            
	           	// When SD card storage is off and the entry asks for a DRM check, a non-library
	           	// import is rejected whenever parseIntOrZero gives zero or more for the parsed DRM
	           	// version.
	           	if (!PathConfig.useSdCard && bookEntry.drmCheckRequired) {
	           		int v_drm_version = ReaderUtil.parseIntOrZero(entityBookInfo.drmVersion);
	           		if (!a_library_save.equals("Y") && v_drm_version >= 0) {
						TitleUrlPair reject_item = new TitleUrlPair();
						reject_item.bookId = bookId;
						reject_item.title = titleStr;
						ret_reject_list.add(reject_item);
		      			continue;
	           		}
	           	}
	           	
				// Only the forced branch writes nowEpubFormatVal into entityBookInfo; otherwise
				// the parsed epubFormat is stored unchanged.
				int nowEpubFormatVal = 0;
				if (bookEntry.forceFixedLayout) { // 무조건 fixedlayout으로 처리되어야 하는 경우
					nowEpubFormatVal = 1000;  
					entityBookInfo.epubFormat = nowEpubFormatVal;
				}

				// Clears the previous row's bindings; it must run before each row's bind calls.
				insertHelper.prepareForInsert();

                insertHelper.bind(companyIdNum, companyId);
                insertHelper.bind(loginIdNum, loginId);
                insertHelper.bind(bookIdNum, bookId);
                insertHelper.bind(libraryYnNum, a_library_save);         
                insertHelper.bind(epubWwwNum, a_epub_www_yn);
                insertHelper.bind(epubDirNum, bookEntry.epubDir);           
                insertHelper.bind(epubFileNameNum, epubFileName);
                insertHelper.bind(epubImportFileNameNum, epubImportFileName);
                insertHelper.bind(opfDirNum, entityBookInfo.opfDir);
                insertHelper.bind(opfNameNum, entityBookInfo.opfName);    
                insertHelper.bind(tocNameNum, entityBookInfo.tocName);
                insertHelper.bind(titleNum, titleStr);              
                insertHelper.bind(identifierIsbnNum, entityBookInfo.identifierIsbn);
                insertHelper.bind(subjectNum, entityBookInfo.subject);
                insertHelper.bind(creatorNum, creatorStr);
                insertHelper.bind(contributorNum, entityBookInfo.contributor);
                insertHelper.bind(publisherNum, entityBookInfo.publisher); 
                // Example: "ko-KR" becomes "ko" with 200100, and "jpn" contains "jp" so it becomes
                // "ja" with 300100. The "ko" test runs first, so a value containing both maps to
                // "ko"; anything else, including empty, becomes "en" with 100100.
                String languageStr = entityBookInfo.language.toLowerCase();
                // default font type follows the book language
                int fontTypeCode;
    			if (languageStr.indexOf("ko") != -1) {
    				languageStr = "ko";
    				fontTypeCode = 200100;
    			} else if (languageStr.indexOf("ja") != -1 || languageStr.indexOf("jp") != -1) {
    				languageStr = "ja";
    				fontTypeCode = 300100;
    			} else {
    				languageStr = "en";
    				fontTypeCode = 100100;			
    			}
                insertHelper.bind(languageNum, languageStr);                    
                insertHelper.bind(drmIdNum, entityBookInfo.drmId);
                insertHelper.bind(drmVersionNum, entityBookInfo.drmVersion);
                insertHelper.bind(coverContentNum, entityBookInfo.coverContent);
                insertHelper.bind(coverImgNum, entityBookInfo.coverImg);
                // The insert time becomes READ_DATE, which the default ordering in
                // applyCollectionChange sorts newest first.
                insertHelper.bind(readDateNum, ReaderUtil.currentTimestamp());
                insertHelper.bind(nowEpubFormatNum, entityBookInfo.epubFormat);
                insertHelper.bind(nowSreenOrientationNum, entityBookInfo.screenOrientation); 
                insertHelper.bind(nowPageSpreadNum, entityBookInfo.pageSpread);
                // A new book starts at spine index 0, page 1, with empty anchor and focus node ids
                // and offsets of -1.
                insertHelper.bind(nowSpineIndexNum, 0);
                insertHelper.bind(nowSpinePageNum, 1);
                insertHelper.bind(nowFontSizeNum, Flags.threadCount);
                insertHelper.bind(nowLineHeightNum, Flags.zoomLevel);
                insertHelper.bind(nowFontTypeNum, fontTypeCode);
                insertHelper.bind(nowTextAlignNum, Flags.pageMode);
                insertHelper.bind(anchorNodeIdNum, "");
                insertHelper.bind(anchorOffsetValueNum, -1);
                insertHelper.bind(focusNodeIdNum, "");
                insertHelper.bind(focusOffsetValueNum, -1);
                insertHelper.bind(col_2Num, a_col_2);
                
                // execute returns the new row id or -1; a failure sets returnVal to -1 and stops
                // the loop, so the transaction rolls back and this call's list entries are
                // trimmed.
                long ret = insertHelper.execute();
                if (ret < 1) {
                	returnVal = -1;
                	break;
				} else {
					returnVal = 1;
				}
                
                // The ids are set only after a successful insert, so each appended info carries
                // the key of its stored row.
                entityBookInfo.companyId = companyId;
                entityBookInfo.loginId = loginId;
                entityBookInfo.bookId = bookId;
                a_ret_epub_list.add(entityBookInfo);
            }
            
            // returnVal stays 0 when every entry was skipped or rejected; then nothing is
            // committed and nothing was appended, so the trim clears an empty range.
            if (returnVal > 0) {
            	database.setTransactionSuccessful();
            } else {
            	a_ret_epub_list.subList(retEpubStart, a_ret_epub_list.size()).clear();
            }
            
		} catch (Exception e) {
			// The exception path trims the same range, and the reject list built so far is still
			// returned.
			a_ret_epub_list.subList(retEpubStart, a_ret_epub_list.size()).clear();
		} finally {
			if (cursor != null) { cursor.close(); }
			if (insertHelper != null) { insertHelper.close(); }
			if (database != null) database.endTransaction();
		}
		
		return ret_reject_list;
	}
	
	/**
	 * Sets COL_2 to "F" on the BOOK_LIST row whose BOOK_ID equals collectionId, matching only the
	 * fixed encrypted login id and not the current login. Errors are swallowed, and the
	 * transaction then ends without being marked successful, which rolls the update back.
	 */
	@Override
	public void onCollectionSelected(String collectionId) {
		
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = DrmUtil.encrypt("calrovio user");
		try {
			String oriCol2Val = "F";
			
			database.beginTransaction();
			
			String query = new StringBuilder()
			.append(" UPDATE BOOK_LIST ")
			.append(" SET    COL_2 = '" + oriCol2Val + "' ")
			.append(" WHERE COMPANY_ID = ? ")
			.append(" AND LOGIN_ID = ? ")
			.append(" AND BOOK_ID = ? ")
			.toString();
			database.execSQL(query, new Object[] { companyId, loginId, collectionId });
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (database != null) { database.endTransaction(); }
		}
	}

	
	/**
	 * Deletes from BOOK_LIST and nine other tables filtered the same way, plus
	 * BOOK_COLLECTION_REF_LIST, all in one transaction. With allBooks it removes every row of the
	 * current company and login and ignores collectionId. Otherwise it removes only rows with
	 * BOOK_ID equal to collectionId under either the current login or the fixed encrypted id. Any
	 * exception is swallowed and rolls back all the deletes.
	 */
	@Override
	public void setCollectionChecked(String collectionId, boolean allBooks) {

		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);
		try {
			database.beginTransaction();
			String anonymousLoginId = DrmUtil.encrypt("calrovio user");

			// every delete below uses the same conditions
			Object[] bindArgs;
			// The argument count must match the placeholders each query builds: two for the
			// allBooks form, and four for the single-book form in the order company, login,
			// encrypted id, book.
			if (allBooks) {
				bindArgs = new Object[] { companyId, loginId };
			} else {
				bindArgs = new Object[] { companyId, loginId, anonymousLoginId, collectionId };
			}

			String query;

			query = " DELETE FROM BOOK_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM SPINE_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM SMIL_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);
			
			query = " DELETE FROM TOC_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM BOOKMARK_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM BOOKMARK_PAGE_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM PEN_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM PEN_PAGE_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM TAG_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

			query = " DELETE FROM ENCRYPTION_LIST "
					+ " WHERE COMPANY_ID = ? ";
		    if (allBooks) {
		    	query += " AND LOGIN_ID = ? ";
		    } else {
		    	query += " AND (LOGIN_ID = ? OR LOGIN_ID = ?) "
		    			+ " AND BOOK_ID = ?";
		    }
			database.execSQL(query, bindArgs);

		    query = new StringBuilder()
		    	.append(" DELETE FROM BOOK_COLLECTION_REF_LIST")
		    	.toString();
		    // The ref table is filtered without company or login; the single-book form matches
		    // only BOOK_ID, and the allBooks form deletes every row in it.
		    if (!allBooks) {
		    	query += " WHERE BOOK_ID = ?";
		    	database.execSQL(query, new Object[] { collectionId });
		    } else {
		    	database.execSQL(query);
		    }

			database.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (database != null) { database.endTransaction(); }
		}
	}
	
	/**
	 * Replaces bookList's contents with BookItems read from BOOK_LIST for the current company,
	 * optionally narrowed by collection and keyword and ordered by the saved sort setting. If the
	 * query throws, bookList is restored to its earlier contents and the method returns early.
	 */
	@Override
	public void applyCollectionChange(String collectionId, boolean isAllBooks, ArrayList bookList, String keyWord) {
		
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		Cursor cursor = null;
		
		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);
		String anonymousLoginId = DrmUtil.encrypt("calrovio user");
		
		ArrayList<BookItem> arrayItems = new ArrayList<BookItem>();
		// This copy is taken before the loop because the loop removes matched items from bookList,
		// and the catch restores bookList from it.
		ArrayList<BookItem> oldBooks = new ArrayList<BookItem>(bookList);
		BookItem bookItem;
		
		String keyWord_query = "";
		
		if (!keyWord.equals("")) {
			// sqlEscapeString wraps the text in quotes and doubles inner quotes, and the substring
			// strips the outer pair so it fits inside '%...%'; "o'neil" becomes 'O''NEIL' and then
			// O''NEIL.
			String escape_keyWord = DatabaseUtils.sqlEscapeString(keyWord.toUpperCase());
			escape_keyWord = escape_keyWord.substring(1, escape_keyWord.length() - 1);
			keyWord_query = " AND (UPPER(TITLE) LIKE '%" + escape_keyWord + "%'"
					+ "    OR UPPER(CREATOR) LIKE '%" + escape_keyWord + "%'" 
					+ "    OR UPPER(PUBLISHER) LIKE '%" + escape_keyWord + "%' ) ";
		}
		
		ArrayList<String> queryArgs = new ArrayList<String>();
		queryArgs.add(String.valueOf(companyId));
		
		String collectionCond = "";
		// A null or empty collectionId adds no filter. Otherwise isAllBooks selects books outside
		// the collection and false selects books inside it, with the collection id as the second
		// argument after the company id.
		if (collectionId != null && !collectionId.isEmpty()) {
			collectionCond = " AND BOOK_ID ";
			if (isAllBooks) {
				collectionCond += "NOT ";
			}
			collectionCond += "IN ( " +
					"\t\tSELECT BOOK_ID FROM BOOK_COLLECTION_REF_LIST " +
					"\t\tWHERE COLLECTION_ID = ? " +
					"\t) ";
			queryArgs.add(collectionId);
		}
		
		// A value of 2 sorts by title, then creator, then newest READ_DATE, and 3 sorts by
		// creator, then title. Any other value sorts by newest READ_DATE first. In the title and
		// creator keys an empty value is replaced by '힣', so it does not sort first.
		int sortGubun = AppPrefs.getBookSortGubun(context);
		
		String query = new StringBuilder()
		.append(" SELECT "
				+ " COMPANY_ID"
				+ ", LOGIN_ID"
				+ ", BOOK_ID"
				+ ", EPUB_DIR"
				+ ", TITLE"
				+ ", CREATOR"
				+ ", PUBLISHER"
				+ ", OPF_DIR"
				+ ", COVER_IMG"
				+ ", EPUB_FILE_NAME"
				+ ", DRM_ID"
				+ ", DRM_VERSION"
				+ ", NOW_PAGE"
				+ ", NOW_TOTAL_PAGE ")
		.append(" FROM BOOK_LIST ")
		.append(" WHERE COMPANY_ID = ? ")
		.append(collectionCond + keyWord_query)
		.append(sortGubun == 2 ? " ORDER BY CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, "
				+ " CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END, "
				+ " READ_DATE DESC "
				:
				sortGubun == 3 ? " ORDER BY CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END, "
				+ " CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, "
				+ " READ_DATE DESC "
				:
				" ORDER BY READ_DATE DESC, "
				+ " CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, "
				+ " CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END ")
		.toString();
		
		try {
			cursor = database.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				bookItem = new BookItem();
				bookItem.itemType = 2;
				bookItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				bookItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				bookItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				bookItem.title = cursor.getString(cursor.getColumnIndex("TITLE"));
				bookItem.author = cursor.getString(cursor.getColumnIndex("CREATOR"));
				bookItem.publisher = cursor.getString(cursor.getColumnIndex("PUBLISHER"));
				bookItem.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
				bookItem.coverImg = cursor.getString(cursor.getColumnIndex("COVER_IMG"));
				bookItem.epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
				bookItem.drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
				bookItem.drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
				// Every row read is marked downloaded, not downloading, with no progress, whatever
				// the previous list held.
				bookItem.downloadedYn = "Y";
				bookItem.downloadingYn = "N";
				bookItem.progressYn = "N";
				bookItem.epubDir = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
				bookItem.nowPage = cursor.getInt(cursor.getColumnIndex("NOW_PAGE"));
				bookItem.nowTotalPage = cursor.getInt(cursor.getColumnIndex("NOW_TOTAL_PAGE"));
				
				// carry over state from the matching entry of the previous list
				for (int i=0; i<bookList.size(); i++) {
					// Only coverBitmap is carried over. Removing the matched item shrinks
					// bookList, so each old item matches at most one row and later searches scan
					// fewer items.
					if (bookItem.bookId.equals(((BookItem)bookList.get(i)).bookId)) {
						bookItem.coverBitmap = ((BookItem)bookList.get(i)).coverBitmap;
						bookList.remove(i);
						break;
					}
				}
				
				// Rows under the current login or the fixed encrypted id are owned and selectable. Rows of
				// other logins are still listed, since the query filters only by company.
				if (bookItem.loginId.equals(loginId) || bookItem.loginId.equals(anonymousLoginId)) {
					bookItem.selectable = 1;
				} else {
					bookItem.selectable = 0;
				}
				
				arrayItems.add(bookItem);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			// The loop may already have removed items from bookList, so it is rebuilt from the
			// copy instead of left partly emptied.
			bookList.clear();
			bookList.addAll(oldBooks);
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
        // The old contents are dropped and replaced with the rows read.
        bookList.clear();
        bookList.addAll(arrayItems);
        arrayItems.clear();
	}

	/**
	 * Counts BOOK_LIST rows whose BOOK_ID equals collectionId under the current company and either
	 * the current login or the fixed encrypted id. It returns 0 when nothing matches or the query
	 * throws.
	 */
	@Override
	public int countBooks(String collectionId) {

		Cursor cursor = null;
		SQLiteDatabase database = DatabaseHelper.getDatabase(context);
		
		int cnt = 0;
		String query = new StringBuilder()
		 .append(" SELECT "
				+ " COUNT(*) AS CNT ")
		 .append(" FROM BOOK_LIST ")
		 .append(" WHERE COMPANY_ID = ? ")
		 .append(" AND (LOGIN_ID = ?" + " OR LOGIN_ID = ?)")
		 .append(" AND BOOK_ID = ? ")
		 .toString();
		String[] queryArgs = new String[] {
				String.valueOf(AppPrefs.getCompanyId(context)),
				String.valueOf(AppPrefs.getLoginId(context)),
				String.valueOf(DrmUtil.encrypt("calrovio user")),
				String.valueOf(collectionId) };
		
		try {
			cursor = database.rawQuery(query, queryArgs);
			cursor.moveToFirst();
			
			// Only the first row is read; an empty cursor leaves cnt at 0.
			while (!cursor.isAfterLast()) {
				cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
				break;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) { cursor.close(); }
		}
		
		return cnt;
	}
}
