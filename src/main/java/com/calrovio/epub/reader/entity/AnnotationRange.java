package com.calrovio.epub.reader.entity;

/**
 * One step of an EPUB CFI path with its optional offsets and text assertion.
 */
public class AnnotationRange {

	/** Child index of the step. */
	public int index = 0;

	/** Offsets given after ':', '~' and '@'; -1 when absent. */
	public int characterOffset = -1;
	public int temporalOffset = -1;
	public int spatialX = -1;
	public int spatialY = -1;

	/** Text inside '[...]', split into the text before and after the comma and the side bias. */
	public String assertion = "";
	public String textBefore = "";
	public String textAfter = "";
	public String sideBias = "";

	public boolean lastStep = false;

}
