package com.calrovio.epub.reader.util;

import com.calrovio.epub.reader.entity.AnnotationRange;

import java.util.ArrayList;

/**
 * <package>com.calrovio.epub.reader.util</package>
 * <class_name>EpubCfiParser.java</class_name>
 * 
 * <brief>
 * EpubCfiParser
 * EPUB CFI parser
 * </brief>
 * 
 */
public class EpubCfiParser {
	private final int modeNone   = 0;
	private final int modeSimple = 1;
	private final int modePair   = 2;
	
	public int fileType = 0;
	
	public boolean hasMultiPart = false;
	public boolean hasLocalRef = false;
	
	public ArrayList localSteps = new ArrayList();
	public ArrayList mainSteps = new ArrayList();
	public ArrayList extraSteps = new ArrayList();
	
	public String filePath = "";
	private String cfiBody = "";
	
	private String firstPart = "";
	private String secondPart = "";
	private String thirdPart = "";
	
	private String localHead = "";
	private String localTail = "";
	public String localHref = "";
	public String mainHref = "";
	public String extraHref = "";
	
	private String [] localSegments = null;
	private String [] mainSegments = null;
	private String [] extraSegments = null;
	

	/**
	 * @name parseStep
	 * @brief Parse a step from string
	 * @param [String] inputString - step text without the leading "/"
	 * @param [boolean] lastStep - whether this is the last step of the path
	 */
	private AnnotationRange parseStep(String inputString, boolean lastStep) {
		AnnotationRange range = new AnnotationRange();
		
		int pos1 = inputString.indexOf('[');
		int pos2 = inputString.lastIndexOf(']');
		int pos3 = inputString.indexOf(':');
		int pos4 = inputString.indexOf('~');
		int pos5 = inputString.indexOf('@');
		boolean hasRange1 = false; // Character offset and/or assertion, such as 12:3
		boolean hasRange2 = false; // Temporal and/or spatial offset, such as 4~12@0:1
		
		if (lastStep) {
			boolean hasC = (pos3 != -1) ? true : false;
			boolean hasA = (pos1 != -1 && pos2 != -1) ? true : false;
			hasRange1 = (hasC || hasA) && (pos4 == -1 && pos5 == -1);
			hasRange2 = (pos4 != -1) || (pos5 != -1);
			
			if (hasRange1 && hasRange2) {
				return null; // Not supported
			}
			
			if (hasRange1) {
				range.index = Integer.parseInt(inputString.substring(0, hasC ? pos3 : pos1));
				if (hasC) {
					int endindex = hasA ? pos1 : inputString.length();
					range.characterOffset = Integer.parseInt(inputString.substring(pos3+1, endindex));
				}
				if (hasA) {
					range.assertion = stripEscapes(inputString.substring(pos1+1, pos2));
					parseStepDetails(range);
				}
				
			} else if (hasRange2) {
				range.index = Integer.parseInt(inputString.substring(0, (pos4 != -1) ? pos4 : pos5));
				if (pos4 != -1) {
					range.temporalOffset = Integer.parseInt(inputString.substring(pos4+1, (pos5 != -1) ? pos5 : inputString.length()));
				}
				if (pos5 != -1) {
					String pos5Suffix = inputString.substring(pos5+1, inputString.length());
					int idx = pos5Suffix.indexOf(':');
					if (idx == -1) {
						return null;
					}
					range.spatialX = Integer.parseInt(pos5Suffix.substring(0, idx));
					range.spatialY = Integer.parseInt(pos5Suffix.substring(idx+1, pos5Suffix.length()));
				}
				
			} else {
				// Plain step index, such as 12
				range.index = Integer.parseInt(inputString);
			}
			
		} else {
			if (pos3 != -1 || pos4 != -1 || pos5 != -1) {
				return null; // Offsets are only supported in the last step
			}
			if (pos1 != -1 && pos2 != -1) { // Step with assertion
				range.index = Integer.parseInt(inputString.substring(0, pos1));
				range.assertion = inputString.substring(pos1+1, pos2);
			} else {
				range.index = Integer.parseInt(inputString);
			}
		}
		
		range.lastStep = lastStep;
		
		return range;
	}
	
