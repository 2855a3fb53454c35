package com.calrovio.epub.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes small EPUB files for the tests: the mimetype stored first, then the named entries. */
public final class EpubFiles {

	private EpubFiles() {
	}

	/** A reflowable EPUB with one chapter per title, an NCX table of contents and the given extra entries. */
	public static File reflowable(File file, String title, String[] chapters, Map<String, ?> extra) throws Exception {
		Map<String, Object> entries = withContainer();
		StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		for (int i = 1; i <= chapters.length; i++) {
			manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(i).append("\"/>");
			nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>Chapter ").append(i)
					.append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>");
			entries.put("OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>Chapter " + i + "</title></head><body><h1>Chapter " + i + "</h1><p>" + chapters[i - 1] + "</p></body></html>");
		}
		entries.put("OEBPS/content.opf", packageHead("2.0", title) + "</metadata>"
				+ "<manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		entries.put("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<head></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		if (extra != null) {
			entries.putAll(extra);
		}
		return zip(file, entries);
	}

	/**
	 * A fixed-layout EPUB 3 with three pages (spread "none" or "landscape", orientation as given): page 1 holds
	 * links to page 3, to notes.xhtml (outside the spine), to the web, mail and phone, an inline audio (audio.wav)
	 * and video (clip.mp4, not decodable), and a media overlay whose one par plays the half-second audio.wav.
	 */
	public static File fixedLayout(File file, String title, String spread, String orientation) throws Exception {
		return fixedLayout(file, title, spread, orientation, HALF_SECOND_PAR);
	}

	/** The body of the media overlay in {@link #fixedLayout}: one par over half a second of audio.wav. */
	public static final String HALF_SECOND_PAR = "<par id=\"par1\"><text src=\"page1.xhtml#t1\"/><audio src=\"audio.wav\" clipBegin=\"0s\" clipEnd=\"0.5s\"/></par>";

	/** The same, with the given body in page 1's media overlay. */
	public static File fixedLayout(File file, String title, String spread, String orientation, String overlay) throws Exception {
		Map<String, Object> entries = withContainer();
		entries.put("OEBPS/content.opf", packageHead("3.0", title)
				+ "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">" + spread + "</meta>"
				+ "<meta property=\"rendition:orientation\">" + orientation + "</meta><meta property=\"media:duration\">0:00:00.500</meta></metadata>"
				+ "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ "<item id=\"p1\" href=\"page1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
				+ "<item id=\"p2\" href=\"page2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"p3\" href=\"page3.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"notes\" href=\"notes.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"mo1\" href=\"page1.smil\" media-type=\"application/smil+xml\"/>"
				+ "<item id=\"au\" href=\"audio.wav\" media-type=\"audio/x-wav\"/><item id=\"vi\" href=\"clip.mp4\" media-type=\"video/mp4\"/></manifest>"
				+ "<spine><itemref idref=\"p1\"/><itemref idref=\"p2\"/><itemref idref=\"p3\"/></spine></package>");
		entries.put("OEBPS/nav.xhtml", page("Contents", "<nav epub:type=\"toc\"><ol><li><a href=\"page1.xhtml\">Opening</a></li>"
				+ "<li><a href=\"page2.xhtml\">Middle</a></li><li><a href=\"page3.xhtml\">Ending</a></li></ol></nav>"));
		entries.put("OEBPS/page1.xhtml", page("Page 1", "<p id=\"t1\">Page one</p><a id=\"to3\" href=\"page3.xhtml\">To page 3</a>"
				+ "<a href=\"notes.xhtml\">Notes</a><a href=\"http://example.com/\">Web</a><a href=\"mailto:reader@example.com\">Mail</a>"
				+ "<a href=\"tel:5550100\">Call</a><audio id=\"a1\" src=\"audio.wav\" controls=\"controls\"></audio>"
				+ "<video id=\"v1\" src=\"clip.mp4\" controls=\"controls\"></video>"));
		entries.put("OEBPS/page2.xhtml", page("Page 2", "<p id=\"t2\">Page two</p>"));
		entries.put("OEBPS/page3.xhtml", page("Page 3", "<p id=\"t3\">Page three</p>"));
		entries.put("OEBPS/notes.xhtml", page("Notes", "<p>Notes outside the spine</p>"));
		entries.put("OEBPS/page1.smil", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
				+ overlay + "</body></smil>");
		entries.put("OEBPS/audio.wav", wav(4000));
		entries.put("OEBPS/clip.mp4", new byte[16]);
		return zip(file, entries);
	}

	/**
	 * A reflowable EPUB 3 with two chapters: chapter 1 holds paragraphs t1 and t2, read by a media
	 * overlay of two pars over audio.wav (0-50 ms, 50-100 ms), an audio (a1, audio.wav) and a video (v1, clip.mp4);
	 * chapter 2 holds t3, read by an overlay of one par.
	 */
	public static File reflowableMedia(File file, String title) throws Exception {
		return reflowableMedia(file, title, "");
	}

	/** The same book with more pars (moreParsOfChapter1) at the end of the first chapter's overlay. */
	public static File reflowableMedia(File file, String title, String moreParsOfChapter1) throws Exception {
		Map<String, Object> entries = withContainer();
		entries.put("OEBPS/content.opf", packageHead("3.0", title)
				+ "<meta property=\"media:duration\">0:00:00.100</meta></metadata>"
				+ "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ "<item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
				+ "<item id=\"c2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo2\"/>"
				+ "<item id=\"mo1\" href=\"chapter1.smil\" media-type=\"application/smil+xml\"/>"
				+ "<item id=\"mo2\" href=\"chapter2.smil\" media-type=\"application/smil+xml\"/>"
				+ "<item id=\"au\" href=\"audio.wav\" media-type=\"audio/x-wav\"/><item id=\"vi\" href=\"clip.mp4\" media-type=\"video/mp4\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		entries.put("OEBPS/nav.xhtml", page("Contents", "<nav epub:type=\"toc\"><ol><li><a href=\"chapter1.xhtml\">Read aloud</a></li>"
				+ "<li><a href=\"chapter2.xhtml\">Quiet</a></li></ol></nav>"));
		entries.put("OEBPS/chapter1.xhtml", page("Chapter 1", "<p id=\"t1\">First sentence.</p><p id=\"t2\">Second sentence.</p>"
				+ "<audio id=\"a1\" src=\"audio.wav\" controls=\"controls\"></audio><video id=\"v1\" src=\"clip.mp4\" controls=\"controls\"></video>"));
		entries.put("OEBPS/chapter2.xhtml", page("Chapter 2", "<p id=\"t3\">Third sentence.</p>"));
		entries.put("OEBPS/chapter1.smil", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
				+ "<par id=\"par1\"><text src=\"chapter1.xhtml#t1\"/><audio src=\"audio.wav\" clipBegin=\"0s\" clipEnd=\"0.05s\"/></par>"
				+ "<par id=\"par2\"><text src=\"chapter1.xhtml#t2\"/><audio src=\"audio.wav\" clipBegin=\"0.05s\" clipEnd=\"0.1s\"/></par>" + moreParsOfChapter1 + "</body></smil>");
		entries.put("OEBPS/chapter2.smil", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
				+ "<par id=\"par3\"><text src=\"chapter2.xhtml#t3\"/><audio src=\"audio.wav\" clipBegin=\"0s\" clipEnd=\"0.05s\"/></par></body></smil>");
		entries.put("OEBPS/audio.wav", wav(800));
		entries.put("OEBPS/clip.mp4", new byte[16]);
		return zip(file, entries);
	}

