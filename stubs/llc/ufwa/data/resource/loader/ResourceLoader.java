package llc.ufwa.data.resource.loader;

/**
 * Stand-in for the ufwa library's resource loader type (an outside library that is not served);
 * the bundled code only names it.
 */
public interface ResourceLoader<K, V> {
}
