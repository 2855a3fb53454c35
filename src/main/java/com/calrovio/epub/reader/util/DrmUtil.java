/*
 * Decides whether a book resource needs DRM decoding, and turns data between its plain and
 * protected forms. The back end depends on PathConfig.useSdCard: ServiceProxy calls when it is
 * set, and the native functions loaded in the static block when it is not. getDrmFileType returns
 * 1 for content that is read as-is, and FileUtil callers decode only when it returns 2.
 * buildResourceResponse connects this to the WebView: it maps a requested file URI to a
 * docroot-relative path, gets decoded bytes through FileUtil.readDecryptedBytes, and wraps them in
 * a response.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.calrovio.epub.init.ServiceProxy;
import com.calrovio.epub.reader.config.PathConfig;

import java.io.ByteArrayInputStream;

public class DrmUtil {
	/** DRM 컨텐츠 판단 */
	public static int getDrmFileType(String docroot, String filename, String drm) {
		// The default of 1 means the file is served without decoding.
		int fileType = 1;

		if (PathConfig.useSdCard) {
			// Packaging files, inline data URIs, scripts, fonts, media and PDFs skip the check and
			// are type 1. Matching is by substring or suffix and is case-sensitive, so "FONT.TTF"
			// still goes to ServiceProxy.verify.
			if (filename.equals("container.xml") || filename.indexOf("data:text/html") != -1
					|| filename.indexOf("META-INF") != -1 || filename.endsWith("mimetype")
					|| filename.endsWith(".js") || filename.endsWith(".opf") || filename.endsWith(".ttf")
					|| filename.endsWith(".otf") || filename.endsWith(".mp3") || filename.endsWith(".m4a")
					|| filename.endsWith(".m4v") || filename.endsWith(".3gp") || filename.endsWith(".mp4")
					|| filename.endsWith(".mov") || filename.endsWith(".aac") || filename.endsWith(".ts")
					|| filename.endsWith(".flac") || filename.endsWith(".mid") || filename.endsWith(".xmf")
					|| filename.endsWith(".mxmf") || filename.endsWith(".rtttl") || filename.endsWith(".rtx")
					|| filename.endsWith(".ota") || filename.endsWith(".imy") || filename.endsWith(".ogg")
					|| filename.endsWith(".mkv") || filename.endsWith(".wav") || filename.endsWith(".webm")
					|| filename.endsWith(".smil") || filename.endsWith(".pdf")) {
				fileType = 1;
			} else {
				// docroot arrives as encrypted hex text and is decrypted first, and the filename
				// is URL-decoded, e.g. "a%20b.xhtml" becomes "a b.xhtml".
				fileType = ServiceProxy.verify(DrmUtil.decrypt(docroot), Uri.decode(filename));
			}
		} else {
			// A null or empty docroot skips the native check and leaves type 1.
			if (docroot != null && !docroot.equals("")) {
				fileType = jniGetDRMFileGubun(docroot, filename, drm);
			} else {
				fileType = 1;
			}
		}

		return fileType;
	}

	/** WebView 리소스 로드를 위한 WebResourceResponse 객체를 생성 */
	public static WebResourceResponse buildResourceResponse(Context context, String fullFileName, String docroot,
			String encryptedDocroot, String passport, String drm) {
		// Removes "docroot/" from the path that getRelativePath builds, leaving e.g.
		// "OEBPS/ch1.xhtml". When storage is unmounted, getRelativePath shows a dialog and returns
		// "".
		String relativePath = FileUtil.getRelativePath(context, fullFileName, docroot).replace(new StringBuilder().append(docroot).append("/").toString(), "");
		byte[] decodeData = FileUtil.readDecryptedBytes(docroot, relativePath, 
				encryptedDocroot, passport, drm, context);
		// Zero decoded bytes give null instead of an empty response; the charset is declared as
		// UTF-8 for every MIME type.
		return decodeData.length == 0 ? null : new WebResourceResponse(MimeTypeUtil.getMimeType(fullFileName), "UTF-8", new ByteArrayInputStream(decodeData));
	}

	/** 텍스트 암호화 */
	public static String encrypt(String value) {
		String result = "";
		// Null input, empty input and any exception from encoding or the native call all yield "".
		if (value != null && !value.equals("")) {
			try {
				// The native result is rendered as hex text so it can be kept as a String; decrypt
				// parses it back with hexToBytes.
				result = ReaderUtil.toHexString(jniEncrypt(value.getBytes("UTF-8")));
			} catch (Exception e) {
			}
		}

		return result;
	}

	/** 바이트 배열을 복호화 */
	public static byte[] decodeBytes(byte[] bytes, String docroot, String drm, Context context) {
		byte[] decodeData = bytes;

		if (PathConfig.useSdCard) {
			decodeData = ServiceProxy.encrypt(bytes);
		} else {
			// Uses the same useSdCard switch as getDrmFileType, so the check and the decoding go
			// through the same back end.
			decodeData = jniGetDRMDecodeBytes(bytes, docroot, drm);
		}

		return decodeData;
	}

	/** 텍스트 복호화 */
	public static String decrypt(String value) {
		String result = "";
		if (value != null && !value.equals("")) {
			try {
				// The decrypted bytes become a String in the platform default charset.
				result = new String(jniDecrypt(ReaderUtil.hexToBytes(value)));
			} catch (Exception e) {
			}
		}
		return result;
	}

	// DRM 네이티브 함수
	public static native int jniGetDRMFileGubun(String docroot, String filename, String drm);
	public static native byte[] jniGetDRMDecodeBytes(byte[] bytes, String docroot, String drm);
	public static native byte[] jniEncrypt(byte[] bytes);
	public static native byte[] jniDecrypt(byte[] bytes);

	static {
		// The static initializer runs on the first use of the class, so the library is loaded
		// before any native method is called.
		System.loadLibrary("gitdenepubdrm");
	}

}
