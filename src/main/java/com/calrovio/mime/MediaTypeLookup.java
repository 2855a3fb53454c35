/*
 * Maps a MIME string to an enum constant by its prefix, then by an exact, case-sensitive subtype
 * match.
 */
package com.calrovio.mime;

public final class MediaTypeLookup {
	
	public static final MediaType lookup(String mediaType)
	{
		if(mediaType == null || mediaType.isEmpty()){
			// Absent or empty input gives NONE; anything else not recognised falls through to
			// UNDEFINED at the end.
			return MediaTypeState.NONE;
		}else if(mediaType.startsWith("application/")){
			// Example: "application/epub+zip" leaves "epub+zip", which equals EPUB.subtype;
			// "application/atom+xml;profile=opds" keeps the parameter, matches nothing and gives
			// UNDEFINED.
			String s = mediaType.substring("application/".length(), mediaType.length());
			if(s.equals(ApplicationType.ZIP.subtype)){
				return ApplicationType.ZIP;
			}else if(s.equals(ApplicationType.PDF.subtype)){
				return ApplicationType.PDF;
			}else if(s.equals(ApplicationType.EPUB.subtype)){
				return ApplicationType.EPUB;
			}else if(s.equals(ApplicationType.ATOM.subtype)){
				return ApplicationType.ATOM;
			}else if(s.equals(ApplicationType.XHTML.subtype)){
				return ApplicationType.XHTML;
			}else if(s.equals(ApplicationType.OPEN_SEARCH.subtype)){
				return ApplicationType.OPEN_SEARCH;
			}
		}else if(mediaType.startsWith("text/")){
			String s = mediaType.substring("text/".length(), mediaType.length());
			if(s.equals(TextType.HTML.subtype)){
				return TextType.HTML;
			}
		}else if(mediaType.startsWith("image/")){
			String s = mediaType.substring("image/".length(), mediaType.length());
			if(s.equals(ImageType.BMP.subtype)){
				return ImageType.BMP;
			}else if(s.equals(ImageType.GIF.subtype)){
				return ImageType.GIF;
			}else if(s.equals(ImageType.PNG.subtype)){
				return ImageType.PNG;
			}else if(s.equals(ImageType.JPG.subtype)){
				return ImageType.JPG;
			}
		}
		return MediaTypeState.UNDEFINED;
	}
}
