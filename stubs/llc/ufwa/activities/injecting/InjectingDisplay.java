package llc.ufwa.activities.injecting;

/**
 * Stand-in for the ufwa library's injected display type (an outside library that is not served);
 * the bundled code only names it.
 */
public interface InjectingDisplay {
}
