package com.nd.vrstore.signaturesdk.apk;

import java.io.UnsupportedEncodingException;

// Base64 Decoder with a custom alphabet

/**
 * The Class Base64Decoder.
 * 
 */
public class Base64Decoder
{

	/** The custom alphabet. */
	private final static char[] ALPHABET = { 'A', '#', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'@', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'm', 'b', 'c', 'd', 'e', 'f', '$', 'i', 'h',
			'j', 'k', '?', 'a', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'g', 'x', 'y', 'z', '0', '2', '1', '3',
			'4', '5', '6', '7', '8', '9', '+', '/' };
	
	/** The decode table. */
	private static byte[] decodeTable = new byte[128];


	
	/**
	 * Inits the decode table.
	 */
	private static void initDecodeTable() {
		for (int i = 0; i <= decodeTable.length - 1; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i <= ALPHABET.length - 1; i++) {
			decodeTable[ALPHABET[i]] = (byte) i;
		}
	}

	/**
	 * Decode.
	 * 
	 * @param s
	 *            the encoded string
	 * @return the decoded string
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static String decode(String s) throws UnsupportedEncodingException 
	{
		byte[] decodedBytes = decodeToBytes(s);
		String result = new String(decodedBytes, "UTF-8");
		return result;
	}

	/**
	 * Decode to bytes.
	 * 
	 * @param s
	 *            the encoded string
	 * @return the byte[]
	 */
	public static byte[] decodeToBytes(String s) {

		// The table is rebuilt on every call; -1 marks characters outside the alphabet, including
		// '='.
		initDecodeTable();
		
		byte[] table = decodeTable;
		int sLen = s.length();

		// Convert groups of 4 characters to group of 3 bytes.
		int sepCnt = sLen / 4;
		// For example, a 6-character string throws here.
		if ((sepCnt * 4) != sLen) {
			throw new IllegalArgumentException("String length must be a multiple of four.");
		}
		
		// If string empty then no need to process.
		int len34 = sepCnt * 3;
		// An empty string returns an empty array; this check also keeps charAt(sLen - 2) in range.
		if (sLen != 0) {
			int sIx = 0, bIx = 0;

			// If the string ends with "==", then don't count them.
			if (s.charAt(sLen - 1) == '=') {
				// A padded last group leaves the loop and is decoded by the tail code; each '='
				// removes one output byte. For 8 characters ending "==", the loop yields 3 bytes
				// and the tail yields 1, so len34 is 4.
				sepCnt--;
				len34--;
			}
			if (s.charAt(sLen - 2) == '=') {
				len34--;
			}

			byte[] decoded = new byte[len34];

			// Decode all but the last 0 - 2 'equals'.
			for (int i = 0; i < sepCnt; i++) {
				int c0 = decodeChar(s.charAt(sIx++), table);
				int c1 = decodeChar(s.charAt(sIx++), table);
				int c2 = decodeChar(s.charAt(sIx++), table);
				int c3 = decodeChar(s.charAt(sIx++), table);
				// Four 6-bit values make three bytes; the casts drop the bits above 8.
				decoded[bIx++] = (byte) ((c0 << 2) | (c1 >> 4));
				decoded[bIx++] = (byte) ((c1 << 4) | (c2 >> 2));
				decoded[bIx++] = (byte) ((c2 << 6) | c3);
			}

			// Decode the last 0 - 2 'equals'.
			if (len34 > bIx) {
				int c0 = decodeChar(s.charAt(sIx++), table);
				int c1 = decodeChar(s.charAt(sIx++), table);
				decoded[bIx++] = (byte) ((c0 << 2) | (c1 >> 4));
				if (len34 > bIx) {
					int c2 = decodeChar(s.charAt(sIx++), table);
					decoded[bIx++] = (byte) ((c1 << 4) | (c2 >> 2));
				}
			}
			return decoded;
		}
		return new byte[0];
	}
	
	/**
	 * Decode char.
	 * 
	 * @param c the character
	 * @param table the decode table
	 * @return the decoded value
	 */
	private static int decodeChar(char c, byte[] table) {
		// Characters at or above 128 index past the table and throw
		// ArrayIndexOutOfBoundsException.
		byte index = table[c];
		if (index < 0) {
			throw new IllegalArgumentException("Illegal character " + c);
		}
		return index;
	}

}
