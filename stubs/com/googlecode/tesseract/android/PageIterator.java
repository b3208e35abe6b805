/*
 * Stand-in for tess-two's PageIterator (com.rmtheis:tess-two; see TessBaseAPI): walks the recognised
 * page by block, paragraph, line, word or symbol over the words that the tesseract program reported.
 * Called members only.
 */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class PageIterator {

    /** A recognised word with the boxes of the line, paragraph and block it belongs to. */
    static final class Element {
        int block, para, line;
        String text;
        float conf;
        Rect rc, lineRc, paraRc, blockRc;
    }

    /** A character of a word; its box is an even share of the word's box. */
    static final class Symbol {
        int word;
        String text;
        Rect rc;
    }

    final List<Element> words;
    final List<Symbol> symbols = new ArrayList<Symbol>();
    int pos = 0;

    PageIterator(List<Element> words) {
        this.words = words;
        for (int w = 0; w < words.size(); w++) {
            Element word = words.get(w);
            int count = word.text.codePointCount(0, word.text.length());
            int i = 0;
            for (int off = 0; off < word.text.length(); i++) {
                int next = word.text.offsetByCodePoints(off, 1);
                Symbol s = new Symbol();
                s.word = w;
                s.text = word.text.substring(off, next);
                s.rc = new Rect(word.rc.left + word.rc.width() * i / count, word.rc.top,
                        word.rc.left + word.rc.width() * (i + 1) / count, word.rc.bottom);
                symbols.add(s);
                off = next;
            }
        }
    }

    public void begin() {
        pos = 0;
    }

    /** Moves to the start of the next element of the level; false (and past the end) when none is left. */
    public boolean next(int level) {
        if (pos >= symbols.size())
            return false;
        for (int i = pos + 1; i < symbols.size(); i++) {
            if (!sameElement(pos, i, level)) {
                pos = i;
                return true;
            }
        }
        pos = symbols.size();
        return false;
    }

    /** The box of the current element of the level; empty past the end or on an empty page. */
    public Rect getBoundingRect(int level) {
        if (pos >= symbols.size())
            return new Rect();
        Symbol s = symbols.get(pos);
        Element word = words.get(s.word);
        Rect rc;
        switch (level) {
            case TessBaseAPI.PageIteratorLevel.RIL_BLOCK:
                rc = word.blockRc;
                break;
            case TessBaseAPI.PageIteratorLevel.RIL_PARA:
                rc = word.paraRc;
                break;
            case TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE:
                rc = word.lineRc;
                break;
            case TessBaseAPI.PageIteratorLevel.RIL_WORD:
                rc = word.rc;
                break;
            default:
                rc = s.rc;
        }
        return new Rect(rc != null ? rc : word.rc);
    }

    /** Whether the symbols a and b lie in the same element of the level. */
    boolean sameElement(int a, int b, int level) {
        Element wa = words.get(symbols.get(a).word);
        Element wb = words.get(symbols.get(b).word);
        switch (level) {
            case TessBaseAPI.PageIteratorLevel.RIL_BLOCK:
                return wa.block == wb.block;
            case TessBaseAPI.PageIteratorLevel.RIL_PARA:
                return wa.block == wb.block && wa.para == wb.para;
            case TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE:
                return wa.block == wb.block && wa.para == wb.para && wa.line == wb.line;
            case TessBaseAPI.PageIteratorLevel.RIL_WORD:
                return symbols.get(a).word == symbols.get(b).word;
            default:
                return a == b;
        }
    }
}
