/*
 * Checks the rules of the bundled location and crypto helpers directly, each against a fixed clock
 * so that times never depend on the machine. CryptoUtil must round-trip text through encrypt and
 * decrypt with a key that deriveKey produces the same way every time. ScanTrigger and
 * SpeedEstimator are fed location fixes by hand, and the tests read whether a scan fires and what
 * speed comes out.
 */
package solronex.com.solronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.gimbal.android.util.Clock;
import com.zalsavo.faar.service.location.Alarm;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.geo.GeoUtils;
import com.zalsavo.faar.service.location.request.FixRequest;
import com.zalsavo.faar.service.location.sensors.impl.SensorHistory;
import com.zalsavo.faar.service.location.sensors.impl.TimerSensor;
import com.zalsavo.faar.service.location.speed.LocationHistory;
import com.zalsavo.faar.service.location.speed.SpeedEstimator;
import com.zalsavo.faar.service.location.trigger.ScanTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import solronex.com.solronex.security.CryptoUtil;

/**
 * The rules of the bundled SDK helpers that nothing in the app calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkHelpersTest {

    @Test
    public void encryptedTextDecryptsWithTheDerivedKey() {
        String key = CryptoUtil.deriveKey("publisher-secret");
        String sealed = CryptoUtil.encrypt("idfa=1234", key);
        assertNotEquals("idfa=1234", sealed);
        assertEquals("idfa=1234", CryptoUtil.decrypt(sealed, key));
        // Deriving from the same input again gives the same key, which is what lets decrypt work
        // with a fresh derivation.
        assertEquals(key, CryptoUtil.deriveKey("publisher-secret"));
    }

    /**
     * Its time changes only when a test moves now, so fix times and timer checks line up exactly.
     */
    private static class TestClock extends Clock {
        long now = 10_000_000L;

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }

    private static int triggers(ScanTrigger trigger, int calls) {
        int fired = 0;
        for (int i = 0; i < calls; i++) {
            // Each call gets a new FixRequest and no alarms, so only the trigger's own state and
            // random draws decide.
            fired += trigger.shouldTrigger(new FixRequest(), Collections.<Alarm>emptyList()) ? 1 : 0;
        }
        return fired;
    }

    @Test
    public void scanTriggersOnALargeAccurateMoveOrWhenTheTimerIsDue() {
        TestClock clock = new TestClock();
        final float[] accuracy = {10};
        // The accuracy lambda is read on each check, so changing accuracy[0] changes later results
        // without building a new trigger; the timer period is 60000 ms.
        ScanTrigger trigger = new ScanTrigger(() -> 0, new TimerSensor(clock, 60_000L), new SensorHistory(),
                new GeoUtils(), request -> accuracy[0], clock);
        trigger.onLocation(new LocationFix(52.0, 4.0, clock.now));
        trigger.onLocation(new LocationFix(52.001, 4.0, clock.now)); // about 111 m
        // A 111 m move at 10 m accuracy fires on all 200 calls.
        assertEquals(200, triggers(trigger, 200));
        accuracy[0] = 50; // the move is too uncertain: only the 5% random draws fire
        // At 5% of 400 calls about 20 fire; the bound of 60 leaves room for chance while still
        // ruling out steady firing.
        assertTrue(triggers(trigger, 400) < 60);
        accuracy[0] = 10;
        trigger.onLocation(new LocationFix(52.001, 4.0001, clock.now)); // about 7 m
        assertTrue(triggers(trigger, 400) < 60);
        // Moving the clock by one full timer period makes the timer due, so a scan fires despite
        // the small move.
        clock.now += 60_000L;
        assertTrue(trigger.shouldTrigger(new FixRequest(), Collections.<Alarm>emptyList()));
    }

    @Test
    public void speedIsWeightedOverMovingPairsOrDefaults() {
        TestClock clock = new TestClock();
        LocationHistory history = new LocationHistory();
        SpeedEstimator estimator = new SpeedEstimator(clock, history, new GeoUtils());
        history.add(new LocationFix(52.0, 4.0, clock.now));
        history.add(new LocationFix(52.0, 4.0, clock.now)); // no time passed: skipped
        // With no moving pair, the estimator falls back to 40 converted by toMph.
        assertEquals(SpeedEstimator.toMph(40), estimator.estimateSpeed(), 1e-9);

        float meters = new GeoUtils().distance(new LocationFix(52.0, 4.0, 0), new LocationFix(52.01, 4.0, 0));
        history.add(new LocationFix(52.01, 4.0, clock.now + 100_000L));
        // The pair from the stationary fix to one 0.01 degrees north, 100 s later, gives meters /
        // 100; the expected distance comes from the same GeoUtils.
        assertEquals(meters / 100.0, estimator.estimateSpeed(), 1e-6);
    }
}
