package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Locale;

public class CatalogStore {
    private Context context;
    
    public CatalogStore(Context context) {
        this.context = context;
    }
    
    private String normalizeUrl(String url) {
        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }
    
    /**
     * Returns ERR_INVALID_NAME for a null or empty name, ERR_DUPLICATED_NAME when a row already
     * has exactly this name, FAIL when the count query or the insert fails, and SUCCESS otherwise.
     */
    public NameResult addCatalog(String name, String url) {
        if (name == null || name.isEmpty()) {
            return NameResult.ERR_INVALID_NAME;
        }
        
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        Cursor cursor = null;
        // The name is quoted by sqlEscapeString and placed in the SQL text, so "Kid's Books"
        // appears as 'Kid''s Books'.
        String sql = "SELECT COUNT(*) AS CNT"
                + " FROM OPDS_CATALOG_LIST"
                + " WHERE CATALOG_NAME = " + DatabaseUtils.sqlEscapeString(name) + " ";

        NameResult result = NameResult.SUCCESS;
        int count = 0;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            // COUNT(*) yields a single row, and the break means only that first row is read.
            while (!cursor.isAfterLast()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
                break;
            }
        } catch (Exception e) {
            // A failed count returns FAIL before anything is inserted.
            result = NameResult.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == NameResult.FAIL) {
            return result;
        }
        
