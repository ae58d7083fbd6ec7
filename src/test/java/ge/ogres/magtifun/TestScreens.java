/*
 * Lets the tests act as a user across screens. Requests run inline on the test thread while their
 * results wait on the paused main looper until idle drains it, so a test clicks, calls idle, then
 * reads the screen or the latest alert. A screen that another activity starts is built from the
 * intent that activity recorded, and a login is written straight into the preferences Settings
 * uses.
 */
package ge.ogres.magtifun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import sitestub.SmsSite;

/** What the tests do as a user: open the screen a button starts, let the site answer, read alerts. */
class TestScreens {

	/** Starts the site stand-in with the account nino / secret and 10 SMS; the app's requests run at once. */
	static SmsSite siteWithAccount() throws IOException {
		// Set before the server starts, so every AsyncTask runs on the calling thread. A test that
		// needs a request left pending overrides it again.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		SmsSite site = StartApp.startSite();
		site.addAccount("nino", "secret", 10);
		return site;
	}

	/** What Settings saves once nino has logged in. */
	static void saveUser(Context context) {
		context.getSharedPreferences("ge.ogres.magtifun", Context.MODE_PRIVATE).edit()
				.putString("username", "nino").putString("password", "secret").commit();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call takes the next one started.
	 */
	static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs what the app's requests handed back to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
