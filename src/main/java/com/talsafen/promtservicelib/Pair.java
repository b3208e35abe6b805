package com.talsafen.promtservicelib;

/**
 * Two values carried together, such as a direction (left = source language id, right = target
 * language id) or a translation answer (left = raw text, right = is-a-word flag).
 */
public class Pair<L, R> {
    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
