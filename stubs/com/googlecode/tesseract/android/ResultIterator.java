/*
 * Stand-in for tess-two's ResultIterator (com.rmtheis:tess-two; see TessBaseAPI): the text and confidence
 * of the current element of the recognised page. Called members only.
 */
package com.googlecode.tesseract.android;

import java.util.List;

public class ResultIterator extends PageIterator {

    ResultIterator(List<Element> words) {
        super(words);
    }

    /**
     * As the engine gives it: a symbol or a word as read; a line's words joined by spaces and ended
     * by "\n"; a paragraph's lines followed by an empty line; a block's paragraphs. Null past the
     * end or on an empty page.
     */
    public String getUTF8Text(int level) {
        if (pos >= symbols.size())
            return null;
        if (level == TessBaseAPI.PageIteratorLevel.RIL_SYMBOL)
            return symbols.get(pos).text;
        int current = symbols.get(pos).word;
        if (level == TessBaseAPI.PageIteratorLevel.RIL_WORD)
            return words.get(current).text;
        StringBuilder sb = new StringBuilder();
        Element last = null;
        for (int w = 0; w < words.size(); w++) {
            if (!sameWordElement(current, w, level))
                continue;
            Element word = words.get(w);
            if (last != null) {
                if (last.para != word.para)
                    sb.append("\n\n");
                else if (last.line != word.line)
                    sb.append('\n');
                else
                    sb.append(' ');
            }
            sb.append(word.text);
            last = word;
        }
        sb.append(level == TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE ? "\n" : "\n\n");
        return sb.toString();
    }

    /** 0..100: a symbol has its word's; a line, paragraph or block the mean of its words'. */
    public float confidence(int level) {
        if (pos >= symbols.size())
            return 0;
        int current = symbols.get(pos).word;
        if (level == TessBaseAPI.PageIteratorLevel.RIL_SYMBOL || level == TessBaseAPI.PageIteratorLevel.RIL_WORD)
            return words.get(current).conf;
        float sum = 0;
        int count = 0;
        for (int w = 0; w < words.size(); w++) {
            if (sameWordElement(current, w, level)) {
                sum += words.get(w).conf;
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    /** Releases the iterator; nothing is held outside the Java heap here. */
    public void delete() {
    }

    private boolean sameWordElement(int a, int b, int level) {
        Element wa = words.get(a);
        Element wb = words.get(b);
        switch (level) {
            case TessBaseAPI.PageIteratorLevel.RIL_BLOCK:
                return wa.block == wb.block;
            case TessBaseAPI.PageIteratorLevel.RIL_PARA:
                return wa.block == wb.block && wa.para == wb.para;
            default:
                return wa.block == wb.block && wa.para == wb.para && wa.line == wb.line;
        }
    }
}