        if (count != 0) {
            return NameResult.ERR_DUPLICATED_NAME;
        }

        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "OPDS_CATALOG_LIST");
        // One timestamp feeds both ADDED_DATE and the catalog ID; the ID is "CALROVIO_CATALOG_"
        // plus that timestamp, encrypted.
        String timestamp = ReaderUtil.currentTimestamp();
        String catalogId = DrmUtil.encrypt("CALROVIO_CATALOG_" + timestamp);

        url = normalizeUrl(url);
        String catalogUrl = DrmUtil.encrypt(url);
        try {
            db.beginTransaction();
            int catalogIdIndex = helper.getColumnIndex("CATALOG_ID");
            int catalogNameIndex = helper.getColumnIndex("CATALOG_NAME");
            int catalogUrlIndex = helper.getColumnIndex("CATALOG_URL");
            int timestampIndex = helper.getColumnIndex("ADDED_DATE");
            helper.prepareForInsert();
            helper.bind(catalogIdIndex, catalogId);
            helper.bind(catalogNameIndex, name);
            helper.bind(catalogUrlIndex, catalogUrl);
            helper.bind(timestampIndex, timestamp);
            // execute returns the new row ID, or -1 on error, so anything below 1 is FAIL. That
            // return still runs finally, which ends the transaction without
            // setTransactionSuccessful and so rolls it back.
            if ((int)helper.execute() < 1) {
                return NameResult.FAIL;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return NameResult.FAIL;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; on any
            // exception the insert is discarded.
            if (helper != null) {
                helper.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Uses the same name rules as addCatalog, except that the duplicate check skips the row being
     * updated, so saving a catalog under its current name succeeds.
     */
    public NameResult updateCatalog(String catalogId, String name, String url) {
        if (name == null || name.isEmpty()) {
            return NameResult.ERR_INVALID_NAME;
        }

        NameResult result;
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);

        String sql;

        Cursor cursor = null;
        sql = "SELECT COUNT(*) AS CNT"
                + "  FROM OPDS_CATALOG_LIST "
                + " WHERE CATALOG_NAME = " + DatabaseUtils.sqlEscapeString(name) + " "
                + "   AND CATALOG_ID <> ? ";
        long nameCount = 0;
        result = NameResult.SUCCESS;
        try {
            // catalogId is bound to the ? placeholder, which excludes this catalog's own row from
            // the count.
            cursor = db.rawQuery(sql, new String[] { catalogId });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                nameCount = cursor.getInt(cursor.getColumnIndex("CNT"));
                break;
            }
        } catch (Exception e) {
            result = NameResult.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == NameResult.FAIL) {
            return result;
        }
        
        if (nameCount != 0) {
            return NameResult.ERR_DUPLICATED_NAME;
        }

        try {
            db.beginTransaction();
            sql = "UPDATE OPDS_CATALOG_LIST "
                    + " SET CATALOG_NAME = " + DatabaseUtils.sqlEscapeString(name) + ", "
                    + " CATALOG_URL = ? "
                    + " WHERE CATALOG_ID = ? ";
            // The URL is normalized and encrypted the same way as in addCatalog. execSQL does not
            // report affected rows, so an ID that matches nothing still yields SUCCESS.
            db.execSQL(sql, new Object[] { DrmUtil.encrypt(normalizeUrl(url)), catalogId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = NameResult.FAIL;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
            
        return result;
    }

    /**
     * Appends to the caller's list without clearing it. On an error, the entries read before it
     * stay in the list and FAIL is returned. Rows arrive highest PRIORITY_LEVEL first, with ties
     * ordered by ascending USER_SEQ.
     */
    public NameResult loadCatalogs(ArrayList catalogs) {
        NameResult result = NameResult.SUCCESS;
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);

        String sql = "SELECT "
                + "CATALOG_ID, "
                + "CATALOG_NAME, "
                + "CATALOG_URL, "
                + "DEFAULT_YN, "
                + "USER_SEQ "
                + " FROM OPDS_CATALOG_LIST "
                + " ORDER BY PRIORITY_LEVEL DESC, USER_SEQ ";
        
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CatalogEntry catalog = new CatalogEntry();
                catalog.catalogId = cursor.getString(cursor.getColumnIndex("CATALOG_ID"));
                catalog.catalogName = cursor.getString(cursor.getColumnIndex("CATALOG_NAME"));
                // Reverses the DrmUtil.encrypt applied when the URL was stored.
                catalog.catalogUrl = DrmUtil.decrypt(cursor.getString(cursor.getColumnIndex("CATALOG_URL")));
                catalog.defaultYn = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
                catalog.userSeq = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
                catalogs.add(catalog);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            result = NameResult.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no row has this ID or when reading fails; only the first matching row is
     * read.
     */
    public CatalogEntry getCatalog(String catalogId) {
        CatalogEntry catalog = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);

        String sql = "SELECT "
                + "CATALOG_ID, "
                + "CATALOG_NAME, "
                + "CATALOG_URL, "
                + "DEFAULT_YN, "
                + "USER_SEQ "
                + " FROM OPDS_CATALOG_LIST "
                + " WHERE CATALOG_ID = ? ";

        try {
            cursor = db.rawQuery(sql, new String[] { catalogId });
            cursor.moveToFirst();
            // moveToFirst on an empty cursor leaves nothing to read, so the count guard keeps
            // catalog null.
            if (cursor.getCount() > 0) {
                catalog = new CatalogEntry();
                catalog.catalogId = cursor.getString(cursor.getColumnIndex("CATALOG_ID"));
                catalog.catalogName = cursor.getString(cursor.getColumnIndex("CATALOG_NAME"));
                catalog.catalogUrl = DrmUtil.decrypt(cursor.getString(cursor.getColumnIndex("CATALOG_URL")));
                catalog.defaultYn = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
                catalog.userSeq = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return catalog;
    }
    
    /**
     * Deleting an ID that does not exist is not an error and still returns SUCCESS.
     */
    public NameResult deleteCatalog(String catalogId) {
        NameResult result = NameResult.SUCCESS;
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);

        String sql = "DELETE FROM OPDS_CATALOG_LIST "
                + "WHERE CATALOG_ID = ? ";

        try {
            db.beginTransaction();
            db.execSQL(sql, new Object[] { catalogId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = NameResult.FAIL;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Rewrites USER_SEQ from list order starting at 1, so the third entry gets USER_SEQ 3. All
     * updates share one transaction, so an error part-way, including a list element that is not a
     * CatalogEntry, rolls every update back and returns FAIL.
     */
    public NameResult saveCatalogOrder(ArrayList catalogs) {
        NameResult result = NameResult.SUCCESS;
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        
        try {
            db.beginTransaction();
            for (int i = 0; i < catalogs.size(); i++) {
                CatalogEntry entry = (CatalogEntry) catalogs.get(i);
                int userSeq = i + 1;
                // userSeq is a loop int, so placing it in the SQL text needs no quoting; the ID is
                // bound separately.
                String sql = " UPDATE OPDS_CATALOG_LIST " + " SET USER_SEQ = " + userSeq + " WHERE CATALOG_ID = ?";
                db.execSQL(sql, new Object[] { entry.catalogId });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = NameResult.FAIL;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        
        return result;
    }
}
