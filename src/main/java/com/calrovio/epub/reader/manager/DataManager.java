/*
 * Wraps the app's data stores behind one object built with a Context in this package. The
 * constructor creates them all up front. libraryStore serves user collections, remoteStore
 * catalogs, pageStore the shelf's book rows, bookStore the buy list and infoStore book info.
 * Method names do not always match the forwarded call, e.g. moveBook calls addBookToCollection and
 * insertBooks calls loadBooks, so check the target before changing one.
 */
package com.calrovio.epub.reader.manager;

import android.content.Context;

import com.calrovio.epub.reader.database.BaseFileListStore;
import com.calrovio.epub.reader.database.BookBuyListStore;
import com.calrovio.epub.reader.database.BookCollectionTask;
import com.calrovio.epub.reader.database.BookInfoDao;
import com.calrovio.epub.reader.database.LoginScopedBookInfoDao;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.database.CatalogStore;
import com.calrovio.epub.reader.database.CollectionStore;
import com.calrovio.epub.reader.database.FileListLoader;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.database.RestrictedFileListLoader;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.entity.EntityBookInfo;

import java.util.ArrayList;

/**
 * Each method forwards to exactly one store, and its effect is that store method's.
 */
public final class DataManager {

    /**
     * Buy-list store; only selectBuyBooks uses it.
     */
    private BookBuyListStore bookStore = null;
    /**
     * Declared as BookCollectionTask; the constructor assigns a BookListStore, the same type
     * BookOpenTask uses.
     */
    private BookCollectionTask pageStore = null;

    private BaseFileListStore settingsStore = null;

    private SpineDao infoStore = null;

    private CollectionStore libraryStore = null;
    private CatalogStore remoteStore = null;

    private Context context = null;

    /**
     * Package-private, so only classes in this package can create one.
     */
    DataManager(Context context) {
        this.context = context;

        this.bookStore = new BookBuyListStore(context);
        this.libraryStore = new CollectionStore(context);
        this.remoteStore = new CatalogStore(context);

        // The constant 1 always selects the first case: BookListStore and
        // RestrictedFileListLoader.
        switch(1) {
            case 1: {
                this.pageStore = new BookListStore(context);
                this.settingsStore = new RestrictedFileListLoader(context);
                break;
            }
            case 2: {
                this.pageStore = new BookListDao(context);
                this.settingsStore = new FileListLoader(context);
                break;
            }
        }

        // Likewise, only LoginScopedBookInfoDao is created.
        switch(1) {
            case 1: {
                this.infoStore = new LoginScopedBookInfoDao(context);
                break;
            }
            case 2: {
                this.infoStore = new BookInfoDao(context);
                break;
            }
        }
    }

    public int getCollectionCount() {
        return this.libraryStore.getCollectionCount();
    }

    /**
     * Number of BOOK_LIST rows with this (encrypted) book id; above 0 means the book is on the
     * shelf.
     */
    public int getBookCount(String category) {
        // The same count BookOpenTask runs before copying a file.
        return this.pageStore.countBooks(category);
    }

    /**
     * Forwards both arguments to libraryStore and returns its NameResult unchanged.
     */
    public NameResult renameCollection(String category, String id) {
        return this.libraryStore.renameCollection(category, id);
    }

    /**
     * Forwards id, keyword and flag unchanged to remoteStore.
     */
    public NameResult updateCatalog(String id, String keyword, String flag) {
        return this.remoteStore.updateCatalog(id, keyword, flag);
    }

    public NameResult loadCollections(ArrayList list) {
        return this.libraryStore.loadCollections(list);
    }

    /**
     * Arguments pass through in order; BookOpenTask calls this store method directly to register a
     * book and treats a non-empty result as refusal.
     */
    public ArrayList insertBooks(ArrayList list, String paging, String desc, String key2, Context context, ArrayList extraList) {
        return this.pageStore.loadBooks(list, paging, desc, key2, context, extraList);
    }

    /**
     * Deletes the book's rows in every book table, or every book of the current login when b
     * (all books) is true.
     */
    public void deleteBook(String category, boolean b) {
        // BookOpenTask makes this same call with false before registering a book again.
        this.pageStore.setCollectionChecked(category, b);
    }

    /**
     * Forwards to pageStore.applyCollectionChange with the arguments in order.
     */
    public void loadBooks(String category, boolean b, ArrayList list, String param) {
        this.pageStore.applyCollectionChange(category, b, list, param);
    }

    /**
     * Goes to bookStore (the buy list), not to pageStore.
     */
    public void selectBuyBooks(ArrayList results, String name) {
        this.bookStore.queryBooks(results, name);
    }

    public NameResult updateCollectionOrder(ArrayList categories) {
        // Takes the whole list of collections; saveCatalogOrder does the same for catalogs.
        return this.libraryStore.updateCollectionOrder(categories);
    }

    public NameResult searchCollections(ArrayList names, String category) {
        return this.libraryStore.searchCollections(names, category);
    }

    public EntityBookInfo getBookInfo(String name) {
        return this.infoStore.getBookInfo(name);
    }

    /**
     * Only calls addBookToCollection(category, id).
     */
    public void moveBook(String category, String id) {
        this.libraryStore.addBookToCollection(category, id);
    }

    public NameResult addCollection(String category) {
        return this.libraryStore.addCollection(category);
    }

    /**
     * Forwards to remoteStore.loadCatalogs.
     */
    public NameResult fillCatalogs(ArrayList categories) {
        return this.remoteStore.loadCatalogs(categories);
    }

    /**
     * This overload goes to libraryStore to take a book out of a collection; the boolean overload
     * above goes to pageStore.
     */
    public void deleteBook(String category, String id) {
        this.libraryStore.removeBookFromCollection(category, id);
    }

    public NameResult deleteCollection(String category) {
        return this.libraryStore.deleteCollection(category);
    }

    public NameResult addCatalog(String id, String keyword) {
        return this.remoteStore.addCatalog(id, keyword);
    }

    public NameResult saveCatalogOrder(ArrayList categories) {
        return this.remoteStore.saveCatalogOrder(categories);
    }

    public BookSummary getCollection(String id) {
        return this.libraryStore.getCollection(id);
    }

    public NameResult deleteCatalog(String id) {
        return this.remoteStore.deleteCatalog(id);
    }

    public CatalogEntry getCatalog(String id) {
        return this.remoteStore.getCatalog(id);
    }
}
