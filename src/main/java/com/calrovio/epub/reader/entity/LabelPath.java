package com.calrovio.epub.reader.entity;

/**
 * A label and the path it maps to: a manifest fallback (href to fallback path), a font mapping or
 * an image marker.
 */
public class LabelPath {

	public String label = "";
	public String path = "";
}
