/*
 * Tests the Settings screen, opened from MainActivity's settings button, against the local SmsSite
 * server with nino / secret. logIn types the credentials, taps login and runs the looper so the
 * login request's result is applied. The tests check the alert text and the username and password
 * stored in the app's shared preferences. They cover a login that ends after the screen is
 * recreated, a failed login, a logout and the save-sent-messages toggle.
 */
package ge.ogres.magtifun;

import static ge.ogres.magtifun.TestScreens.alert;
import static ge.ogres.magtifun.TestScreens.idle;
import static ge.ogres.magtifun.TestScreens.opened;
import static ge.ogres.magtifun.TestScreens.siteWithAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sitestub.SmsSite;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	SmsSite site;
	Settings settings;
	SharedPreferences prefs;

	@Before
	public void openSettings() throws Exception {
		site = siteWithAccount();
		MainActivity main = (MainActivity) StartApp.launch(StartApp.launcher()).get();
		main.buttonSettings.performClick();
		settings = opened(main, Settings.class);
		prefs = settings.getSharedPreferences("ge.ogres.magtifun", Context.MODE_PRIVATE);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	private void logIn(String user, String password) {
		settings.textUsername.setText(user);
		settings.textPassword.setText(password);
		settings.buttonLogin.performClick();
		idle();
	}

	@Test
	public void logInSavesTheCredentials() {
		logIn("nino", "secret");
		assertEquals("Logged In", alert());
		assertEquals("nino", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
		assertEquals(View.VISIBLE, settings.buttonClear.getVisibility());
	}

	@Test
	public void logInEndingAfterRotationSavesTheCredentials() {
		// Built directly so its own controller can recreate it between the click and the result.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
		settings.textUsername.setText("nino");
		settings.textPassword.setText("secret");
		settings.buttonLogin.performClick();
		// The inline executor has already run the request, but its result waits on the main looper
		// until idle, so it reaches the recreated screen.
		settings = controller.recreate().get();
		idle();
		assertEquals("Logged In", alert());
		assertEquals("nino", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
	}

	@Test
	public void failedLogInSavesNothing() {
		logIn("nino", "wrong");
		assertEquals("Incorrect Username/Password", alert());
		assertNull(prefs.getString("username", null));

		// With no active network even the correct credentials fail with the connection alert, and
		// again nothing is stored.
		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		logIn("nino", "secret");
		assertEquals("Check internet connection", alert());
		assertNull(prefs.getString("username", null));
	}

	@Test
	public void clearLogsOut() {
		logIn("nino", "secret");
		settings.buttonClear.performClick();
		assertEquals("Logged Out", alert());
		// Logout removes both keys instead of blanking them.
		assertFalse(prefs.contains("username"));
		assertFalse(prefs.contains("password"));
		assertEquals("", settings.textUsername.getText().toString());
		assertEquals("", settings.textPassword.getText().toString());
		assertEquals(View.INVISIBLE, settings.buttonClear.getVisibility());
	}

	@Test
	public void saveSentToggleIsRememberedForTheSavedUser() throws Exception {
		logIn("nino", "secret");
		settings.saveSentMessages.performClick();
		assertTrue(prefs.getBoolean("saveMessages", false));

		// A fresh launch and a new Settings screen must read the toggle back from preferences.
		MainActivity main = (MainActivity) StartApp.launch(StartApp.launcher()).get();
		main.buttonSettings.performClick();
		assertTrue(opened(main, Settings.class).saveSentMessages.isChecked());
	}
}
