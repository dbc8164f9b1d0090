package llc.ufwa.concurrency;

/**
 * Stand-in for the ufwa library's callback (an outside library that is not served): one call
 * that takes a value and returns a result.
 */
public interface Callback<R, V> {
    R call(V value);
}
