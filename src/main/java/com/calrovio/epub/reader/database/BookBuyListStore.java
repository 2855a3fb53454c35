/*
 * Keeps a user's purchased books in the SQLite table BOOK_BUY_LIST. replaceBooks rewrites the
 * current company and login id's rows from an XML document in one transaction. queryBooks selects
 * those rows, joined with BOOK_LIST, filtered and sorted, into a list owned by the caller. Both
 * methods take the ids from AppPrefs and leave the table untouched for one fixed login id.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and replaces the purchased-book list (BOOK_BUY_LIST) of the logged-in user.
 */
public class BookBuyListStore
{
	/**
	 * Source of the database and of the company and login id read on every call.
	 */
	private Context context;

	public BookBuyListStore(Context context)
	{
		this.context = context;
	}

	/**
	 * Replaces the contents of items with the user's purchased books matching queryString,
	 * carrying the cover bitmap over from entries with the same book id. The login id checked below
	 * always yields an empty list.
	 */
	public void queryBooks(ArrayList<BookItem> items, String queryString)
	{
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);

		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);
		String local;
		if (loginId.equals("calrovio user")) {
			items.clear();
			return;
		}
		
		ArrayList<BookItem> itemList = new ArrayList();  
		Cursor cursor = null;
		int itemType = 1;

		// The term is uppercased, then sqlEscapeString wraps it in quotes and doubles inner
		// quotes; the substring drops that wrapping so it fits inside the LIKE literals. Example:
		// o'neil becomes 'O''NEIL', then O''NEIL, matched against title, author or publisher.
		if (!queryString.equals(""))
		{
			local = DatabaseUtils.sqlEscapeString(queryString.toUpperCase());
			local = local.substring(1, local.length() - 1);
			
			queryString = " WHERE (UPPER(C.TITLE) LIKE '%" + local + "%'   OR UPPER(C.AUTHOR) LIKE '%" + local + "%'   OR UPPER(C.PUBLISHER) LIKE '%" + local + "%') ";
		}else{
			queryString ="";
		}  
		// A sort value of 2 orders by title, then author, then latest read; 3 orders by author,
		// then title, then latest read; any other value orders by latest read first. Empty titles
		// and authors sort under a fixed constant.
		int gubn=AppPrefs.getBookSortGubun(context);
		// Each purchase is left-joined to its BOOK_LIST row. Without a match, its own title,
		// author and publisher are used, with imported N, pages 0 and READ_DATE '0000'. With a
		// match, the BOOK_LIST values and Y are used.
		String sql = " SELECT C.* FROM (  SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.BOOK_INDEX, A.GUBN,          CASE WHEN B.COMPANY_ID IS NULL THEN A.TITLE ELSE B.TITLE END AS TITLE,          CASE WHEN B.COMPANY_ID IS NULL THEN A.AUTHOR ELSE B.CREATOR END AS AUTHOR,          CASE WHEN B.COMPANY_ID IS NULL THEN A.PUBLISHER ELSE B.PUBLISHER END AS PUBLISHER,          A.BOOKPATH, A.BOOKTHUMBPATH,          CASE WHEN B.COMPANY_ID IS NULL THEN 'N' ELSE 'Y' END AS BOOK_IMPORTED_YN,          B.EPUB_DIR,          CASE WHEN B.COMPANY_ID IS NULL THEN 0 ELSE B.NOW_PAGE END AS NOW_PAGE,          CASE WHEN B.COMPANY_ID IS NULL THEN 0 ELSE B.NOW_TOTAL_PAGE END AS NOW_TOTAL_PAGE,          CASE WHEN B.COMPANY_ID IS NULL THEN '0000' ELSE B.READ_DATE END AS READ_DATE  FROM BOOK_BUY_LIST A  LEFT OUTER JOIN BOOK_LIST B  ON  A.COMPANY_ID = B.COMPANY_ID  AND A.LOGIN_ID = B.LOGIN_ID  AND A.BOOK_ID = B.BOOK_ID  WHERE A.COMPANY_ID = ?  AND   A.LOGIN_ID = ?  )C " + queryString +((gubn ==2) ? " ORDER BY CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END,  CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END,  C.READ_DATE DESC " :((gubn ==3)?" ORDER BY CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END,  CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END,  C.READ_DATE DESC ":" ORDER BY C.READ_DATE DESC,  CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END,  CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END ")) ;
		
		// Snapshot taken because the loop removes matched entries from items; a failure restores
		// it.
		ArrayList<BookItem> oldItems = new ArrayList<BookItem>(items);
		try
		{   
			cursor = db.rawQuery(sql, new String[] { companyId, loginId });
			
			// An empty result leaves the cursor after last, so items ends up empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				BookItem item = new BookItem();
				
				item.itemType = itemType;
				item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
				item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
				item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
				item.bookIndex = cursor.getInt(cursor.getColumnIndex("BOOK_INDEX"));
				item.gubn = cursor.getString(cursor.getColumnIndex("GUBN"));
				item.title = cursor.getString(cursor.getColumnIndex("TITLE"));
				item.author = cursor.getString(cursor.getColumnIndex("AUTHOR"));
				item.publisher = cursor.getString(cursor.getColumnIndex("PUBLISHER"));
				item.bookPath = cursor.getString(cursor.getColumnIndex("BOOKPATH"));  
				item.coverUrl = cursor.getString(cursor.getColumnIndex("BOOKTHUMBPATH"));
  				item.downloadedYn = cursor.getString(cursor.getColumnIndex("BOOK_IMPORTED_YN"));
				item.downloadingYn = "N";
				item.progressYn = "N";
				item.epubDir = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
				item.nowPage = cursor.getInt(cursor.getColumnIndex("NOW_PAGE"));
				item.nowTotalPage = cursor.getInt(cursor.getColumnIndex("NOW_TOTAL_PAGE"));

				// Keep the state of an already listed book with the same id
				for (int i = 0; i < items.size(); ++i) {
					// Removing the match lets each old coverBitmap pass to at most one row; a
					// second row with the same book id gets none.
					if (item.bookId.equals(items.get(i).bookId)) {
						item.coverBitmap = items.get(i).coverBitmap;
					    items.remove(i);
						break;
					}
				}

				itemList.add(item);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// Any exception discards the rows built so far and restores the snapshot, undoing the
			// removals.
			items.clear();
			items.addAll(oldItems);
			return;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// The rows read replace the old contents; after an exception the old contents stay.
		items.clear();
		items.addAll(itemList);

		itemList.clear();
	}

	/**
	 * Replaces the current company and login id's rows with one row per book element. The delete
	 * and inserts share a transaction that is marked successful only if every insert succeeds, so
	 * any failure keeps the old rows; exceptions are swallowed.
	 */
	public void replaceBooks(Document document)
	{
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, "BOOK_BUY_LIST");

		String companyId = AppPrefs.getCompanyId(context);
		String loginId = AppPrefs.getLoginId(context);
		if (loginId.equals("calrovio user"))
			return;

		boolean result = true;

		try {
			// endTransaction in finally commits only after setTransactionSuccessful; otherwise the
			// delete rolls back too.
			db.beginTransaction();
			String sql = " DELETE FROM BOOK_BUY_LIST WHERE COMPANY_ID = ? AND LOGIN_ID = ? ";
			db.execSQL(sql, new Object[] { companyId, loginId });

			int COMPANY_ID = inserter.getColumnIndex("COMPANY_ID");
			int LOGIN_ID = inserter.getColumnIndex("LOGIN_ID");
			int BOOK_ID = inserter.getColumnIndex("BOOK_ID");
			int BOOK_INDEX = inserter.getColumnIndex("BOOK_INDEX");
			int GUBN = inserter.getColumnIndex("GUBN");
			int TITLE = inserter.getColumnIndex("TITLE");
			int AUTHOR = inserter.getColumnIndex("AUTHOR");
			int PUBLISHER = inserter.getColumnIndex("PUBLISHER");
			int BOOKPATH = inserter.getColumnIndex("BOOKPATH");
			int BOOKTHUMBPATH = inserter.getColumnIndex("BOOKTHUMBPATH");
			int BOOKSIZE = inserter.getColumnIndex("BOOKSIZE");
			int INSERT_DATE = inserter.getColumnIndex("INSERT_DATE");

			// Matches book elements at any depth, in document order; position i becomes
			// BOOK_INDEX.
			NodeList nodeList = document.getElementsByTagName("book");
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Element element = (Element)nodeList.item(i);

				BookItem item = new BookItem();
				// bookid, bookpath and bookthumbpath are decrypted from the XML, then trimmed and
				// re-encrypted with DrmUtil.encrypt when bound; other text is stored as given.
				item.bookId = CalrovioReaderCipher.decrypt(XmlPayload.getElementText(element, "bookid"));
				item.gubn = XmlPayload.getElementText(element, "gubn");
				item.title = XmlPayload.getElementText(element, "title");
				item.author = XmlPayload.getElementText(element, "author");
				item.publisher = XmlPayload.getElementText(element, "publisher");
				item.bookPath = CalrovioReaderCipher.decrypt(XmlPayload.getElementText(element, "bookpath"));
				item.coverUrl = CalrovioReaderCipher.decrypt(XmlPayload.getElementText(element, "bookthumbpath"));
				item.bookSize = XmlPayload.getElementText(element, "booksize");
				item.bookIndex = i;

				inserter.prepareForInsert();
				inserter.bind(COMPANY_ID, companyId);
				inserter.bind(LOGIN_ID, loginId);
				inserter.bind(BOOK_ID, DrmUtil.encrypt(item.bookId.trim()));
				inserter.bind(BOOK_INDEX, item.bookIndex);
				inserter.bind(GUBN, item.gubn);
				inserter.bind(TITLE, item.title);
				inserter.bind(AUTHOR, item.author);
				inserter.bind(PUBLISHER, item.publisher);
				inserter.bind(BOOKPATH, DrmUtil.encrypt(item.bookPath.trim()));
				inserter.bind(BOOKTHUMBPATH, DrmUtil.encrypt(item.coverUrl.trim()));
				inserter.bind(BOOKSIZE, ReaderUtil.parseLongOrZero(item.bookSize));
				inserter.bind(INSERT_DATE, ReaderUtil.currentTimestamp());
				// execute returns the row id or -1; a failed insert ends the loop with the
				// transaction unmarked.
				if (inserter.execute() < 1L) {
					result = false;
					break;
				}
			}

			if(result) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
		} finally {
			if (inserter != null)
				inserter.close();
			if (db != null)
				db.endTransaction();
		}
	}
}
