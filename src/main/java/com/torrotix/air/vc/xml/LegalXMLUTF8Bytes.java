/*
 * Runs the same checks as LegalXMLChars on raw UTF-8 bytes without building a String. It finds
 * CDATA markers with a byte search, decodes one UTF-8 sequence at a time, and tests each code
 * point with LegalXMLChars.isLegalCodePoint. References are found by their ASCII '&' and ';'
 * bytes. They are then matched against REFS encoded as UTF-8 or parsed as numeric references, so
 * both classes accept the same references.
 */
package com.torrotix.air.vc.xml;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Checks if text represented in UTF-8 is legal for use in XML.
 */
final class LegalXMLUTF8Bytes {

	private static final byte[] CDATA_BEGIN_UTF8 = "<![CDATA[".getBytes(StandardCharsets.UTF_8);
	private static final byte[] CDATA_END_UTF8 = "]]>".getBytes(StandardCharsets.UTF_8);

	/**
	 * Filled from LegalXMLChars.REFS so the accepted entities stay the same in both classes.
	 */
	private static final byte[][] REFS_UTF8;

	static {
		String[] refs = LegalXMLChars.REFS;
		byte[][] ru = new byte[refs.length][];
		for (int i = 0; i < refs.length; i++) {
			ru[i] = refs[i].getBytes(StandardCharsets.UTF_8);
		}
		REFS_UTF8 = ru;
	}

	private LegalXMLUTF8Bytes() {
		// do nothing
	}

	/**
	 * Checks if the given content is legal, meaning it includes only tab, carriage return, or linefeed
	 * or characters from 0x20 upward. Surrogate code points, 0xFFFE and 0xFFFF are not allowed.
	 * CDATA sections must be closed. References must be legal character or entity references.
	 */
	public static boolean isLegal(byte[] str) {
		// Empty input is legal, the same result LegalXMLChars gives for an empty string.
		if (str.length == 0) {
			return true;
		}

		int cdStart;
		int cdEnd;
		int start = 0;
		int end = str.length - 1;

		// Bytes after the last CDATA section's ']]>' are checked as normal text once the loop
		// ends.
		while ((cdStart = indexOf(str, CDATA_BEGIN_UTF8, start)) != -1) {
			cdEnd = indexOf(str, CDATA_END_UTF8, cdStart + CDATA_BEGIN_UTF8.length);
			if (cdEnd == -1) {
				return false;
			}
			if (!isValidNonCData(str, start, cdStart - 1)) {
				return false;
			}
			if (!isValidCData(str, cdStart + CDATA_BEGIN_UTF8.length, cdEnd - 1)) {
				return false;
			}
			start = cdEnd + CDATA_END_UTF8.length;
		}
		return isValidNonCData(str, start, end);
	}

	private static int indexOf(byte[] haystack, byte[] needle, int fromIndex) {
		int haystackLen = haystack.length;
		int needleLen = needle.length;

		// Returns -1 when the start is past the end or the needle cannot fit.
		if (fromIndex >= haystackLen) {
			return -1;
		}
		if (needleLen > haystackLen) {
			return -1;
		}

		int limit = haystackLen - needleLen;
		byte needleFirstByte = needle[0];

		outer:
		for (int i = fromIndex; i <= limit; i++) {
			// Look for first character.
			if (haystack[i] != needleFirstByte) {
				// Skips ahead to the next byte equal to the needle's first byte; if none remains
				// up to limit, i passes limit and the search ends.
				while (++i <= limit && haystack[i] != needleFirstByte) {
					// just fall through
				}
			}

			// Found first character, now look at the rest of the needle
			if (i <= limit) {
				// Compares needle bytes 1 to needleLen-1 against the bytes after i; a mismatch
				// resumes the outer loop at the next start position.
				int iCopy = i + 1;
				int end = iCopy + needleLen - 1;
				for (int j = 1; iCopy < end; iCopy++, j++) {
					if (haystack[iCopy] != needle[j]) {
						continue outer;
					}
				}
				return i;
			}
		}
		return -1;
	}

	private static boolean isValidCData(byte[] str, int first, int last) {
		for (int i = first; i <= last;) {
			int decoded = decodeUTF8(str, i, last);
			// A malformed sequence returns -1, whose low 24 bits are 0xFFFFFF. That is above the
			// top code point, so it fails the legality check before its byte count is used.
			int point = decoded & 0xFFFFFF;
			int bytes = decoded >>> 24;
			if (!LegalXMLChars.isLegalCodePoint(point)) {
				return false;
			}
			i += bytes;
		}
		return true;
	}

	private static boolean isValidNonCData(byte[] str, int first, int last) {
		int refStart = -1;
		for (int i = first; i <= last;) {
			int decoded = decodeUTF8(str, i, last);
			int point = decoded & 0xFFFFFF;
			int bytes = decoded >>> 24;
			if (!LegalXMLChars.isLegalCodePoint(point)) {
				return false;
			}
			// '&' and ';' decode from single bytes, so refStart and i are byte offsets that the
			// reference check reads directly as ASCII.
			if (point == '&') {
				if (refStart >= 0) {
					return false;
				}
				refStart = i;
			}
			else if (point == ';' && refStart >= 0) {
				if (!isLegalCharacterOrEntityReferenceRange(str, refStart, i)) {
					return false;
				}
				refStart = -1;
			}
			i += bytes;
		}
		return refStart == -1;
	}

