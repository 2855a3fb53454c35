/*
 * Static helpers for a book reader, holding no state of their own and reading only the static
 * tables in PathConfig and the values from AppPrefs and DeviceUtil. They cover page-count
 * arithmetic, two-pass bitmap decoding whose sample size grows with image size (falling back to a
 * named asset), field copies and comparisons of book and table-of-contents entities, font lookups
 * over index-aligned PathConfig arrays, path, fragment and URL handling for book content, and
 * 17-digit timestamp strings. currentTimestamp writes the timestamp form that parseTimestamp and
 * formatTimestampDisplay read back. The lenient number parsers route blanks through
 * defaultIfBlank, so blank or unparsable input gives zero instead of an exception.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebSettings;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.TocItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ReaderUtil {

	/**
	 * Always adds one page, even on an exact multiple: total 25 and perPage 10 give 3, and total
	 * 20 also gives 3. A result of zero or less, as from a negative total, becomes 1.
	 */
	public static int pageCountFor(double total, int perPage) {
		int pageCount = ((int) (total / perPage) + 1);
		return pageCount > 0 ? pageCount : 1;
	}

	/**
	 * Ceiling division gives the last page number; 25 items at 10 per page give 3. The current
	 * page is returned if it is below that, otherwise the last page. An empty total gives 1. The
	 * second parameter is not read.
	 */
	public static int clampPage(int total, int unused, int currentPage, int perPage) {
		int maxPageCount = (total / perPage);

		if ((total % perPage) > 0) {
			maxPageCount++;
		}

		if (maxPageCount <= 0) {
			return 1;
		} else if (maxPageCount > currentPage) {
			return currentPage;
		} else {
			return maxPageCount;
		}
	}

	public static int parseIntOrZero(String value) {
		int parsed = 0;
		try {
			parsed = Integer.parseInt(defaultIfBlank(value, "0"));
		} catch (Exception e) {
		}
		return parsed;
	}

	/**
	 * Despite the parameter names, this is pageCountFor with the parsed double as the total and
	 * defaultValue as the page size. For example, "25.0" with 10 gives 3. Non-numeric input throws
	 * NumberFormatException.
	 */
	public static int parseIntOrDefault(String value,
			int defaultValue) {
		double position = Double.parseDouble(value);
		return pageCountFor(position, defaultValue);
	}

	public static int pageCountFromString(String value, int portraitSize,
			int landscapeSize, int orientation, int fontSize) {
		int total = Integer.parseInt(value);
		// landscapeSize is the divisor when orientation is 3 or fontSize is 4; otherwise
		// portraitSize is used. The return is ceiling division: a total of 45 with divisor 10
		// gives 5. A divisor of 0 throws ArithmeticException.
		int divisor = ((fontSize != 4 || orientation == 3) ? (orientation == 3 ? landscapeSize
				: portraitSize)
				: (orientation == 3 ? portraitSize : landscapeSize));
		return ((total / divisor)
				+ ((total % divisor) > 0 ? 1 : 0));
	}

	public static Bitmap decodeAssetBitmap(Context context, String assetName,
			int threshold) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass: read only the width and height. The stream is then closed and reopened,
			// because this pass has consumed it.
			options.inJustDecodeBounds = true;
			InputStream input = context.getResources().getAssets().open(assetName);
			try {
				BitmapFactory.decodeStream(input, null, options);
			} finally {
				closeQuietly(input);
			}
			// Sample size is 1 plus how many times threshold fits into the longer side. 1000 px
			// with threshold 200 counts down 800, 600, 400, 200, 0, giving 6. The loop ends only
			// for a positive threshold.
			int sampleSize = 1;
			int remaining = Math.max(options.outWidth, options.outHeight);
			while (remaining >= threshold) {
				remaining -= threshold;
				sampleSize++;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// Second pass: decode at the computed sample size with 16-bit RGB_565 pixels. Running
			// out of memory or any exception gives null instead of a throw.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			input = context.getResources().getAssets().open(assetName);
			try {
				return BitmapFactory.decodeStream(input, null, options);
			} finally {
				closeQuietly(input);
			}
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same two-pass decode as decodeAssetBitmap, reading a file instead of an asset. Only
	 * OutOfMemoryError and FileNotFoundException are turned into null here.
	 */
	public static Bitmap decodeScaledBitmap(File file, int threshold) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream input = new FileInputStream(file);
			try {
				BitmapFactory.decodeStream(input, null, options);
			} finally {
				closeQuietly(input);
			}
			int sampleSize = 1;
			int remaining = Math.max(options.outWidth, options.outHeight);
			while (remaining >= threshold) {
				remaining -= threshold;
				sampleSize++;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			input = new FileInputStream(file);
			try {
				return BitmapFactory.decodeStream(input, null, options);
			} finally {
				closeQuietly(input);
			}
		} catch (OutOfMemoryError e) {
			return null;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Null is ignored, and an IOException from close is swallowed, so this can sit in finally
	 * blocks without masking the primary result.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Starts from a full copy of source; the listed fields are copied again.
	 */
	public static EntityBookInfo copyBookInfo(EntityBookInfo source) {
		EntityBookInfo target = source.copy();
		target.bookId = source.bookId;
		target.title = source.title;
		target.creator = source.creator;
		target.publisher = source.publisher;
		target.filePath = source.filePath;
		target.coverImg = source.coverImg;
		target.language = source.language;
		target.description = source.description;
		target.fileSize = source.fileSize;
		target.addedDate = source.addedDate;
		target.lastReadDate = source.lastReadDate;
		target.readPosition = source.readPosition;
		target.identifier = source.identifier;
		target.category = source.category;
		target.bookType = source.bookType;
		target.pageDirection = source.pageDirection;
		target.totalPages = source.totalPages;
		target.currentPage = source.currentPage;
		target.fontType = source.fontType;
		target.fontSize = source.fontSize;
		target.lineSpacing = source.lineSpacing;
		target.themeMode = source.themeMode;
		target.progress = source.progress;
		target.favorite = source.favorite;
		target.deleted = source.deleted;
		target.drmVersion = source.drmVersion;
		target.version = source.version;
		return target;
	}

	/**
	 * Builds a new TocItem and copies each listed field one by one.
	 */
	public static TocItem copyTocEntry(TocItem source) {
		TocItem target = new TocItem();
		target.tocIndex = source.tocIndex;
		target.title = source.title;
		target.depth = source.depth;
		target.src = source.src;
		target.page = source.page;
		target.fragmentId = source.fragmentId;
		target.parentPosition = source.parentPosition;
		target.childCount = source.childCount;
		target.expanded = source.expanded;
		target.selected = source.selected;
		return target;
	}

	/**
	 * Returns a holder with the decoded cover and fromAsset false. The fallback asset, decoded
	 * with a fixed threshold of 200, is used when the file bytes are empty, the header cannot be
	 * read, memory runs out or any exception is thrown; a null byte array also lands there.
	 * Without a fallback name, each of these cases returns null.
	 */
	public static ImageHolder loadCoverImage(Context context, int threshold,
			String fallbackAsset, String base, String subPath, String roomId,
			String bookId, String fileName, String config) {
		ImageHolder holder = new ImageHolder();
		try {
			byte[] bytes = FileUtil.readFileBytes(base, subPath, roomId, bookId,
					fileName, context);
			if (bytes.length == 0) {
				if (fallbackAsset != null && !fallbackAsset.equals("")) {
					holder.fromAsset = true;
					holder.bitmap = decodeAssetBitmap(context, fallbackAsset, 200);
				} else {
					holder = null;
				}
				return holder;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int width = options.outWidth;
			int height = options.outHeight;
			// BitmapFactory reports -1 for the bounds when the bytes are not a decodable image.
			if (width == -1 || height == -1) {
				if (fallbackAsset != null && !fallbackAsset.equals("")) {
					holder.fromAsset = true;
					holder.bitmap = decodeAssetBitmap(context, fallbackAsset, 200);
				} else {
					holder = null;
				}
				return holder;
			}
			// Same sampling rule as decodeAssetBitmap, using the caller's threshold: for example,
			// a 450 px side with threshold 200 gives sample size 3.
			int sampleSize = 1;
			int remaining = Math.max(width, height);
			while (remaining >= threshold) {
				remaining -= threshold;
				sampleSize++;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// RGB_565 is chosen only when config is null or empty; any other value leaves the
			// decoder's default pixel format.
			if (config == null || config.equals("")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			options.inPurgeable = true;
			options.inInputShareable = true;
			holder.fromAsset = false;
			holder.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
					options);
			return holder;
		} catch (OutOfMemoryError e) {
			if (fallbackAsset != null && !fallbackAsset.equals("")) {
				holder.fromAsset = true;
				holder.bitmap = decodeAssetBitmap(context, fallbackAsset, 200);
			} else {
				holder = null;
			}
			return holder;
		} catch (Exception e) {
			if (fallbackAsset != null && !fallbackAsset.equals("")) {
				holder.fromAsset = true;
				holder.bitmap = decodeAssetBitmap(context, fallbackAsset, 200);
			} else {
				holder = null;
			}
			return holder;
		}
	}

	public static String currentTimestamp() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar calendar = Calendar.getInstance(tz);
		// Calendar fields YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND are
		// written as yyyyMMddHHmmssSSS in UTC, 17 digits in all. The month gets +1 because
		// Calendar counts months from 0.
		return String.format("%04d%02d%02d%02d%02d%02d%03d", calendar.get(1),
				calendar.get(2) + 1, calendar.get(5), calendar.get(11),
				calendar.get(12), calendar.get(13), calendar.get(14));
	}

	/**
	 * Each hundred-thousand block of ids maps to one language; 200104 gives "ko". Ids outside the
	 * three blocks also give "en".
	 */
	public static final String languageForId(int id) {
		if (100000 <= id && id < 200000) {
			return "en";
		} else if (200000 <= id && id < 300000) {
			return "ko";
		} else if (300000 <= id && id < 400000) {
			return "ja";
		} else {
			return "en";
		}
	}

	/**
	 * colorMode 1 returns the PathConfig path for the font; any other mode returns the bare zip
	 * file name. An unlisted fontId gives "" in both cases.
	 */
	public static String fontZipName(int fontId, int colorMode) {
		String zip = "";
		String fac = "";
		if (fontId == 200103) {
			zip = PathConfig.nanumMyeongjoPath;
			fac = "NanumMyeongjo.zip";
		} else if (fontId == 200104) {
			zip = PathConfig.nanumGothicPath;
			fac = "NanumGothic.zip";
		} else if (fontId == 100102) {
			zip = PathConfig.temporaPath;
			fac = "tempora_lgc_uni.zip";
		} else if (fontId == 100103) {
			zip = PathConfig.charisPath;
			fac = "Charis_SIL.zip";
		} else if (fontId == 100104) {
			zip = PathConfig.droidSerifPath;
			fac = "Droid_Serif.zip";
		} else if (fontId == 100105) {
			zip = PathConfig.cabinPath;
			fac = "Cabin_Regular.zip";
		} else if (fontId == 100106) {
			zip = PathConfig.sourceSansProPath;
			fac = "Source_Sans_Pro.zip";
		} else if (fontId == 300102) {
			zip = PathConfig.ipaexmPath;
			fac = "ipaexm.zip";
		} else if (fontId == 300103) {
			zip = PathConfig.ipaexgPath;
			fac = "ipaexg.zip";
		}
		String fontZipPath = "";
		if (colorMode == 1) {
			fontZipPath = zip;
		} else {
			fontZipPath = fac;
		}
		return fontZipPath;
	}

	public static String formatDateTime(long epochMillis) {
		Date date = new Date(epochMillis);
		return SimpleDateFormat.getDateTimeInstance().format(date);
	}

	/**
	 * unit 1 suppresses output entirely. Otherwise the largest unit that fits is chosen: 1536
	 * gives "1.50 KB", and 500 gives "500 Byte". The separators follow the default locale through
	 * formatDecimal.
	 */
	public static String formatFileSize(long size, int unit) {
		if (unit == 1) {
			return "";
		}
		if (size == 0) {
			return "0 Byte";
		}
		long gb = 1024 * 1024 * 1024;
		long mb = 1024 * 1024;
		long kb = 1024;
		if (size >= gb) {
			return String.valueOf(formatDecimal((double) size / gb, 2)) + " GB";
		} else if (size >= mb) {
			return String.valueOf(formatDecimal((double) size / mb, 2)) + " MB";
		} else if (size >= kb) {
			return String.valueOf(formatDecimal((double) size / kb, 2)) + " KB";
		} else {
			return String.valueOf(formatDecimal(size, 0)) + " Byte";
		}
	}

	public static String formatIntResource(Context context, int resId, int value) {
		return String.format(context.getString(resId), value);
	}

	public static String formatStringResource(Context context, int resId,
			String value) {
		return String.format(context.getString(resId), value);
	}

	/**
	 * The value goes through its string form, so any Number or numeric string works. Grouping and
	 * decimal marks follow the default locale: 1234.5 with 2 digits gives "1,234.50" in an English
	 * locale.
	 */
	public static String formatDecimal(Object value, int fractionDigits) {
		double num = Double.parseDouble(value + "");
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(fractionDigits);
		nf.setMaximumFractionDigits(fractionDigits);
		return nf.format(num);
	}

	/**
	 * Prepends count copies of padding regardless of the text's length: ("7", 2, "0") gives "007".
	 */
	public static String padLeft(String text, int count, String padding) {
		String padded = "";
		for (int i = 0; i < count; i++) {
			padded = padded + padding;
		}
		return padded + text;
	}

	/**
	 * Whitespace-only text counts as blank, so "  " also yields defaultValue.
	 */
	public static String defaultIfBlank(String value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		} else if (value.trim().equals("")) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * Serialises the DOM with an identity transformer. A TransformerException yields "".
	 */
	public static final String documentToString(Document document) {
		String string = "";
		try {
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource domSource = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(domSource, result);
			string = writer.toString();
		} catch (TransformerException e) {
		}
		return string;
	}

	public static String toHexString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		StringBuffer hexString = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff stops negative bytes from sign-extending, and the leading "0" plus
			// the last-two-chars cut keeps each byte at two digits: {0x0A, 0xFF} gives "0aff".
			String hex = "0" + Integer.toHexString(0xff & bytes[i]);
			hexString.append(hex.substring(hex.length() - 2));
		}
		return hexString.toString();
	}

	public static final void applyFontSize(WebSettings webSettings,
			int fontSizeIndex, Context context) {
		int defaultSize;
		int textZoom;
		// Screens of 7 inches or more use the fontSizeValues and fontScaleValues tables, and
		// smaller ones use the Steps tables. Entry 3 is the default size in both cases.
		// fontSizeIndex must lie within the chosen scale array.
		if (DeviceUtil.getScreenDiagonalInches(context) >= 7.0) {
			defaultSize = PathConfig.fontSizeValues[3];
			textZoom = PathConfig.fontScaleValues[fontSizeIndex];
		} else {
			defaultSize = PathConfig.fontSizeSteps[3];
			textZoom = PathConfig.fontScaleSteps[fontSizeIndex];
		}
		// Settings are written only when they differ, so repeated calls with the same index leave
		// the WebView untouched.
		if (defaultSize != webSettings.getDefaultFontSize()) {
			webSettings.setDefaultFontSize(defaultSize);
		}
		if (textZoom != webSettings.getTextZoom()) {
			webSettings.setTextZoom(textZoom);
		}
	}

	public static final boolean isLargeLandscape(Context context) {
		return AppPrefs.getPageConfig(context) == 3
				&& DeviceUtil.getOrientation(context) == 2;
	}

	/**
	 * Compares only the title, author, publisher and display settings. The string fields of a must
	 * be non-null, because equals is called on them.
	 */
	public static boolean isSameBookInfo(EntityBookInfo a, EntityBookInfo b) {
		return a.title.equals(b.title) && a.creator.equals(b.creator)
				&& a.publisher.equals(b.publisher)
				&& a.bookType == b.bookType && a.pageDirection == b.pageDirection
				&& a.fontType == b.fontType && a.fontSize == b.fontSize
				&& a.lineSpacing == b.lineSpacing && a.themeMode == b.themeMode;
	}

	public static boolean isSameTocEntry(TocItem a, TocItem b) {
		return a.tocIndex == b.tocIndex && a.title.equals(b.title)
				&& a.depth == b.depth && a.src.equals(b.src)
				&& a.page == b.page;
	}

	public static long parseLongOrZero(String value) {
		long parsed = 0;
		try {
			parsed = Long.parseLong(defaultIfBlank(value, "0"));
		} catch (Exception e) {
		}
		return parsed;
	}

	/**
	 * Unlike loadCoverImage, the cover is decoded at full size with no sampling. The same
	 * empty-bytes, out-of-memory and exception cases fall back to the asset at threshold 200, or
	 * to null when there is no fallback name.
	 */
	public static Bitmap loadCoverOrFallback(Context context, int threshold,
			String fallbackAsset, String base, String subPath, String roomId,
			String bookId, String fileName, String config) {
		try {
			byte[] bytes = FileUtil.readFileBytes(base, subPath, roomId, bookId,
					fileName, context);
			if (bytes.length == 0) {
				if (fallbackAsset == null || fallbackAsset.equals("")) {
					return null;
				}
				return decodeAssetBitmap(context, fallbackAsset, 200);
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (OutOfMemoryError e) {
			if (fallbackAsset == null || fallbackAsset.equals("")) {
				return null;
			}
			return decodeAssetBitmap(context, fallbackAsset, 200);
		} catch (Exception e) {
			if (fallbackAsset == null || fallbackAsset.equals("")) {
				return null;
			}
			return decodeAssetBitmap(context, fallbackAsset, 200);
		}
	}

	public static String currentLanguage() {
		String defaultLang = "en";
		String deviceLang = DeviceUtil.getSystemLanguage();
		String[] supported = new String[] { "ar", "az", "bg", "ca", "cs", "da",
				"de", "el", "en", "es", "eo", "et", "eu", "fa", "fr", "gl",
				"ko", "hy", "hi", "hr", "id", "it", "he", "la", "lt", "hu",
				"ms", "min", "nl", "ja", "no", "nn", "uz", "pl", "pt", "kk",
				"ro", "ru", "sah", "ceb", "sk", "sl", "sr", "sh", "fi", "sv",
				"tr", "uk", "vi", "vo", "war", "zh" };
		// Exact string match against the list; any device language not in it leaves "en".
		for (String lang : supported) {
			if (deviceLang.equals(lang)) {
				defaultLang = deviceLang;
				break;
			}
		}
		return defaultLang;
	}

	public static String formatMegabytes(long bytes) {
		if (bytes == 0) {
			return "0";
		} else {
			long mb = 1024 * 1024;
			// Megabytes with two fraction digits and no unit: 1572864 bytes give "1.50".
			return String.valueOf(formatDecimal(bytes / (double) mb, 2));
		}
	}

	/**
	 * The language picks a set of index-aligned arrays: the ko and ja sets, or themeIds with
	 * fontNames for any other language. The first matching id returns the name at the same index,
	 * and no match gives "".
	 */
	public static String fontNameForId(String language, int fontId) {
		if (language.equals("ko")) {
			for (int index = 0; index < PathConfig.koFontIds.length; index++) {
				if (fontId == PathConfig.koFontIds[index]) {
					return PathConfig.koFontNames[index];
				}
			}
			return "";
		} else if (language.equals("ja")) {
			for (int index = 0; index < PathConfig.jaFontIds.length; index++) {
				if (fontId == PathConfig.jaFontIds[index]) {
					return PathConfig.jaFontNames[index];
				}
			}
			return "";
		} else {
			for (int index = 0; index < PathConfig.themeIds.length; index++) {
				if (fontId == PathConfig.themeIds[index]) {
					return PathConfig.fontNames[index];
				}
			}
			return "";
		}
	}

	/**
	 * The CSS face of a listed font name (fontNames, koFontNames, jaFontNames); any other name is
	 * its own face, and null gives "".
	 */
	public static String getFontFace(String fontName) {
		if (fontName == null) {
			return "";
		}
		// The Latin, Korean and Japanese name tables are searched in that order, and the first
		// match wins.
		for (int index = 0; index < PathConfig.fontNames.length; index++) {
			if (fontName.equals(PathConfig.fontNames[index])) {
				return PathConfig.fontFamilies[index];
			}
		}
		for (int index = 0; index < PathConfig.koFontNames.length; index++) {
			if (fontName.equals(PathConfig.koFontNames[index])) {
				return PathConfig.koFontTitles[index];
			}
		}
		for (int index = 0; index < PathConfig.jaFontNames.length; index++) {
			if (fontName.equals(PathConfig.jaFontNames[index])) {
				return PathConfig.jaFontTitles[index];
			}
		}
		return fontName;
	}

	// Returns the part of the path starting at the (space-encoded) base name, with "base/" removed.
	public static String stripBasePath(String path, String baseName) {
		String relative = "";
		if (path.equals("")) {
			relative = "";
		} else {
			// Spaces in the base name are encoded to match an encoded path: base "My Book" finds
			// "My%20Book" in ".../My%20Book/OEBPS/a.xhtml" and gives "OEBPS/a.xhtml".
			String encodedBase = baseName.replace(" ", "%20");
			int baseIndex = path.indexOf(encodedBase);
			if (baseIndex != -1) {
				relative = path.substring(baseIndex, path.length())
						.replace(encodedBase + "/", "");
			}
		}
		return relative;
	}

	/**
	 * Each type from 1 to 4 picks a search URL and a chooser title. The query is concatenated as
	 * given, so it must already be URL-encoded. For any other type the URL stays empty and
	 * getString receives 0. NEW_TASK is added so the chooser can start from a non-Activity
	 * context.
	 */
	public static void openDictionarySearch(Context context, int type,
			String query) {
		String url = "";
		int messageId = 0;
		if (type == 1) {
			url = "http://dic.naver.com/search.nhn?dicQuery=" + query
					+ "&query=" + query + "&target=dic&ie=utf8";
			messageId = R.string.reflowbook_onepage_dict_naver_search;
		} else if (type == 2) {
			url = "http://dic.daum.net/search.do?q=" + query;
			messageId = R.string.reflowbook_onepage_dict_daum_search;
		} else if (type == 3) {
			url = "http://www.wikipedia.org/search-redirect.php?language="
					+ currentLanguage() + "&search=" + query;
			messageId = R.string.reflowbook_onepage_dict_wikipedia_search;
		} else if (type == 4) {
			url = "http://www.google.com/search?q=" + query;
			messageId = R.string.reflowbook_onepage_dict_google_search;
		}
		Uri uri = Uri.parse(url);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		String title = context.getString(messageId);
		Intent chooser = Intent.createChooser(intent, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static float parseFloatOrZero(String value) {
		float parsed = 0.0f;
		try {
			parsed = Float.parseFloat(defaultIfBlank(value, "0"));
		} catch (Exception e) {
		}
		return parsed;
	}

	/**
	 * Same lookup as fontNameForId, but returns display titles: koFontTitles, jaFontTitles or
	 * fontFamilies.
	 */
	public static String fontDisplayNameForId(String language, int fontId) {
		if (language.equals("ko")) {
			for (int index = 0; index < PathConfig.koFontIds.length; index++) {
				if (fontId == PathConfig.koFontIds[index]) {
					return PathConfig.koFontTitles[index];
				}
			}
			return "";
		} else if (language.equals("ja")) {
			for (int index = 0; index < PathConfig.jaFontIds.length; index++) {
				if (fontId == PathConfig.jaFontIds[index]) {
					return PathConfig.jaFontTitles[index];
				}
			}
			return "";
		} else {
			for (int index = 0; index < PathConfig.themeIds.length; index++) {
				if (fontId == PathConfig.themeIds[index]) {
					return PathConfig.fontFamilies[index];
				}
			}
			return "";
		}
	}

	/**
	 * Primary subtag of a language tag in lower case: "ko-KR" gives "ko"; null gives "".
	 */
	public static String getLanguageCode(String language) {
		if (language == null)
			return "";
		String code = language.trim().toLowerCase(Locale.ENGLISH);
		int dash = code.indexOf('-');
		// A dash at position 0 is not treated as a separator, so "-x" is returned whole.
		return dash > 0 ? code.substring(0, dash) : code;
	}

	/**
	 * Uri.fromFile yields a file: URI, and the suffix is joined after one extra slash.
	 */
	public static String fileUriWithSuffix(String path, String suffix) {
		File file = new File(path);
		String uri = Uri.fromFile(file).toString();
		return uri + "/" + suffix;
	}

	/**
	 * Rounds half up: "2.5" gives 3 and "2.4" gives 2. Blank or unparsable input gives 0.
	 */
	public static int parseRoundedInt(String value) {
		int parsed = 0;
		try {
			parsed = Math.round(Float.parseFloat(defaultIfBlank(value,
					"0")));
		} catch (Exception e) {
		}
		return parsed;
	}

	public static String buildFileBaseUrl(String base, String path) {
		int slashIndex = path.lastIndexOf("/");
		if (slashIndex != -1) {
			return "file://" + base + "/" + path.substring(0, slashIndex)
					+ "/";
		} else {
			return "file://" + base + "/";
		}
	}

	public static String stripFragment(String path) {
		int hashIndex = path.indexOf("#");
		return hashIndex != -1 ? path.substring(0, hashIndex) : path;
	}

	/**
	 * basePath must end with a separator, since its last character is dropped. Each "../" strips
	 * everything up to and including it and removes one directory from the base. For example,
	 * "../img/a%20b.png" against "/book/OEBPS/text/" gives "/book/OEBPS/img/a b.png".
	 */
	public static String resolveRelativePath(String fragment, String basePath) {
		if (fragment.equals("")) {
			return "";
		}
		// A leading "./" is removed only when it is at the very start.
		int dotSlashIndex = fragment.indexOf("./");
		if (dotSlashIndex == 0) {
			fragment = fragment.substring(dotSlashIndex + 2,
					fragment.length());
		}
		basePath = basePath.substring(0, basePath.length() - 1);
		while (true) {
			int upIndex = fragment.indexOf("../");
			if (upIndex != -1) {
				fragment = fragment.substring(upIndex + 3, fragment.length());
				basePath = basePath.substring(0, basePath.lastIndexOf("/"));
			} else {
				return basePath + "/" + fragment.replace("%20", " ");
			}
		}
	}

	/**
	 * Returns what follows the first '#': "a.xhtml#p3" gives "p3". A path with no '#' gives "".
	 */
	public static String extractFragment(String path) {
		String stripped = stripFragment(path);
		String fragment = "";
		if (!path.equals(stripped)) {
			int hashIndex = path.indexOf("#");
			if (hashIndex != -1) {
				fragment = path.substring(hashIndex + 1, path.length());
			}
		}
		return fragment;
	}

	/**
	 * "OEBPS/ch1.xhtml" gives {"OEBPS", "ch1.xhtml"}. A path without a slash gives two empty
	 * strings, not the name.
	 */
	public static String[] splitParentAndName(String path) {
		String[] parts = new String[] { "", "" };
		int slashIndex = path.lastIndexOf("/");
		if (slashIndex != -1) {
			parts[0] = path.substring(0, slashIndex);
			parts[1] = path.substring(slashIndex + 1, path.length());
		}
		return parts;
	}

	/**
	 * URLDecoder also turns '+' into a space. An unsupported-encoding failure yields "".
	 */
	public static String urlDecode(String value) {
		String decoded = "";
		try {
			decoded = URLDecoder.decode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return decoded;
	}

	/**
	 * "12:34" gives 12. Text with no colon gives 0, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public static int parseBeforeColon(String text) {
		int colonIndex = text.indexOf(":");
		String part = colonIndex != -1 ? text.substring(0, colonIndex) : "0";
		return Integer.parseInt(part);
	}

	/**
	 * "12:34" gives 34. Text with no colon gives 0.
	 */
	public static int parseAfterColon(String text) {
		int colonIndex = text.indexOf(":");
		String part = colonIndex != -1 ? text.substring(colonIndex + 1,
				text.length()) : "0";
		return Integer.parseInt(part);
	}

	/**
	 * Reads a 17-digit UTC stamp as written by currentTimestamp and rewrites it in the device's
	 * default zone. With a zone nine hours ahead, hour 00 becomes 09. Unparsable input prints the
	 * stack trace and returns null.
	 */
	public static String parseTimestamp(String value) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS",
				Locale.ROOT);
		TimeZone tz = TimeZone.getTimeZone("UTC");
		format.setTimeZone(tz);
		Date date = null;
		String formatted = null;
		try {
			date = format.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			formatted = String.format("%04d%02d%02d%02d%02d%02d%03d",
					calendar.get(1), calendar.get(2) + 1, calendar.get(5),
					calendar.get(11), calendar.get(12), calendar.get(13),
					calendar.get(14));
		}
		return formatted;
	}

	/**
	 * Input shorter than 17 characters, or input that fails to parse, gives "". Otherwise the
	 * local-time stamp is cut into "yyyy.MM.dd HH:mm".
	 */
	public static String formatTimestampDisplay(String value) {
		if (value.length() < 17) {
			return "";
		}
		String parsed = parseTimestamp(value);
		if (parsed != null) {
			return "" + parsed.subSequence(0, 4) + "." + parsed.subSequence(4, 6)
					+ "." + parsed.subSequence(6, 8) + " "
					+ parsed.subSequence(8, 10) + ":"
					+ parsed.subSequence(10, 12);
		}
		return "";
	}

	public static String normalizeLineBreaks(String text) {
		if (text == null) {
			return "";
		}
		// Carriage returns are dropped and each newline becomes a space, so the lines join into
		// one string trimmed at both ends.
		return text.trim().replace("\r", "").replace("\n", " ")
				.replace("\n ", " ").replace(" \n", " ").replace(" \n ", " ")
				.trim();
	}

	public static long parseTimeToMillis(String value) {
		long millis = 0;

		if (value.equals("")) {
			return millis;
		}

		// Without a colon, every 's' is removed and the rest is read as seconds: "1.5s" gives
		// 1500.
		if (value.indexOf(":") == -1) {
			try {
				float seconds = Float
						.parseFloat(value.replace("s", ""));
				millis = (long) (1000 * seconds);
			} catch (Exception e) {
			}
		} else {
			// Segments are taken from the right. Level 3 reads seconds, which may be fractional;
			// level 2 reads minutes; level 1 reads whatever is left as hours. "1:02:03.5" gives
			// 3500 + 120000 + 3600000 = 3723500.
			int level = 3;

			try {
				while (true) {
					int colonIndex = value.lastIndexOf(":");

					if (colonIndex != -1) {
						String segment = value.substring(colonIndex + 1,
								value.length());
						value = value.substring(0, colonIndex);

						if (level == 3) {
							float seconds = Float.parseFloat(segment);
							millis += (long) (1000 * seconds);
						} else if (level == 2) {
							long minutes = Long.parseLong(segment);
							millis += (minutes * 60 * 1000);
						}
					} // end of (colonIndex != -1)

					if ((level == 1) && (!value.equals(""))) {
						long hours = Long.parseLong(value);
						millis += (hours * 60 * 60 * 1000);
					}

					if (--level < 1)
						break;
				} // end of while
			} catch (Exception e) {
			}
		}

		return millis;
	}

	/**
	 * Form encoding is turned into percent-encoding: '+' becomes %20, and !'()~ are restored
	 * unescaped. "a b+c!" gives "a%20b%2Bc!". An encoding failure returns the input unchanged.
	 */
	public static String encodeUrlComponent(String value) {
		try {
			value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!").replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(").replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}

	/**
	 * Decodes %XX and %uXXXX escapes, each into a single char, so "%u00e9t%20" gives "ét ".
	 * Multi-byte UTF-8 escapes such as "%C3%A9" become two separate chars. Each '%' must be
	 * followed by two hex digits, or by 'u' and four; otherwise this throws.
	 */
	public static String percentDecode(String value) {
		StringBuffer decoded = new StringBuffer();
		decoded.ensureCapacity(value.length());
		int index = 0;
		while (index < value.length()) {
			int percentIndex = value.indexOf("%", index);
			if (percentIndex == index) {
				if (value.charAt(percentIndex + 1) == 'u') {
					decoded.append((char) Integer.parseInt(
							value.substring(percentIndex + 2, percentIndex + 6),
							16));
					index = percentIndex + 6;
				} else {
					decoded.append((char) Integer.parseInt(
							value.substring(percentIndex + 1, percentIndex + 3),
							16));
					index = percentIndex + 3;
				}
			} else if (percentIndex == -1) {
				decoded.append(value.substring(index));
				index = value.length();
			} else {
				decoded.append(value.substring(index, percentIndex));
				index = percentIndex;
			}
		}
		return decoded.toString();
	}

	/**
	 * "0aff" gives {0x0A, (byte) 0xFF}. With an odd length, the last digit is ignored. Null or
	 * empty input gives null.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2),
					16);
		}
		return bytes;
	}

	public static Bitmap decodeSmallThumbnail(String path) {
		// Threshold 130: a 400 px image counts down 270, 140, 10, giving sample size 4.
		return decodeScaledBitmap(new File(path), 130);
	}

	public static Bitmap decodeLargeThumbnail(String path) {
		return decodeScaledBitmap(new File(path), 500);
	}

	public static Bitmap decodeBase64Bitmap(String base64) {
		// Flag 2 is Base64.NO_WRAP. The result is decoded at full size.
		byte[] data = Base64.decode(base64, 2);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Reads only the bounds. If an error is thrown before the fields are set, the point stays
	 * (0,0).
	 */
	public static Point readImageSize(String path) {
		Point size = new Point();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			size.x = options.outWidth;
			size.y = options.outHeight;
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * Composes combining sequences, so "e" followed by a combining acute becomes the single char
	 * "é".
	 */
	public static final String normalizeNfc(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFC);
	}

	/**
	 * Returns null when the digest call throws either checked exception. Otherwise the bytes from
	 * HashUtil.sha1 are rendered by HashUtil.toHexString.
	 */
	public static final String digestToHex(String value) {
		String hex = null;
		byte[] bytes;
		try {
			bytes = HashUtil.sha1(value);
		} catch (NoSuchAlgorithmException e) {
			return hex;
		} catch (UnsupportedEncodingException e) {
			return hex;
		}
		hex = HashUtil.toHexString(bytes);
		return hex;
	}

}
