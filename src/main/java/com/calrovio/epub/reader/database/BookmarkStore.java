/*
 * Declares the storage contract for bookmarks and book records: subclasses provide lookup,
 * insertion, update and deletion of AnnotationEntity bookmarks tied to an EntityBookInfo, along
 * with book-level renaming, deletion, path lookup and saving of book details. The base class only
 * holds the Context it is given at construction.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;

import java.util.ArrayList;

public abstract class BookmarkStore {
    /**
     * Handed over by the constructor for subclasses to use; the base class itself never reads it.
     */
    protected Context context;
    
    public BookmarkStore(Context context) {
        this.context = context;
    }
    
    /**
     * Lists here are raw ArrayLists, so the element type is settled only between implementations
     * and their callers, and callers must cast.
     */
    public abstract ArrayList getBookmarks(EntityBookInfo bookInfo);
    public abstract AnnotationEntity getBookmark(EntityBookInfo bookInfo, String position);
    public abstract int indexOfBookmark(AnnotationEntity info);
    public abstract void insertBookmark(AnnotationEntity info);
    public abstract void insertBookmarks(ArrayList arrayList, EntityBookInfo bookInfo);
    public abstract void updateBookmark(AnnotationEntity info);
    public abstract void deleteBookmarks(ArrayList arrayList, EntityBookInfo ownerInfo);
    public abstract void renameBook(String bookId, String filePath);
    public abstract void deleteBook(String bookId);
    public abstract void saveBookInfo(EntityBookInfo bookInfo, String editionName, int userSeq, String catalogId, String opfRootPath,
            String opfRootFileName, int pos, String fileNameWithExt, int pageProgression);
    public abstract String getBookPath(String bookId);
}
