/*
 * Calls the data layer directly rather than through screens. Books built by EpubFiles are
 * imported, listed, searched and deleted through a DataManager; bookmarks and pens go through
 * BookmarkDao and two BookmarkStore implementations; collections and catalogs are added, renamed,
 * reordered and deleted, with every add, update or delete answering a NameResult. setUp stores the
 * login ids before creating the DataManager, and importBook is each test's way to obtain a book
 * id.
 */
package com.calrovio.epub.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.manager.DataManager;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The data layer on the app's SQLite database, called as the screens call it: the DataManager that
 * ReaderBaseActivity creates, the bookmark and pen stores of the readers. The database outlives a
 * test, so every test uses names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private Context context;
	private DataManager data;
	/**
	 * Fixed per test instance; appended to titles and names, and typed as the search word that
	 * matches only this test's rows.
	 */
	private final String tag = Long.toString(System.nanoTime());

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Storage is reported mounted before importBook writes to and reads from external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the ids AppMainLauncher stores on its first start
		AppPrefs.setCompanyId(context, "AcmeBooks");
		AppPrefs.setLoginId(context, "calrovio user");
		data = CalrovioReaderApplication.getInstance().getDataManager().createDataManager(context);
	}

	private String importBook(String title) throws Exception {
		// The file name follows the title, so each test's tagged title gives its own file.
		File epub = new File(Environment.getExternalStorageDirectory(), "Download/" + title + ".epub");
		EpubFiles.reflowable(epub, title, new String[] { "First words.", "Second words." }, null);
		// Returns the new book's id, which the tests look up in lists and queries.
		return ShelfBooks.importEpub(context, epub);
	}

	/**
	 * loadBooks fills the list passed in. With an empty collection id the imported book is listed,
	 * so the tests use that as the main shelf; notInIt true lists the books outside the given
	 * collection, as the collection test shows.
	 */
	private ArrayList<BookItem> shelf(String collectionId, boolean notInIt, String keyword) {
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		data.loadBooks(collectionId, notInIt, books, keyword);
		return books;
	}

	/**
	 * Linear search by id; null when the book is absent, which lets assertNull check absence.
	 */
	private static BookItem find(ArrayList<BookItem> books, String bookId) {
		for (BookItem book : books) {
			if (book.bookId.equals(bookId)) {
				return book;
			}
		}
		return null;
	}

	@Test
	public void importedBookIsOnTheShelfUntilDeleted() throws Exception {
		String title = "Shelf " + tag;
		String bookId = importBook(title);

		BookItem item = find(shelf("", false, ""), bookId);
		assertNotNull(item);
		assertEquals(title, item.title);
		// The author written by EpubFiles, read back from the imported book.
		assertEquals("Test Author", item.author);
		assertEquals(1, item.selectable);
		assertEquals(1, data.getBookCount(bookId));
		EntityBookInfo info = data.getBookInfo(bookId);
		// The book was unpacked: its first chapter file lies in the OPF directory.
		assertTrue(new File(info.opfDir, "chapter1.xhtml").isFile());
		// the search box filters by title, author or publisher
		assertNotNull(find(shelf("", false, "shelf " + tag), bookId));
		assertNull(find(shelf("", false, "no such words"), bookId));

		// as DeleteBooksThread deletes a selected book
		data.deleteBook(bookId, false);
		assertNull(find(shelf("", false, ""), bookId));
		assertEquals(0, data.getBookCount(bookId));
	}

	@Test
	public void bookmarkAndPenAreSavedAndListedForTheBook() throws Exception {
		String bookId = importBook("Marks " + tag);
		EntityBookInfo info = data.getBookInfo(bookId);
		info.spineIndex = 1;
		info.spinePage = 2;

		// the reflowable reader's bookmark of the current page, listed by its ribbon and by TocList
		BookmarkDao marks = new BookmarkDao(context);
		// The bookmark records the page, here 2, which addBookToList reads back below.
		info.page = info.spinePage;
		marks.updateBookInfo(info, "", "0;0;0;0;", ReaderUtil.currentTimestamp(), 0, "Y");
		ArrayList onPage = marks.loadSpineList(info);
		assertEquals(1, onPage.size());
		ArrayList listed = new ArrayList();
		marks.addBookToList(listed, info);
		assertEquals(1, listed.size());
		assertEquals(2, ((AnnotationEntity) listed.get(0)).page);
		// After saveBookList is given the page's own list, the page lists no bookmark.
		marks.saveBookList(onPage);
		assertEquals(0, marks.loadSpineList(info).size());

		// a pen: ReflowWebView's memoLoader, and the store TocList's other branch creates
		BookmarkStore[] stores = { new PenDatabase(context), new PenDataStoreImpl(context) };
		for (int i = 0; i < stores.length; i++) {
			// Spine items 10 and 11 keep the two stores' pens on separate items, so each
			// getBookmarks returns just its own single pen.
			info.spineIndex = 10 + i;
			// The range string is read back as anchor node p1 and focus offset 12; the last
			// argument comes back as colour 3.
			stores[i].saveBookInfo(info, "Second words", 0, "", "p1;0;p1;12;", ReaderUtil.currentTimestamp(), 0, "Y", 3);
			ArrayList pens = stores[i].getBookmarks(info);
			assertEquals(1, pens.size());
			AnnotationEntity pen = (AnnotationEntity) pens.get(0);
			assertEquals("Second words", pen.selectionText);
			assertEquals("p1", pen.anchorNodeId);
			assertEquals(12, pen.focusOffset);
			assertEquals(3, pen.color);
		}
		ArrayList penTab = new ArrayList();
		// Both pens, one from each store, are found through PenDatabase, so the two stores write
		// rows that PenDatabase reads.
		new PenDatabase(context).insertBookmarks(penTab, info);
		assertEquals(2, penTab.size());
	}

	@Test
	public void memoNotYetSentKeepsItsMemoWhenItsColourChanges() throws Exception {
		EntityBookInfo info = data.getBookInfo(importBook("Memo " + tag));
		BookmarkStore[] stores = { new PenDatabase(context), new PenDataStoreImpl(context) };
		for (int i = 0; i < stores.length; i++) {
			info.spineIndex = 10 + i;
			stores[i].saveBookInfo(info, "Second words", 1, "note", "p1;0;p1;12;", ReaderUtil.currentTimestamp(), 0, "Y", 3);
			AnnotationEntity memo = (AnnotationEntity) stores[i].getBookmarks(info).get(0);
			// The argument 1 and the text "note" given to saveBookInfo mark this pen as a memo.
			assertEquals(1, memo.hasMemo);

			// a colour picked in the highlight colour menu, as HighlightColorCallback saves it
			memo.color = 5;
			// Saving the same entity again with colour 5 changes the colour and keeps the memo
			// text and flag.
			stores[i].insertBookmark(memo);
			memo = (AnnotationEntity) stores[i].getBookmarks(info).get(0);
			assertEquals(5, memo.color);
			assertEquals(1, memo.hasMemo);
			assertEquals("note", memo.memoText);
		}
	}

	@Test
	public void collectionTakesAndGivesBackABook() throws Exception {
		String bookId = importBook("Member " + tag);
		String name = "Collection " + tag;
		// The second add with the same name is refused, and so is an empty name.
		assertEquals(NameResult.SUCCESS, data.addCollection(name));
		assertEquals(NameResult.ERR_DUPLICATED_NAME, data.addCollection(name));
		assertEquals(NameResult.ERR_INVALID_NAME, data.addCollection(""));
		ArrayList<BookSummary> collections = new ArrayList<BookSummary>();
		assertEquals(NameResult.SUCCESS, data.searchCollections(collections, tag));
		assertEquals(1, collections.size());
		// searchCollections puts the collection id into title and the name into author.
		String collectionId = collections.get(0).title;
		assertEquals(name, collections.get(0).author);

		// BookMoveThread, then BookDeleteThread
		data.moveBook(collectionId, bookId);
		assertNotNull(find(shelf(collectionId, false, ""), bookId));
		assertNull(find(shelf(collectionId, true, ""), bookId));
		// progress holds the collection's book count: 1 after the move, 0 after the book is taken
		// out.
		assertEquals(1, data.getCollection(collectionId).progress);
		data.deleteBook(collectionId, bookId);
		assertNull(find(shelf(collectionId, false, ""), bookId));
		// Taken out of the collection, the book is listed again among the books outside it.
		assertNotNull(find(shelf(collectionId, true, ""), bookId));
		assertEquals(0, data.getCollection(collectionId).progress);

		assertEquals(NameResult.SUCCESS, data.deleteCollection(collectionId));
		assertNull(data.getCollection(collectionId));
	}

	@Test
	public void catalogIsAddedRenamedReorderedAndDeleted() throws Exception {
		String name = "Catalog " + tag;
		// NewCatalogConfirmListener: a URL without a scheme is taken as http
		assertEquals(NameResult.SUCCESS, data.addCatalog(name, "127.0.0.1:8080/opds/root.xml"));
		// The name alone makes the duplicate; a different URL does not help.
		assertEquals(NameResult.ERR_DUPLICATED_NAME, data.addCatalog(name, "127.0.0.1:8080/other.xml"));
		CatalogEntry added = null;
		ArrayList<CatalogEntry> catalogs = new ArrayList<CatalogEntry>();
		data.fillCatalogs(catalogs);
		for (CatalogEntry c : catalogs) {
			if (c.catalogName.equals(name)) {
				added = c;
			}
		}
		assertNotNull(added);
		assertEquals("http://127.0.0.1:8080/opds/root.xml", added.catalogUrl);

		// EditSaveListener: a name another catalog has is refused, the own name is kept
		CatalogEntry other = catalogs.get(0) == added ? catalogs.get(1) : catalogs.get(0);
		assertEquals(NameResult.ERR_DUPLICATED_NAME, data.updateCatalog(added.catalogId, other.catalogName, added.catalogUrl));
		// Keeping the catalog's own name is accepted while the URL changes.
		assertEquals(NameResult.SUCCESS, data.updateCatalog(added.catalogId, name, "https://127.0.0.1:8443/opds"));
		assertEquals(NameResult.SUCCESS, data.updateCatalog(added.catalogId, name + " renamed", "https://127.0.0.1:8443/opds"));
		CatalogEntry renamed = data.getCatalog(added.catalogId);
		assertEquals(name + " renamed", renamed.catalogName);
		assertEquals("https://127.0.0.1:8443/opds", renamed.catalogUrl);

		// the reorder confirmation (ListDeleteConfirmListener) saves the dragged order
		catalogs.remove(added);
		catalogs.add(0, added);
		assertEquals(NameResult.SUCCESS, data.saveCatalogOrder(catalogs));
		ArrayList<CatalogEntry> reordered = new ArrayList<CatalogEntry>();
		data.fillCatalogs(reordered);
		assertEquals(added.catalogId, reordered.get(0).catalogId);
		// The next catalog in the saved list is also second when read back.
		assertEquals(catalogs.get(1).catalogId, reordered.get(1).catalogId);

		assertEquals(NameResult.SUCCESS, data.deleteCatalog(added.catalogId));
		assertNull(data.getCatalog(added.catalogId));
	}
}
