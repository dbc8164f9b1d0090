/*
 * Runs the SDK's banner view and interstitial against a LoopbackServer that answers the bid path
 * and the events path, then checks the requests, the rendered HTML and the reported events. setUp
 * runs AsyncTasks inline, answers every event post with "{}", and initializes the SDK with a key
 * pair before any view is made. Each test then sets the bid answer it needs. events reads back
 * what the SDK posted, in the order the posts were received.
 */
package solronex.com.solronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bridavik.net.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The banner view and the interstitial against a loopback bid and event server, as a publisher's
 * app uses them after initializing the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearBidTest {

    /**
     * Path prefixes the loopback server matches requests by; the SDK's bid and event requests land
     * on these.
     */
    private static final String BID = "/hb.solronex.com/";
    private static final String EVENTS = "/events.solronex.com/v1/streams/hb-events";

    private LoopbackServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, but their results still wait for the main
        // looper, hence the idle after each load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LoopbackServer(RuntimeEnvironment.getApplication());
        server.answer(EVENTS, "{}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClearBid.initializeClearBidSDK(activity, "api-key", "secret-key");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** "type:request_id" of each event the server received. */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (LoopbackServer.Request request : server.requestsTo(EVENTS)) {
            // Each body's "records" array holds the event as a JSON string, so the first record is
            // parsed a second time.
            JSONArray records = new JSONObject(request.body).getJSONArray("records");
            JSONObject event = new JSONObject(records.getString(0));
            events.add(event.getString("type") + ":" + event.getString("request_id"));
        }
        return events;
    }

    @Test
    public void bannerShowsTheBidAndTracksImpressionAndClick() throws Exception {
        // The answer gives an id, an ad size of "[320x50]" and HTML content; the id comes back as
        // request_id in every event.
        server.answer(BID, "{\"id\":\"req-1\",\"adSize\":\"[320x50]\",\"content\":\"<div>Banner ad</div>\"}");
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.id, "@android:id/text1").addAttribute(R.attr.ad_unit, "unit-1").build();
        CBBannerView banner = new CBBannerView(activity, attrs);
        FrameLayout parent = new FrameLayout(activity);
        // The 10 x 10 starting size is replaced by the size in the bid.
        parent.addView(banner, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(parent);

        // Gaining window focus starts the bid request, and idling delivers the answer.
        banner.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();

        assertEquals(1, server.requestsTo(BID).size());
        assertTrue(server.requestsTo(BID).get(0).path.contains("ad_unit=unit-1"));
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams size = banner.getLayoutParams();
        // The size is converted from dp with rounding: at density 1.5, 320 becomes 480 (480.5
        // truncated) and 50 becomes 75.
        assertEquals((int) (320 * density + 0.5f), size.width);
        assertEquals((int) (50 * density + 0.5f), size.height);
        // The ad is rendered in a WebView that is the banner's first child.
        WebView ad = (WebView) banner.getChildAt(0);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("<div>Banner ad</div>"));

        banner.adClicked();
        ShadowLooper.idleMainLooper();
        // The impression and the click are both reported with the bid's id, the impression first.
        assertEquals(Arrays.asList("impression:req-1", "click:req-1"), events());
    }

    @Test
    public void bannerMadeInCodeWithoutAnIdFetchesABid() throws Exception {
        server.answer(BID, "{\"id\":\"req-5\",\"adSize\":\"[320x50]\",\"content\":\"<div>Banner ad</div>\"}");
        // Built without attributes, so it has neither a view id nor an ad unit.
        CBBannerView banner = new CBBannerView(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(banner, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(parent);

        banner.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.requestsTo(BID).size());
    }

    @Test
    public void interstitialShowsAVastBidOrFails() throws Exception {
        final List<String> told = new ArrayList<>();
        CBInterstitialListener listener = (CBInterstitialListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CBInterstitialListener.class}, (proxy, method, args) -> told.add(method.getName()));

        // An answer with only an id carries no seatbid, so load reports failure.
        server.answer(BID, "{\"id\":\"req-3\"}");
        new CBInterstitial(activity, activity, listener).load();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onInterstitialFailed"), told);

        // seatbid[0].bid[0].adm holds VAST XML whose MediaFile URL the interstitial plays.
        server.answer(BID, "{\"id\":\"req-2\",\"seatbid\":[{\"bid\":[{\"adm\":"
                + "\"<VAST><Ad><MediaFile>https://video.example/ad.mp4</MediaFile></Ad></VAST>\"}]}]}");
        CBInterstitial interstitial = new CBInterstitial(activity, activity, listener);
        interstitial.setAdUnit("unit-2");
        interstitial.load();
        ShadowLooper.idleMainLooper();
        // Index 1 is this second load's request, which is flagged as an interstitial.
        assertTrue(server.requestsTo(BID).get(1).path.contains("interstitial=1"));
        interstitial.show();

        // show starts CBInterstitialActivity through the activity passed in, and the test builds
        // that screen from the started intent.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        CBInterstitialActivity screen = Robolectric.buildActivity(CBInterstitialActivity.class, shown).setup().get();
        ShadowLooper.idleMainLooper();
        // The WebView sits two levels down: it is the first child of the content frame's first
        // child.
        WebView ad = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The VAST MediaFile becomes the src of a source tag in the page.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("<source src=\"https://video.example/ad.mp4\""));
        // Only req-2's impression appears, so the failed req-3 load sent no event.
        assertEquals(Arrays.asList("impression:req-2"), events());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back finishes the screen, and the listener hears the dismissal after the earlier failed
        // and loaded calls.
        assertEquals(Arrays.asList("onInterstitialFailed", "onInterstitialLoaded", "onInterstitialDismissed"), told);
    }

    @Test
    public void interstitialClosesWhenNoListenerIsRegistered() {
        // As after the process was recreated: the activity comes back from its intent alone.
        Intent shown = new Intent(activity, CBInterstitialActivity.class).putExtra("adUnit", "unit-4")
                .putExtra("requestId", "req-4").putExtra("apiKey", "api-key").putExtra("secretKey", "secret-key")
                .putExtra("html", "<div>Interstitial ad</div>");
        // No CBInterstitial was made for this screen, so no listener exists; the intent extras
        // alone carry the ad unit, request id, keys and HTML.
        CBInterstitialActivity screen = Robolectric.buildActivity(CBInterstitialActivity.class, shown).setup().get();

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