	/**
	 * @name parseStepDetails
	 * @brief Split the assertion into text before the comma, text after the comma and the ";s=" side bias
	 * @param range
	 */
	private void parseStepDetails(AnnotationRange range) {
		String step4 = range.assertion;
		
		int pos1 = step4.indexOf(',');
		int pos2 = step4.lastIndexOf(";s=");
		
		boolean b1 = (pos1 == -1) ? false : true;
		boolean b2 = (pos2 == -1) ? false : true;
		
		if (b2) {
			range.sideBias = step4.substring(pos2, step4.length());
			step4 = step4.replace(range.sideBias, "");
		}
		
		if (step4.length() > 0) {
			if (b1) {
				range.textBefore = step4.substring(0, pos1);
				range.textAfter = step4.substring(pos1+1, step4.length());
			} else {
				range.textBefore = step4;
			}
		}
		
	}
	
	/**
	 * @name splitParts
	 * @brief Split a range CFI into parent, start and end parts
	 */
	private boolean splitParts() {
		int[] pos = new int [2]; // Positions of the two range separator commas
		int idx = 0;
		
		for (int i = cfiBody.indexOf(',', 0); i != -1; i = cfiBody.indexOf(',',i + 1)) {
			if (isSeparatorAt(cfiBody,i)) {  // Comma followed by "/" or ","
				pos[idx] = i;
				idx ++;
			}
			
			if (idx == 2) { // Finish if found 2 separators
				break;
			}
		}
		
		if (idx == 2) { // Found 2 separators, 3 parts
			String strA = cfiBody.substring(0, pos[0]);
			String strB = cfiBody.substring(pos[0]+1, pos[1]);
			String strC = cfiBody.substring(pos[1]+1, cfiBody.length());
			
			if (strA.length() < 2 || strC.length() < 2) { // Parent and end parts must not be too short
				return false;
			}
			
			hasMultiPart = true;
			firstPart = strA;
			secondPart = strB;
			thirdPart = strC;
		}
		
		return true;
	}
	
	/**
	 * @name isSeparatorAt
	 * @brief Check whether the comma at i is followed (optionally after a space) by "/" or ","
	 * @param string
	 * @param i
	 */
	private boolean isSeparatorAt(String string, int i) {
		int j = i+1;
		if (string.charAt(j) == ' ') {
			j ++;
		}
		
		return ((string.charAt(j) == '/') || (string.charAt(j) == ',')) ? true : false;
	}
	
	/**
	 * @name splitLocal
	 * @brief If has local reference, split to two parts
	 */
	private void splitLocal() {
		String target = hasMultiPart ? firstPart : cfiBody;
		int pos = target.indexOf('!');
		
		if (pos != -1) {
			hasLocalRef = true;
			localHead = target.substring(0, pos);
			localTail = target.substring(pos+1, target.length());
		}
	}
	
	/**
	 * @name buildHrefs
	 * @brief Build 3 href strings
	 */
	private void buildHrefs() {
		if (hasLocalRef) {
			localHref = localHead; // Store local ref string
		}
		
		mainHref = localTail.trim() + secondPart.trim();
		if (hasMultiPart) {
			extraHref = localTail.trim() + thirdPart.trim();
		}
	}
	
	/**
	 * @name parseCfi
	 * @brief parse cfi and build filepath
	 * @return boolean
	 */
	private boolean parseCfi(String cfi) {
		boolean result = true;
		
		String newCfi = cfi.toLowerCase();
		int index1 = newCfi.indexOf('#');
		int index2 = newCfi.indexOf("#epubcfi(");
		int index3 = newCfi.lastIndexOf(")");
		
		filePath = cfi.substring(0, index1);
		cfiBody = cfi.substring(index2+"#epubcfi(".length(), index3);
		
		// Remove ' " in the beginning and the end
		if ((cfiBody.charAt(0) == '\'' && cfiBody.charAt(cfiBody.length()-1) == '\'') ||
			(cfiBody.charAt(0) == '"' && cfiBody.charAt(cfiBody.length()-1) == '"')) {
			cfiBody = cfiBody.substring(0, cfiBody.length()-1).substring(1);
		}
		
		if (filePath.toLowerCase().endsWith(".epub")) {
			fileType = 1;
		} else if (filePath.toLowerCase().endsWith(".opf")) {
			fileType = 2;
		}
		
		return result;
	}
	
	/**
	 * @name buildSegments
	 * @brief Split strings to segments by "/"
	 */
	private void buildSegments() {
		if (hasLocalRef) {
			localSegments = splitSegments(localHref);
		}
		
		mainSegments = splitSegments(mainHref);
		
		if (hasMultiPart) {
			extraSegments = splitSegments(extraHref);
		}
	}
	