	/** The entries every book starts with: the container, which points at OEBPS/content.opf. */
	private static Map<String, Object> withContainer() {
		Map<String, Object> entries = new LinkedHashMap<>();
		entries.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		return entries;
	}

	/** The package document up to its identifier: the title, a test author, English. */
	private static String packageHead(String version, String title) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>Test Author</dc:creator>"
				+ "<dc:language>en</dc:language><dc:identifier id=\"id\">urn:test:" + title.replace(' ', '-') + "</dc:identifier>";
	}

	private static String page(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
				+ "<head><title>" + title + "</title><meta name=\"viewport\" content=\"width=600, height=800\"/></head><body>" + body + "</body></html>";
	}

	/** A silent 8 kHz 8-bit mono WAV of the given number of samples. */
	private static byte[] wav(int samples) {
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		while (b.hasRemaining()) {
			b.put((byte) 0x80);
		}
		return b.array();
	}

	/** Entry values are text (written as UTF-8) or bytes. */
	public static File zip(File file, Map<String, ?> entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry first = new ZipEntry("mimetype");
			first.setMethod(ZipEntry.STORED);
			first.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			first.setCrc(crc.getValue());
			out.putNextEntry(first);
			out.write(mimetype);
			out.closeEntry();
			for (Map.Entry<String, ?> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				Object value = e.getValue();
				out.write(value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}
}
