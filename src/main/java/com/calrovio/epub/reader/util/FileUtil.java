/*
 * Reads, writes and organizes book files on external storage. The readers resolve a URL-encoded
 * name under a storage root and ask DrmUtil.getDrmFileType whether the file needs decoding. If it
 * does, they go through readDrmText or readDecryptedBytes, which pass the file bytes to
 * DrmUtil.decodeBytes; otherwise they return the raw content. Each read or write confines its path
 * to the root with isWithinStorage before opening it. The directory helpers create folders under
 * the external storage path and put a .nomedia marker in them. extractBook unzips an EPUB through
 * EpubDRM, parses it with EpubParser, and then rewrites its CSS through native code.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.parser.EpubParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class FileUtil {
	/**
	 * Returns raw or decoded bytes. When the path escapes the root, or the file is missing or
	 * unreadable, it returns a zero-length array rather than null.
	 */
	public static byte[] readFileBytes(String storagePath, 
			String encodedFilename, String encryptedDocroot, String passport,
			String drm, Context context) {
		byte[] fileData = null;

		String filename = ReaderUtil.urlDecode(encodedFilename);
		// The name is URL-decoded first, and any "%20" still left is turned into a space before
		// the name is joined under the root.
		String path = storagePath + "/" + filename.replace("%20", " ");

		// Type 2 means protected content. readDecryptedBytes gets the encoded name and decodes it
		// again itself.
		if (DrmUtil.getDrmFileType(encryptedDocroot, filename, drm) == 2) {
			fileData = readDecryptedBytes(storagePath, encodedFilename, encryptedDocroot, 
					passport, drm, context);
		} else {
			try {
				// Comparing canonical paths before opening keeps names such as "../x" from
				// reaching outside storagePath.
				if (!isWithinStorage(storagePath, path)) {
					throw new FileNotFoundException(path);
				}

				InputStream is = new FileInputStream(path);

				try {
					// The buffer is sized from available(), which for a local file stream is the
					// remaining length. An empty file skips the read and yields a zero-length
					// array.
					fileData = new byte[is.available()];

					if (fileData.length > 0) {
						while(is.read(fileData) != -1);
					}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				try {
					// An empty string's bytes form a zero-length array, so callers never get null
					// from this branch.
					fileData = (new String("").getBytes("UTF-8"));
				} catch (Exception e1) {
				}
			}
		}

		return fileData;
	}

	/**
	 * Chooses a localized about page from the assets by device language. "zh" is split by locale,
	 * and every other language gets the English page.
	 */
	public static String readAboutHtml(Context context) {
		String path = "";
		String languageCode = DeviceUtil.getLanguageCode(context);
		
		if (languageCode.equals("ko")) {
			path = "html/about_ko.html";
		}
		else if (languageCode.equals("ja")) {
			path = "html/about_ja.html";
		}
		else if (languageCode.equals("zh")) {
			Locale current = DeviceUtil.getLocale(context);
			
			// CHINA and SIMPLIFIED_CHINESE are both zh_CN, and TAIWAN and TRADITIONAL_CHINESE are
			// both zh_TW. Any other Chinese locale, e.g. zh_HK, gets the simplified page.
			if (current.equals(Locale.CHINA) || current.equals(Locale.SIMPLIFIED_CHINESE)) {
				path = "html/about_zh_rcn.html";
			}
			else if (current.equals(Locale.TAIWAN) || current.equals(Locale.TRADITIONAL_CHINESE)) {
				path = "html/about_zh_rtw.html";
			}
			else {
				path = "html/about_zh_rcn.html";
			}
		}
		else {
			path = "html/about_en.html";
		}
		
		AssetManager am = context.getAssets();
		String text = "";

		try {
			InputStream is = am.open(path);
			// A single read fills a buffer sized from available(). An IOException leaves text as
			// "", so the method returns "".
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			text = new String(buffer);
		} catch (IOException e) {
		}

		return text.trim();
	}

	/**
	 * Text counterpart of readFileBytes. Type 2 files are decoded, and other files are read with
	 * the default charset and trimmed; any failure gives "".
	 */
	public static String readDecryptedText(String storagePath, 
			String encodedFilename, String encryptedDocroot, String passport,
			String drm, Context context) {
		String filename = ReaderUtil.urlDecode(encodedFilename);
		String path = storagePath + "/" + filename.replace("%20", " ");
		String text = "";

		if (DrmUtil.getDrmFileType(encryptedDocroot, filename, drm) == 2) {
			text = readDrmText(storagePath, encodedFilename, encryptedDocroot, 
					passport, drm, context);
		} else {
			try {
				if (!isWithinStorage(storagePath, path)) {
					throw new FileNotFoundException(path);
				}

				InputStream is = new FileInputStream(path);
				byte[] fileData;

				try {
					fileData = new byte[is.available()];

					if (fileData.length > 0) {
						while(is.read(fileData) != -1);
					}
				} finally {
					is.close();
				}

				text = new String(fileData).trim();
			} catch (Exception e) {
			}

			// If the second character is "<", the first one is dropped, e.g. "?<html>" becomes
			// "<html>"; texts of length 0 or 1 are left unchanged.
			if (text.length() > 1 && text.substring(1, 2).equals("<")) {
				text = text.substring(1);
			}
		}

		return text;
	}

	/**
	 * Reads the whole file and decodes it. Read exceptions are swallowed, so decodeBytes receives
	 * whatever fileData holds at that point.
	 */
	public static String readDrmText(String storagePath, 
			String encodedFilename, String encryptedDocroot, String passport,
			String drm, Context context) {
		String filename = ReaderUtil.urlDecode(encodedFilename);
		String path = storagePath + "/" + filename.replace("%20", " ");

		byte[] fileData = null;

		try {
			if (!isWithinStorage(storagePath, path)) {
				throw new FileNotFoundException(path);
			}

			InputStream is = new FileInputStream(path);

			try {
				fileData = new byte[is.available()];

				if (fileData.length > 0) {
					while(is.read(fileData) != -1);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
		}

		String text = new String(DrmUtil.decodeBytes(fileData, passport, drm, context)).trim();

		// The same dropping of one stray leading character as in readDecryptedText, applied after
		// decoding.
		if (text.length() > 1 && text.substring(1, 2).equals("<")) {
			text = text.substring(1);
		}

		return text;
	}

	/**
	 * Unlike readDrmText, a failed read returns a zero-length array at once and never calls
	 * decodeBytes.
	 */
	public static byte[] readDecryptedBytes(String storagePath, 
			String encodedFilename, String encryptedDocroot, String passport,
			String drm, Context context) {
		String filename = ReaderUtil.urlDecode(encodedFilename);
		String path = storagePath + "/" + filename.replace("%20", " ");

		byte[] fileData = null;

		try {
			if (!isWithinStorage(storagePath, path)) {
				throw new FileNotFoundException(path);
			}

			InputStream is = new FileInputStream(path);

			try {
				fileData = new byte[is.available()];

				if (fileData.length > 0) {
					while(is.read(fileData) != -1);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			try {
				return (new String("").getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
			}
		}

		return DrmUtil.decodeBytes(fileData, passport, drm, context);
	}

	/**
	 * Returns null when storage is unmounted or the directory cannot be created. The .nomedia file
	 * is written only when the directory is newly made.
	 */
	public static File getStorageDirectory(Context context) {
		File directory = null;

		if (isExternalStorageMounted()) {
			String path = getExternalStoragePath() + PathConfig.getOpdsImageCachePath();
			directory = new File(path);

			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					return null;
				}

				createNoMediaFile(path);
			}
		}

		return directory;
	}

	/**
	 * Same contract as getStorageDirectory, for the thumbnail cache path, which depends on the
	 * context.
	 */
	public static File getBookDirectory(Context context) {
		File directory = null;

		if (isExternalStorageMounted()) {
			String path = getExternalStoragePath() + PathConfig.getThumbnailCachePath(context);
			directory = new File(path);

			if (!directory.exists()) {
				if (!directory.mkdirs()) return null;
				createNoMediaFile(path);
			}
		}

		return directory;
	}

	public static Uri parseUri(String path) {
		return Uri.parse(path);
	}

	/**
	 * Depth-first: deletes files and subdirectories first, then the directory itself. A null or
	 * nonexistent path does nothing, and a null listing counts as empty.
	 */
	public static void deleteRecursively(String path) {
		if (path == null || !fileExists(path)) return;

		File file = new File(path);
		File[] children = file.listFiles();

		for (File child : children != null ? children : new File[0]) {
			if (child.isDirectory()) {
				deleteRecursively(child.getAbsolutePath());
			} else {
				child.delete();
			}
		}

		if (file.delete()) file.delete();
	}

	/**
	 * Returns false only when file or bytes is null.
	 */
	public static boolean writeBytesToFile(File file, byte[] bytes) {
		boolean isSuccess = false;

		if (file != null && bytes != null) {
			isSuccess = true;

			try {
				FileOutputStream fos = new FileOutputStream(file);

				try {
					fos.write(bytes);
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			} catch (FileNotFoundException fnfe) {
			}
		}

		return isSuccess;
	}

	/**
	 * Paths outside storagePath are refused with false. The native writer signals success with 1,
	 * and any other value maps to false.
	 */
	public static boolean writeEncryptedFile(String storagePath, 
			String filenameUrlDecoded, byte[] data, String passport, String identifier, String filenameByStar) {
		String filename = ReaderUtil.urlDecode(filenameUrlDecoded);
		String path = storagePath + "/" + filename.replace("%20", " ");

		if (!isWithinStorage(storagePath, path)) {
			return false;
		}

		return (jniWriteFile(path, filename, data,
				passport, identifier, filenameByStar) == 1) ? true : false;
	}

	/**
	 * Returns -1 when storage is unmounted, -2 when mkdirs fails, and 1 otherwise. The .nomedia
	 * marker is ensured even when the directory already existed.
	 */
	public static int makeDirectory(Context context, String directory) {
		if (!isExternalStorageMounted()) return -1;

		String path = getExternalStoragePath() + directory;

		File pathFile = new File(path);

		if (!pathFile.exists()) {
			if (!pathFile.mkdirs()) return -2;
		}

		createNoMediaFile(path);
		return 1;
	}

	public static void createDirectories(String directory) {
		try {
			File file = new File(directory);

			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Always returns the path with a trailing "/", e.g. "books" gives "<ext>/books/". An exception
	 * turns the result into "-1/", while a false result from mkdirs changes nothing.
	 */
	public static String createExternalDirectory(String directory) {
		String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String sdcard = extDir + "/" + directory;

		try {
			File file = new File(sdcard);

			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			sdcard = "-1";
		}

		return sdcard + "/";
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExternalStorageMounted() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			return true;
		}
	}

	public static void createNoMediaFile(String path) {
		// An empty .nomedia file is created only when absent.
		File noMedia = new File(path + "/.nomedia");

		if (!noMedia.exists()) {
			try {
				writeBytesToFile(noMedia, "".getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * The mkdirs result is not checked, and the marker is written only when the directory was
	 * missing.
	 */
	public static void ensureDirectory(Context context, String path) {
		File directory = new File(path);

		if (!directory.exists()) {
			directory.mkdirs();
			createNoMediaFile(path);
		}
	}

	/** CSS 파일의 세로쓰기 모드 여부 판단 */
	public static boolean isVerticalMode(String docroot, String filename, 
			String passport, String directionFileName, Context context) {
		return jniFindCssFileVerticalMode(docroot, filename, passport, directionFileName) == 1 ? true : false;
	}

	/** CSS 파일 포맷팅 */
	public static void applyCssStyle(String docroot, int layoutType, String mode, String fontName, String fontSize, Context context) {
		jniChangeCssFileMarginAndFonts(docroot, layoutType, mode, fontName, fontSize);
	}

	public static boolean fileExists(String path) {
		boolean isExists = false;

		File file = new File(path);

		try {
			if (file.exists()) {
				isExists = true;
			}
		} catch (Exception e) {
		}

		return isExists;
	}

	/**
	 * True when free external space is at least the unzipped size that EpubDRM reports for the
	 * archive.
	 */
	public static boolean isLicenseValid(String path) {
		long unzipSize = new EpubDRM().getUnzipSize(path);
		return StorageUtil.getAvailableExternalBytes() >= unzipSize;
	}

	public static boolean extractBook(String srcPath, String destPath, String mode, Context context, int keepMode) {
		// The CSS is rewritten only after a successful unzip, and it is skipped when epubFormat is
		// 4; the font size is passed as a String.
		boolean result = extractEpub(srcPath, destPath, keepMode);

		if (result) {
			EntityBookInfo book = new EntityBookInfo();
			book = new EpubParser(context).loadBookInfo(destPath, mode);

			if (book.epubFormat != 4) {
				applyCssStyle(book.opfDir, book.epubFormat, mode, book.fontName, String.valueOf(book.fontSize), context);
			}
		}

		return result;
	}

	public static boolean extractEpub(String srcPath, String destPath, int keepMode) {
		// Destination gets a trailing "/"; keepMode 1 deletes the source archive afterwards. The
		// native unzip gives 1 when done, so a file that is no archive fails here.
		boolean unzipped = new EpubDRM().unzipFile(srcPath, destPath + "/") == 1;

		// The source is deleted whether or not the unzip succeeded.
		if (keepMode == 1) {
			try {
				File delFile = new File(srcPath);
				delFile.delete();
			} catch (Exception e) {
			}
		}

		return unzipped;
	}

	/**
	 * bookName is appended with no separator, so "/Books" with "x.epub" gives
	 * "<ext>/Books/x.epub".
	 */
	public static String buildPath(String bookName, String extension) {
		String path = "";

		if (extension.equals("")) {
			path = getExternalStoragePath() + bookName;
		} else {
			path = getExternalStoragePath() + bookName + "/" + extension;
		}

		return path;
	}

	/**
	 * Returns "" when storage is unmounted, after showing a dialog, or when the docroot URI does
	 * not occur in filePath.
	 */
	public static String getRelativePath(Context context, String filePath, String docroot) {
		String result = "";

		if (!FileUtil.isExternalStorageMounted()) {
			DialogUtil.showInfoDialogText(context, context.getString(R.string.open_in_sdcard_no_permission));
			return result;
		}

		String prefix = new StringBuilder().append(docroot).append("/").toString();
		String docrootUriString = Uri.fromFile(new File(docroot)).toString();

		// Locate the docroot URI within the file path
		int dataStart = filePath.indexOf(docrootUriString);

		if (dataStart != -1) {
			result = prefix + filePath.substring(dataStart, filePath.length())
					.replace(new StringBuilder().append(docrootUriString).append("/").toString(), "");
		}

		return result;
	}

	/**
	 * Case-insensitive suffix test, so "COVER.JPG" counts as an image.
	 */
	public static boolean isImageFile(String filename) {
		String lowerCaseFilename = filename.toLowerCase();

		return lowerCaseFilename.endsWith(".jpg")
				|| lowerCaseFilename.endsWith(".jpeg")
				|| lowerCaseFilename.endsWith(".jpe")
				|| lowerCaseFilename.endsWith(".png")
				|| lowerCaseFilename.endsWith(".bmp")
				|| lowerCaseFilename.endsWith(".gif");
	}

	/**
	 * Mode 1 lists ".epub" files and mode 2 lists subdirectories. Dot-files are skipped, and an
	 * unreadable directory gives an empty list.
	 */
	public static ArrayList<BookEntry> listBooks(String directoryPath, int mode) {
		File[] list = (new File(directoryPath)).listFiles();
		ArrayList<BookEntry> books = new ArrayList<BookEntry>();

		if (list == null) return books;

		for (File child : list) {
			if (child.isDirectory()) {
				if (mode == 2) {
					BookEntry entry = new BookEntry();

					entry.fileName = child.getName();
					entry.epubDir = child.getAbsolutePath();

					books.add(entry);
				}
			} else {
				if (child.getName().length() >= 1 && child.getName().substring(0, 1).equals(".")) {
					continue;
				}

				if (mode == 1 && child.getName().toLowerCase().endsWith(".epub")) {
					BookEntry entry = new BookEntry();

					entry.fileName = child.getName();
					// epubDir is the parent directory, found by removing "/" plus the name from
					// the absolute path.
					entry.epubDir = child.getAbsolutePath().replace("/" + entry.fileName, "");

					books.add(entry);
				}
			}
		}

		return books;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator added to the prefix keeps
	 * "/data/book2" from matching the base "/data/book". An IOException counts as outside.
	 */
	private static boolean isWithinStorage(String storagePath, String path) {
		try {
			String base = new File(storagePath + "/").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;

			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public static native int jniWriteFile(String path, String filename, byte[] bytes, String passport, String identifier, String filenameByStar);
	public static native int jniFindCssFileVerticalMode(String docroot, String filename, String passport, String directionFileName);
	public static native int jniChangeCssFileMarginAndFonts(String docroot, int layoutType, String mode, String fontName, String fontSize);

	static {
		System.loadLibrary("gitdenepubdrm");
	}
}