	// Returns the byte count in the top 8 bits and the code point in the low 24 bits, or -1 if malformed.
	private static int decodeUTF8(byte[] str, int i, int last) {
		int b1 = getByteAsInt(str, i);
		if (b1 < (1 << 7)) { // 00-7F
			return (1 << 24) | b1;
		}
		if (b1 < (7 << 5)) { // 80-DF
			if (b1 < 0xC2) {
				return -1;
			}
			// Requires the tail bytes to lie at or before last, so a sequence cut off at the end
			// of the range is malformed rather than read past it.
			if (offsetNotInRange(i, 1, last)) {
				return -1;
			}
			int b2 = getByteAsInt(str, i + 1);
			if (isBadTail(b2)) {
				return -1;
			}
			// Example: C3 A9 gives (0x03 << 6) | 0x29 = 233, returned as (2 << 24) | 233 for
			// U+00E9.
			return (2 << 24) | ((b1 & (0xFF >>> 3)) << 6) | (b2 & (0xFF >>> 2));
		}
		if (b1 < (15 << 4)) { // E0-EF
			if (offsetNotInRange(i, 2, last)) {
				return -1;
			}
			int b2 = getByteAsInt(str, i + 1);
			int b3 = getByteAsInt(str, i + 2);
			if (isBadTail(b2) || isBadTail(b3)) {
				return -1;
			}
			// Surrogates written as three-byte sequences decode to D800-DFFF here and are then
			// rejected by isLegalCodePoint.
			return (3 << 24) | (
					(b1 & (0xFF >>> 4)) << 12 | (b2 & (0xFF >>> 2)) << 6 | (b3 & (0xFF >>> 2))
			);
		}
		// Every lead byte of F0 and above is read as a four-byte sequence.
		if (offsetNotInRange(i, 3, last)) { // F0-FF
			return -1;
		}
		int b2 = getByteAsInt(str, i + 1);
		int b3 = getByteAsInt(str, i + 2);
		int b4 = getByteAsInt(str, i + 3);
		if (isBadTail(b2) || isBadTail(b3) || isBadTail(b4)) {
			return -1;
		}
		return (4 << 24) | (
				((b1 & (0xFF >>> 5)) << 18) | ((b2 & (0xFF >>> 2)) << 12) | ((b3 & (0xFF >>> 2)) << 6) | ((b4 & (0xFF >>> 2)))
		);
	}

	private static boolean offsetNotInRange(int i, int offset, int last) {
		return i > last - offset;
	}

	private static int getByteAsInt(byte[] str, int i) {
		return str[i] & 0xFF;
	}

	private static boolean isBadTail(int b) {
		// MASK_B is 0xC0, keeping the top two bits, which a continuation byte has set to 10
		// (0x80).
		final int MASK_B = (0xFF >>> 6) << 6;
		return (b & MASK_B) != 0x80;
	}

	private static boolean isLegalCharacterOrEntityReferenceRange(byte[] str, int first, int last) {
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
		for (byte[] ref : REFS_UTF8) {
			if (regionMatches(str, first, ref)) {
				return true;
			}
		}
		// otherwise, check numeric for legality
		if (asciiCharAt(str, first + 1) != '#') {
			return false;
		}
		int codepoint = -1;
		// For "&#x41;" the bytes '4' and '1' are parsed as hex, giving 65.
		if (asciiCharAt(str, first + 2) == 'x') {
			codepoint = parseHexCodePoint(str, first + 3, last - 1);
		}
		else {
			codepoint = parseDecimalCodePoint(str, first + 2, last - 1);
		}

		return LegalXMLChars.isLegalCodePoint(codepoint);
	}

	private static boolean regionMatches(byte[] target, int offset, byte[] ref) {
		int targetLen = target.length;
		int refLen = ref.length;
		// Both guards keep the ranged Arrays.equals from reading past the end of target.
		if (refLen > targetLen) {
			return false;
		}
		if (offset > targetLen - refLen) {
			return false;
		}
		return Arrays.equals(target, offset, offset + refLen, ref, 0, refLen);
	}

	private static int parseDecimalCodePoint(byte[] str, int first, int last) {
		int value = 0;
		for (int i = first; i <= last; i++) {
			int d = LegalXMLChars.decodeDecimalDigit(asciiCharAt(str, i));
			if (d == -1) {
				return -1;
			}
			// multiply by 10 added digit value
			value = 10 * value + d;
			if (value > 0x10FFFF) {
				return -1;
			}
		}
		return value;
	}

	private static int parseHexCodePoint(byte[] str, int first, int last) {
		int value = 0;
		for (int i = first; i <= last; i++) {
			int d = LegalXMLChars.decodeHexDigit(asciiCharAt(str, i));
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

	/**
	 * Bytes of 0x80 and up become chars that neither digit decoder accepts, so non-ASCII in a
	 * numeric reference makes it illegal.
	 */
	private static char asciiCharAt(byte[] str, int i) {
		return (char) (str[i] & 0xFF);
	}

}
