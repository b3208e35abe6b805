package com.talsafen.promtservicelib;

/**
 * Joins the lines of recognised (OCR) text back into running text, so a sentence broken by the
 * page layout is translated as one sentence.
 */
public class LineBreaker {

	/**
	 * Lines are joined with a space. A word hyphenated at a line end ("transla-" + "tion") is
	 * joined without the hyphen. An empty line marks a paragraph and stays a line break. Spaces
	 * around each line are dropped.
	 */
	public static String Convert(String text) {
		if (text == null)
			return null;

		StringBuilder sb = new StringBuilder();
		for (String raw : text.split("\r\n|\r|\n")) {
			String line = raw.trim();
			if (line.length() == 0) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
					sb.append('\n');
				continue;
			}
			int len = sb.length();
			if (len > 0 && sb.charAt(len - 1) != '\n') {
				if (len > 1 && sb.charAt(len - 1) == '-' && Character.isLetter(sb.charAt(len - 2))
						&& Character.isLowerCase(line.charAt(0)))
					sb.setLength(len - 1);
				else
					sb.append(' ');
			}
			sb.append(line);
		}
		// A trailing paragraph mark has nothing after it.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n')
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
