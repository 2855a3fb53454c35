/*
 * Stores and reads full-text search hits for an EPUB reader in SQLite. Every query is keyed by
 * company, login and book id plus the layout settings (orientation, page spread, font size, line
 * height, font type, text align), so each layout keeps its own pagination. insertSearchResults
 * parses a delimited result string and computes each hit's page. It asks getSpineDistancePage for
 * the spine's page offset and getTocText for the heading, then writes all rows in one transaction.
 * loadSearchResults reads hits back in reading order and marks the one at the position saved in
 * AppPrefs, which clearSearchTexts resets to -1. loadSpineList reads the spine table and stamps
 * every item with the book's total page count.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SearchResult;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.parser.SearchDelimitedText;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class BookSearchDao {
  /**
   * Used only to open the database through DatabaseHelper and to read or write the saved search
   * position in AppPrefs; each public method fetches the database again rather than caching it.
   */
  private Context context;
  
  public BookSearchDao(Context context)
  {
    this.context = context;
  }
  
  // Values bound to the COMPANY_ID, LOGIN_ID and BOOK_ID placeholders
  private static String[] bookKeyArgs(EntityBookInfo info)
  {
    // The array order must match the order of the three ? placeholders, which every query in this
    // class places first as COMPANY_ID, LOGIN_ID, BOOK_ID; the layout values are concatenated into
    // the SQL text instead.
    return new String[] { String.valueOf(info.companyId), String.valueOf(info.loginId), String.valueOf(info.bookId) };
  }

  /**
   * Returns the page offset at which spine spineIndex starts, taken as the previous spine's
   * TOTAL_PAGE + DISTANCE_PAGE. For example, if spine 0 has 12 pages at offset 0 and spine 1 has 8
   * pages at offset 12, spineIndex 2 reads spine 1 and yields 20. Spine 0, a missing row or any
   * exception gives 0.
   */
  public int getSpineDistancePage(EntityBookInfo info, int spineIndex)
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    Cursor cursor = null;
    int distancePage = 0;
    String sql;
    if (spineIndex != 0)
    {
      sql = " SELECT ";
      sql += " (TOTAL_PAGE + DISTANCE_PAGE) AS SPINE_DISTANCE_PAGE ";
      sql += " FROM SPINE_LIST ";
      sql += " WHERE ";
      sql += "COMPANY_ID = ? ";
      sql += " AND  ";
      sql += " LOGIN_ID = ? ";
      sql += " AND  ";
      sql += " BOOK_ID = ? ";
      sql += " AND  ";
      sql += " SCREEN_ORIENTATION = " + info.screenOrientation + " ";
      sql += " AND  ";
      sql += " PAGE_SPREAD = " + info.pageSpread + " ";
      sql += " AND  ";
      sql += " FONT_SIZE = " + info.fontSize + " ";
      sql += " AND  ";
      sql += " LINE_HEIGHT = " + info.lineHeight + " ";
      sql += " AND  ";
      sql += " FONT_TYPE = " + info.fontType + " ";
      sql += " AND  ";
      sql += " TEXT_ALIGN = " + info.textAlign + " ";
      sql += " AND  ";
      // Subtracting one selects the preceding spine, whose end is where this spine begins.
      sql += " SPINE_INDEX = " + (spineIndex - 1) + " ";
      try
      {
        cursor = database.rawQuery(sql, bookKeyArgs(info));
        // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast check is
        // what guards the read.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
          distancePage = cursor.getInt(cursor.getColumnIndex("SPINE_DISTANCE_PAGE"));
        }
      }
      catch (Exception e) {}
      finally
      {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return distancePage;
  }
  
  /**
   * Returns the number of rows parsed from resultData, not the number written. If any insert
   * fails, the loop stops and the whole batch is rolled back, yet the parsed count is still
   * returned.
   */
  public int insertSearchResults(String resultData, String searchText, EntityBookInfo info, int spineIndex, int pageWidth, int pageHeight)
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "SEARCH_TEXT_LIST");
    int writingMode = info.pageSpread;
    
    int result = 0;
    
    // Row parts as bound below: 1 top value, 2 left value, 3 start node id, 4 start offset, 5 end
    // node id, 6 end offset, 7 percent-encoded text in range, 8 span start.
    SearchDelimitedText results = new SearchDelimitedText(resultData);
    
    // Looked up once before the transaction, since every hit in this call belongs to the same
    // spine and gets the same offset.
    int distancePage = getSpineDistancePage(info, spineIndex);
    try
    {
      database.beginTransaction();
      
      // Column indices are resolved once here so the loop only binds values.
      int companyIdColumn = insertHelper.getColumnIndex("COMPANY_ID");
      int loginIdColumn = insertHelper.getColumnIndex("LOGIN_ID");
      int bookIdColumn = insertHelper.getColumnIndex("BOOK_ID");
      int screenOrientationColumn = insertHelper.getColumnIndex("SCREEN_ORIENTATION");
      int pageSpreadColumn = insertHelper.getColumnIndex("PAGE_SPREAD");
      int fontSizeColumn = insertHelper.getColumnIndex("FONT_SIZE");
      int lineHeightColumn = insertHelper.getColumnIndex("LINE_HEIGHT");
      int fontTypeColumn = insertHelper.getColumnIndex("FONT_TYPE");
      int textAlignColumn = insertHelper.getColumnIndex("TEXT_ALIGN");
      int searchTextColumn = insertHelper.getColumnIndex("SEARCH_TEXT");
      int tocTextColumn = insertHelper.getColumnIndex("TOC_TEXT");
      int spineIndexColumn = insertHelper.getColumnIndex("SPINE_INDEX");
      int distancePageColumn = insertHelper.getColumnIndex("DISTANCE_PAGE");
      int pageColumn = insertHelper.getColumnIndex("PAGE");
      int topValueColumn = insertHelper.getColumnIndex("TOP_VALUE");
      int leftValueColumn = insertHelper.getColumnIndex("LEFT_VALUE");
      int startNodeIdColumn = insertHelper.getColumnIndex("START_NODE_ID");
      int startOffsetColumn = insertHelper.getColumnIndex("START_OFFSET");
      int endNodeIdColumn = insertHelper.getColumnIndex("END_NODE_ID");
      int endOffsetColumn = insertHelper.getColumnIndex("END_OFFSET");
      int fullTextInRangeColumn = insertHelper.getColumnIndex("FULL_TEXT_IN_RANGE");
      int spanStartColumn = insertHelper.getColumnIndex("SPAN_START");
      
      for (int index = 0; index < results.getCount(); index++)
      {
        // Set before the insert so that a failed execute can overwrite it with -1; when there are
        // no rows it stays 0 and the transaction is never marked successful.
        result = 1;
        
        // Mode 3 takes the page from the top offset, the others from the left offset
        int page;
        if (writingMode == 3) {
          page = ReaderUtil.parseIntOrDefault(results.getRow(index).getPart(1), pageHeight);
        } else {
          page = ReaderUtil.parseIntOrDefault(results.getRow(index).getPart(2), pageWidth);
        }
        // The page must be known first, because the heading lookup picks the last
        // table-of-contents entry at or before it. This runs two queries per hit on the same
        // database inside the open transaction.
        String tocText = getTocText(info, spineIndex, page);
        
        // prepareForInsert clears the previous row's bindings, so every column is bound again for
        // each hit.
        insertHelper.prepareForInsert();
        
        insertHelper.bind(companyIdColumn, info.companyId);
        insertHelper.bind(loginIdColumn, info.loginId);
        insertHelper.bind(bookIdColumn, info.bookId);
        insertHelper.bind(screenOrientationColumn, info.screenOrientation);
        insertHelper.bind(pageSpreadColumn, info.pageSpread);
        insertHelper.bind(fontSizeColumn, info.fontSize);
        insertHelper.bind(lineHeightColumn, info.lineHeight);
        insertHelper.bind(fontTypeColumn, info.fontType);
        insertHelper.bind(textAlignColumn, info.textAlign);
        
        insertHelper.bind(searchTextColumn, searchText);
        insertHelper.bind(tocTextColumn, tocText);
        insertHelper.bind(spineIndexColumn, spineIndex);
        insertHelper.bind(distancePageColumn, distancePage);
        insertHelper.bind(pageColumn, page);
        insertHelper.bind(topValueColumn, results.getRow(index).getPartInt(1));
        insertHelper.bind(leftValueColumn, results.getRow(index).getPartInt(2));
        insertHelper.bind(startNodeIdColumn, results.getRow(index).getPart(3));
        insertHelper.bind(startOffsetColumn, results.getRow(index).getPartInt(4));
        insertHelper.bind(endNodeIdColumn, results.getRow(index).getPart(5));
        insertHelper.bind(endOffsetColumn, results.getRow(index).getPartInt(6));
        // Text is stored already decoded, so loadSearchResults hands it out as stored.
        insertHelper.bind(fullTextInRangeColumn, ReaderUtil.percentDecode(results.getRow(index).getPart(7)));
        insertHelper.bind(spanStartColumn, results.getRow(index).getPartInt(8));
        
        // execute yields the new row id, or -1 when the insert fails, which aborts the loop.
        if (insertHelper.execute() < 1L)
        {
          result = -1;
          break;
        }
      }
      // Only a fully successful batch is marked, so endTransaction below commits it; otherwise
      // endTransaction rolls back every row of this call.
      if (result > 0) {
        database.setTransactionSuccessful();
      }
    }
    catch (Exception e) {}
    finally
    {
      if (insertHelper != null) {
        insertHelper.close();
      }
      if (database != null) {
        database.endTransaction();
      }
    }
    return results.getCount();
  }
  
  /**
   * Finds the heading for a page: the entry in the same spine with the greatest PAGE not above
   * page. For example, with entries on pages 3 and 10 of spine 4, a hit on page 7 gets the page-3
   * entry. Only entries whose COL_1 is empty or '1' count. Returns "" when nothing matches or a
   * query throws.
   */
  public String getTocText(EntityBookInfo info, int spineIndex, int page)
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    Cursor cursor = null;
    String text = "";
    try
    {
      String sql = " SELECT ";
      sql += " TEXT ";
      sql += " FROM TOC_LIST ";
      sql += " WHERE ";
      sql += "COMPANY_ID = ? ";
      sql += " AND  ";
      sql += " LOGIN_ID = ? ";
      sql += " AND  ";
      sql += " BOOK_ID = ? ";
      sql += " AND  ";
      sql += " SCREEN_ORIENTATION = " + info.screenOrientation + " ";
      sql += " AND  ";
      sql += " PAGE_SPREAD = " + info.pageSpread + " ";
      sql += " AND  ";
      sql += " FONT_SIZE = " + info.fontSize + " ";
      sql += " AND  ";
      sql += " LINE_HEIGHT = " + info.lineHeight + " ";
      sql += " AND  ";
      sql += " FONT_TYPE = " + info.fontType + " ";
      sql += " AND  ";
      sql += " TEXT_ALIGN = " + info.textAlign + " ";
      sql += " AND  ";
      sql += " SPINE_INDEX = " + spineIndex + " ";
      sql += " AND  ";
      sql += " PAGE <= " + page + " ";
      sql += " AND  ";
      sql += " (COL_1 = '' OR COL_1 = '1') ";
      sql += " ORDER BY PAGE DESC ";
      
      cursor = database.rawQuery(sql, bookKeyArgs(info));
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        // Returning here still runs the finally block, which closes this cursor.
        return cursor.getString(cursor.getColumnIndex("TEXT"));
      }
      // Closed before the variable is reused; the finally block then closes the second cursor.
      cursor.close();
      // No entry up to this page: take the last entry of an earlier spine
      sql = " SELECT ";
      sql += " TEXT ";
      sql += " FROM TOC_LIST ";
      sql += " WHERE ";
      sql += "COMPANY_ID = ? ";
      sql += " AND  ";
      sql += " LOGIN_ID = ? ";
      sql += " AND  ";
      sql += " BOOK_ID = ? ";
      sql += " AND  ";
      sql += " SCREEN_ORIENTATION = " + info.screenOrientation + " ";
      sql += " AND  ";
      sql += " PAGE_SPREAD = " + info.pageSpread + " ";
      sql += " AND  ";
      sql += " FONT_SIZE = " + info.fontSize + " ";
      sql += " AND  ";
      sql += " LINE_HEIGHT = " + info.lineHeight + " ";
      sql += " AND  ";
      sql += " FONT_TYPE = " + info.fontType + " ";
      sql += " AND  ";
      sql += " TEXT_ALIGN = " + info.textAlign + " ";
      sql += " AND  ";
      sql += " SPINE_INDEX < " + spineIndex + " ";
      sql += " AND  ";
      sql += " (COL_1 = '' OR COL_1 = '1') ";
      // Newest spine first and, within it, the highest page, so the first row is the last heading
      // before this spine. Example: entries in spines 1 and 2 and none yet in spine 3 give the
      // last entry of spine 2.
      sql += " ORDER BY SPINE_INDEX DESC, PAGE DESC ";
      
      cursor = database.rawQuery(sql, bookKeyArgs(info));
      cursor.moveToFirst();
      if (!cursor.isAfterLast())
      {
        text = cursor.getString(cursor.getColumnIndex("TEXT"));
        
        return text;
      }
    }
    catch (Exception e) {}
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return text;
  }
  

  /**
   * Deletes the hits of every book and layout, not just one, and resets the saved position.
   */
  public void clearSearchTexts()
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    try
    {
      database.beginTransaction();
      
      String sql = " DELETE FROM SEARCH_TEXT_LIST ";
      database.execSQL(sql);
      
      database.setTransactionSuccessful();
      
      // -1 never equals a position counted in loadSearchResults, which starts at the list size, so
      // no result is marked current after clearing. If the delete throws, this line is skipped and
      // the old position stays.
      AppPrefs.setSearchTextPos(this.context, -1);
    }
    catch (Exception e) {}finally
    {
      if (database != null) {
        database.endTransaction();
      }
    }
  }
  
  /**
   * Appends to list rather than replacing its contents. A negative spineIndex loads hits from all
   * spines. Positions continue from the existing list size, so the saved position is an index into
   * the whole list. Example: a list holding 5 items numbers the first loaded row 5, and a saved
   * position of 6 marks the second loaded row.
   */
  public void loadSearchResults(EntityBookInfo info, ArrayList list, int spineIndex)
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    Cursor cursor = null;
    
    // Page spread 3 sorts hits within a page by LEFT_VALUE descending, then TOP_VALUE. This
    // matches insertSearchResults taking the page from the top value in that mode. Other modes
    // sort top to bottom, then left to right.
    int watch = info.pageSpread;
    boolean currentFound = false;
    int savedPosition = AppPrefs.getSearchTextPos(this.context);
    int position = list.size() - 1;
    
    String sql = " SELECT SEARCH_TEXT, TOC_TEXT, SPINE_INDEX, DISTANCE_PAGE,         PAGE, TOP_VALUE, LEFT_VALUE, START_NODE_ID, START_OFFSET, END_NODE_ID, END_OFFSET,         FULL_TEXT_IN_RANGE, SPAN_START ";
    sql += " FROM SEARCH_TEXT_LIST ";
    sql += " WHERE ";
    sql += "COMPANY_ID = ? ";
    sql += " AND  ";
    sql += " LOGIN_ID = ? ";
    sql += " AND  ";
    sql += " BOOK_ID = ? ";
    sql += " AND  ";
    sql += " SCREEN_ORIENTATION = " + info.screenOrientation + " ";
    sql += " AND  ";
    sql += " PAGE_SPREAD = " + info.pageSpread + " ";
    sql += " AND  ";
    sql += " FONT_SIZE = " + info.fontSize + " ";
    sql += " AND  ";
    sql += " LINE_HEIGHT = " + info.lineHeight + " ";
    sql += " AND  ";
    sql += " FONT_TYPE = " + info.fontType + " ";
    sql += " AND  ";
    sql += " TEXT_ALIGN = " + info.textAlign + " ";
    // Without this filter the ORDER BY still groups rows by spine, so the list reads in book
    // order.
    if (spineIndex >= 0) {
      sql += " AND SPINE_INDEX = " + spineIndex + " ";
    }
    if (watch == 3) {
      sql += " ORDER BY SPINE_INDEX, PAGE, LEFT_VALUE DESC, TOP_VALUE ASC ";
    } else {
      sql += " ORDER BY SPINE_INDEX, PAGE, TOP_VALUE ASC, LEFT_VALUE ASC ";
    }
    try
    {
      cursor = database.rawQuery(sql, bookKeyArgs(info));
      cursor.moveToFirst();
      while (!cursor.isAfterLast())
      {
        position++;
        
        SearchResult searchResult = new SearchResult();
        
        searchResult.searchText = cursor.getString(cursor.getColumnIndex("SEARCH_TEXT"));
        searchResult.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
        searchResult.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
        searchResult.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
        searchResult.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
        searchResult.topValue = cursor.getInt(cursor.getColumnIndex("TOP_VALUE"));
        searchResult.leftValue = cursor.getInt(cursor.getColumnIndex("LEFT_VALUE"));
        searchResult.startNodeId = cursor.getString(cursor.getColumnIndex("START_NODE_ID"));
        searchResult.startOffset = cursor.getInt(cursor.getColumnIndex("START_OFFSET"));
        searchResult.endNodeId = cursor.getString(cursor.getColumnIndex("END_NODE_ID"));
        searchResult.endOffset = cursor.getInt(cursor.getColumnIndex("END_OFFSET"));
        searchResult.fullTextInRange = cursor.getString(cursor.getColumnIndex("FULL_TEXT_IN_RANGE"));
        searchResult.spanStart = cursor.getInt(cursor.getColumnIndex("SPAN_START"));
        
        // Only the first result at the saved position is marked as current
        if (!currentFound)
        {
          // position only rises, so at most one row can equal savedPosition.
          if (savedPosition == position)
          {
            searchResult.current = true;
            currentFound = true;
          }
          else
          {
            searchResult.current = false;
          }
        }
        else {
          searchResult.current = false;
        }
        list.add(searchResult);
        cursor.moveToNext();
      }
    }
    catch (Exception e) {}finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
  
  /**
   * Appends spine rows in SPINE_INDEX order, then writes one book-wide total page count into every
   * item in the list. Items that were already in the list are stamped too.
   */
  public void loadSpineList(ArrayList list, EntityBookInfo info)
  {
    SQLiteDatabase database = DatabaseHelper.getDatabase(this.context);
    Cursor cursor = null;
    int bookTotalPage = 0;
    

    String sql = " SELECT ";
    sql += " COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX, ";
    sql += "         OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN ";
    sql += " FROM SPINE_LIST ";
    sql += " WHERE ";
    sql += "COMPANY_ID = ? ";
    sql += " AND  ";
    sql += " LOGIN_ID = ? ";
    sql += " AND  ";
    sql += " BOOK_ID = ? ";
    sql += " AND  ";
    sql += " SCREEN_ORIENTATION = " + info.screenOrientation + " ";
    sql += " AND  ";
    sql += " PAGE_SPREAD = " + info.pageSpread + " ";
    sql += " AND  ";
    sql += " FONT_SIZE = " + info.fontSize + " ";
    sql += " AND  ";
    sql += " LINE_HEIGHT = " + info.lineHeight + " ";
    sql += " AND  ";
    sql += " FONT_TYPE = " + info.fontType + " ";
    sql += " AND  ";
    sql += " TEXT_ALIGN = " + info.textAlign + " ";
    sql += " ORDER BY SPINE_INDEX ";
    try
    {
      cursor = database.rawQuery(sql, bookKeyArgs(info));
      cursor.moveToFirst();
      for (;!cursor.isAfterLast(); cursor.moveToNext())
      {
        SpineItem spineItem = new SpineItem();
        
        spineItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
        spineItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
        spineItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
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
        spineItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
        
        list.add(spineItem);
      }
      // The last spine's offset plus its page count gives the page count of the whole book
      if (list.size() > 0)
      {
        // Example: a last spine with distancePage 120 and totalPage 15 gives a book total of 135.
        // If the query added no rows, the total comes from whatever item was already last in the
        // list.
        bookTotalPage = ((SpineItem)list.get(list.size() - 1)).totalPage;
        bookTotalPage += ((SpineItem)list.get(list.size() - 1)).distancePage;
      }
      // With an empty list the loop does nothing; otherwise every item gets the same total.
      for (int i = 0; i < list.size(); i++) {
        ((SpineItem)list.get(i)).bookTotalPage = bookTotalPage;
      }
    }
    catch (Exception e) {}finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
