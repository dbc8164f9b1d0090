/*
 * Stand-in for one outside web host (Twitter's API, its image host, ...) inside the in-memory
 * server used by tests and the start run; not part of the app.
 */
package standin;

import java.io.IOException;

/**
 * One outside host served by {@link StandInServer}, registered under its host name with
 * {@link StandInServer#addHost(String, Host)}.
 */
public interface Host {

	/**
	 * Answers a request addressed to this host.
	 *
	 * @return false when the host does not know the path; the server then answers 404
	 */
	boolean handle(Exchange exchange) throws IOException;
}
