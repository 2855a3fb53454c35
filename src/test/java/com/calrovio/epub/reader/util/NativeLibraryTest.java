/*
 * Exercises the helpers built on the native DRM library: file-name encryption in DrmUtil, archive
 * extraction through FileUtil.extractBook, and the lookup of protected chapters that
 * META-INF/encryption.xml lists. Each test builds its EPUB with EpubFiles inside a
 * TemporaryFolder, so books and unpack targets disappear after the test. The extraction test also
 * requires that an entry whose path climbs out of the destination makes the import fail without
 * writing anything outside it. The DRM test unpacks with EpubDRM.unzip first, then asks DrmUtil
 * and FileUtil about single chapters of the unpacked folder.
 */
package com.calrovio.epub.reader.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.testutil.EpubFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code that rests on the native library gitdenepubdrm (its stand-in in stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

	/**
	 * JUnit creates a fresh directory before each test and deletes it afterwards; every archive
	 * and unpack target below lives under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void namesAreEncryptedReversiblyAndDistinctly() {
		// Encryption is deterministic and differs per name, which lets an encrypted file name
		// serve as a book id, as BookShelfMainTest uses it.
		String a = DrmUtil.encrypt("sample_book.epub");
		String b = DrmUtil.encrypt("sample_book2.epub");
		// A non-empty result keeps it apart from the empty string that decrypt gives for text it
		// cannot read.
		assertNotEquals("", a);
		assertNotEquals(a, b);
		assertEquals(a, DrmUtil.encrypt("sample_book.epub"));
		// The round trip restores the exact name, extension included.
		assertEquals("sample_book.epub", DrmUtil.decrypt(a));
		// the launcher decrypts whatever the preferences hold, also text that was never encrypted
		assertEquals("", DrmUtil.decrypt("calrovio user"));
	}

	@Test
	public void importUnpacksTheBookAndRefusesNamesOutsideIt() throws Exception {
		// The Robolectric application supplies the Context that FileUtil needs.
		Context context = RuntimeEnvironment.getApplication();
		File epub = EpubFiles.reflowable(tmp.newFile("book.epub"), "Unpacked", new String[] { "One" }, null);
		File dest = new File(tmp.getRoot(), "unpacked/book");
		dest.getParentFile().mkdirs();

		// The third argument is the encrypted source file name; on success extractBook returns
		// true and the tree lands directly under dest.
		assertTrue(FileUtil.extractBook(epub.getPath(), dest.getPath(), DrmUtil.encrypt("book.epub"), context, 2));
		assertTrue(new File(dest, "OEBPS/chapter1.xhtml").isFile());
		assertTrue(new File(dest, "META-INF/container.xml").isFile());
		// keep mode 2 keeps the source archive
		assertTrue(epub.isFile());

		Map<String, String> extra = new LinkedHashMap<>();
		// Resolved against badDest (root/unpacked/bad), this name would land at
		// root/unpacked/escape.txt, beside the book's folder.
		extra.put("../escape.txt", "outside");
		File bad = EpubFiles.reflowable(tmp.newFile("bad.epub"), "Escaping", new String[] { "One" }, extra);
		File badDest = new File(tmp.getRoot(), "unpacked/bad");

		// The escaping entry makes the import as a whole report false.
		assertFalse(FileUtil.extractBook(bad.getPath(), badDest.getPath(), DrmUtil.encrypt("bad.epub"), context, 2));
		// badDest.getParentFile() is root/unpacked, the exact place the traced path above would
		// reach.
		assertFalse(new File(badDest.getParentFile(), "escape.txt").exists());
	}

	@Test
	public void encryptedChapterIsNotTurnedIntoText() throws Exception {
		Map<String, String> extra = new LinkedHashMap<>();
		// encryption.xml lists two protected resources: chapter2.xhtml and, percent-encoded as a
		// URI, the file 100%.xhtml added below.
		extra.put("META-INF/encryption.xml", "<?xml version=\"1.0\"?><encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\""
				+ " xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\"><enc:EncryptedData><enc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
				+ "<enc:CipherData><enc:CipherReference URI=\"OEBPS/chapter2.xhtml\"/></enc:CipherData></enc:EncryptedData>"
				+ "<enc:EncryptedData><enc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
				+ "<enc:CipherData><enc:CipherReference URI=\"OEBPS/100%25.xhtml\"/></enc:CipherData></enc:EncryptedData></encryption>");
		// The archive entry carries a literal percent sign; only its URI in encryption.xml is
		// encoded.
		extra.put("OEBPS/100%.xhtml", "<html><body>Secret too</body></html>");
		// The chapters Plain and Secret become chapter1.xhtml and chapter2.xhtml, the paths
		// asserted below.
		File epub = EpubFiles.reflowable(tmp.newFile("drm.epub"), "Protected", new String[] { "Plain", "Secret" }, extra);
		File dest = new File(tmp.getRoot(), "drm");
		// Unpacking into dest puts encryption.xml at dest/META-INF, where the lookups below read
		// it.
		new EpubDRM().unzip(epub.getPath(), dest.getPath() + "/");
		Context context = RuntimeEnvironment.getApplication();

		// A path listed in encryption.xml answers 2, an unlisted one 1, with the same third
		// argument in both calls.
		assertEquals(2, DrmUtil.getDrmFileType(dest.getPath(), "OEBPS/chapter2.xhtml", "1"));
		assertEquals(1, DrmUtil.getDrmFileType(dest.getPath(), "OEBPS/chapter1.xhtml", "1"));
		// a book without DRM reads as it is; a protected one gives nothing to show
		byte[] plain = FileUtil.readDecryptedBytes(dest.getPath(), "OEBPS/chapter1.xhtml", "", "", "-1", context);
		// With empty ids and mode -1 the bytes equal the file on disk.
		assertArrayEquals(Files.readAllBytes(new File(dest, "OEBPS/chapter1.xhtml").toPath()), plain);
		byte[] secret = FileUtil.readDecryptedBytes(dest.getPath(), "OEBPS/chapter2.xhtml", "", "", "1", context);
		// Mode 1 on the listed chapter yields an empty array.
		assertEquals(0, secret.length);
		// A second check that no plaintext from the chapter came through.
		assertFalse(new String(secret, StandardCharsets.UTF_8).contains("Secret"));
		// a page's link gives the name URL-encoded, as the reader reads it
		assertEquals(0, FileUtil.readFileBytes(dest.getPath(), "OEBPS/100%25.xhtml", dest.getPath(), "", "1", context).length);
	}
}
