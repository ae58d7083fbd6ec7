package ge.ogres.magtifun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do as a user: open the screen a button starts, let the site answer, read alerts. */
class TestScreens {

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
