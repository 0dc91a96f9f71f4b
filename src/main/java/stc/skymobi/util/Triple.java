package stc.skymobi.util;

import java.io.Serializable;

/**
 * Travels inside the List of ScriptExecutor.executeScript over JMX remoting.
 */
public class Triple<F, S, T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public Triple(final F first, final S second, final T third) {
        this._first = first;
        this._second = second;
        this._third = third;
    }

    public F getFirst() {
        return this._first;
    }

    public S getSecond() {
        return this._second;
    }

    private final F _first;
    private final S _second;
    @SuppressWarnings("unused")
    private final T _third;
}
