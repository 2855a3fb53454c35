/*
 * Drives AppMainLauncher with an ACTION_VIEW intent, as another app would, and checks what the
 * user ends up with. A local EPUB, or one fetched over HTTP from a stub catalog server, ends on
 * BookShelfMain with its title visible and one BOOK_LIST row keyed by its file name. A text file,
 * or a file named .epub that is no archive, is refused with a dialog whose OK finishes the
 * launcher. Every case goes through open, which starts the intent and returns the activity in
 * front afterwards, and count, which queries the app database directly.
 */
package com.calrovio.epub.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.testutil.EpubFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CatalogServer;

/** Open-in: another app hands a book to the launcher with a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class OpenInTest {

	/**
	 * Created anew in setUp, so each test starts its own run of the app.
	 */
	private AppDriver driver;
	private File downloads;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// Folder under the external storage where the local test files are written, so a file Uri
		// can point at them.
		downloads = new File(Environment.getExternalStorageDirectory(), "Download");
	}

	@Test
	public void fileEpubEndsOnTheShelfWithTheBook() throws Exception {
		// EpubFiles.reflowable writes a one-chapter EPUB titled Harbour Tales at that path and
		// returns the file, whose Uri is then handed to the launcher.
		File book = EpubFiles.reflowable(new File(downloads, "Harbour Tales.epub"), "Harbour Tales", new String[] { "Ships." }, null);
		Activity front = open(Uri.fromFile(book));
		assertTrue(front instanceof BookShelfMain);
		assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("Harbour Tales"));
		// Exactly one row carries the name of the file written above.
		assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE EPUB_IMPORT_FILE_NAME = 'Harbour Tales.epub'"));
	}

	@Test
	public void httpEpubIsDownloadedIntoTheDownloadFolderAndImported() throws Exception {
		CatalogServer server = new CatalogServer(0);
		try {
			// The URL keeps a query part, yet the import name checked below is just
			// first-sample.epub, the last path segment without the query.
			Activity front = open(Uri.parse(server.getBaseUrl() + "/opds/books/first-sample.epub?from=mail"));
			assertTrue(front instanceof BookShelfMain);
			// This title comes from the book the stub server serves, not from the URL.
			assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("First Sample Book"));
			// the import read it from the download folder, which keeps no copy once it is unpacked
			File folder = new File(Environment.getExternalStorageDirectory(), "download");
			assertTrue(folder.isDirectory());
			assertFalse(new File(folder, "first-sample.epub").exists());
			assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE EPUB_IMPORT_FILE_NAME = 'first-sample.epub'"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void fileThatIsNoBookIsRefusedWithTheCodesMessage() throws Exception {
		File notes = new File(downloads, "notes.txt");
		// Files.write does not create missing folders, so the Download folder is made first; the
		// later write into the same folder needs no mkdirs.
		notes.getParentFile().mkdirs();
		Files.write(notes.toPath(), "milk, eggs".getBytes(StandardCharsets.UTF_8));
		assertRefused(Uri.fromFile(notes), "Only EPUB and PDF files can be opened.");

		// named as an EPUB but no archive: the unpacking fails
		File broken = new File(downloads, "Shopping.epub");
		Files.write(broken.toPath(), "milk, eggs".getBytes(StandardCharsets.UTF_8));
		assertRefused(Uri.fromFile(broken), "The book could not be imported.");
		// Neither refused file left a BOOK_LIST row with a nonempty import file name.
		assertEquals(0, count("SELECT COUNT(*) FROM BOOK_LIST WHERE EPUB_IMPORT_FILE_NAME <> ''"));
	}

	/** The open-in shows the message; its OK button closes the app. */
	private void assertRefused(Uri uri, String message) throws Exception {
		Activity launcher = open(uri);
		// The latest dialog recorded is the one raised for this Uri; its text sits in the
		// platform's android.R.id.message view.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's handling run before isFinishing is read.
		driver.settle(1000);
		assertTrue(launcher.isFinishing());
	}

	private Activity open(Uri uri) throws Exception {
		driver.start(new Intent(Intent.ACTION_VIEW, uri).setClass(driver.app, AppMainLauncher.class));
		// The long wait leaves room for an import or a download; the activity returned is whatever
		// is in front when it ends.
		return driver.settle(20000);
	}

	private int count(String sql) {
		// Reads the first column of the first row, which a COUNT(*) query always has; the cursor
		// is closed in finally even if getInt throws.
		Cursor c = DatabaseHelper.getDatabase(driver.app).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
