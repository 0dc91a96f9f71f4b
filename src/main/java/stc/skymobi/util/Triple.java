package stc.skymobi.util;

/**
 * Travels inside the List of ScriptExecutor.executeScript over JMX remoting.
 */
public class Triple<F, S, T> extends Pair<F, S> {
    private static final long serialVersionUID = 1L;

    public Triple(final F first, final S second, final T third) {
        super(first, second);
        this._third = third;
    }

    /**
     * Never read here; it still travels when the object is serialized.
     */
    @SuppressWarnings("unused")
    private final T _third;
}
