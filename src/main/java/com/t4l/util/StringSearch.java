package com.t4l.util;

/**
 * Matching a search query against text.
 */
public class StringSearch {
	/**
	 * Weighs how well text matches query.
	 * @return -1 if text does not contain query, 0 if text equals query, and otherwise
	 * a positive weight that grows with the number of characters of text outside the match.
	 */
	public static int weightedSearch(String query, String text, boolean ignoreCase) {
		if (query == null || text == null)
			return -1;
		if (ignoreCase) {
			query = query.toLowerCase();
			text = text.toLowerCase();
		}
		// Only the query is trimmed; spaces around the text still count against the match.
		query = query.trim();
		if (text.equals(query))
			return 0;
		if (text.indexOf(query) == -1)
			return -1;
		// For example, query "cat" in text "concatenate" gives 11 - 3 = 8.
		return text.length() - query.length();
	}
}
