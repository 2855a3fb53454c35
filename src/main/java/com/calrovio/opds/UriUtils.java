package com.calrovio.opds;

import java.net.URI;
import java.net.URL;

import com.calrovio.mime.ImageType;
import com.calrovio.atom.LinkElement;

public final class UriUtils {

	// extracts Base64 encoded data (if any) from the
	// data uri value (here ...;base64,)
	public static String getDataUriPayload(String value) {
		// Null means the value is not a supported Base64 image data URI.
		String payload = null;
		// check the uri scheme
		if(value.startsWith("data:") || value.startsWith("DATA:")) {
			// fetch substring after scheme identifier
			final String substr1 = value.substring("data:".length(), value.length());
			// search for the mediatype token separator 
			final int sepPos1 = substr1.indexOf(";");
			// Greater than zero requires a non-empty media type before ";".
			if(sepPos1 > 0){
				// found mediatype token, check supported types
				final String mimeType = substr1.substring(0, sepPos1);
				// Only BMP, GIF, JPEG and PNG, compared case-insensitively. Nothing else may sit
				// between the type and "base64". With the PNG type, "...;base64,AAAA" yields
				// "AAAA".
				if( mimeType.equalsIgnoreCase(ImageType.BMP.mimeType) ||
					mimeType.equalsIgnoreCase(ImageType.GIF.mimeType) ||
					mimeType.equalsIgnoreCase(ImageType.JPG.mimeType) ||
					mimeType.equalsIgnoreCase(ImageType.PNG.mimeType)) {
					final String substr2 = substr1.substring(sepPos1 + 1);
					// check for the Base64 identifier
					final int sepPos2 = substr2.indexOf(",");
					// if the identifier is before data identified by , then it's Base64
					if(sepPos2 > 0) {
						final String identifier = substr2.substring(0, sepPos2);
						if(identifier.equalsIgnoreCase("base64")) {
							// The payload is returned undecoded and may be empty.
							payload = substr2.substring(sepPos2 + 1);
						}
					}
				}
			}
		}
		return payload;
	}
	
	/**
	 * Never throws. Any failure, including a null link, yields "".
	 */
	public static String resolveUrlOrEmpty(String baseUrl, LinkElement link) {
		String url = "";

		try {
			url = resolveUrl(baseUrl, link.getHref());
		} catch(Exception eAll) {
			// we use empty url as the default
		}
		return url;
	}

	public static String resolveUrl(String baseUrl, String linkHref) {

		try {
			if(baseUrl != null && !baseUrl.isEmpty()) {
				if(new URI(baseUrl).isAbsolute()) {
					if(linkHref != null && !linkHref.isEmpty()) {
						if(new URI(linkHref).isAbsolute()) {
							// already absolute
						} else {
							// java.net.URL does the resolution, so a scheme without a URL handler
							// throws here.
							linkHref = new URL(new URL(baseUrl), linkHref).toExternalForm();
						}
					} else
						throw new Exception(String.format("Invalid URL('%s', '%s')", baseUrl, linkHref));
				} else
					throw new Exception(String.format("Invalid URL('%s', '%s')", baseUrl, linkHref));
			} else {
				if(linkHref != null && !linkHref.isEmpty()) {
					if(new URI(linkHref).isAbsolute()) {
						// already absolute
					} else
						throw new Exception(String.format("Invalid URL('%s', '%s')", baseUrl, linkHref));
				} else
					throw new Exception(String.format("Invalid URL('%s', '%s')", baseUrl, linkHref));
			}
		} catch(Exception eAll) {
			// rethrow the original exception without declaring it
			throw UriUtils.<RuntimeException>rethrowUnchecked(eAll);
		}
		return linkHref;
	}

	/**
	 * The cast to T is erased, so a checked exception escapes with no throws clause. The return
	 * type lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
