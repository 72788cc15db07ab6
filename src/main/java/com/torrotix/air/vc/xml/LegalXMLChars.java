/*
 * Validates a String as XML text content by splitting it into CDATA sections and the stretches
 * between them, then checking every code point against the XML character ranges. Outside CDATA it
 * also tracks each '&' up to the next ';'. It accepts only the five entities in REFS, or a decimal
 * or hex character reference that names a legal code point. The static members are shared with the
 * UTF-8 byte variant, so both apply the same rules.
 */
package com.torrotix.air.vc.xml;

import java.util.Arrays;

/**
 * Checks if text represented in characters is legal for use in XML.
 */
final class LegalXMLChars {

	static final String[] REFS = new String[] {"&quot;", "&lt;", "&gt;", "&amp;", "&apos;"};

	/**
	 * Maps a char to its hex digit value, or -1. The size covers chars up to 'f', and
	 * decodeHexDigit treats any larger char as not a digit.
	 */
	private static final int[] HEX = new int[0x67];

	static {
		Arrays.fill(HEX, -1);
		for (char c = '0'; c <= '9'; c++) {
			HEX[c] = c - '0';
		}
		for (char c = 'A'; c <= 'F'; c++) {
			HEX[c] = c - 'A' + 10;
		}
		for (char c = 'a'; c <= 'f'; c++) {
			HEX[c] = c - 'a' + 10;
		}
	}

	private LegalXMLChars() {
		// do nothing
	}

	/**
	 * Checks if the given content is legal, meaning it includes only tab, carriage return, or linefeed
	 * or characters from 0x20 upward. Surrogate code points, 0xFFFE and 0xFFFF are not allowed.
	 * CDATA sections must be closed. References must be legal character or entity references.
	 */
	public static boolean isLegal(String str) {
		int cdStart;
		int cdEnd;
		int start = 0;
		// For empty input end is -1, so the final check scans nothing and returns true.
		int end = str.length() - 1;

		// A CDATA section opened with no later ']]>' makes the whole string illegal; references
		// are not checked inside CDATA.
		while ((cdStart = str.indexOf("<![CDATA[", start)) != -1) {
			cdEnd = str.indexOf("]]>", cdStart + "<![CDATA[".length());
			if (cdEnd == -1) {
				return false;
			}
			if (!isValidNonCData(str, start, cdStart - 1)) {
				return false;
			}
			if (!isValidCData(str, cdStart + "<![CDATA[".length(), cdEnd - 1)) {
				return false;
			}
			start = cdEnd + "]]>".length();
		}
		return isValidNonCData(str, start, end);
	}

	static boolean isLegalCodePoint(int cp) {
		// Tab, LF, CR and the XML Char ranges; surrogates D800-DFFF and FFFE/FFFF fall outside
		// them.
		return cp == 9 || cp == 10 || cp == 13
				|| cp >= 0x20 && cp <= 0xD7FF
				|| cp >= 0xE000 && cp <= 0xFFFD
				|| cp >= 0x10000 && cp <= 0x10FFFF;
	}

	private static boolean isValidCData(String str, int first, int last) {
		int cp;
		for (int i = first; i <= last; i += Character.charCount(cp)) {
			cp = str.codePointAt(i);
			if (!isLegalCodePoint(cp)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidNonCData(String str, int first, int last) {
		int refStart = -1;
		int cp;
		for (int i = first; i <= last; i += Character.charCount(cp)) {
			cp = str.codePointAt(i);
			if (!isLegalCodePoint(cp)) {
				return false;
			}
			if (cp == '&') {
				// A second '&' before a ';' is rejected, as is an '&' still open at the end. A ';'
				// with no open '&' is plain text.
				if (refStart != -1) {
					return false;
				}
				refStart = i;
			}
			else if (cp == ';' && refStart != -1) {
				if (!isLegalCharacterOrEntityReferenceRange(str, refStart, i)) {
					return false;
				}
				refStart = -1;
			}
		}
		return refStart == -1;
	}

	private static boolean isLegalCharacterOrEntityReferenceRange(String str, int first, int last) {
		// entity/char refs must:
		// start with &
		// then #[decimal]
		// or then #x[hex]
		// or then [char source entity]
		// then ;

		int len = last - first + 1;

		// must contain &, semicolon, and at least 2 characters
		if (len <= 3) {
			return false;
		}

		// check canonical XML entities
		for (String ref : REFS) {
			// The range ends at the first ';' after '&', so a match with one of these refs means
			// the range is exactly that ref.
			if (str.regionMatches(first, ref, 0, ref.length())) {
				return true;
			}
		}
		// otherwise, check numeric for legality
		if (str.charAt(first + 1) != '#') {
			return false;
		}
		int codepoint = -1;
		// For "&#x;" the hex range is empty and the value stays 0, which isLegalCodePoint rejects.
		// "&#65;" gives 65, which is legal.
		if (str.charAt(first + 2) == 'x') {
			codepoint = parseHexCodePoint(str, first + 3, last - 1);
		}
		else {
			codepoint = parseDecimalCodePoint(str, first + 2, last - 1);
		}

		return isLegalCodePoint(codepoint);
	}

	private static int parseDecimalCodePoint(String str, int first, int last) {
		int value = 0;
		for (int i = first; i <= last; i++) {
			int d = decodeDecimalDigit(str.charAt(i));
			if (d == -1) {
				return -1;
			}
			// multiply by 10 added digit value
			value = 10 * value + d;
			// Stopping once the value passes the top code point keeps long digit runs from
			// overflowing int.
			if (value > 0x10FFFF) {
				return -1;
			}
		}
		return value;
	}

	private static int parseHexCodePoint(String str, int first, int last) {
		int value = 0;
		for (int i = first; i <= last; i++) {
			int d = decodeHexDigit(str.charAt(i));
			if (d == -1) {
				return -1;
			}
			// multiply by 16 added digit value
			value = 16 * value + d;
			if (value > 0x10FFFF) {
				return -1;
			}
		}
		return value;
	}

	static int decodeDecimalDigit(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		return -1;
	}

	static int decodeHexDigit(char c) {
		if (c >= HEX.length) {
			return -1;
		}
		return HEX[c];
	}

}
