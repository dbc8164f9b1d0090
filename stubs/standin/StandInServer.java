/*
 * Stand-in for the outside services the app talks to (Twitter's REST API v1.1, its upload and
 * image hosts): an in-memory HTTP server used by tests and the start run; not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory HTTP server standing in for outside hosts. The app rewrites
 * {@code https://HOST/PATH?QUERY} to {@code http://127.0.0.1:PORT/HOST/PATH?QUERY}; the first
 * path segment picks the {@link Host} registered for that host name. Unknown hosts get 404.
 */
public final class StandInServer {

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Host> hosts = new ConcurrentHashMap<>();
	private final TwitterState twitter = new TwitterState();
	private final SyncHost sync = new SyncHost();
	private final ShortenerHost shortener = new ShortenerHost();
	private final LongTweetHost longTweets = new LongTweetHost();
	private final BufferHost buffer = new BufferHost();
	private final FlickrHost flickr = new FlickrHost();
	private final LinkPreviewHost previews = new LinkPreviewHost();
	private final PocketHost pocket = new PocketHost();
	private final InstapaperHost instapaper = new InstapaperHost();
	private final TwitPicHost twitpic = new TwitPicHost(twitter);

	private StandInServer(HttpServer http, ExecutorService pool) {
		this.http = http;
		this.pool = pool;
	}

	/** Binds 127.0.0.1 on a free port and starts serving on a background thread pool. */
	public static StandInServer start() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			ExecutorService pool = Executors.newFixedThreadPool(8, runnable -> {
				Thread thread = new Thread(runnable, "stand-in-server");
				thread.setDaemon(true);
				return thread;
			});
			StandInServer server = new StandInServer(http, pool);
			TwitterApi api = new TwitterApi(server.twitter);
			server.addHost("api.twitter.com", api);
			server.addHost("upload.twitter.com", api);
			MediaHost media = new MediaHost(server.twitter);
			server.addHost("pbs.twimg.com", media);
			server.addHost("video.twimg.com", media);
			server.addHost("sync.bridavik.com", server.sync);
			server.addHost("api-ssl.bitly.com", server.shortener);
			server.addHost("api.twitlonger.com", server.longTweets);
			server.addHost("bufferapp.com", server.buffer);
			server.addHost("api.bufferapp.com", server.buffer);
			server.addHost("up.flickr.com", server.flickr);
			server.addHost("api.flickr.com", server.flickr);
			server.addHost("live.staticflickr.com", server.flickr);
			server.addHost("maps.googleapis.com", new MapsHost());
			server.addHost("getpocket.com", server.pocket);
			server.addHost("www.instapaper.com", server.instapaper);
			server.addHost("api.twitpic.com", server.twitpic);
			server.addHost("twitpic.com", server.twitpic);
			for (String hostName : LinkPreviewHost.HOSTS) {
				server.addHost(hostName, server.previews);
			}
			http.setExecutor(pool);
			http.createContext("/", server::dispatch);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Returns "http://127.0.0.1:PORT". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The stand-in Twitter's state, to set up and inspect directly. */
	public TwitterState twitter() {
		return twitter;
	}

	/** The stand-in of the app's own sync service (blocks, friends, settings per account). */
	public SyncHost sync() {
		return sync;
	}

	/** The stand-in link shortener (bit.ly). */
	public ShortenerHost shortener() {
		return shortener;
	}

	/** The stand-in long-tweet service. */
	public LongTweetHost longTweets() {
		return longTweets;
	}

	/** The stand-in Buffer: tokens, profiles, queued updates. */
	public BufferHost buffer() {
		return buffer;
	}

	/** The stand-in Flickr photo host. */
	public FlickrHost flickr() {
		return flickr;
	}

	/** The stand-in photo and video sites whose links the app previews (Instagram, vine, ...). */
	public LinkPreviewHost previews() {
		return previews;
	}

	/** The stand-in Pocket: OAuth codes and tokens, saved links per user. */
	public PocketHost pocket() {
		return pocket;
	}

	/** The stand-in Instapaper: accounts and saved links. */
	public InstapaperHost instapaper() {
		return instapaper;
	}

	/** The stand-in TwitPic photo host: pictures uploaded with their links. */
	public TwitPicHost twitpic() {
		return twitpic;
	}

	/** Serves requests for {@code hostName} (e.g. "api.twitter.com") with {@code host}. */
	public void addHost(String hostName, Host host) {
		hosts.put(hostName.toLowerCase(Locale.ROOT), host);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void dispatch(HttpExchange httpExchange) {
		Exchange exchange = null;
		try {
			exchange = new Exchange(httpExchange);
			Host host = hosts.get(exchange.host);
			if (host == null || !host.handle(exchange)) {
				exchange.sendError(404, 34, "Sorry, that page does not exist.");
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
			if (exchange != null && !exchange.isSent()) {
				try {
					exchange.sendError(500, 131, "Internal error");
				} catch (IOException ignored) {
					// the client went away
				}
			}
		} finally {
			httpExchange.close();
		}
	}
}
