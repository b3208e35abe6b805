package com.talsafen.promtservicelib;

import java.util.ArrayList;

/**
 * Word lookup in an installed offline dictionary (OfflineDictionary1 or OfflineDictionary2).
 */
public interface IOfflineDictionary {

	/**
	 * A pair of Slid ids. translate may swap them in place when the word is found only in the
	 * target language, so the caller sees the direction actually used.
	 */
	class Direction {
		public int srcLang;
		public int tgtLang;

		public Direction(int srcLang, int tgtLang) {
			this.srcLang = srcLang;
			this.tgtLang = tgtLang;
		}
	}

	/**
	 * Returns the words found with their translations, or null when the direction is rejected or
	 * nothing matches.
	 */
	ArrayList<WordInfo> translate(String text, Direction direction) throws Exception;

	/**
	 * Whether words may be marked as having a Forvo pronunciation.
	 */
	void enableForvo(boolean enable);
}
