/*
 * Starts the main activity under Robolectric against the TestSupport server, signed in as alice,
 * and checks what its start leaves behind. The first test checks that crash reporting is set up
 * with the app key and alice as user, that alice's settings reach the sync service, and that the
 * sync helper is no longer due. The second test sets a German locale and finds the consent
 * question among the shown dialogs. It accepts the question and checks that the answer reaches the
 * data collection call and the preferences.
 */
package com.bridavik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.hockeyapp.android.CrashManager;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.testsupport.TestSupport;
import com.solronex.SolroNexDataCollectionCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Map;

import standin.StandInServer;

/** What the main screen's start does with crash reporting, the consent question and the sync service. */
@RunWith(RobolectricTestRunner.class)
public class StartHelpersTest {

	private StandInServer server;
	private TwitterAccount alice;
	private Locale locale;

	@Before
	public void setUp() {
		// The default locale is JVM-wide and each test replaces it, so it is saved here and put
		// back in tearDown.
		locale = Locale.getDefault();
		server = TestSupport.startServer();
		alice = TestSupport.signIn(server, "alice", "Alice");
		// The change is written back through AccountManager, so the stored account has sitestream
		// on when the activity reads it.
		alice.setSitestreamEnabled(true);
		AccountManager.getInstance().updateAccount(alice);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		server.stop();
	}

	/**
	 * Returns the preferences object the application holds, the same one the activity's start
	 * writes to.
	 */
	private static BridavikPreferences prefs() {
		return ((BridavikApplication) RuntimeEnvironment.getApplication()).getAppSettings();
	}

	@Test
	public void startRegistersCrashReportingAndSendsTheAccountsSettingsToTheSyncService() {
		Locale.setDefault(Locale.US);
		Robolectric.buildActivity(BridavikMain.class).setup();
		TestSupport.idle();

		assertEquals(BridavikCustomization.HOCKEYAPP_KEY, CrashManager.getAppIdentifier());
		assertEquals("alice", CrashManager.getUserId());
		Map<String, String> pushed = server.sync().settings(alice.getUserId());
		assertEquals("all", pushed.get("mentions"));
		assertEquals("+0", pushed.get("sleep_from"));
		// False right after start shows the start ran the sync helper and recorded the run.
		assertFalse("once a day", prefs().isTimeToRunBridavikSyncAPIHelper());
	}

	@Test
	public void anEuUserIsAskedAndTheAnswerGoesToTheAdNetwork() {
		Locale.setDefault(Locale.GERMANY);
		Robolectric.buildActivity(BridavikMain.class).setup();
		TestSupport.idle();
		AlertDialog question = null;
		String message = RuntimeEnvironment.getApplication().getString(R.string.gdpr_dlg_message);
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null", so a dialog without a message never
			// matches; if several dialogs match, the last one is kept.
			if (shown instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
				question = (AlertDialog) shown;
			}
		}
		assertNotNull(question);
		assertTrue(GDPRDialogHelper.INSTANCE.isShowingDialog());

		// The positive button is the accept answer; the idle lets the click's work finish before
		// the checks.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertEquals(Boolean.TRUE, SolroNexDataCollectionCall.getLastConsent());
		assertTrue(prefs().userHasAllowedDataCollection());
		assertTrue(prefs().wasGdprDialogShown());
		assertFalse(GDPRDialogHelper.INSTANCE.isShowingDialog());
	}
}
