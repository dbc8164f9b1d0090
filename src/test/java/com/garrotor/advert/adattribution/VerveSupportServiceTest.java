/*
 * Drives the ad SDK's support service under Robolectric, with a LoopbackServer answering the
 * configuration and collection hosts. setUp makes AsyncTasks run inline and initializes the SDK,
 * so creating the service fetches the configuration at once. The first test sends each command
 * with no sign, with a foreign sign and with the expected sign. It counts server requests,
 * location log lines and the service's self-stop to see that only the expected sign is obeyed. The
 * second test fires the alarm the started service scheduled and checks the service start that
 * follows.
 */
package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.bridavik.net.LoopbackServer;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.LocationLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The support service as the ad SDK starts it: commands, the sender check, and the alarm that wakes
 * it through its receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class VerveSupportServiceTest {

    /**
     * Path prefixes in LoopbackServer's "/HOST/" form, matching requests to these two hosts.
     */
    private static final String CONFIG = "/config.garrotor.com/";
    private static final String COLLECT = "/collect.garrotor.com/";
    /**
     * The sign value the service accepts in these tests.
     */
    private static final String SIGN = AlarmScheduler.class.getCanonicalName();

    private Application app;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // Runnable::run makes AsyncTask work run on the calling thread, so requests finish before
        // the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer(app);
        // The configuration answer switches delivery on, and the collection host answers with an
        // empty JSON object.
        server.answer(CONFIG, "{\"delivery\":{\"enabled\":true}}");
        server.answer(COLLECT, "{}");
        // the host app starts the ad SDK, switched on
        VerveAdSDK.initialize(app, "partner-1", 1, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private VerveSupportService startService() {
        VerveSupportService service = Robolectric.buildService(VerveSupportService.class).create().get();
        // Idling the main looper lets work posted during onCreate run before the first check.
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static void send(VerveSupportService service, String action, String sign) {
        // Every command carries "app_open" as the collect name, which the deliver check later
        // finds in the request body.
        Intent command = new Intent(action).putExtra(VerveSupportService.COLLECT_NAME, "app_open");
        if (sign != null) {
            command.putExtra("sign", sign);
        }
        // Each command is delivered with flags 0 and startId 1.
        service.onStartCommand(command, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts the log lines under LocationLogger.TAG that start with "location request started".
     * Callers compare before and after, because earlier lines may already exist.
     */
    private static int locationStarts() {
        int starts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LocationLogger.TAG)) {
            starts += item.msg.startsWith("location request started") ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void handlesCommandsOfAllowedSendersOnly() {
        VerveSupportService service = startService();
        assertEquals(1, server.requestsTo(CONFIG).size());
        assertTrue(server.requestsTo(CONFIG).get(0).path.contains("partner=partner-1"));

        send(service, VerveSupportService.ACTION_START_SUPPORT_SERVICE, SIGN);
        // Unsigned and foreign-signed refresh requests are ignored, so the count stays at the one
        // request made during onCreate.
        send(service, VerveSupportService.ACTION_REQUEST_CONFIGURATION, null);
        send(service, VerveSupportService.ACTION_REQUEST_CONFIGURATION, "some.other.Sender");
        assertEquals(1, server.requestsTo(CONFIG).size());
        send(service, VerveSupportService.ACTION_REQUEST_CONFIGURATION, SIGN);
        assertEquals(2, server.requestsTo(CONFIG).size());

        send(service, VerveSupportService.ACTION_START_COLLECT, SIGN);
        send(service, VerveSupportService.ACTION_START_DELIVER, null);
        // The unsigned deliver sends nothing, and the signed collect before it does not contact
        // the collection host by itself.
        assertEquals(0, server.requestsTo(COLLECT).size());
        send(service, VerveSupportService.ACTION_START_DELIVER, SIGN);
        assertEquals(1, server.requestsTo(COLLECT).size());
        assertTrue(server.requestsTo(COLLECT).get(0).body.contains("app_open"));

        int starts = locationStarts();
        send(service, VerveSupportService.ACTION_START_LOCATION_REQUEST, SIGN);
        assertEquals(starts + 1, locationStarts());

        send(service, VerveSupportService.ACTION_STOP_SERVICE, null);
        // An unsigned stop leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        send(service, VerveSupportService.ACTION_STOP_SERVICE, SIGN);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmWakesTheServiceThroughItsReceiver() throws Exception {
        startService();
        // the started service armed its configuration refresh; the alarm goes off
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        // Fires the PendingIntent of the next alarm scheduled in the AlarmManager shadow.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VerveSupportService.class.getName(), started.getComponent().getClassName());
        assertEquals(VerveSupportService.ACTION_REQUEST_CONFIGURATION, started.getAction());
        // The start that the alarm causes carries LocationLogger's canonical name as its sign, not
        // SIGN.
        assertEquals(LocationLogger.class.getCanonicalName(), started.getStringExtra("sign"));
    }
}
