package solronex.com.solronex;

/**
 * Stand-in for the listener of the bid SDK's mediation banner (part of an outside ad service that
 * is not rebuilt); the bundled code only passes it on.
 */
public interface CBListener {
}
