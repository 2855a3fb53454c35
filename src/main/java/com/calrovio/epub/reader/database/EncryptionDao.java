/*
 * Stores and reads the encrypted resources of each book in the ENCRYPTION_LIST table, keyed by
 * company, login and book id. loadEncryptionsForBooks pairs each book entry with a book info, has
 * EncryptionParser read the encrypted items from the entry's epubDir, and passes them to
 * insertEncryptions. loadEncryptions reads them back. A FileEntry serves as a plain pair in both
 * directions: its title carries the ALGORITHM column and its path the URI column.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.parser.EncryptionParser;

import java.util.ArrayList;

public class EncryptionDao {

    /**
     * Used only to open the shared database through DatabaseHelper and to build EncryptionParser.
     * It is set once by the constructor.
     */
    private Context context = null;

    public EncryptionDao(Context context) {
        this.context = context;
    };

    /**
     * Writes one row per item in a single transaction and reuses one compiled statement. Rebinding
     * all five parameters before each execute replaces the previous row's values. If any insert
     * throws, the exception is printed and setTransactionSuccessful is skipped, so endTransaction
     * rolls back every row of this call: all items are stored or none. An empty list commits an
     * empty transaction.
     */
    public void insertEncryptions(EntityBookInfo bookInfo, ArrayList<FileEntry> encrypItems) {

        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);

        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            statement = database.compileStatement(
                    " INSERT INTO ENCRYPTION_LIST( " +
                    "   COMPANY_ID " +
                    "   ,LOGIN_ID " +
                    "   ,BOOK_ID " +
                    "   ,ALGORITHM " +
                    "   ,URI " +
                    " ) VALUES (?, ?, ?, ?, ?) "
            );
            for (FileEntry fileEntry : encrypItems) {

                statement.bindString(1, bookInfo.companyId);
                statement.bindString(2, bookInfo.loginId);
                statement.bindString(3, bookInfo.bookId);
                // The item's title fills ALGORITHM and its path fills URI, the same mapping
                // loadEncryptions applies when reading back.
                statement.bindString(4, fileEntry.title);
                statement.bindString(5, fileEntry.path);
                statement.execute();
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * Appends the book's stored rows to the caller's list without clearing it first. If reading
     * fails, the exception is printed and the rows added so far stay in the list.
     */
    public void loadEncryptions(ArrayList<FileEntry> encrItemList, EntityBookInfo bookInfo) {
        final SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        final String QUERY_TEMPLATE =
                " SELECT  ALGORITHM, URI" +
                " FROM ENCRYPTION_LIST" +
                " WHERE COMPANY_ID = ? " +
                " AND LOGIN_ID = ? " +
                " AND BOOK_ID = ? ";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(QUERY_TEMPLATE,
                    new String[] { bookInfo.companyId, bookInfo.loginId, bookInfo.bookId });
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // adds nothing.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                FileEntry fileEntry = new FileEntry();
                fileEntry.title = cursor.getString(cursor.getColumnIndex("ALGORITHM"));
                fileEntry.path = cursor.getString(cursor.getColumnIndex("URI"));
                encrItemList.add(fileEntry);

                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each entry that has a matching book info, the encryption items are parsed from its
     * epubDir and stored under that info's company, login and book id. The first match wins, and
     * a null parse result stores nothing for that entry.
     */
    public void loadEncryptionsForBooks(ArrayList<BookEntry> bookEntries, ArrayList<EntityBookInfo> bookInfos) {
        for (int i=0; i < bookEntries.size(); i++) {
            boolean isEncryption = false;
            // Index of the matched info in bookInfos; it is read only when isEncryption is set.
            int unzipFoloderCode = 0;
            for (int j=0; j < bookInfos.size(); j++) {
                if (bookEntries.get(i).bookId == bookInfos.get(j).bookId) {
                    isEncryption = true;
                    unzipFoloderCode = j;
                    break;
                }
            }

            if (isEncryption) {
                EncryptionParser parser = new EncryptionParser(context);
                ArrayList<FileEntry> encrItems = parser.parseEncryptedItems(bookEntries.get(i).epubDir);
                if (encrItems == null) {
                    continue;
                } else {
                    // Each book's items get their own insertEncryptions transaction. A failure for
                    // one book rolls back only that book, and the loop goes on with the next
                    // entry.
                    insertEncryptions(bookInfos.get(unzipFoloderCode), encrItems);
                }
            }
        }
    }
}
