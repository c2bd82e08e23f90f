/*
 * Strips accents. NFD splits é into e plus a combining mark, the regex deletes such marks, and Ł
 * or ł is swapped by hand, so "Łódź" becomes "Lodz".
 */
package com.evtevan.navigation.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class TextNormalizer {

	private static void replaceStrokedLetters(StringBuilder builder) {
		for (int i = 0; i < builder.length(); i++) {
			// NFD does not decompose Ł or ł. Deleting and then inserting at i keeps the length, so
			// the loop index stays valid.
			if (builder.charAt(i) == 'Ł') {
				builder.deleteCharAt(i);
				builder.insert(i, 'L');
			} else if (builder.charAt(i) == 'ł') {
				builder.deleteCharAt(i);
				builder.insert(i, 'l');
			}
		}
	}

	public static String removeDiacritics(String input) {
		if (input == null) {
			return null;
		}
		final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		final StringBuilder normalized = new StringBuilder(Normalizer.normalize(input, Normalizer.Form.NFD));
		replaceStrokedLetters(normalized);
		return pattern.matcher(normalized).replaceAll("");
	}
}
