package com.calrovio.epub.reader.util;

/**
 * <package>com.calrovio.epub.reader.util</package>
 * <class_name>ColorCodec.java</class_name>
 * 
 * <brief>
 * ColorCodec
 * Decode color value, like from "2;0" to "2"
 * </brief>
 * 
 */
public class ColorCodec {
	/**
	 * @name decodeColorValue
	 * @param [String] input - color decoding input string, exmaple is "2;0"
	 * @return int - decoded color value, example is 2
	 * ColorCodec.decodeColorValue("2;0"); // The result is 2
	 */
	public static int decodeColorValue(String input) {
		int color = 0;
		
		if (input.length() > 0) {
			int idx = input.indexOf(";");
			if (idx != -1) {
				String str1 = input.substring(0, idx);
				String str2 = input.substring(idx+1, input.length());
				if (str2.equals("0")) {
					color = Integer.parseInt(str1);
				} else if (str2.equals("1")) {
					color = 100;
				}
			}
		}
		
		return color;
	}
	
	/**
	 * @name encodeColorInt
	 * @param i color int value
	 * @return string
	 */
	public static String encodeColorInt(int i) {
		String s = "";
		s = encodeColorValue(String.valueOf(i)); 
		return s;
	}
	
	/**
	 * @name encodeColorValue
	 * @param input color value as a number string
	 * @return string
	 */
	public static String encodeColorValue(String input) {
		String output = "";
		
		if (input.length() > 0) {
			int color = Integer.parseInt(input);
			if (0 <= color && color <= 99) {
				output = color + ";0"; // Highlight color
			} else if (100 <= color && color <= 199) {
				output = color + ";1"; // Underline
			}
		}
		
		return output;
	}
}
