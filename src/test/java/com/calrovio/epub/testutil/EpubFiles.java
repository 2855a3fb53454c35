package com.calrovio.epub.testutil;

import java.io.File;
import java.io.FileOutputStream;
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
	public static File reflowable(File file, String title, String[] chapters, Map<String, String> extra) throws Exception {
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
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
		entries.put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>Test Author</dc:creator>"
				+ "<dc:language>en</dc:language><dc:identifier id=\"id\">urn:test:" + title.replace(' ', '-') + "</dc:identifier></metadata>"
				+ "<manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		entries.put("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<head></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		if (extra != null) {
			entries.putAll(extra);
		}
		return zip(file, entries);
	}

	public static File zip(File file, Map<String, String> entries) throws Exception {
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
			for (Map.Entry<String, String> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}
}