	/**
	 * @name splitSegments
	 * @param input string
	 * @return string array
	 */
	private String [] splitSegments(String input) {
		ArrayList seg = new ArrayList();
		int idx = 1; // "/6/2/1/6/4/10" should be 6,2,1,6,4,10 without the head "/"
		
		for (int i = 1; i < input.length(); i++) {
			char c1 = input.charAt(i-1);
			char c2 = input.charAt(i);
			
			if (i == input.length() - 1) {
				seg.add(input.substring(idx, input.length()));
				idx = i + 1;
				continue;
			}
			
			if (c1 == '^' || c2 != '/') {
				continue;
			}
			
			seg.add(input.substring(idx, i));
			idx = i + 1;
		}
		
		String [] result = new String [seg.size()];
		for (int i = 0; i < seg.size(); i ++){
			result[i] = (String)seg.get(i);
		}
		
		return result;
	}
	
	
	
	/**
	 * @name stripEscapes
	 * @brief Strip escape characters. If a segment looks like 0^^3, the string will be stripped like
	 * [input ]     style^^<a id="043"></a>
	 * [result]     style^<a id="043"></a>
	 * @param input segment
	 * @return string without escape characters
	 */
	private String stripEscapes(String input) {
		String result = "";
		
		// Mark escape characters with 1 (they will be removed); "last" means the previous character is a pending escape
		int [] keep = new int [input.length()];
		boolean last = (input.charAt(0) == '^');
		for (int i = 1; i < input.length(); i ++) {
			keep[i-1] = last ? 1 : 0;
			boolean caret = (input.charAt(i) == '^');
			if ((last && caret) || !caret) {
				last = false;
			} else if (i == input.length() - 1) {
				// A trailing "^" escapes nothing and is removed
				keep[i] = 1;
			} else {
				last = true;
			}
		}
		
		// Remove all characters which are marked with 1
		for (int i = 0; i < input.length(); i ++) {
			if (keep[i] == 0) {
				result += input.charAt(i);
			}
		}
		
		return result;
	}
	
	/**
	 * @name buildStepLists
	 * @return boolean
	 */
	private boolean buildStepLists() {
		boolean result = true;
		
		if (hasLocalRef) {
			for (int i = 0; i < localSegments.length; i++) {
				boolean lastStep = (i == localSegments.length - 1) ? true : false;
				AnnotationRange step = parseStep(localSegments[i], lastStep);
				if (step == null) {
					return false;
				}
				localSteps.add(step);
			}
		}
		
		for (int i = 0; i < mainSegments.length; i++) {
			boolean lastStep = (i == mainSegments.length - 1) ? true : false;
			AnnotationRange step = parseStep(mainSegments[i], lastStep);
			if (step == null) {
				return false;
			}
			mainSteps.add(step);
		}
		
		if (hasMultiPart) {
			for (int i = 0; i < extraSegments.length; i ++) {
				boolean lastStep = (i == extraSegments.length - 1) ? true : false;
				AnnotationRange step = parseStep(extraSegments[i], lastStep);
				if (step == null) {
					return false;
				}
				extraSteps.add(step);
			}
		}
		
		return result;
	}
	
	/**
	 * @name isValid
	 * @brief Check if a CFI string is valid
	 * This function will check whether a CFI string is valid, invalid CFI strings will not be processed
	 * @return false if input string is not valid EPUB CFI format
	 */
	public boolean isValid(String input) {
		String s = input.toLowerCase();
		
		if ((!s.startsWith("file://") && !s.startsWith("http://") && !s.startsWith("https://")) || s.indexOf("#epubcfi(") == -1 || !s.endsWith(")")) {
			return false;
		}
	
		return true;
	}
	
	/**
	 * @name parse
	 * @brief parse a complicated CFI string
	 * This parse will decode CFI to multiple parts which contains single type info. 
	 * @param input CFI string
	 * @return whether CFI parsed correctly and is valid
	 */
	public boolean parse(String input) {
		boolean success = false;
		
		if (!isValid(input)) {
			return false;
		}
		
		if (parseCfi(input) && splitParts()) {
			splitLocal();
			buildHrefs();
			buildSegments();
			if (buildStepLists()) {
				success = true;
			}
		}
		
		return success;
	}
}
