/*
 * Immutable holder of two values, created through the static of factory; serialization only
 * succeeds when both values are serializable.
 */
package stc.skymobi.util;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static <F, S> Pair<F, S> of(final F first, final S second) {
        return new Pair<F, S>(first, second);
    }

    /**
     * Protected so that subclasses such as Triple can extend it while other callers go through of.
     */
    protected Pair(final F first, final S second) {
        this._first = first;
        this._second = second;
    }

    public F getFirst() {
        return this._first;
    }

    public S getSecond() {
        return this._second;
    }

    private final F _first;
    private final S _second;
}
