/*
 * Points the app at a local server by rewriting the scheme-and-host part of each static
 * HTTPController URL. The rewrite is global, so it lasts for every test in the same JVM until the
 * next server re-points it. Activities are found the way Android would find them: the intent is
 * resolved through the package manager within this app's package, and the resolved class is built
 * and brought to the resumed, visible state. print then walks the view tree depth-first, listing
 * each shown view that has an id.
 */
package ge.ogres.magtifun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import sitestub.SmsSite;

/**
 * The start: Android hosts the app, here Robolectric. Starts the SMS site stand-in with one account
 * and points the app at it, launches the activity that the manifest declares for the launcher
 * intent and prints each shown view's id and text.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Starts the SMS site stand-in and points HTTPController's URL fields at it. */
	static SmsSite startSite() throws IOException {
		SmsSite site = new SmsSite();
		String host = "^https?://[^/]+";
		HTTPController.URL_MAIN_PAGE = HTTPController.URL_MAIN_PAGE.replaceFirst(host, site.url());
		HTTPController.HOME_URL = HTTPController.HOME_URL.replaceFirst(host, site.url());
		HTTPController.LOGIN_URL = HTTPController.LOGIN_URL.replaceFirst(host, site.url());
		HTTPController.SEND_URL = HTTPController.SEND_URL.replaceFirst(host, site.url());
		HTTPController.MESSAGES_URL = HTTPController.MESSAGES_URL.replaceFirst(host, site.url());
		HTTPController.DELETE_URL = HTTPController.DELETE_URL.replaceFirst(host, site.url());
		return site;
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Resolves the intent through the manifest and starts the activity that takes it, with it. */
	static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits resolution to this app's activities. resolveActivity gives null when
		// none takes the intent, and info.activityInfo then throws.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent.setPackage(context.getPackageName()), 0);
		// asSubclass throws ClassCastException if the declared class is not an Activity.
		Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the controller holds a
		// shown activity.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	@Test
	public void start() throws Exception {
		SmsSite site = startSite();
		site.addAccount("user", "password", 20);
		System.out.println("SMS site stand-in at " + site.url() + ", account user / password");
		Activity activity = launch(launcher()).get();
		System.out.println("Started " + activity.getClass().getName());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// isShown is false for every descendant of a hidden view, so the whole subtree is skipped
		// here.
		if (!view.isShown())
			return;
		// Views without an id have no entry name to print, and the content frame itself is left
		// out, but the children of both are still visited.
		if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
